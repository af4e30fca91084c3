/*
 * Event asking ViewHelper to expand one channel's view to fill the layout, or to restore the even
 * split.
 */
package com.ixtavik.bjcastreceiversdkdemo.event;

public class FullScreenEvent {
    private int ChannelId;

    private int type; //0 :fullScreen       1: revert

    public FullScreenEvent(int channelId, int type) {
        ChannelId = channelId;
        this.type = type;
    }

    public int getChannelId() {
        return ChannelId;
    }

    public void setChannelId(int channelId) {
        ChannelId = channelId;
    }

    /**
     * ViewHelper tests only for 0; any other value restores the even split.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
