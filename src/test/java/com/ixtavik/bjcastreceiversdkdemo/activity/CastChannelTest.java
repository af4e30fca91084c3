/*
 * Checks which casts the app accepts and how the cast area lays them out. Casts are requested
 * through the module implementation, and the tests check the child count, the view type, the
 * widths, the refusal toasts, and that a released cast's slot is reused.
 */
package com.ixtavik.bjcastreceiversdkdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixtavik.bjcastreceiversdkdemo.R;
import com.ixtavik.bjcastreceiversdkdemo.imp.GLScreenRenderChannel;
import com.ixtavik.bjcastreceiversdkdemo.view.BaseView;
import com.ixtavik.bjcastreceiversdkdemo.view.surfaceview.BJSurfaceView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 6: accept, refuse and end a cast. */
public class CastChannelTest extends CastTestBase {

    private int width(int index) {
        return castArea().getChildAt(index).getWidth();
    }

    @Test
    public void acceptedCastsShareTheWidth() {
        startMain();
        int areaWidth = castArea().getWidth();
        GLScreenRenderChannel first = cast(NO_AUDIO);
        assertEquals(1, castArea().getChildCount());
        assertTrue(castArea().getChildAt(0) instanceof BJSurfaceView);
        assertEquals(first.getChannelId(), ((BaseView) castArea().getChildAt(0)).getChannelId());
        assertEquals(areaWidth, width(0));

        cast(NO_AUDIO);
        assertEquals(2, castArea().getChildCount());
        // With two casts each view gets the area width halved by integer division.
        assertEquals(areaWidth / 2, width(0));
        assertEquals(areaWidth / 2, width(1));
    }

    @Test
    public void fifthCastIsRefusedBecauseTheScreenIsFull() {
        startMain();
        for (int i = 0; i < 4; i++) {
            assertNotNull(cast(NO_AUDIO));
        }
        // The fifth request returns null, adds no view, and its refusal reaches the toast shown by
        // the Application.
        assertNull(cast(NO_AUDIO));
        assertEquals(4, castArea().getChildCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_screen_full),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void castIsRefusedWhenMainActivityIsNotOnTop() {
        // startMain is never called, so MainActivity was never started, and the refusal carries a
        // different message.
        assertNull(cast(NO_AUDIO));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_cannot_share_notin_home),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endedCastLeavesAndFreesItsSlot() {
        startMain();
        int areaWidth = castArea().getWidth();
        GLScreenRenderChannel[] channels = new GLScreenRenderChannel[4];
        for (int i = 0; i < 4; i++) {
            channels[i] = cast(NO_AUDIO);
        }
        // The last view is kept so the test can show that the remaining views move up instead of
        // being rebuilt.
        View kept = castArea().getChildAt(3);

        sdk().relMediaChannel(channels[0]);
        sdk().relMediaChannel(channels[1]);
        // Runs what the releases posted to the main looper before the layout is checked.
        idle();
        assertEquals(2, castArea().getChildCount());
        assertEquals(kept, castArea().getChildAt(1));
        assertEquals(areaWidth / 2, width(1));

        // With two channels released the map holds two, under the cap of four, so a new cast is
        // accepted.
        assertNotNull(cast(NO_AUDIO));
        assertEquals(3, castArea().getChildCount());
    }
}
