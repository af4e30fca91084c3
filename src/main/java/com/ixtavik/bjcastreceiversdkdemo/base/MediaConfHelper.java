/*
 * Reads the boolean resource afresh on every call through the Application's static context, so it
 * must not be called before the Application's onCreate has run.
 */
package com.ixtavik.bjcastreceiversdkdemo.base;

import com.ixtavik.bjcastreceiversdkdemo.BJCastDemoApplication;
import com.ixtavik.bjcastreceiversdkdemo.R;

/**
 * The app's media settings, read from its resources.
 */
public class MediaConfHelper {
    private static final MediaConfHelper instance = new MediaConfHelper();

    public static MediaConfHelper getInstance() {
        return instance;
    }

    public boolean isEnableChannelDropAudio() {
        return BJCastDemoApplication.getContext().getResources().getBoolean(R.bool.enable_channel_drop_audio);
    }
}
