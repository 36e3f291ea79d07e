// Stand-in for WebRTC's AudioTrack (the served WebRTC is native Android code that cannot load here): a local audio
// track that can be switched on and off; no audio flows through it.
package org.webrtc;

public class AudioTrack {

    /**
     * Always true and keeps no state; WebRTC's native track reports the real result.
     */
    public boolean setEnabled(boolean enable) {
        return true;
    }
}
