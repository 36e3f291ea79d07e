/*
 * Implements every client callback, including the session events inherited from
 * RTCSessionEventsCallback, with empty bodies, so a listener subclass overrides only the events it
 * reacts to.
 */
package com.lorvevio.videochat.callbacks;

import com.lorvevio.videochat.RTCSession;

import java.util.Map;

/**
 * Does nothing; extend it and override what you need.
 */
public class RTCClientSessionCallbacksImpl implements RTCClientSessionCallbacks {

    @Override
    public void onReceiveNewSession(RTCSession session) {
    }

    @Override
    public void onUserNotAnswer(RTCSession session, Integer userId) {
    }

    @Override
    public void onCallRejectByUser(RTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onCallAcceptByUser(RTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveHangUpFromUser(RTCSession session, Integer userId, Map<String, String> userInfo) {
    }

    /**
     * Empty like the rest; overriding it is how a subclass hears that the session ended, whichever
     * way it ended.
     */
    @Override
    public void onSessionClosed(RTCSession session) {
    }
}
