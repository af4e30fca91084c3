// Stand-in for the cast SDK (com.ixtavik.cbox.module), which can't be had: what a sender's cast
// carries.
package com.ixtavik.cbox.module;

public class MediaChannelInfo {
    private final AudioTrackInfo audioTrack;

    public MediaChannelInfo(AudioTrackInfo audioTrack) {
        this.audioTrack = audioTrack;
    }

    public AudioTrackInfo getAudioTrack() {
        return audioTrack;
    }
}
