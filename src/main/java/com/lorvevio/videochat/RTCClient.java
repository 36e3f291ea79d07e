package com.lorvevio.videochat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvevio.chat.LorvevioChatService;
import com.lorvevio.chat.VideoChatWebRTCSignalingManager;
import com.lorvevio.chat.WebRTCSignaling;
import com.lorvevio.chat.listeners.SignalingMessageListener;
import com.lorvevio.videochat.callbacks.RTCClientSessionCallbacks;
import com.lorvevio.videochat.callbacks.RTCSessionEventsCallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The calls of the user signed in to chat. Call signals travel over the chat's WebRTCSignaling
 * channels, one per user, and name their session. An offer from another user opens a new session
 * (onReceiveNewSession), once prepareToProcessCalls was called; every other signal goes to the
 * session it names. The listeners hear every session's events on the main thread.
 */
public class RTCClient {

    /**
     * The process's client, made on first use and cleared by its own destroy.
     */
    private static final String TAG = "RTCClient";
    private static RTCClient instance;

    final Handler handler = new Handler(Looper.getMainLooper());
    // null for the process's client, which dials through the chat service's connection
    private final VideoChatWebRTCSignalingManager signalingManager;
    /**
     * Listeners may be added or removed while an event is being delivered: iteration sees a
     * snapshot, and adding the same listener twice keeps one.
     */
    private final Set<RTCSessionEventsCallback> callbacks = new CopyOnWriteArraySet<>();
    /**
     * add returns false for a channel already held, so each channel gets the message listener once
     * and every signal is processed once.
     */
    private final Set<WebRTCSignaling> signalings = new CopyOnWriteArraySet<>();
    /**
     * Keyed by session id. Signals arrive on the channels' threads while the app creates and ends
     * sessions, hence a concurrent map.
     */
    private final Map<String, RTCSession> sessions = new ConcurrentHashMap<>();
    // An ended session ignores the offers its caller still repeats.
    private final Set<String> endedSessionIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * One listener object, so destroy removes the very reference each channel was given.
     */
    private final SignalingMessageListener signalListener = this::processSignal;
    /**
     * Volatile: set from the app and read on the signalling threads.
     */
    private volatile boolean processCalls;

    /**
     * A client of its own for the user of another connection (the process's client is getInstance).
     */
    RTCClient(VideoChatWebRTCSignalingManager signalingManager) {
        this.signalingManager = signalingManager;
    }

    /**
     * The process's client; the context is not needed to reach it, so any (even null) will do.
     */
    public static synchronized RTCClient getInstance(Context context) {
        if (instance == null) {
            instance = new RTCClient(null);
        }
        return instance;
    }

    /**
     * Listens to the channel, typically one another user opened by signalling first.
     */
    public void addSignaling(WebRTCSignaling signaling) {
        if (signaling != null && signalings.add(signaling)) {
            signaling.addMessageListener(signalListener);
        }
    }

    /**
     * An RTCClientSessionCallbacks also hears of incoming calls.
     */
    public void addSessionCallbacksListener(RTCSessionEventsCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void removeSessionsCallbacksListener(RTCSessionEventsCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * From now on offers open sessions. Offers before are dropped: a caller repeats its offer while
     * it dials.
     */
    public void prepareToProcessCalls() {
        processCalls = true;
    }

    /**
     * A new call to the users, started by its startCall.
     */
    public RTCSession createNewSessionWithOpponents(List<Integer> opponentsIds, RTCTypes.ConferenceType conferenceType) {
        // Accepts 1 to the configured maximum. With the default of 10, an empty list or 11 ids
        // throws.
        if (opponentsIds == null || opponentsIds.isEmpty() || opponentsIds.size() > RTCConfig.getMaxOpponentsCount()) {
            throw new IllegalArgumentException("A call dials 1 to " + RTCConfig.getMaxOpponentsCount() + " users");
        }
        RTCSession session = new RTCSession(this, UUID.randomUUID().toString(), conferenceType, opponentsIds);
        // Registered before startCall, so the replies naming this id find the session.
        sessions.put(session.getSessionID(), session);
        return session;
    }

    /**
     * Hangs up every open session and stops listening; the next getInstance makes a new client.
     */
    public void destroy() {
        // Cleared first, so offers arriving during the teardown open no session.
        processCalls = false;
        // hangUp closes each session, and closing removes it from this map while the loop runs;
        // the concurrent map's iterator allows that.
        for (RTCSession session : sessions.values()) {
            session.hangUp(null);
        }
        for (WebRTCSignaling signaling : signalings) {
            signaling.removeMessageListener(signalListener);
        }
        signalings.clear();
        callbacks.clear();
        // The same lock as the static synchronized getInstance.
        synchronized (RTCClient.class) {
            // A client built with its own manager never clears the process's instance.
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * The channel to the user, listened to.
     */
    WebRTCSignaling signalingWith(int userId) {
        // The process's client reads the chat service's manager on every call, so it follows the
        // current chat login.
        VideoChatWebRTCSignalingManager manager = signalingManager != null ? signalingManager
                : LorvevioChatService.getInstance().getVideoChatWebRTCSignalingManager();
        if (manager == null) {
            throw new IllegalStateException("Log in to chat before calling");
        }
        WebRTCSignaling signaling = manager.createSignaling(userId);
        addSignaling(signaling);
        return signaling;
    }

    private void processSignal(WebRTCSignaling signaling, Integer userId, Map<String, String> params) {
        debug("from " + userId + ": " + params);
        String sessionId = params.get(RTCSession.SESSION_ID);
        String signalType = params.get(RTCSession.SIGNAL_TYPE);
        // A message without a session id and signal type is not a call signal and is dropped.
        if (sessionId == null || signalType == null) {
            return;
        }
        RTCSession session = sessions.get(sessionId);
        // A known session gets every signal, including the caller's repeated offers, which it
        // ignores.
        if (session != null) {
            session.processSignal(userId, signalType, params);
        } else if (RTCSession.SIGNAL_CALL.equals(signalType) && processCalls && !endedSessionIds.contains(sessionId)) {
            final RTCSession incoming = new RTCSession(this, sessionId, RTCTypes.ConferenceType.valueOf(params.get(RTCSession.CALL_TYPE)),
                    userId, signaling, RTCSession.readUserInfo(params));
            // Registered before the listeners hear of it, so the caller's next signals reach this
            // session.
            sessions.put(sessionId, incoming);
            for (RTCSessionEventsCallback callback : callbacks) {
                if (callback instanceof RTCClientSessionCallbacks) {
                    ((RTCClientSessionCallbacks) callback).onReceiveNewSession(incoming);
                }
            }
        }
    }

    interface SessionEvent {
        void deliverTo(RTCSessionEventsCallback callback);
    }

    /**
     * Delivers at once on the main thread, else posts there.
     */
    void notifyCallbacks(final SessionEvent event) {
        Runnable delivery = () -> {
            for (RTCSessionEventsCallback callback : callbacks) {
                event.deliverTo(callback);
            }
        };
        // On the main thread the listeners hear the event before this method returns; from other
        // threads they hear it later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            handler.post(delivery);
        }
    }

    /**
     * Ending removes the session and keeps its id, so the offers its caller still repeats cannot
     * reopen it.
     */
    void sessionClosed(final RTCSession session) {
        sessions.remove(session.getSessionID());
        endedSessionIds.add(session.getSessionID());
        notifyCallbacks(callback -> callback.onSessionClosed(session));
    }

    void debug(String message) {
        if (RTCConfig.isDebugEnabled()) {
            Log.d(TAG, message);
        }
    }
}
