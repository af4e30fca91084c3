/*
 * Feeds audio through a GLScreenRenderChannel as the SDK would and records, through
 * ShadowAudioTrack's listener, the length of every buffer played. The listener is added before
 * startMain, so every cast's output is seen.
 */
package com.ixtavik.bjcastreceiversdkdemo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.ixtavik.bjcastreceiversdkdemo.imp.GLScreenRenderChannel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/** Job 5: a cast's audio reaches its AudioTrack. */
public class AudioTest extends CastTestBase {
    /**
     * Copy-on-write because the listener adds lengths from the player's thread while the test
     * thread reads them.
     */
    private final List<Integer> written = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));
        startMain();
    }

    /** Sends frames as the SDK does until the first audio is played. */
    private void playUntilHeard(GLScreenRenderChannel channel, int frameSize) {
        waitFor(() -> {
            // Sends another frame on each poll until anything has been written, so the test does
            // not depend on how many frames the player needs before it starts.
            channel.onAudioFrame(new byte[frameSize], frameSize, 0);
            return !written.isEmpty();
        });
    }

    @Test
    public void pcmIsPlayed() {
        playUntilHeard(cast(PCM), 1000);
    }

    @Test
    public void aacIsDecodedThenPlayed() {
        playUntilHeard(cast(AAC), 200);
    }

    @Test
    public void tooMuchBufferedPcmIsDropped() {
        GLScreenRenderChannel channel = cast(PCM);
        playUntilHeard(channel, 1000);
        // After the pause, the 100000-byte frame is expected to be dropped as too much buffered
        // PCM, while the 2000-byte frame behind it still plays.
        SystemClock.sleep(100);
        channel.onAudioFrame(new byte[100000], 100000, 0);
        channel.onAudioFrame(new byte[2000], 2000, 0);
        waitFor(() -> written.contains(2000));
        assertFalse(written.contains(100000));
        assertTrue(written.contains(1000));
    }

    /** A frame signalled while the player thread is between passes, not yet waiting, is still played. */
    @Test
    public void frameSignalledBeforeThePlayerWaitsIsPlayed() throws Exception {
        GLScreenRenderChannel channel = cast(PCM);
        Field field = GLScreenRenderChannel.class.getDeclaredField("audioLock");
        field.setAccessible(true);
        ReentrantLock audioLock = (ReentrantLock) field.get(channel);
        // writing opens once the player thread is inside its write of the 1000-byte frame; locked
        // holds that write until the test owns audioLock.
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch locked = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (data.length == 1000) {
                writing.countDown();
                try {
                    locked.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        channel.onAudioFrame(new byte[1000], 1000, 0);
        writing.await();
        // the player thread's next pass stops at the lock, before its wait
        audioLock.lock();
        try {
            locked.countDown();
            // hasQueuedThreads turns true once the player thread, having finished the write,
            // blocks on lock() at the start of its next pass, before its wait; the 2000-byte frame
            // is signalled at exactly that moment.
            waitFor(audioLock::hasQueuedThreads);
            channel.onAudioFrame(new byte[2000], 2000, 0);
        } finally {
            audioLock.unlock();
        }
        waitFor(() -> written.contains(2000));
    }
}
