// Stand-in for the cast SDK (com.ixtavik.cbox.module), which can't be had: one cast's channel,
// fed by the SDK with its video, audio, cursor and control messages.
package com.ixtavik.cbox.module;

import android.util.Log;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MediaChannel {

    public enum MCState {
        MC_RUN_BACK,
        MC_RUN_FRONT,
        MC_DEAD
    }

    private static final AtomicInteger nextChannelId = new AtomicInteger(1);

    protected int channelId;
    protected volatile MCState state = MCState.MC_RUN_BACK;
    protected Surface surface;
    private final MediaChannelInfo mediaInfo;

    public MediaChannel(MediaChannelInfo info) {
        this.mediaInfo = info;
        this.channelId = nextChannelId.getAndIncrement();
    }

    public int getChannelId() {
        return channelId;
    }

    public MediaChannelInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setState(MCState state) {
        this.state = state;
    }

    public void ctrl(int cmd) {
        Log.i("CastModule", "channel " + channelId + " ctrl " + cmd);
    }

    public abstract boolean open();

    public abstract void close();

    public abstract void onFrame(int width, int height, int frame);

    public abstract void onAudioFrame(byte[] frame, int size, long pts);

    public abstract void onVideoFrame(byte[] frame, int size, long pts);

    public abstract void setSurface(Surface surface);

    public abstract void hindCursor();

    public abstract void updateCursorShape(byte[] pngData);

    public abstract void updateCursorPos(short x, short y);
}
