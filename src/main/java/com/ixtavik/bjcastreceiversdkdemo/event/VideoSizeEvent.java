/*
 * Plain bus event carrying a channel id and a size; every BaseView receives each one and acts only
 * on those for its own channel with a positive width and height.
 */
package com.ixtavik.bjcastreceiversdkdemo.event;

/**
 * Posted when the decoder reports a new output size; the channel's view keeps that aspect ratio.
 */
public class VideoSizeEvent {
    private int channelId;
    private int width;
    private int height;

    public VideoSizeEvent(int channelId, int width, int height) {
        this.channelId = channelId;
        this.width = width;
        this.height = height;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
