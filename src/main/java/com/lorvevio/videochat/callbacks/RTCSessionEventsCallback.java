package com.lorvevio.videochat.callbacks;

import com.lorvevio.videochat.RTCSession;

import java.util.Map;

/**
 * What happens in a session, heard on the main thread. userInfo is the map the other user passed to
 * acceptCall, rejectCall or hangUp (null when none was given).
 */
public interface RTCSessionEventsCallback {

    /**
     * A dialled user neither accepted nor rejected within RTCConfig's answer time.
     */
    void onUserNotAnswer(RTCSession session, Integer userId);

    /**
     * Caller's side only, from a user who had not accepted; the session closes when nobody is
     * left.
     */
    void onCallRejectByUser(RTCSession session, Integer userId, Map<String, String> userInfo);

    /**
     * Caller's side only, at most once per user and session.
     */
    void onCallAcceptByUser(RTCSession session, Integer userId, Map<String, String> userInfo);

    /**
     * Either side; the session closes once nobody is left in it.
     */
    void onReceiveHangUpFromUser(RTCSession session, Integer userId, Map<String, String> userInfo);

    /**
     * The session ended: hung up, rejected, or no one left in it.
     */
    void onSessionClosed(RTCSession session);
}
