/*
 * startMain runs MainActivity through its whole start-up and drains the main looper. cast asks the
 * module implementation for a channel as a sender would and records each accepted channel. waitFor
 * polls a condition while background threads post work to the main thread. After each test the
 * recorded casts, the Activity and the Application's bus subscription are all taken down.
 */
package com.ixtavik.bjcastreceiversdkdemo.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;

import com.ixtavik.bjcastreceiversdkdemo.CastManager;
import com.ixtavik.bjcastreceiversdkdemo.R;
import com.ixtavik.bjcastreceiversdkdemo.imp.GLScreenRenderChannel;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.ModuleImpItf;
import com.ixtavik.cbox.module.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does and plays the SDK's part through the module's BJCastModuleImp.
 * The SDK's channels and the default bus outlive a test, so each test releases its casts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CastTestBase {
    static final int PCM = 100;
    static final int AAC = 101;
    static final int NO_AUDIO = 0;

    ActivityController<MainActivity> main;
    private final List<MediaChannel> casts = new ArrayList<>();

    MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    LinearLayout castArea() {
        return main.get().findViewById(R.id.cast_layout);
    }

    static ModuleImpItf sdk() {
        return CastManager.getMgr().getCastModule().getModuleImp();
    }

    /** A sender starts a cast: the SDK asks the app for a channel. */
    GLScreenRenderChannel cast(int audioCodec) {
        MediaChannel channel = sdk().reqMediaChannel(
                new MediaChannelInfo(new AudioTrackInfo(audioCodec, 48000)), new UserInfo("sender"));
        // A refused cast returns null and is not recorded, so releaseCasts sees only channels that
        // were handed out.
        if (channel != null) {
            casts.add(channel);
        }
        // Draining the looper before returning lets the caller check the cast area and toasts
        // straight away.
        idle();
        return (GLScreenRenderChannel) channel;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads work, delivering what they post to the main thread. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        // Fails after 5 seconds; each 10 ms sleep is followed by draining the main looper, because
        // Robolectric's paused main looper runs posted work only when it is idled.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(10);
            idle();
        }
    }

    @After
    public void releaseCasts() {
        for (MediaChannel channel : casts) {
            // Casts that the test already released, or that the app removed, are skipped, so each
            // one is released at most once.
            if (CastManager.getMgr().getChannelById(channel.getChannelId()) != null) {
                sdk().relMediaChannel(channel);
            }
        }
        idle();
        if (main != null) {
            main.pause().stop().destroy();
        }
        // The Application registered itself in onCreate; unregistering stops later tests' events
        // from reaching this test's Application.
        EventBus.getDefault().unregister(RuntimeEnvironment.getApplication());
    }
}
