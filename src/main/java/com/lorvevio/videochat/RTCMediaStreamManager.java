package com.lorvevio.videochat;

import org.webrtc.AudioTrack;

/**
 * A session's local media: its microphone track, which can be muted.
 */
public class RTCMediaStreamManager {

    /**
     * Each session gets one track, made together with its manager.
     */
    private final AudioTrack localAudioTrack = new AudioTrack();

    RTCMediaStreamManager() {
    }

    public AudioTrack getLocalAudioTrack() {
        return localAudioTrack;
    }
}
