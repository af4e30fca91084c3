/*
 * Grants or refuses incoming cast sessions and releases them, reporting each outcome on the
 * application event bus. A request is refused when CastManager reports no free channel or when the
 * top activity is not MainActivity, and each of these refusals posts a CreateChannelFailedEvent
 * with a localized message. Otherwise it builds a GLScreenRenderChannel, registers and opens it,
 * and sets its audio codec data. It then posts an event chosen by API level so that ViewHelper
 * adds a view. Release closes the channel, posts CloseChannelEvent and marks the id released in
 * CastManager.
 */
package com.ixtavik.bjcastreceiversdkdemo.imp;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.ixtavik.bjcastreceiversdkdemo.BJCastDemoApplication;
import com.ixtavik.bjcastreceiversdkdemo.CastManager;
import com.ixtavik.bjcastreceiversdkdemo.R;
import com.ixtavik.bjcastreceiversdkdemo.activity.MainActivity;
import com.ixtavik.bjcastreceiversdkdemo.event.BJCastEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.BJCastSurfaceEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.CloseChannelEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.CreateChannelFailedEvent;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;
import com.ixtavik.cbox.module.Util;
import com.blankj.utilcode.util.ActivityUtils;

public class BJCastModuleImp extends ModuleImpItf {

    boolean channelAvailable() {
        return CastManager.getMgr().isChannelAvailable();
    }

    /**
     * Registration comes first, and on open failure the channel is closed and unregistered again,
     * so CastManager keeps no channel that failed to open. Returns whether open succeeded.
     */
    protected boolean openAndStartChannel(MediaChannel channel) {
        CastManager.getMgr().registerChannel(channel);
        if (channel.open()) {
            Log.i("BJCastDemoClient", " reqMediaChannel open success id:" + channel.getChannelId());
        } else {
            channel.close();
            CastManager.getMgr().unregisterChannel(channel);
            Log.i("BJCastDemoClient", " reqMediaChannel open failed");
            return false;
        }
        return true;
    }

    /**
     * Every refusal returns null; a channel is returned only after it opened and its view event
     * was posted.
     */
    @Override
    public MediaChannel reqMediaChannel(MediaChannelInfo param, UserInfo userinfo) {
        GLScreenRenderChannel glScreenRenderChannel;
        if (!channelAvailable()) {
            Log.e("BJCastDemoClient", "reqMediaChannel channelAvailable false");
            CreateChannelFailedEvent event = new CreateChannelFailedEvent(userinfo,
                    BJCastDemoApplication.getContext().getResources().getString(R.string.err_screen_full));
            BJCastDemoApplication.APP.getEventBus().post(event);
            return null;
        }
        Log.i("BJCastDemoClient", "reqMediaChannel userInfo:" + userinfo.toString());

        // A null top activity also fails the instanceof test, so it is refused with the same
        // message.
        Activity activity = ActivityUtils.getTopActivity();
        if (!(activity instanceof MainActivity)) {
            Log.e("BJCastDemoClient", "reqMediaChannel failed. not in home activity :" + activity);
            CreateChannelFailedEvent event = new CreateChannelFailedEvent(userinfo,
                    BJCastDemoApplication.getContext().getResources().getString(R.string.err_cannot_share_notin_home));
            BJCastDemoApplication.APP.getEventBus().post(event);
            return null;
        }

        glScreenRenderChannel = new GLScreenRenderChannel(param);
        // Unlike the two refusals above, this failure posts no CreateChannelFailedEvent and only
        // logs.
        if (!openAndStartChannel(glScreenRenderChannel)) {
            Log.e("BJCastDemoClient", "reqMediaChannel failed,because openAndStartChannel failed.");
            return null;
        }
        // register audio codec
        glScreenRenderChannel.setAudioTrackCodecInfo(new byte[]{(byte) 0xb9, (byte) 0x91}, "csd-0");
        // Below KitKat the ViewHelper subscriber shows the channel in a texture view; on KitKat
        // and later it uses a surface view.
        if (Util.getApiLevel() < Build.VERSION_CODES.KITKAT) {
            BJCastDemoApplication.APP.getEventBus()
                    .post(new BJCastEvent(glScreenRenderChannel));
        } else {
            BJCastDemoApplication.APP.getEventBus()
                    .post(new BJCastSurfaceEvent(glScreenRenderChannel));
        }

        return glScreenRenderChannel;
    }

    @Override
    public void relMediaChannel(MediaChannel channel) {
        // Closing happens first, then ViewHelper is told to drop the view, and finally the id is
        // flagged as released; the id is read from the channel after it is closed.
        channel.close();
        CloseChannelEvent event = new CloseChannelEvent(channel.getChannelId());
        BJCastDemoApplication.APP.getEventBus().post(event);
        CastManager.getMgr().updateChannelFlag(channel.getChannelId(), CastManager.FLAG_RELEASED);
    }
}
