// Stand-in for the cast SDK (com.ixtavik.cbox.module), which can't be had: a cast's audio track,
// codec type 100 for PCM and 101 for AAC.
package com.ixtavik.cbox.module;

public class AudioTrackInfo {
    private final int audioCodecType;
    private final int sampleRate;

    public AudioTrackInfo(int audioCodecType, int sampleRate) {
        this.audioCodecType = audioCodecType;
        this.sampleRate = sampleRate;
    }

    public int getAudioCodecType() {
        return audioCodecType;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
