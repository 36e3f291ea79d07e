package com.lorvevio.chat.listeners;

import com.lorvevio.chat.WebRTCSignaling;

import java.util.Map;

/**
 * A call-signaling message from the channel's user: the string parameters it was sent with.
 */
public interface SignalingMessageListener {

    /**
     * userId is the channel's user; params holds only string values.
     */
    void processSignalMessage(WebRTCSignaling signaling, Integer userId, Map<String, String> params);
}
