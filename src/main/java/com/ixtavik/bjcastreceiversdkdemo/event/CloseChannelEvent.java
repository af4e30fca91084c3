/*
 * Event naming the channel id whose view ViewHelper removes after the module releases that
 * channel.
 */
package com.ixtavik.bjcastreceiversdkdemo.event;

public class CloseChannelEvent {
    private int channelID;

    public CloseChannelEvent(int channelID) {
        setChannelID(channelID);
    }

    public int getChannelID() {
        return channelID;
    }

    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }
}
