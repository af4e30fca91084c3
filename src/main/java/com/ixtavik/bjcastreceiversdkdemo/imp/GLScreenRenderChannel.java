/*
 * Receives one cast channel's compressed video and audio frames and plays them: the H.264 stream
 * is decoded by a MediaCodec onto a Surface, and the audio is played through an AudioTrack.
 * Producer callbacks (onVideoFrame, onAudioFrame) only queue ComBuffers in concurrent queues.
 * Three HandlerThreads drain those queues: one feeds and drains the video decoder, one feeds the
 * AAC decoder and moves its PCM output into a PCM queue, and one writes that PCM to the
 * AudioTrack. The inherited state field links these parts: setSurface switches it between front
 * and back through handler messages, and close sets it to dead so every loop stops. open must run
 * before frames arrive. setAudioTrackCodecInfo must follow it on the AAC path, or no AAC decoding
 * thread exists.
 */
package com.ixtavik.bjcastreceiversdkdemo.imp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.ixtavik.bjcastreceiversdkdemo.BJCastDemoApplication;
import com.ixtavik.bjcastreceiversdkdemo.CastManager;
import com.ixtavik.bjcastreceiversdkdemo.base.GlSession;
import com.ixtavik.bjcastreceiversdkdemo.base.MediaConfHelper;
import com.ixtavik.bjcastreceiversdkdemo.event.FullScreenEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.MouseEvent;
import com.ixtavik.bjcastreceiversdkdemo.event.VideoSizeEvent;
import com.ixtavik.cbox.module.AudioTrackInfo;
import com.ixtavik.cbox.module.ComBuffer;
import com.ixtavik.cbox.module.MediaChannel;
import com.ixtavik.cbox.module.MediaChannelInfo;
import com.ixtavik.cbox.module.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

/**
 * state, surface and channelId, which are read and written throughout, are inherited from
 * MediaChannel; several threads read and write state without a lock.
 */
public class GLScreenRenderChannel extends MediaChannel {
    private static final String TAG = "BJCast";

    /**
     * At 48 kHz stereo 16-bit (192000 bytes per second), these byte limits are 200 ms, 500 ms, 250
     * ms and 50 ms of sound respectively.
     */
    private static final int  MAX_AVSYNC_LIMIT_SIZE                         = 38400;  // 可接受的 audioBuffer 最大缓冲量(bytes)
    private static final int  MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR           = 96000; //只做镜像时的 audio 音频帧缓冲的最大值,超过则会drop掉部分音频
    private static final int  MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP = 48000; //只做镜像时的 audio 音频帧缓冲 drop 之后的最大值
    private static final int  MAX_GAP_STATE_ROUND_SIZE_LIMIT                = 9600; // 单个 round 里一次 drop 的 audio 大小(bytes)
    private static final int  MAX_GAP_STATE_ROUND_NUM                       = 5;   //最大 round 持续时间


    // audio
    private MediaCodec audioDecoder                                     = null;
    private MediaCodec.BufferInfo audioInfo                             = null;
    private HandlerThread audioThread                                   = null;
    private Handler audioHandler                                        = null;
    private HandlerThread audioDecodeThread                             = null;
    private Handler audioDecodeHandler                                  = null;
    private Runnable audioDecodeRunner                                  = null;

    private Runnable audioRunner                                        = null;
    private ReentrantLock audioLock                                     = new ReentrantLock();
    private Condition audioCond                                         = audioLock.newCondition();
    private AudioTrack audioPlayer                                      = null;
    /**
     * audioStat is updated by the producer thread, the AAC decode thread and the PCM render
     * thread; only audioSizeInBuffer is atomic, because it drives the drop decisions.
     */
    private AudioPlayerStatInfo audioStat                               = new AudioPlayerStatInfo();

    // video
    private MediaCodec videoDecoder                                     = null;
    private Handler videoDecodeHandler                                  = null;
    private Runnable videoDecoderWorker                                 = null;
    private MediaCodec.BufferInfo info                                  = null;
    private HandlerThread videoDecodeThread                             = null;

    /**
     * Video frames still to be decoded; onVideoFrame adds to it and VideoDecoderWorker takes from
     * it. Its size is the backlog that controls frame dropping and kick-out.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedVideoQueue         = new ConcurrentLinkedQueue<ComBuffer>();
    /**
     * Compressed audio of every codec type other than 100, waiting for the AAC decode thread.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedAudioQueue         = new ConcurrentLinkedQueue<ComBuffer>();
    /**
     * PCM ready for the AudioTrack, filled either directly by onAudioFrame (type 100) or by
     * decodeAudioAndPlay; PcmRender is its only consumer apart from the drop helpers.
     */
    private ConcurrentLinkedQueue<ComBuffer> bufferedPcmAudioQueue      = new ConcurrentLinkedQueue<ComBuffer>();
    private VideoStatInfo videoStat                                     = new VideoStatInfo();
    /**
     * Kept so the handler can configure a replacement decoder with the same settings when the
     * surface changes.
     */
    private MediaFormat format                                          = null;
    /**
     * Source of the random choice of which decoded frames to skip when the backlog is large.
     */
    private Random random                                               = new Random(System.currentTimeMillis());

    /**
     * Last cursor bitmap from updateCursorShape; updateCursorPos reuses it, so it is null until a
     * shape has arrived.
     */
    private Bitmap bmp;

    private int []gapSizeStateArray = new int [MAX_GAP_STATE_ROUND_NUM];  // 记录状态滑动窗口队列
    private int gapCount = 0;  // 中缀计数器
    private boolean canDropSomeAudio = false;

    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Ensures the first decoded frame is logged once, with the count of frames put in so far.
     */
    private boolean firstDecodeOut = true;
    private GlSession glSession = null;

    public GLScreenRenderChannel(MediaChannelInfo info) {
        super(info);
    }

    public GlSession getGlSession() {
        return glSession;
    }

    /**
     * Hands the session's buffer and size to the cast module, which then calls onFrame for this
     * channel. A null session throws here, because getBuffer is called on it.
     */
    public void setGlSession(GlSession glSession) {
        this.glSession = glSession;
        CastManager.getMgr().getCastModule().setRenderBuffer(this, glSession.getBuffer(), glSession.getBufferSize());
    }

    /**
     * Below KitKat this returns true without creating a decoder or worker, so video frames are
     * only queued. Otherwise it creates, configures and starts the decoder. It then starts a
     * dedicated thread and posts VideoDecoderWorker to it. A false return leaves no thread
     * running.
     */
    public boolean openMediaCodecDecoder() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }

        try {
            videoDecoder = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            Log.e(TAG, "createDecoder failed" + e.getMessage());
            return false;
        }

        if (null == videoDecoder) {
            Log.e(TAG, "Can't find video info!");
            return false;
        }

        // 1920x1080 is only the initial configuration; the real decoded size is reported later
        // through INFO_OUTPUT_FORMAT_CHANGED.
        format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,446859);
        format.setInteger(MediaFormat.KEY_FRAME_RATE,60);
        videoDecoder.configure(format, surface, null, 0);
        Log.d("BJCastDemoClient", "videoDecoder.configure");
        // Scaling mode applies only when output goes to a surface, so it is skipped when surface
        // is null.
        if(null != surface){
            videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            Log.d("BJCastDemoClient", "videoDecoder.setVideoScalingMode");
        }
        videoDecoder.start();
        info          = new MediaCodec.BufferInfo();
        videoDecodeThread    = new HandlerThread("ScreenRender_" + getChannelId());
        videoDecodeThread.start();
        // A custom handler is used so that surface messages run on the same thread as the worker,
        // and decoder rebuilds never interleave with feeding or draining.
        videoDecodeHandler = new ScreenRenderChannelHandler(videoDecodeThread.getLooper());

        videoDecoderWorker = new VideoDecoderWorker();
        videoDecodeHandler.post(videoDecoderWorker);
        return true;
    }

    /**
     * Expects state to be MC_DEAD already, as close sets it, so the worker returns instead of
     * reposting. join waits for the looper thread to end before the codec is flushed and released,
     * so the worker is not using it while it is torn down.
     */
    void closeMediaCodecDecoder(){
        if(Util.getApiLevel() < Build.VERSION_CODES.KITKAT) return;
        if(null != videoDecodeThread) {
            videoDecodeHandler.post(videoDecoderWorker);
            videoDecodeThread.quit();
            try {
                videoDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            videoDecodeThread = null;
            videoDecodeHandler = null;
        }
        Log.i("BJCastDemoClient", "channel videoDecodeThread: stop now");
        if(null != videoDecoder){
            videoDecoder.flush();
            videoDecoder.stop();
            videoDecoder.release();
            videoDecoder = null;
        }
    }

    /**
     * Audio is opened first; if it fails, no video decoder or thread is created.
     */
    @Override
    public boolean open() {
        // open audio decoder.
        if(!createAudioPlayer()) return false;

        // open video
        return openMediaCodecDecoder();
    }

    /**
     * Codec type 101 takes the AAC decoder path and 100 the raw PCM path; any other type opens
     * with no audio player at all and still returns true.
     */
    private boolean createAudioPlayer(){
        if(getMediaInfo().getAudioTrack().getAudioCodecType() == 101){
            return createAacPlayer();
        }else if(getMediaInfo().getAudioTrack().getAudioCodecType() == 100){
            return createPcmPlayer();
        }else {
            return true;
        }
    }

    /**
     * Sets up the decoder for 48 kHz stereo, a streaming AudioTrack at the same rate and the
     * PcmRender thread. The thread that feeds the decoder is started only later, by
     * setAudioTrackCodecInfo.
     */
    private boolean createAacPlayer(){
        try {
            audioDecoder = MediaCodec.createDecoderByType("audio/mp4a-latm");
        } catch (IOException e) {
            Log.e("BJCastDemoClient", "createaudioDecoder failed" + e.getMessage());
            return false;
        }

        if (null == audioDecoder) {
            Log.e("BJCastDemoClient", "Can't find audio info!");
            return false;
        }

        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000,2);
        audioDecoder.configure(format, null, null, 0);
        audioDecoder.start();
        ByteBuffer[] inputBuffers  = audioDecoder.getInputBuffers();
        // init audio track.
        final int playBufSize = AudioTrack.getMinBufferSize(48000,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.e("BJCastDemoClient", "audioDecoder! getInputBuffers size:" + inputBuffers.length + " minSize:" + playBufSize);
        audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 48000,
                AudioFormat.CHANNEL_OUT_STEREO,  AudioFormat.ENCODING_PCM_16BIT,
                playBufSize, AudioTrack.MODE_STREAM);

        // The track is started before any data exists, so the first write begins playback at once.
        audioPlayer.play();
        audioInfo          = new MediaCodec.BufferInfo();
        audioThread        = new HandlerThread("channel_pcm_audio_" + getChannelId());
        audioThread.start();
        audioRunner        = new PcmRender();
        audioHandler       = new Handler(audioThread.getLooper());
        audioHandler.post(audioRunner);

        return true;
    }

    /**
     * Builds codec-specific data from aacInfo, stores it in a MediaFormat under the key named by
     * metaDscp, restarts the decoder with it and starts the AAC decode thread. aacInfo must be at
     * most 4 bytes, or put throws BufferOverflowException.
     */
    public void setAudioTrackCodecInfo(byte[] aacInfo, String metaDscp){
        Log.i("BJCastDemoClient", "setTrackCodecInfo metaDscp:" + metaDscp);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm",48000,2);
        // The buffer holds aacInfo plus one trailing zero byte; flip sets the limit to the bytes
        // written, e.g. a 2-byte aacInfo gives a 3-byte buffer.
        ByteBuffer csd = ByteBuffer.allocate(5);
        csd.put(aacInfo);
        csd.put((byte) 0);
        csd.flip();
        Log.i("BJCastDemoClient", "conf aac codec:" + csd + " metaDscp:" + metaDscp);
        format.setByteBuffer(metaDscp,csd);
        // configure is allowed only on a stopped codec, so the running decoder from
        // createAacPlayer is stopped first and started again afterwards.
        if(audioDecoder != null) {  // audioDecoder 已经在 open 中被初始化了
            audioDecoder.stop();
            audioDecoder.configure(format, null, null, 0);
            audioDecoder.start();
        }
        // Only the AAC path has a decoder for the decode thread to feed.
        if(audioDecoder == null) return;

        // Each call starts a new decode thread and runner, which read the shared
        // bufferedAudioQueue and audioDecoder.
        audioDecodeThread        = new HandlerThread("channel_audio_decode_" + getChannelId());
        audioDecodeThread.start();
        audioDecodeRunner        = new AudioDecoderAndRender();
        audioDecodeHandler       = new Handler(audioDecodeThread.getLooper());
        audioDecodeHandler.post(audioDecodeRunner);

        Log.i("BJCastDemoClient", "conf aac codec success:" + csd + " metaDscp:" + metaDscp);
    }

    /**
     * No decoder is used here: onAudioFrame puts incoming PCM straight into bufferedPcmAudioQueue.
     * The track uses the sender's sample rate but always assumes stereo 16-bit samples.
     */
    private boolean createPcmPlayer(){
        AudioTrackInfo aInfo = getMediaInfo().getAudioTrack();
        final int playBufSize = AudioTrack.getMinBufferSize(aInfo.getSampleRate(),
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, aInfo.getSampleRate(),
                AudioFormat.CHANNEL_OUT_STEREO,  AudioFormat.ENCODING_PCM_16BIT,
                playBufSize, AudioTrack.MODE_STREAM);

        audioPlayer.play();

        audioThread        = new HandlerThread("channel_pcm_audio_" + getChannelId());
        audioThread.start();
        audioRunner        = new PcmRender();
        audioHandler       = new Handler(audioThread.getLooper());
        audioHandler.post(audioRunner);
        return true;
    }

    /**
     * Teardown runs in this order: mark dead, stop video, stop the AAC decode thread and decoder,
     * wake and stop the PCM thread, release the player. Each thread is joined before the objects
     * it uses are released.
     */
    @Override
    public void close() {
        Log.i(TAG, "GLScreenRenderChannel close: start");
        // Setting MC_DEAD first makes every worker loop and reposting runnable stop on its next
        // check.
        setState(MCState.MC_DEAD);
        closeMediaCodecDecoder();

        // audio解码线程、播放线程
        if(null != audioDecodeThread ){
            audioDecodeHandler.post(audioDecodeRunner);
            audioDecodeThread.quit();
            try {
                audioDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if( null != audioDecoder){
                audioDecoder.stop();
                audioDecoder.release();
                audioDecoder = null;
            }
        }
        // Only runs when a PCM thread exists; signalling the condition wakes a PcmRender blocked
        // in await so it can see MC_DEAD and return.
        if(null != audioHandler){
            try{
                audioLock.lock();
                audioCond.signal();
            }finally {
                audioLock.unlock();
            }
            // Posted so that a PcmRender not currently in the queue runs once more, sees the dead
            // state and exits.
            audioHandler.post(audioRunner);
            audioThread.quit();
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The player may already be null here, because PcmRender releases it itself when it
            // exits on the dead state.
            if(null != audioPlayer){
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            }
        }
        Log.i(TAG, "GLScreenRenderChannel close: end");
        glSession = null;
    }

    /**
     * Called with a rendered frame's size and index; without an attached GlSession the frame is
     * ignored.
     */
    @Override
    public void onFrame(int width, int height, int frame) {
        if (glSession != null){
            glSession.onFrame(width, height, frame);
        }
    }

    /**
     * Wraps the data in a ComBuffer with its pts. PCM goes straight to the play queue with its
     * statistics; everything else goes to the AAC queue.
     */
    @Override
    public void onAudioFrame(byte[] frame, int size, long pts) {
        ComBuffer buf = new ComBuffer(frame, size, pts);
        if(getMediaInfo().getAudioTrack().getAudioCodecType() == 100){  //如果是pcm，直接入队即可
            bufferedPcmAudioQueue.offer(buf);
            audioStat.audioFramesInputThisRound++;
            audioStat.audioSizeInThisRound += buf.getLen();
            audioStat.audioSizeInBuffer.addAndGet(buf.getLen());
            audioStat.totalAudioFramesInput++;

            // The signal is sent after the offer, so PcmRender's emptiness check under the same
            // lock cannot miss this buffer.
            try{
                audioLock.lock();
                audioCond.signal();
            } finally {
                audioLock.unlock();
            }
        }else  { //其他的都交给aac解码
            bufferedAudioQueue.offer(buf);
        }
    }

    /**
     * Prefers the crop rectangle, whose bounds are inclusive: crop-left 0 and crop-right 1919 give
     * 1920. It falls back to KEY_WIDTH and returns 0 when neither is present.
     */
    private int getWidthFromMediaFormat(MediaFormat format){
        int width = 0;
        if (format.containsKey("crop-right") && format.containsKey("crop-left")) {
            width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
        } else if (format.containsKey(MediaFormat.KEY_WIDTH)){
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            Log.d(TAG,"onOutputFormatChanged format width = "+width+" format:" + format.toString());
        }
        return width;
    }

    /**
     * Same rule as the width: crop-top 0 and crop-bottom 1079 give 1080; it falls back to
     * KEY_HEIGHT, else 0.
     */
    private int getHeightFromMediaFormat(MediaFormat format){
        int height = 0;
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
        }else if(format.containsKey(MediaFormat.KEY_HEIGHT)) {
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            Log.d(TAG,"onOutputFormatChanged format width = "+height+" format:" + format.toString());
        }
        return height;
    }

    /**
     * Takes at most one output buffer, waiting up to timeOut microseconds (0 means poll). Info
     * codes are handled in place; a real frame is released to the surface or dropped according to
     * the backlog.
     */
    private void decodeVideoAndRender(long timeOut){
        ByteBuffer[] codecOutputBuffers = videoDecoder.getOutputBuffers();
        int outputBufIndex = videoDecoder.dequeueOutputBuffer(info,timeOut);
        switch (outputBufIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                codecOutputBuffers = videoDecoder.getOutputBuffers();

                break;
            // Posts the decoded size on the application's event bus so the UI can adapt to the
            // stream's real dimensions.
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {  // 解码出的视频尺寸变化时通知界面
                Log.d(TAG,"New format " + videoDecoder.getOutputFormat());
                MediaFormat oFormat = videoDecoder.getOutputFormat();
                VideoSizeEvent event = new VideoSizeEvent(channelId, getWidthFromMediaFormat(oFormat), getHeightFromMediaFormat(oFormat));
                BJCastDemoApplication.APP.getEventBus().post(event);
                break;
            }
            case MediaCodec.INFO_TRY_AGAIN_LATER:  //If dequeueOutputBuffer times out, returns this.
                break;
            default:
                ByteBuffer outputBuffer = codecOutputBuffers[outputBufIndex];
                if(firstDecodeOut){
                    firstDecodeOut = false;
                    Log.i("BJCastDemoClient", "decodeVideoAndRender first out frame input num:" + videoStat.totalVideoFramesInput);
                }
                // 待解码队列越长，丢弃越多的解码帧不渲染
                int qs = bufferedVideoQueue.size();
                if(qs > 30){
                    if(random.nextInt() % 4 == 1){
                        videoStat.videoFramesRenderThisRound++;
                        // Passing true renders to the surface only while the channel is in
                        // MC_RUN_FRONT; otherwise the buffer is returned to the codec unseen.
                        videoDecoder.releaseOutputBuffer(outputBufIndex,MCState.MC_RUN_FRONT == state);
                    }else {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outputBufIndex, false);
                    }
                }else if(qs >= 25){
                    if((random.nextInt() % 2) == 1){
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outputBufIndex, false);
                    }else {
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outputBufIndex, MCState.MC_RUN_FRONT == state);
                    }
                }else if(qs >= 12){
                    if ((random.nextInt() % 3) == 1) {
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outputBufIndex, false);
                    } else {
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outputBufIndex, MCState.MC_RUN_FRONT == state);
                    }
                }else if(qs >= 6){
                    if((random.nextInt() % 4)  == 1){
                        videoStat.videoFramesRenderFailedThisRound++;
                        videoDecoder.releaseOutputBuffer(outputBufIndex, false);
                    }else {
                        videoStat.videoFramesRenderThisRound++;
                        videoDecoder.releaseOutputBuffer(outputBufIndex, MCState.MC_RUN_FRONT == state);
                    }
                }else {
                    videoStat.videoFramesRenderThisRound++;
                    videoDecoder.releaseOutputBuffer(outputBufIndex, MCState.MC_RUN_FRONT == state);
                }
                // Counts every output frame, shown or skipped.
                videoStat.videoFramesOutThisRound++;
                videoStat.totalVideoFramesOut++;
                break;
        }
    }

    /**
     * Stores the surface even for a dead channel, but only live channels get a rebuild. A null
     * surface sends the destroyed message and any other value the created one. Before open, the
     * handler is null and no message is sent.
     */
    @Override
    public void setSurface(Surface surface) {
        Log.i(TAG, "setSurface surface:" + surface);
        this.surface = surface;
        if(MCState.MC_DEAD == state){
            return;
        }
        Message msg = new Message();
        msg.what = null != this.surface ? CastManager.MSG_UI_SURFACE_CREATED : CastManager.MSG_UI_SURFACE_DESTROYED;
        if(null != videoDecodeHandler) videoDecodeHandler.sendMessage(msg);
    }

    // drop audio data until buffered size is no more than MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP
    private void dropTooOldAudio(){
        int dropsize = 0;
        // Drops from the head, oldest first, until the buffered bytes are at most 48000. For
        // example, 100000 bytes in 3840-byte frames drops 14 frames, leaving 46240.
        while (!bufferedPcmAudioQueue.isEmpty() && audioStat.audioSizeInBuffer.get() > MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR_AFTERDROP){
            ComBuffer buf =bufferedPcmAudioQueue.poll();
            audioStat.totalAudioFramesOut++;
            audioStat.audioFramesDropThisRound++;
            audioStat.dropAudioSizeThisRound += buf.getLen();
            audioStat.audioSizeInBuffer.addAndGet(-1 * buf.getLen());
            dropsize++;
        }
        Log.w("CHANNEL_STATE", "dropTooOldAudio: dropAudio num:" + dropsize + " channel:" + this.getChannelId());
    }

    /**
     * Drops head frames until at least 9600 bytes are removed or the queue is empty. For example,
     * 3840-byte frames take three drops, totalling 11520 bytes.
     */
    private void dropSomeTooOldAudio(){
        int dropsize = 0;
        int goalSize = 0;
        while (!bufferedPcmAudioQueue.isEmpty() && goalSize < MAX_GAP_STATE_ROUND_SIZE_LIMIT){
            ComBuffer buf =bufferedPcmAudioQueue.poll();
            audioStat.totalAudioFramesOut++;
            audioStat.audioFramesDropThisRound++;
            audioStat.dropAudioSizeThisRound += buf.getLen();
            audioStat.audioSizeInBuffer.addAndGet(-1 * buf.getLen());
            goalSize += buf.getLen();
            dropsize++;
        }
        Log.w("CHANNEL_STATE", "dropSomeTooOldAudio: dropAudio num:" + dropsize + " channel:" + this.getChannelId());
    }

    /**
     * Moves at most one decoded PCM buffer from the AAC decoder into bufferedPcmAudioQueue, then
     * wakes PcmRender. timeOut is in microseconds.
     */
    private void decodeAudioAndPlay(long timeOut){
        ByteBuffer[] codecOutputBuffers = audioDecoder.getOutputBuffers();
        int outIndex = audioDecoder.dequeueOutputBuffer(audioInfo, timeOut);

        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d("BJCastDemoClient", "INFO_OUTPUT_BUFFERS_CHANGED");
                codecOutputBuffers = audioDecoder.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.d("BJCastDemoClient", "New format " + audioDecoder.getOutputFormat());
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:  //If dequeueOutputBuffer times out, returns this.
                break;
            default:
                // Empty output buffers are not queued, but the codec buffer is still released
                // below so the decoder does not run out of output slots.
                if(audioInfo.size > 0){ //audioInfo 是专门用来记录 audio 的 buffer 信息的，
                    ByteBuffer outBuf = codecOutputBuffers[outIndex];
                    ComBuffer cbuf = new ComBuffer(audioInfo.size);
                    // The bytes are copied into a new ComBuffer because the codec buffer is handed
                    // back by releaseOutputBuffer and may be reused.
                    outBuf.get(cbuf.getBuffer(), 0, audioInfo.size);
                    outBuf.clear();
                    cbuf.setLen(audioInfo.size);
                    cbuf.setTs(0);
                    audioStat.audioFramesInputThisRound++;
                    audioStat.audioSizeInThisRound += audioInfo.size;
                    audioStat.audioSizeInBuffer.addAndGet(audioInfo.size);
                    audioStat.totalAudioFramesInput++;
                    bufferedPcmAudioQueue.offer(cbuf);
                    try{
                        audioLock.lock();
                        audioCond.signal();
                    }finally {
                        audioLock.unlock();
                    }
                }
                audioDecoder.releaseOutputBuffer(outIndex, false);
                break;
        }
    }

    /**
     * Posts on the default EventBus, whereas ctrl and the video size event use the application's
     * bus.
     */
    @Override
    public void hindCursor() {
        Log.d(TAG, "hindCursor channel:" + this.getChannelId());
        EventBus.getDefault().post(new MouseEvent(false, this.getChannelId(), 1));
    }

    @Override
    public void updateCursorShape(byte[] pngData) {
        Log.d(TAG, "updateCursorShape channel:" + this.getChannelId() + " pngData:" + pngData);
        // Empty data leaves the previous bitmap in place. If BitmapFactory cannot decode the bytes
        // it returns null, and that null is stored and posted.
        if(pngData.length != 0){
            bmp = BitmapFactory.decodeByteArray(pngData, 0, pngData.length);
            EventBus.getDefault().post(new MouseEvent(bmp, this.getChannelId(), 2));
        }
    }

    @Override
    public void updateCursorPos(short x, short y) {
        Log.d(TAG, "updateCursorPos channel:" + this.getChannelId() + " x:" + x + " y:" + y);
        // Sends the last known shape with the new position, so the position can be drawn without a
        // new image.
        EventBus.getDefault().post(new MouseEvent(bmp, x, y, this.getChannelId(), 3));
    }

    /**
     * The base class handles the command first; the UI then receives it unchanged in a
     * FullScreenEvent.
     */
    @Override
    public void ctrl(int cmd) {
        super.ctrl(cmd);
        Log.d(TAG, "ctrl: " + cmd);
        BJCastDemoApplication.APP.getEventBus().post(new FullScreenEvent(getChannelId(), cmd));
    }

    /**
     * Runs on the producer's thread and only queues the frame. The queue has no bound here;
     * VideoDecoderWorker kicks the channel out if it passes 120 frames while in the back state.
     */
    @Override
    public void onVideoFrame(byte[] frame, int size, long pts) {
        ComBuffer buf = new ComBuffer(frame, size, pts);
        bufferedVideoQueue.offer(buf);
        videoStat.videoFramesInputThisRound++;
        videoStat.totalVideoFramesInput++;
    }

    /**
     * Audio counters; "this round" fields are per-period values cleared by reset.
     * audioSizeInBuffer tracks the bytes currently in bufferedPcmAudioQueue.
     */
    private class AudioPlayerStatInfo{
        public AtomicInteger audioSizeInBuffer  = new AtomicInteger(0);
        public int audioFramesInputThisRound    = 0;
        public int totalAudioFramesInput        = 0;
        public int totalAudioFramesOut          = 0;
        public int audioFramesOutThisRound      = 0;
        public int audioSizeInThisRound         = 0;        // bytes, 本轮到的audio size
        public int audioSizeOutThisRound        = 0;        // bytes, 本轮出的audio size
        public int audioFramesInBuffer          = 0;        // 当前待播放的audio buffer帧数
        public int dropAudioSizeThisRound;                  //本轮掉的audio size
        public int audioFramesDropThisRound;                //本轮掉的audio帧数
        public int lastRoundAudioFramesInBuffer = 0;        //上轮有效的frames数
        public AudioPlayerStatInfo(){
            super();
            audioSizeInBuffer.set(0);
            dropAudioSizeThisRound = 0;
            lastRoundAudioFramesInBuffer = 0;
        }
        /**
         * Clears only per-round counters; the totals and audioSizeInBuffer keep accumulating.
         */
        void reset(){
            audioFramesInputThisRound   = 0;
            audioFramesOutThisRound     = 0;
            audioSizeInThisRound        = 0;
            audioSizeOutThisRound       = 0;
            dropAudioSizeThisRound      = 0;
            audioFramesDropThisRound    = 0;
        }

        @Override
        public String toString() {
            return "AudioPlayerStatInfo{" +
                    "totalAudioFramesInput=" + totalAudioFramesInput +
                    ", totalAudioFramesOut=" + totalAudioFramesOut +
                    ", audioFramesInputThisRound=" + audioFramesInputThisRound +
                    ", audioFramesOutThisRound=" + audioFramesOutThisRound +
                    ", audioFramesDropThisRound=" + audioFramesDropThisRound +
                    ", audioSizeInThisRound=" + audioSizeInThisRound +
                    ", audioSizeOutThisRound=" + audioSizeOutThisRound +
                    ", audioFramesInBuffer=" + audioFramesInBuffer +
                    ", audioSizeInBuffer=" + audioSizeInBuffer.get() +
                    ", dropAudioSizeThisRound=" + dropAudioSizeThisRound +
                    ( null != audioPlayer ? (", playerRate=" + audioPlayer.getPlaybackRate() ) : "") +
                    '}';
        }

    }

    /**
     * Video counters, read only through toString; the per-round fields are cleared by reset.
     */
    private class VideoStatInfo{
        public int videoFramesInputThisRound    = 0;
        public int totalVideoFramesInput        = 0;
        public int videoFramesOutThisRound      = 0;
        public int totalVideoFramesOut          = 0;
        public int videoFramesInBuffer          = 0;        // 当前待播放的video buffer帧数
        public int videoFramesQueneToDecodeThisRound = 0;   //本轮送到decoder的帧数
        public int videoFramesQueneToDecodeThisRoundFailed;  //本轮送到decoder失败的次数
        public int videoFramesDecodeOutThisRound  = 0;
        public int videoLoopCountThisRound        = 0;
        public int videoFramesRenderThisRound     = 0;
        public int videoFramesRenderFailedThisRound = 0;
        public VideoStatInfo(){
            super();
        }

        void reset(){
            videoFramesInputThisRound    = 0;
            videoFramesOutThisRound      = 0;
            videoFramesQueneToDecodeThisRoundFailed = 0;
            videoFramesQueneToDecodeThisRound = 0;
            videoLoopCountThisRound      = 0;
            videoFramesRenderThisRound   = 0;
            videoFramesRenderFailedThisRound = 0;
        }

        @Override
        public String toString() {
            return "VideoStatInfo{" +
                    "videoFramesInputThisRound=" + videoFramesInputThisRound +
                    ", totalVideoFramesInput=" + totalVideoFramesInput +
                    ", videoFramesOutThisRound=" + videoFramesOutThisRound +
                    ", totalVideoFramesOut=" + totalVideoFramesOut +
                    ", videoFramesInBuffer=" + videoFramesInBuffer +
                    ", videoFramesQueneToDecodeThisRound=" + videoFramesQueneToDecodeThisRound +
                    ", videoFramesQueneToDecodeThisRoundFailed=" + videoFramesQueneToDecodeThisRoundFailed +
                    ", videoFramesDecodeOutThisRound=" + videoFramesDecodeOutThisRound +
                    ", videoLoopCountThisRound=" + videoLoopCountThisRound +
                    ", videoFramesRenderThisRound=" + videoFramesRenderThisRound +
                    ", videoFramesRenderFailedThisRound=" + videoFramesRenderFailedThisRound +
                    '}';
        }
    }

    /**
     * Runs on the video decode thread and reposts itself every 10 ms until the state is dead.
     * While the channel is in the front state, each run feeds every queued frame it can into the
     * decoder, draining output after each one.
     */
    private class VideoDecoderWorker implements Runnable {
        /**
         * Starts true and is set again by the handler after a surface rebuild, because a fresh
         * decoder needs a key frame first.
         */
        private boolean isWaitIFrame  = true;
        /**
         * Timestamp of the first frame fed in; later presentation times are relative to it.
         */
        private long      firstTs       = 0;
        private boolean firstInFrame    = true;

        @Override
        public void run() {
            videoStat.videoLoopCountThisRound++;
            // Returning without a repost is how this loop ends.
            if(MCState.MC_DEAD  == state){
                Log.d(TAG, "GLScreenRenderChannel.run() state = MC_DEAD id:" + getChannelId());
                return;
            } else if (state != MCState.MC_RUN_FRONT) {
                int qs = bufferedVideoQueue.size();
                if(qs > 120){ //处理画面挂起时buffer太多
                    Log.i(TAG, "run: buffered too many video exit this session");
                    MediaChannel channel = CastManager.getMgr().getChannelById(channelId);
                    if(null != channel){
                        CastManager.getMgr().getCastModule().kickOut(channel);
                    }
                    return;
                }
                videoDecodeHandler.postDelayed(this, 10); // 10 为 delayMillis,
                return;
            }

            while (!bufferedVideoQueue.isEmpty() && MCState.MC_DEAD != state){
                // Non-key frames at the head are discarded until the first key frame, since the
                // decoder cannot start from a delta frame.
                if(isWaitIFrame){
                    ComBuffer peek = bufferedVideoQueue.peek();
                    if(!Util.isAvcKeyFrame(peek)){
                        Log.i("BJCastDemoClient", "run: drop a video when wait IFrame");
                        bufferedVideoQueue.poll();
                        continue;
                    }
                    isWaitIFrame = false;
                    Log.i("BJCastDemoClient", "run: get IFrame now");
                }

                ByteBuffer[] inBuffers = videoDecoder.getInputBuffers();
                // Polls for an input slot without waiting. When none is free, output is drained to
                // free one and the run is retried in 10 ms; the frame stays queued because it is
                // polled only after a slot is found.
                int index = videoDecoder.dequeueInputBuffer(0);
                if (index < 0) {
                    videoStat.videoFramesQueneToDecodeThisRoundFailed++;
                    decodeVideoAndRender(0);
                    videoDecodeHandler.postDelayed(this, 10);// 10
                    return;
                }
                ByteBuffer buffer = inBuffers[index];
                buffer.clear();
                ComBuffer buf = bufferedVideoQueue.poll();
                buffer.put(buf.getBuffer(),0, buf.getLen());
               long ts = buf.getTs();
                buffer.flip();

                videoStat.videoFramesQueneToDecodeThisRound++;
                // The first frame gets presentation time 0. Later ones are offsets, e.g. first ts
                // 2000 and ts 5000 give 3000.
                if(firstInFrame){
                    firstInFrame = false;
                    videoDecoder.queueInputBuffer(index, 0, buffer.limit(), 0, 0);
                    firstTs = ts;
                }else {
                    // 之后的帧以第一帧的时间戳为基准
                    videoDecoder.queueInputBuffer(index, 0, buffer.limit(), ts - firstTs, 0);
                }
                /* 如果没问题，解码并且显示 */
                decodeVideoAndRender(0);
            }
            // One more drain after the queue empties, so frames finishing in the decoder are shown
            // without waiting for new input.
            decodeVideoAndRender(0);
            videoDecodeHandler.postDelayed(this, 10);// 10

        }
    }

    /**
     * Runs on the AAC decode thread, moving frames from bufferedAudioQueue into the decoder and
     * draining PCM out. It reposts immediately while input remains and every 10 ms otherwise.
     */
    private class AudioDecoderAndRender implements Runnable {

        public AudioDecoderAndRender(){
        }

        @Override
        public void run() {

            // The decoder is released here on exit as well as in close; the null checks keep
            // whichever runs second from touching it again.
            if(MCState.MC_DEAD  == state){
                if(null != audioDecoder){
                    audioDecoder.stop();
                    audioDecoder.release();
                    audioDecoder = null;
                }
                Log.d("BJCastDemoClient", "AudioDecoderAndRender exit channel:" + getChannelId());
                return;
            }

            // With no input, only output is drained, so PCM still in the decoder reaches the
            // player.
            if(bufferedAudioQueue.isEmpty()){
                decodeAudioAndPlay(0);
                audioDecodeHandler.postDelayed(this, 10);
                return;
            }

            ByteBuffer[] inBuffers = audioDecoder.getInputBuffers();
            // Waits up to 10000 µs (10 ms) for a free input slot.
            int index = audioDecoder.dequeueInputBuffer(10000); ///< timeout in [us]
            if(index >= 0){
                ByteBuffer buffer = inBuffers[index];
                buffer.clear();
                ComBuffer buf = bufferedAudioQueue.poll();
                buffer.put(buf.getBuffer(), 0, buf.getLen());
                buffer.flip();
                // flush入audio decoder 队列即可， 下一步直接去解码
                audioDecoder.queueInputBuffer(index, 0, buf.getLen(), buf.getTs(), 0);
                decodeAudioAndPlay(0);
                if(bufferedAudioQueue.isEmpty()){
                    audioDecodeHandler.postDelayed(this, 10);
                }else {
                    audioDecodeHandler.post(this);
                }
            }else{
                decodeAudioAndPlay(10000);
                audioDecodeHandler.post(this);  // 立即进入下一轮（这里还会继续run这个线程）
            }
        }
    }

    /**
     * Runs on the PCM thread: it waits for data, applies the drop policy and writes PCM to the
     * AudioTrack, reposting itself until the channel is dead.
     */
    private class PcmRender implements Runnable {

        public PcmRender(){
        }

        @Override
        public void run() {
            if(MCState.MC_DEAD  == state){
                if(null != audioPlayer){
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer = null;
                }
                Log.d("BJCastDemoClient", "PcmRender exit channel:" + getChannelId());
                return;
            }

            // Blocks until onAudioFrame, decodeAudioAndPlay or close() signals. The signal is sent
            // after the buffer has been queued, and the wait is skipped while a buffer is queued or
            // the channel is dead, so a signal sent before the wait is not lost.
            try{
                audioLock.lock();
                while(bufferedPcmAudioQueue.isEmpty() && MCState.MC_DEAD != state) audioCond.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                audioLock.unlock();
            }

            // Plays until the queue is empty; each turn first checks whether old audio should be
            // dropped to limit latency.
            while(!bufferedPcmAudioQueue.isEmpty() && MCState.MC_DEAD != state){

                // for mirror: drop
                if(audioStat.audioSizeInBuffer.get() >= MAX_BUFFERED_AUDIO_SIZE_FOR_MIRROR && MediaConfHelper.getInstance().isEnableChannelDropAudio() ){
                    dropTooOldAudio();
                    canDropSomeAudio = false;
                    for(int loopx = 0; loopx < MAX_GAP_STATE_ROUND_NUM; loopx++){
                        gapSizeStateArray[loopx] = MAX_GAP_STATE_ROUND_SIZE_LIMIT + 1;
                    }
                    continue;
                } else if(audioStat.audioSizeInBuffer.get() > MAX_AVSYNC_LIMIT_SIZE
                        && canDropSomeAudio){
                    if(MediaConfHelper.getInstance().isEnableChannelDropAudio()) {
                        dropSomeTooOldAudio();
                        canDropSomeAudio = false;
                        for (int loopx = 0; loopx < MAX_GAP_STATE_ROUND_NUM; loopx++) {
                            gapSizeStateArray[loopx] = MAX_GAP_STATE_ROUND_SIZE_LIMIT + 1;
                        }
                        continue;
                    }
                }

                //play
                ComBuffer buf = bufferedPcmAudioQueue.poll();
                audioPlayer.write(buf.getBuffer(), 0, buf.getLen());
                audioStat.totalAudioFramesOut++;
                audioStat.audioFramesOutThisRound++;
                audioStat.audioSizeOutThisRound += buf.getLen();
                audioStat.audioSizeInBuffer.addAndGet(-1 * buf.getLen());
            }
            // While alive the runnable reposts itself and next blocks in await. On the dead state
            // it releases the player and stops.
            if(MCState.MC_DEAD != state){
                if(audioHandler != null) audioHandler.post(this);
            }else {
                if(null != audioPlayer){
                    audioPlayer.stop();
                    audioPlayer.release();
                    audioPlayer = null;
                }
                Log.d("BJCastDemoClient", "PcmRender exit channel:" + getChannelId());
            }
        }
    }

    /**
     * Runs on the video decode thread, the same looper as VideoDecoderWorker, so the decoder is
     * replaced only between worker runs.
     */
    private class ScreenRenderChannelHandler extends Handler{
        public ScreenRenderChannelHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A new surface needs a new decoder bound to it, so the old one is released and a
            // replacement is configured from the saved format. Any state change then goes to
            // MC_RUN_FRONT, and the worker's next run uses the new decoder and begins rendering.
            if(msg.what == CastManager.MSG_UI_SURFACE_CREATED){
                if(null != videoDecoder){
                    Log.i("BJCastDemoClient", "handleMessage MSG_UI_SURFACE_CREATED: start");

                    // 重建解码器以绑定新的 surface
                    videoDecoder.flush();
                    videoDecoder.stop();
                    videoDecoder.release();
                    videoDecoder = null;
                    try {
                        videoDecoder = MediaCodec.createDecoderByType("video/avc");
                    } catch (IOException e) {
                        Log.e(TAG, "createDecoder failed" + e.getMessage());
                        // On failure the state is left unchanged and videoDecoder stays null.
                        return;
                    }
                    videoDecoder.configure(format, surface, null, 0);
                    videoDecoder.start();
                    // The new decoder must start at a key frame, so frames before the next one are dropped.
                    ((VideoDecoderWorker) videoDecoderWorker).isWaitIFrame = true;

                    Log.i("BJCastDemoClient", "handleMessage MSG_UI_SURFACE_CREATED: over");
                }
                setState(MCState.MC_RUN_FRONT);
            }else if(msg.what == CastManager.MSG_UI_SURFACE_DESTROYED){
                if(null != videoDecoder){
                    videoDecoder.flush();
                    videoDecoder.stop();
                    videoDecoder.release();
                    videoDecoder = null;
                    try {
                        videoDecoder = MediaCodec.createDecoderByType("video/avc");
                    } catch (IOException e) {
                        Log.e(TAG, "createDecoder failed" + e.getMessage());
                        return;
                    }
                    videoDecoder.configure(format, surface, null, 0);
                    videoDecoder.start();
                }
                setState(MCState.MC_RUN_BACK);
            }
        }
    }
}
