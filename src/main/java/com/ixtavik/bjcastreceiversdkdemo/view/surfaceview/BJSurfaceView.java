/*
 * Links a channel to a SurfaceView through the holder's callbacks: each new surface is handed to
 * the channel, and the channel gets null once the surface is destroyed, so the channel holds a
 * surface only while one exists.
 */
package com.ixtavik.bjcastreceiversdkdemo.view.surfaceview;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixtavik.bjcastreceiversdkdemo.view.BaseView;

/**
 * Shows a channel whose decoder renders straight onto a SurfaceView's surface.
 */
public class BJSurfaceView extends BaseView implements SurfaceHolder.Callback {

    public BJSurfaceView(Context context) {
        super(context);
    }

    @Override
    protected View createRenderView() {
        SurfaceView surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        channel.setSurface(holder.getSurface());
    }

    /**
     * Size changes need no action here, because BaseView fits the view to the video itself.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        channel.setSurface(null);
    }
}
