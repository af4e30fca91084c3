/*
 * Links a GLScreenRenderChannel to a TextureView. When the texture becomes available, a GlSession
 * is wrapped around a new Surface made from it and handed to the channel. The session is released
 * both when the texture is destroyed and when the view is destroyed. releaseGlSession nulls the
 * field, so whichever of the two comes second does nothing.
 */
package com.ixtavik.bjcastreceiversdkdemo.view.textureview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.ixtavik.bjcastreceiversdkdemo.base.GlSession;
import com.ixtavik.bjcastreceiversdkdemo.imp.GLScreenRenderChannel;
import com.ixtavik.bjcastreceiversdkdemo.view.BaseView;

/**
 * Shows a channel whose frames the SDK writes into a GlSession's buffer, drawn on a TextureView.
 */
public class BJCastTextureView extends BaseView implements TextureView.SurfaceTextureListener {
    private GlSession glSession;

    public BJCastTextureView(Context context) {
        super(context);
    }

    @Override
    protected View createRenderView() {
        TextureView textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        glSession = new GlSession(new Surface(surfaceTexture));
        // Other channel types get no session, but it is still kept here and released later with
        // the rest.
        if (channel instanceof GLScreenRenderChannel) {
            ((GLScreenRenderChannel) channel).setGlSession(glSession);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releaseGlSession();
        // Returning true leaves releasing the SurfaceTexture to the TextureView; this class
        // releases only the Surface it wrapped around it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseGlSession();
    }

    /** Once released the session draws no more. */
    private void releaseGlSession() {
        if (glSession != null) {
            glSession.release();
            glSession = null;
        }
    }
}
