package com.lorvevio.chat.listeners;

import com.lorvevio.chat.WebRTCSignaling;

/**
 * A call-signaling channel with a user was opened: by this side (createSignaling) or by the
 * user's first signaling message.
 */
public interface VideoChatSignalingManagerListener {

    /**
     * createdLocally is true only for a channel this side opened.
     */
    void signalingCreated(WebRTCSignaling signaling, boolean createdLocally);
}
