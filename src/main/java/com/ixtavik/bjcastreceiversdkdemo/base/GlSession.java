/*
 * Copies the SDK's RGBA frames from one direct buffer onto a surface in software. The caller fills
 * the buffer, then onFrame copies the frame's leading bytes into a reused Bitmap and draws it
 * stretched over the whole locked canvas. onFrame and release share the object's lock, so no frame
 * draws while the surface is being released.
 */
package com.ixtavik.bjcastreceiversdkdemo.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Draws the RGBA frames that the SDK writes into its buffer onto a surface, scaled to it.
 */
public class GlSession {
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1080;
    private static final int BYTES_PER_PIXEL = 4;

    /**
     * 1920 * 1080 * 4 = 8,294,400 bytes, allocated once; getBufferSize reports this capacity, not
     * the current frame's size.
     */
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_WIDTH * MAX_HEIGHT * BYTES_PER_PIXEL);
    private Surface surface;
    private Bitmap bitmap;

    public GlSession(Surface surface) {
        this.surface = surface;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getBufferSize() {
        return buffer.capacity();
    }

    /** Draws the width x height RGBA pixels at the buffer's start; frame is the SDK's frame number. */
    public synchronized void onFrame(int width, int height, int frame) {
        // The cap is on pixel count, not on each side: 1280x720 passes, and so does 2000x1000,
        // which is 2,000,000 pixels against a cap of 2,073,600.
        if (surface == null || width <= 0 || height <= 0 || width * height > MAX_WIDTH * MAX_HEIGHT) {
            return;
        }
        // The Bitmap is rebuilt only when the frame size changes, so frames of a steady size reuse
        // one allocation.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // duplicate shares the bytes but has its own position and limit, so the caller's view of
        // the buffer is left unchanged.
        ByteBuffer pixels = buffer.duplicate();
        pixels.position(0).limit(width * height * BYTES_PER_PIXEL);
        bitmap.copyPixelsFromBuffer(pixels);
        Canvas canvas = surface.lockCanvas(null);
        try {
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    /** Once released the session draws no more. */
    public synchronized void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
