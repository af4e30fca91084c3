/*
 * Checks how an accepted cast is shown: full screen switched by the channel's ctrl calls, the
 * sender's cursor scaled into the render view, the GL path that draws the module's render buffer
 * through a GlSession, and clearing the area through the Activity's ViewHelper. Reports to the
 * sender are checked by reading CastModule's log lines back from ShadowLog.
 */
package com.ixtavik.bjcastreceiversdkdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.ixtavik.bjcastreceiversdkdemo.BJCastDemoApplication;
import com.ixtavik.bjcastreceiversdkdemo.CastManager;
import com.ixtavik.bjcastreceiversdkdemo.event.BJCastEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.VideoSizeEvent;
import com.ixtavik.bjcastreceiversdkdemo.imp.GLScreenRenderChannel;
import com.ixtavik.bjcastreceiversdkdemo.view.BaseView;
import com.ixtavik.bjcastreceiversdkdemo.view.textureview.BJCastTextureView;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.MediaChannelInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 8 to 11: full screen, the sender's cursor, the GL-rendered cast, clearing the area. */
public class CastViewTest extends CastTestBase {

    private BaseView view(int index) {
        return (BaseView) castArea().getChildAt(index);
    }

    private static boolean sdkHeard(GLScreenRenderChannel channel, int status) {
        // Matches the exact log text, so any change to the module's log wording makes these checks
        // fail.
        String said = "notifyCtrlStatus channel:" + channel.getChannelId() + " status:" + status;
        return ShadowLog.getLogsForTag("CastModule").stream().anyMatch(log -> log.msg.equals(said));
    }

    @Test
    public void fullScreenGivesOneCastTheWholeWidthUntilReverted() {
        startMain();
        int areaWidth = castArea().getWidth();
        GLScreenRenderChannel first = cast(NO_AUDIO);
        GLScreenRenderChannel second = cast(NO_AUDIO);
        // Drops the log lines written so far, so that only the statuses caused by the ctrl call
        // below are counted.
        ShadowLog.clear();

        // ctrl(0) on the second cast is expected to shrink the first to zero width and give the
        // second the whole area. It should also report status 1 for the second cast and 0 for the
        // first, and nothing else for the second.
        second.ctrl(0);
        idle();
        assertEquals(0, view(0).getWidth());
        assertEquals(areaWidth, view(1).getWidth());
        assertTrue(sdkHeard(second, 1));
        assertTrue(sdkHeard(first, 0));
        assertFalse(sdkHeard(second, 0));

        ShadowLog.clear();
        // ctrl(1) is expected to restore the even split and report status 0 for the second cast.
        second.ctrl(1);
        idle();
        assertEquals(areaWidth / 2, view(0).getWidth());
        assertEquals(areaWidth / 2, view(1).getWidth());
        assertTrue(sdkHeard(second, 0));
    }

    @Test
    public void cursorFollowsTheSenderScaledToTheView() {
        startMain();
        GLScreenRenderChannel channel = cast(NO_AUDIO);
        // Fits view(0)'s render view to 1920x1080 before the cursor arrives, so that cursor
        // positions are scaled.
        EventBus.getDefault().post(new VideoSizeEvent(channel.getChannelId(), 1920, 1080));
        idle();
        View render = view(0).getChildAt(0);
        ImageView cursor = (ImageView) view(0).getChildAt(1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        channel.updateCursorShape(png.toByteArray());
        assertEquals(View.VISIBLE, cursor.getVisibility());
        assertNotNull(cursor.getDrawable());
        channel.updateCursorPos((short) 960, (short) 540);
        // 960,540 is the centre of 1920x1080, so the cursor should land at the render view's
        // centre, within one pixel to allow for float rounding.
        assertEquals(render.getLeft() + render.getWidth() / 2f, cursor.getTranslationX(), 1f);
        assertEquals(render.getTop() + render.getHeight() / 2f, cursor.getTranslationY(), 1f);

        channel.hindCursor();
        assertEquals(View.GONE, cursor.getVisibility());
        // Hiding does not last: the next position shows the cursor again.
        channel.updateCursorPos((short) 0, (short) 0);
        assertEquals(View.VISIBLE, cursor.getVisibility());
    }

    @Test
    public void glCastDrawsTheFramesTheSdkWritesIntoItsBuffer() {
        startMain();
        // Built directly and announced with a BJCastEvent instead of going through the module; the
        // view created for it is a BJCastTextureView.
        GLScreenRenderChannel channel = new GLScreenRenderChannel(new MediaChannelInfo(new AudioTrackInfo(NO_AUDIO, 48000)));
        BJCastDemoApplication.APP.getEventBus().post(new BJCastEvent(channel));
        assertTrue(view(0) instanceof BJCastTextureView);
        TextureView textureView = (TextureView) view(0).getChildAt(0);

        // the compositor's part: the view's texture becomes available
        SurfaceTexture texture = new SurfaceTexture(0);
        AtomicInteger posted = new AtomicInteger();
        // Counts the frames posted to the texture; each frame GlSession draws unlocks and posts
        // the canvas once.
        texture.setOnFrameAvailableListener(t -> posted.incrementAndGet());
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 180);
        assertNotNull(channel.getGlSession());
        ByteBuffer buffer = CastManager.getMgr().getCastModule().getRenderBuffer(channel);
        // The module's render buffer for this channel must be the very buffer the session draws
        // from.
        assertSame(channel.getGlSession().getBuffer(), buffer);

        // Writes one pixel at the start of the buffer, then reports a 1x1 frame, which passes
        // GlSession's size check.
        buffer.putInt(0, 0xff0000ff);
        channel.onFrame(1, 1, 1);
        idle();
        assertEquals(1, posted.get());

        textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        // Destroying the texture releases the session, so the second frame posts nothing and the
        // count stays at 1.
        channel.onFrame(1, 1, 2);
        idle();
        assertEquals(1, posted.get());
    }

    @Test
    public void clearEmptiesTheCastAreaAndDestroyLeavesTheBus() {
        MainActivity activity = startMain();
        cast(NO_AUDIO);
        cast(NO_AUDIO);
        BaseView castView = view(0);
        assertTrue(activity.viewHelper.hasViews());

        activity.viewHelper.clear();
        assertFalse(activity.viewHelper.hasViews());
        assertEquals(0, castArea().getChildCount());
        // clear is expected to unregister each removed view from the bus as well.
        assertFalse(EventBus.getDefault().isRegistered(castView));

        main.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity.viewHelper));
        // Nulled so that releaseCasts does not destroy the Activity a second time.
        main = null;
    }
}
