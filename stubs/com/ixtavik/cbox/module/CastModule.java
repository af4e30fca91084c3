// Stand-in for the cast SDK (com.ixtavik.cbox.module), which can't be had: the SDK's module that
// the app starts. It hands casts to the app's ModuleImpItf; it does no sender networking, PIN or
// discovery.
package com.ixtavik.cbox.module;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class CastModule {
    private static final String TAG = "CastModule";

    private final ModuleImpItf moduleImp;
    private final Map<MediaChannel, ByteBuffer> renderBuffers = Collections.synchronizedMap(new WeakHashMap<>());

    public CastModule(ModuleImpItf moduleImp) {
        this.moduleImp = moduleImp;
    }

    /** The app's side, which the SDK calls when a sender starts or ends a cast. */
    public ModuleImpItf getModuleImp() {
        return moduleImp;
    }

    /** Keeps the buffer as the channel's render target: the SDK writes its frames there. */
    public void setRenderBuffer(MediaChannel channel, ByteBuffer buffer, int size) {
        Log.i(TAG, "setRenderBuffer channel:" + channel.getChannelId() + " size:" + size);
        renderBuffers.put(channel, buffer);
    }

    public ByteBuffer getRenderBuffer(MediaChannel channel) {
        return renderBuffers.get(channel);
    }

    /** Tells the sender the channel's control status (1 full screen, 0 split). */
    public void notifyCtrlStatus(MediaChannel channel, int status) {
        Log.i(TAG, "notifyCtrlStatus channel:" + channel.getChannelId() + " status:" + status);
    }

    /**
     * Ends the cast. The release runs on a thread of its own: the caller may be the channel's own
     * decode thread, which close() joins.
     */
    public void kickOut(final MediaChannel channel) {
        Log.i(TAG, "kickOut channel:" + channel.getChannelId());
        new Thread(() -> moduleImp.relMediaChannel(channel), "CastModule-kickOut").start();
    }
}
