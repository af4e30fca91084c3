/*
 * Event describing a pointer cursor for a channel, either as a bitmap with short coordinates or
 * only as a visible flag.
 */
package com.ixtavik.bjcastreceiversdkdemo.event;

import android.graphics.Bitmap;

public class MouseEvent {
    public Bitmap bitmap;
    public short x;
    public short y;
    public int tag;
    public int channelID;
    /**
     * Defaults to true, so both bitmap constructors mark the cursor as visible.
     */
    public boolean isShow = true;

    public MouseEvent(Bitmap bitmap, int channelID, int tag) {
        this.bitmap = bitmap;
        this.channelID = channelID;
        this.tag = tag;
    }

    public MouseEvent(Bitmap bitmap, short x, short y, int channelID, int tag) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.channelID = channelID;
        this.tag = tag;
    }

    /**
     * Changes visibility only; the bitmap stays null and x and y stay 0.
     */
    public MouseEvent(boolean isShow, int channelID, int tag) {
        this.isShow = isShow;
        this.channelID = channelID;
        this.tag = tag;
    }
}
