/*
 * Sets up one-to-one calls with the video-chat library and opens CallActivity when a call arrives.
 * initRTC must run first, because it stores the context that startCallAct,
 * sendCallPushNotification and the callback listener use. It also passes incoming signaling to
 * RTCClient and installs the session callbacks. Each new remote session is taken once per session
 * id, stored as the current session, classified as staff or guest from its caller info and handed
 * to CallActivity. sendCallPushNotification sends a call push to the opponents listed in the
 * shared ContactedInfo.
 */
package my.altetia.roomietools.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvevio.chat.LorvevioChatService;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.StringifyArrayList;
import com.lorvevio.pushnotifications.LorvevioPushNotifications;
import com.lorvevio.pushnotifications.model.LorvevioEnvironment;
import com.lorvevio.pushnotifications.model.LorvevioEvent;
import com.lorvevio.pushnotifications.model.LorvevioNotificationType;
import com.lorvevio.videochat.RTCClient;
import com.lorvevio.videochat.RTCConfig;
import com.lorvevio.videochat.RTCSession;
import com.lorvevio.videochat.callbacks.RTCClientSessionCallbacks;
import com.lorvevio.videochat.callbacks.RTCClientSessionCallbacksImpl;
import com.google.gson.Gson;

import java.util.HashMap;

import my.altetia.roomietools.activity.CallActivity;
import my.altetia.roomietools.model.ContactedInfo;

/**
 * Process-wide singleton that sets up LorveVio calls and opens CallActivity for incoming
 * sessions.
 */
public class RTCSessionManager {

    public static final String CALL_BETWEEN = "call_between";
    /**
     * Caps each session at one opponent; initRTC applies this to RTCConfig.
     */
    private static final int MAX_OPPONENTS = 1;
    public static final int VIDEO_CALL = 1;
    public static final int VOICE_CALL = 2;
    public static final String PUSH_NOTIFICATION_TYPE = "push_notification_type";
    public static final int CALL_NOTIFICATION = 1;
    /**
     * Values for the CALL_BETWEEN extra; 0 is sent instead when the caller type could not be read.
     */
    public static final int CALL_STAFF_TO_GUEST = 2;
    public static final int CALL_STAFF_TO_STAFF = 1;


    /**
     * Created lazily in getInstance, which is synchronized so that two threads cannot create two
     * instances.
     */
    private static RTCSessionManager instance;
    private RTCSession rtcSession;

    private RTCClientSessionCallbacks sessionCallbackListener;
    private int callType;

    private Context context;
    private ContactedInfo contactedInfo;

    /**
     * Id of the last session opened; it starts empty, so the first session always passes the
     * check.
     */
    volatile String lastSessionId = "";

    private RTCSessionManager() {
    }

    public static synchronized RTCSessionManager getInstance() {
        if (instance == null) {
            instance = new RTCSessionManager();
        }
        return instance;
    }

    public void initRTC(Context context) {
        this.context = context;
        sessionCallbackListener = new RTCSessionCallbackListenerSimple();
        RTCConfig.setMaxOpponentsCount(MAX_OPPONENTS);
        // The answer timeout comes from ContactedInfo, which is created from this context if it
        // does not exist yet.
        RTCConfig.setAnswerTimeInterval(getContactedInfo(context).getAnswerTimeInterval());
        RTCConfig.setDebugEnabled(false);

        // Only signaling created by the remote side is added to RTCClient; signaling created
        // locally is skipped.
        LorvevioChatService.getInstance().getVideoChatWebRTCSignalingManager().addSignalingManagerListener((signaling, createdLocally) -> {
            if (!createdLocally) {
                RTCClient.getInstance(context).addSignaling(signaling);
            }
        });

        RTCClient.getInstance(context).addSessionCallbacksListener(sessionCallbackListener);
        RTCClient.getInstance(context).prepareToProcessCalls();
    }

    public RTCClientSessionCallbacks getSessionCallbackListener() {
        return sessionCallbackListener;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    private class RTCSessionCallbackListenerSimple extends RTCClientSessionCallbacksImpl {
        @Override
        public void onReceiveNewSession(RTCSession session) {
            super.onReceiveNewSession(session);

            // ignore a repeated notification for the same session
            synchronized (this) {
                // Only the most recent id is kept, so sessions A, B, A open three call screens
                // while A, A opens one; the lock is the listener object.
                if (lastSessionId != null && lastSessionId.equals(session.getSessionID()))
                    return;
                lastSessionId = session.getSessionID();
            }

            setRtcSession(session);
            int callBetween = 0;

            try {
                // The caller info is stored on the shared ContactedInfo before the call screen
                // opens.
                getContactedInfo(context).setOpponentInfo(session.getUserInfo());
                // A userType of "staff" gives CALL_STAFF_TO_STAFF (1) and any other value gives
                // CALL_STAFF_TO_GUEST (2). Caller info without a userType key gives 0, and no
                // caller info at all gives 2. An exception, such as a null userType value, leaves
                // 0.
                if (session.getUserInfo() != null) {
                    if (session.getUserInfo().containsKey("userType")) {
                        if (session.getUserInfo().get("userType").equals("staff")) {
                            callBetween = CALL_STAFF_TO_STAFF;
                        } else {
                            callBetween = CALL_STAFF_TO_GUEST;
                        }
                    }
                } else callBetween = CALL_STAFF_TO_GUEST;
            } catch (Exception ignored) {
            }
            // The screen opens even when classification failed, in which case callBetween is 0.
            startCallAct(true, callBetween);

        }

        @Override
        public void onSessionClosed(RTCSession session) {
            super.onSessionClosed(session);
        }
    }


    public RTCSession getRtcSession() {
        return rtcSession;
    }

    public void setRtcSession(RTCSession rtcSession) {
        this.rtcSession = rtcSession;
    }

    public void startCallAct(boolean isIncomingCall, int callBetween) {
        Intent intent = new Intent(context, CallActivity.class);
        // NEW_TASK is needed to start an activity from a context that need not be an activity;
        // EXCLUDE_FROM_RECENTS keeps the call screen out of the recent apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("isIncomingCall", isIncomingCall);
        intent.putExtra(CALL_BETWEEN, callBetween);
        context.startActivity(intent);
    }

    /**
     * Created on first use; the context argument is used only then, and later calls return the
     * same object.
     */
    public ContactedInfo getContactedInfo(Context context) {
        if (contactedInfo == null) {
            contactedInfo = new ContactedInfo(context);
        }
        return contactedInfo;
    }

    public void sendCallPushNotification() {
        // The recipients are the opponent ids held by ContactedInfo.
        StringifyArrayList<Integer> ids = new StringifyArrayList<>();
        ids.addAll(getContactedInfo(context).getOpponetListId());
        LorvevioEvent event = new LorvevioEvent();
        event.setUserIds(ids);
        event.setEnvironment(LorvevioEnvironment.PRODUCTION);
        event.setNotificationType(LorvevioNotificationType.PUSH);

        // Gson turns this map into a JSON object string such as {"caller": name,
        // "push_notification_type": "1", ...}; because it is a HashMap, key order is not fixed.
        HashMap<String, String> payload = new HashMap<>();
        payload.put("message", "Call notification");
        payload.put("ios_voip", "1");
        payload.put("VOIPCall", "1");
        payload.put("caller", getContactedInfo(context).getMyName());
        payload.put(PUSH_NOTIFICATION_TYPE, String.valueOf(CALL_NOTIFICATION));


        Gson gson = new Gson();
        String json = gson.toJson(payload);

        event.setMessage(json);

        try {
            // Sent asynchronously with two empty callbacks, so neither success nor failure is
            // reported; only exceptions thrown while starting the request are printed.
            LorvevioPushNotifications.createEvent(event).performAsync(new EntityCallback<LorvevioEvent>() {
                @Override
                public void onSuccess(LorvevioEvent event, Bundle args) {
                }

                @Override
                public void onError(ResponseException errors) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
