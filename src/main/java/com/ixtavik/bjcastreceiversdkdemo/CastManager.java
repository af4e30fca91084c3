/*
 * A single process-wide instance that lazily builds the SDK's CastModule around a BJCastModuleImp
 * and maps channel ids to open MediaChannels. Channels enter through registerChannel and leave
 * through unregisterChannel or a FLAG_RELEASED update. isChannelAvailable only compares the map's
 * size with a cap of four, so a caller must check it before registering. The map is concurrent,
 * and getCastModule is synchronized, so the module is built at most once however many threads ask.
 */
package com.ixtavik.bjcastreceiversdkdemo;

import com.ixtavik.bjcastreceiversdkdemo.imp.BJCastModuleImp;
import com.ixtavik.cbox.module.CastModule;
import com.ixtavik.cbox.module.MediaChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts the cast SDK's module and keeps the open channels. Called from the SDK's threads and the
 * UI thread.
 */
public class CastManager {
    public static final int MSG_UI_SURFACE_CREATED = 1;
    public static final int MSG_UI_SURFACE_DESTROYED = 2;

    /** updateChannelFlag: the channel was released and no longer takes a slot. */
    public static final int FLAG_RELEASED = 2;
    private static final int MAX_CHANNELS = 4;

    private static final CastManager mgr = new CastManager();

    private final Map<Integer, MediaChannel> channels = new ConcurrentHashMap<>();
    private CastModule castModule;

    public static CastManager getMgr() {
        return mgr;
    }

    public synchronized CastModule getCastModule() {
        if (castModule == null) {
            castModule = new CastModule(new BJCastModuleImp());
        }
        return castModule;
    }

    public void registerChannel(MediaChannel channel) {
        channels.put(channel.getChannelId(), channel);
    }

    public void unregisterChannel(MediaChannel channel) {
        channels.remove(channel.getChannelId());
    }

    public MediaChannel getChannelById(int channelId) {
        return channels.get(channelId);
    }

    /**
     * Any flag other than FLAG_RELEASED is ignored, and removing an id that is not in the map does
     * nothing.
     */
    public void updateChannelFlag(int channelId, int flag) {
        if (flag == FLAG_RELEASED) {
            channels.remove(channelId);
        }
    }

    public boolean isChannelAvailable() {
        return channels.size() < MAX_CHANNELS;
    }
}
