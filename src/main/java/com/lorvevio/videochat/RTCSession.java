package com.lorvevio.videochat;

import com.lorvevio.chat.WebRTCSignaling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call. The caller's session dials each opponent with startCall and repeats its offer while it
 * waits, since a user who is offline signs in to chat on the call push and only then hears it; an
 * opponent who neither accepts nor rejects within RTCConfig's answer time has not answered and is
 * sent a hang-up. The called user's session has the caller as its one opponent and is accepted or
 * rejected. A session is connected once a user accepted, and closed when it is hung up or rejected
 * or no opponent is left. The audio is a device matter: no media flows here.
 */
public class RTCSession {

    static final String SESSION_ID = "sessionID";
    static final String SIGNAL_TYPE = "signalType";
    static final String CALL_TYPE = "callType";
    static final String USER_INFO = "userInfo";
    static final String SIGNAL_CALL = "call";
    static final String SIGNAL_ACCEPT = "accept";
    static final String SIGNAL_REJECT = "reject";
    static final String SIGNAL_HANG_UP = "hangUp";
    /**
     * Milliseconds between offers. With a 60 s answer time an unanswered user hears about 12
     * offers.
     */
    private static final long DIALING_INTERVAL = 5000;

    /**
     * A caller's session starts NEW; a called user's session starts PENDING.
     */
    private enum State {
        NEW, PENDING, CONNECTED, CLOSED
    }

    private final RTCClient client;
    private final String sessionID;
    private final RTCTypes.ConferenceType conferenceType;
    private final boolean incoming;
    private final List<Integer> opponentsIds;
    // the opponents still in the call, with the channel to each
    private final Map<Integer, WebRTCSignaling> opponents = new LinkedHashMap<>();
    private final Set<Integer> accepted = new HashSet<>();
    /**
     * One timer per user, so an accept or a leave cancels only that user's timer.
     */
    private final Map<Integer, Runnable> answerTimers = new HashMap<>();
    /**
     * A single Runnable, so close can remove the repost that dial queued.
     */
    private final Runnable dialing = this::dial;
    private final RTCMediaStreamManager mediaStreamManager = new RTCMediaStreamManager();
    private Map<String, String> userInfo;
    private State state = State.NEW;

    RTCSession(RTCClient client, String sessionID, RTCTypes.ConferenceType conferenceType, List<Integer> opponentsIds) {
        this.client = client;
        this.sessionID = sessionID;
        this.conferenceType = conferenceType;
        // A copy: later changes to the list passed in don't change who is dialled.
        this.opponentsIds = new ArrayList<>(opponentsIds);
        incoming = false;
    }

    RTCSession(RTCClient client, String sessionID, RTCTypes.ConferenceType conferenceType, Integer callerId,
               WebRTCSignaling signaling, Map<String, String> userInfo) {
        this.client = client;
        this.sessionID = sessionID;
        this.conferenceType = conferenceType;
        this.opponentsIds = Collections.singletonList(callerId);
        this.userInfo = userInfo;
        incoming = true;
        // The reply goes back over the channel the offer came on.
        opponents.put(callerId, signaling);
        state = State.PENDING;
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * The caller's map from startCall: on the caller's side too.
     */
    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public RTCMediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }

    /**
     * Dials the opponents, sending them the user info; the caller's side only, once.
     */
    public synchronized void startCall(Map<String, String> userInfo) {
        if (incoming || state != State.NEW) {
            return;
        }
        // signalingWith throws when chat is not logged in. That happens before the state changes,
        // so the session stays NEW and startCall can be tried again.
        for (Integer userId : opponentsIds) {
            opponents.put(userId, client.signalingWith(userId));
        }
        this.userInfo = userInfo;
        state = State.PENDING;
        for (final Integer userId : opponentsIds) {
            Runnable timer = () -> notAnswered(userId);
            answerTimers.put(userId, timer);
            // Seconds turned into milliseconds for the handler.
            client.handler.postDelayed(timer, RTCConfig.getAnswerTimeInterval() * 1000);
        }
        // The first offer goes out now; dial then reposts itself every DIALING_INTERVAL.
        dial();
    }

    /**
     * The called side takes the call.
     */
    public synchronized void acceptCall(Map<String, String> userInfo) {
        if (!incoming || state != State.PENDING) {
            return;
        }
        state = State.CONNECTED;
        sendToOpponents(SIGNAL_ACCEPT, userInfo);
    }

    /**
     * The called side declines the call; the session closes.
     */
    public synchronized void rejectCall(Map<String, String> userInfo) {
        if (!incoming || state != State.PENDING) {
            return;
        }
        sendToOpponents(SIGNAL_REJECT, userInfo);
        opponents.clear();
        close();
    }

    /**
     * Leaves the call, telling every opponent still in it; the session closes.
     */
    public synchronized void hangUp(Map<String, String> userInfo) {
        if (state == State.CLOSED) {
            return;
        }
        // Only opponents still in the map hear it. Users who rejected, hung up or were timed out
        // are not told again.
        sendToOpponents(SIGNAL_HANG_UP, userInfo);
        opponents.clear();
        close();
    }

    synchronized void processSignal(final Integer userId, String signalType, Map<String, String> params) {
        // Signals after closing, or from users no longer in the call, change nothing.
        if (state == State.CLOSED || !opponents.containsKey(userId)) {
            return;
        }
        final Map<String, String> info = readUserInfo(params);
        // add returns false for a repeated accept, so listeners hear one accept per user.
        if (SIGNAL_ACCEPT.equals(signalType) && !incoming && accepted.add(userId)) {
            stopAnswerTimer(userId);
            state = State.CONNECTED;
            client.notifyCallbacks(callback -> callback.onCallAcceptByUser(this, userId, info));
        } else if (SIGNAL_REJECT.equals(signalType) && !incoming && !accepted.contains(userId)) {
            leave(userId);
            client.notifyCallbacks(callback -> callback.onCallRejectByUser(this, userId, info));
            closeIfAlone();
        } else if (SIGNAL_HANG_UP.equals(signalType)) {
            leave(userId);
            client.notifyCallbacks(callback -> callback.onReceiveHangUpFromUser(this, userId, info));
            closeIfAlone();
        }
    }

    /**
     * Runs on the main looper; removing its own entry first keeps stopAnswerTimer from cancelling
     * a timer that has already fired.
     */
    private synchronized void notAnswered(final Integer userId) {
        answerTimers.remove(userId);
        if (state == State.CLOSED || accepted.contains(userId) || !opponents.containsKey(userId)) {
            return;
        }
        // Removed before closeIfAlone, so the last unanswered user ends the session.
        WebRTCSignaling signaling = opponents.remove(userId);
        client.notifyCallbacks(callback -> callback.onUserNotAnswer(this, userId));
        // The hang-up stops the opponent's ringing and carries the caller's startCall info.
        send(signaling, SIGNAL_HANG_UP, userInfo);
        closeIfAlone();
    }

    /**
     * Sends the offer again to whoever has not accepted yet, until nobody is left waiting.
     */
    private synchronized void dial() {
        boolean waiting = false;
        for (Map.Entry<Integer, WebRTCSignaling> opponent : opponents.entrySet()) {
            if (!accepted.contains(opponent.getKey())) {
                send(opponent.getValue(), SIGNAL_CALL, userInfo);
                waiting = true;
            }
        }
        // The reposting stops once everyone left has accepted, or nobody is left.
        if (waiting && state != State.CLOSED) {
            client.handler.postDelayed(dialing, DIALING_INTERVAL);
        }
    }

    private void leave(Integer userId) {
        opponents.remove(userId);
        // A user who leaves no longer counts as accepted.
        accepted.remove(userId);
        stopAnswerTimer(userId);
    }

    private void stopAnswerTimer(Integer userId) {
        Runnable timer = answerTimers.remove(userId);
        if (timer != null) {
            client.handler.removeCallbacks(timer);
        }
    }

    private void closeIfAlone() {
        if (opponents.isEmpty()) {
            close();
        }
    }

    private void close() {
        // CLOSED is set first. A timer or dial waiting on this lock then sees it and returns, or
        // posts nothing.
        state = State.CLOSED;
        for (Runnable timer : answerTimers.values()) {
            client.handler.removeCallbacks(timer);
        }
        answerTimers.clear();
        client.handler.removeCallbacks(dialing);
        // The client removes the session and remembers its id.
        client.sessionClosed(this);
    }

    private void sendToOpponents(String signalType, Map<String, String> info) {
        for (WebRTCSignaling signaling : opponents.values()) {
            send(signaling, signalType, info);
        }
    }

    /**
     * A signal that cannot go out is lost as one to an offline user is.
     */
    private void send(WebRTCSignaling signaling, String signalType, Map<String, String> info) {
        Map<String, String> params = new HashMap<>();
        params.put(SESSION_ID, sessionID);
        params.put(SIGNAL_TYPE, signalType);
        // Every signal carries the call type, and the called side reads it from the offer.
        params.put(CALL_TYPE, conferenceType.name());
        if (info != null) {
            // The whole map goes as one JSON string parameter.
            params.put(USER_INFO, new JSONObject(info).toString());
        }
        client.debug("to " + signaling.getParticipant() + ": " + params);
        try {
            signaling.sendMessage(params);
        } catch (SmackException.NotConnectedException e) {
            client.debug("not sent: " + e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and this signal is lost.
            Thread.currentThread().interrupt();
        }
    }

    static Map<String, String> readUserInfo(Map<String, String> params) {
        String json = params.get(USER_INFO);
        if (json == null) {
            // Null when the parameter is absent or not a JSON object.
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> info = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.put(key, object.getString(key));
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }
}
