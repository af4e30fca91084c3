/*
 * onCreate stores the channel, has the subclass build the render view, stacks a hidden cursor
 * ImageView above it, and joins the default bus. Every view receives every channel's events on the
 * main thread and keeps only its own. The last video size is stored, so both a new size and a
 * resized view recompute the render view's layout through fitRenderView.
 */
package com.ixtavik.bjcastreceiversdkdemo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtavik.bjcastreceiversdkdemo.BJCastDemoApplication;
import com.ixtavik.bjcastreceiversdkdemo.event.MouseEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.VideoSizeEvent;
import com.ixtavik.cbox.module.MediaChannel;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One channel's view in the cast area: the render view keeps the video's aspect ratio, centred,
 * and the sender's cursor is drawn over it.
 */
public abstract class BaseView extends FrameLayout {
    protected MediaChannel channel;
    protected View renderView;
    protected ImageView cursorView;
    protected int displayViewCount;
    /**
     * Stays zero until a valid VideoSizeEvent arrives; until then fitRenderView leaves the layout
     * alone and cursor positions are not scaled.
     */
    private int videoWidth;
    private int videoHeight;

    public BaseView(Context context) {
        super(context);
    }

    /** Builds the view that the channel renders on. */
    protected abstract View createRenderView();

    public void onCreate(MediaChannel channel) {
        this.channel = channel;
        renderView = createRenderView();
        // Added first, so the cursor added next is drawn above it; callers find them as children 0
        // and 1.
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        cursorView = new ImageView(getContext());
        cursorView.setVisibility(View.GONE);
        addView(cursorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        BJCastDemoApplication.APP.getEventBus().register(this);
    }

    public int getChannelId() {
        return channel.getChannelId();
    }

    public void setDisplayViewCount(int count) {
        displayViewCount = count;
    }

    public void onDestroy() {
        BJCastDemoApplication.APP.getEventBus().unregister(this);
        cursorView.setImageBitmap(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoSize(VideoSizeEvent event) {
        if (event.getChannelId() != getChannelId() || event.getWidth() <= 0 || event.getHeight() <= 0) {
            return;
        }
        videoWidth = event.getWidth();
        videoHeight = event.getHeight();
        // Uses the view's current size; before the first layout that is 0x0, so fitRenderView
        // returns early and onSizeChanged does the fitting later.
        fitRenderView(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitRenderView(w, h);
    }

    /** The largest rectangle of the video's aspect ratio that fits w x h. */
    private void fitRenderView(int w, int h) {
        if (videoWidth <= 0 || w <= 0 || h <= 0) {
            return;
        }
        int width = w;
        // For example, 1920x1080 in a 320x470 view gives 320 * 1080 / 1920 = 180, which fits, so
        // the result is 320x180. In a 320x100 view the height of 180 is too tall, so the height
        // becomes 100 and the width 100 * 1920 / 1080 = 177. The long cast keeps the product from
        // overflowing int.
        int height = (int) ((long) w * videoHeight / videoWidth);
        if (height > h) {
            height = h;
            width = (int) ((long) h * videoWidth / videoHeight);
        }
        renderView.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMouse(MouseEvent event) {
        if (event.channelID != getChannelId()) {
            return;
        }
        if (!event.isShow) {
            cursorView.setVisibility(View.GONE);
            return;
        }
        cursorView.setImageBitmap(event.bitmap);
        // Only tag 3 moves the cursor; other shown events keep its last translation.
        if (event.tag == 3) {
            // x and y are video pixels: scale them to the render view
            float scaleX = videoWidth > 0 ? (float) renderView.getWidth() / videoWidth : 1f;
            float scaleY = videoHeight > 0 ? (float) renderView.getHeight() / videoHeight : 1f;
            // For example, 1920x1080 video in a 320x180 render view placed at top 145 scales by
            // 1/6, so the point 960,540 maps to 160 across and 145 + 90 = 235 down.
            cursorView.setTranslationX(renderView.getLeft() + event.x * scaleX);
            cursorView.setTranslationY(renderView.getTop() + event.y * scaleY);
        }
        cursorView.setVisibility(View.VISIBLE);
    }
}
