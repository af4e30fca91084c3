/*
 * Checks the video path. ShadowMediaCodec gets an AVC decoder that records the size of each input,
 * and a Proxy implements SurfaceHolder so that BJSurfaceView's callbacks receive a real Surface.
 * The tests check that decoding starts only at a key frame, including after the decoder is
 * rebuilt, that the view keeps the video's aspect ratio, and that a cast with no surface is
 * removed once too many frames arrive.
 */
package com.ixtavik.bjcastreceiversdkdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixtavik.bjcastreceiversdkdemo.CastManager;
import com.ixtavik.bjcastreceiversdkdemo.imp.GLScreenRenderChannel;
import com.ixtavik.bjcastreceiversdkdemo.view.BaseView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 4 and 7: play video, kick out a stalled cast. */
public class VideoTest extends CastTestBase {
    private static final byte[] SLICE = {0, 0, 0, 1, 0x41, 1, 2, 3};
    private static final byte[] IDR = {0, 0, 1, 0x65, 4, 5, 6};

    private static void send(GLScreenRenderChannel channel, byte[] frame) {
        channel.onVideoFrame(frame, frame.length, 0);
    }

    /** A decoder that records the size of each frame it is given. */
    private static List<Integer> recordDecodedFrames() {
        List<Integer> decoded = new CopyOnWriteArrayList<>();
        // The codec copies its input to its output unchanged, so decoded holds the input sizes in
        // decode order.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            decoded.add(in.remaining());
            out.put(in);
        }));
        return decoded;
    }

    /** The compositor's part: the view's surface is created or destroyed. */
    private static void setSurface(SurfaceView surfaceView, boolean created) {
        Surface surface = new Surface(new SurfaceTexture(0));
        // Every call on the holder returns the one Surface, which is what getSurface needs.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> surface);
        // Calls every callback on the SurfaceView's fake holder, BJSurfaceView's among them, so
        // the channel gains or loses the surface as it would on a device.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    @Test
    public void decodingStartsAtAKeyFrameAndTheViewKeepsTheVideoAspect() {
        List<Integer> decoded = recordDecodedFrames();
        startMain();
        GLScreenRenderChannel channel = cast(NO_AUDIO);
        BaseView view = (BaseView) castArea().getChildAt(0);
        SurfaceView surfaceView = (SurfaceView) view.getChildAt(0);
        setSurface(surfaceView, true);

        send(channel, SLICE);
        send(channel, SLICE);
        send(channel, IDR);
        send(channel, SLICE);
        // The two leading slices must be skipped, so exactly two frames reach the decoder; the
        // wait also covers the relayout after the decoder reports its size.
        waitFor(() -> decoded.size() == 2 && surfaceView.getHeight() != view.getHeight());
        // The expected order is the key frame, then the slice that follows it.
        assertEquals(Arrays.asList(IDR.length, SLICE.length), decoded);
        // 1920x1080 in a 320x470 view: 320x180, centred
        assertEquals(view.getWidth(), surfaceView.getWidth());
        assertEquals(view.getWidth() * 9 / 16, surfaceView.getHeight());
        // For 320x470 the top is (470 - 180) / 2 = 145.
        assertEquals((view.getHeight() - surfaceView.getHeight()) / 2, surfaceView.getTop());
    }

    @Test
    public void decoderRebuiltForANewSurfaceStartsAtAKeyFrame() {
        List<Integer> decoded = recordDecodedFrames();
        startMain();
        GLScreenRenderChannel channel = cast(NO_AUDIO);
        SurfaceView surfaceView = (SurfaceView) ((BaseView) castArea().getChildAt(0)).getChildAt(0);
        setSurface(surfaceView, true);
        send(channel, IDR);
        waitFor(() -> decoded.size() == 1);

        // Destroying and recreating the surface rebuilds the decoder, which must again wait for a
        // key frame.
        setSurface(surfaceView, false);
        setSurface(surfaceView, true);
        // each created surface rebuilds the decoder: wait until the second rebuild is done
        waitFor(() -> ShadowLog.getLogsForTag("BJCastDemoClient").stream()
                .filter(log -> log.msg.equals("handleMessage MSG_UI_SURFACE_CREATED: over")).count() == 2);
        // This slice comes before any key frame on the rebuilt decoder, so it must not be decoded,
        // and the list ends with two key-frame sizes.
        send(channel, SLICE);
        send(channel, IDR);
        waitFor(() -> decoded.size() > 1 && decoded.get(decoded.size() - 1) == IDR.length);
        assertEquals(Arrays.asList(IDR.length, IDR.length), decoded);
    }

    @Test
    public void castWithNoSurfaceIsKickedOutWhenTooManyFramesQueue() {
        startMain();
        GLScreenRenderChannel channel = cast(NO_AUDIO);
        // No surface is ever set, and even 120 queued frames still leave the cast on screen.
        for (int i = 0; i < 120; i++) {
            send(channel, IDR);
        }
        SystemClock.sleep(100);
        idle();
        assertEquals(1, castArea().getChildCount());
        // The 121st frame is expected to get the cast removed: its view leaves the area, and
        // CastManager no longer holds the channel.
        send(channel, IDR);
        waitFor(() -> castArea().getChildCount() == 0);
        assertNull(CastManager.getMgr().getChannelById(channel.getChannelId()));
    }
}
