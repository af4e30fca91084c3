/*
 * Keeps one view per open cast channel inside a LinearLayout and lays the views out again whenever
 * a channel is added, closed or sent full screen. It receives the bus events posted by
 * BJCastModuleImp on the main thread, so registration in the constructor and unregistration in
 * onDestroy bound its life. Each added channel gets a texture or surface view, and the layout
 * width is shared equally among the views. GL channels are told a control status: 1 for a view
 * made full screen and 0 for the others.
 */
package com.ixtavik.bjcastreceiversdkdemo.util;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.ixtavik.bjcastreceiversdkdemo.BJCastDemoApplication;
import com.ixtavik.bjcastreceiversdkdemo.CastManager;
import com.ixtavik.bjcastreceiversdkdemo.event.BJCastEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.BJCastSurfaceEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.CloseChannelEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.FullScreenEvent;
import com.ixtavik.bjcastreceiversdkdemo.imp.GLScreenRenderChannel;
import com.ixtavik.bjcastreceiversdkdemo.view.BaseView;
import com.ixtavik.bjcastreceiversdkdemo.view.surfaceview.BJSurfaceView;
import com.ixtavik.bjcastreceiversdkdemo.view.textureview.BJCastTextureView;
import com.ixtavik.cbox.module.MediaChannel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ViewHelper {

    /**
     * These are the view kinds getVideoView understands; only the first two build a view, and the
     * airplay values fall through to null.
     */
    private final static int BJCAST_TEXTUREVIEW = 0;
    private final static int BJCAST_SURFACEVIEW = 1;

    private final static int AIRPLAY_TEXTUREVIEW = 2;
    private final static int AIRPLAY_SURFACEVIEW = 3;
    private final static int AIRPLAY_AUDIO = 4;
    private final static int AIRPLAY_URL = 5;


    /**
     * Views are kept in the order they were added, which matches the order addView appends them to
     * the layout.
     */
    private List<BaseView> views = new ArrayList<>();
    Activity activity;
    LinearLayout linearLayout;
    /**
     * Both sizes are copied from the layout's measured size on the first add and are zero until
     * then.
     */
    private int screenWidth;
    private int screenHeight;

    public ViewHelper(Activity activity, LinearLayout linearLayout) {
        this.activity = activity;
        this.linearLayout = linearLayout;
        BJCastDemoApplication.APP.getEventBus().register(this);
    }

    /**
     * Unregistering first means later bus events no longer reach this helper; the views are
     * destroyed but not removed from the layout here.
     */
    public void onDestroy() {
        BJCastDemoApplication.APP.getEventBus().unregister(this);
        for (BaseView view : views) {
            if (view != null) {
                view.onDestroy();
            }
        }
        views.clear();
    }

    /**
     * The size is measured again only while either side is still zero, so a layout that measured 0
     * is read again on the next add.
     */
    private void initWidthHeight() {
        if (screenHeight == 0 || screenWidth == 0) {
            screenWidth = linearLayout.getMeasuredWidth();
            screenHeight = linearLayout.getMeasuredHeight();
        }
        Log.i("BJCastDemoClient", "width" + screenWidth + "height" + screenHeight);
    }

    /**
     * The width is split with integer division: 1080 across 3 views gives 360 each, and 1000
     * across 3 gives 333, leaving 1 pixel unused. All views share one params object. With no views
     * it returns without changes.
     */
    private void initDisplayUI() {
        int size = views.size();
        if (size == 0) {
            return;
        }
        int width = screenWidth / size;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, screenHeight);

        for (BaseView view : views) {
            // Every GL channel is sent status 0, the same value onFullScreen gives views that are
            // not full screen.
            if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 0);
            }
            view.setLayoutParams(params);
            view.setDisplayViewCount(size);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseEvent(CloseChannelEvent event) {
        close(event.getChannelID());
    }

    /**
     * Only the first view with this id is removed. Returning right after the removal stops the
     * for-each from going on over the modified list, which would throw
     * ConcurrentModificationException. An unknown id does nothing.
     */
    public void close(int channelId) {
        Log.e("BJCastDemoClient", "closeChannel: " + channelId);
        for (BaseView view : views) {
            if (channelId == view.getChannelId()) {
                linearLayout.removeView(view);
                view.onDestroy();
                views.remove(view);
                initDisplayUI();
                return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBJCast(BJCastEvent event) {
        addChannel(event.mediaChannel, BJCAST_TEXTUREVIEW);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBJCastSurface(BJCastSurfaceEvent event) {
        addChannel(event.mediaChannel, BJCAST_SURFACEVIEW);
    }

    public boolean hasViews() {
        if (views.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes and destroys every view but stays registered on the bus, unlike onDestroy; no layout
     * pass is needed because no view remains.
     */
    public void clear() {
        for (BaseView view : views) {
            linearLayout.removeView(view);
            view.onDestroy();
        }
        views.clear();
    }

    /**
     * onCreate runs before the view joins the list and the layout, and then every view is resized
     * for the new count. An unknown type only logs and adds nothing.
     */
    private void addChannel(MediaChannel channel, int type) {
        Log.e("BJCastDemoClient", "addChannel: " + channel.getChannelId() + "type" + type);
        initWidthHeight();
        BaseView baseView = getVideoView(channel, type);
        if (baseView == null) {
            Log.e("BJCastDemoClient", "videoView == null");
            return;
        }
        baseView.onCreate(channel);
        views.add(baseView);
        linearLayout.addView(baseView);
        initDisplayUI();
    }

    /**
     * Returns null for any type other than the two BJCast kinds.
     */
    public BaseView getVideoView(MediaChannel channel, int type) {

        BaseView baseView = null;
        switch (type) {
            case BJCAST_TEXTUREVIEW:
                baseView = new BJCastTextureView(activity);
                break;
            case BJCAST_SURFACEVIEW:
                baseView = new BJSurfaceView(activity);
                break;
        }
        return baseView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFullScreen(FullScreenEvent event) {
        Log.d("BJCastDemoClient", "onFullScreen: " + event);
        // For type 0 the target view gets the full stored size, count 1 and status 1. Every other
        // view gets zero width and status 0 but keeps its old view count. Any other type restores
        // the even split.
        if (event.getType() == 0) {
            for (BaseView view : views) {
                if (view.getChannelId() == event.getChannelId()) {
                    if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                        CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 1);
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenHeight);
                    view.setLayoutParams(params);
                    view.setDisplayViewCount(1);
                } else {
                    if (CastManager.getMgr().getChannelById(view.getChannelId()) instanceof GLScreenRenderChannel) {
                        CastManager.getMgr().getCastModule().notifyCtrlStatus(CastManager.getMgr().getChannelById(view.getChannelId()), 0);
                    }
                    // Zero width hides the other views while leaving them in both the layout and
                    // the list, so a later restore can size them again.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, screenHeight);
                    view.setLayoutParams(params);
                }
            }
        } else {
            initDisplayUI();
        }
    }
}
