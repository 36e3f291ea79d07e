package com.lorvevio.videochat.callbacks;

import com.lorvevio.videochat.RTCSession;

/**
 * The client's listener: besides the session events, it hears of incoming calls.
 */
public interface RTCClientSessionCallbacks extends RTCSessionEventsCallback {

    /**
     * Another user calls; session.getUserInfo() is the map the caller passed to startCall.
     */
    void onReceiveNewSession(RTCSession session);
}
