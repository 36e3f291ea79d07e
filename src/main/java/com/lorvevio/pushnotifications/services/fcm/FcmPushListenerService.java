/*
 * Receives Firebase Cloud Messaging callbacks. For an incoming message it reads the data payload
 * and logs it, then passes it through the three-argument sendPushMessage to the five-argument one.
 * That one broadcasts the message text, message id, dialog id and user id via PushMessageSender. A
 * token refresh re-subscribes to pushes only when a logged-in session exists. Subclasses change
 * delivery by overriding the five-argument sendPushMessage.
 */
package com.lorvevio.pushnotifications.services.fcm;

import com.lorvevio.auth.session.LorvevioSessionManager;
import com.lorvevio.auth.session.LorvevioSessionParameters;
import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.core.helper.Lo;
import com.lorvevio.pushnotifications.PushKeys;
import com.lorvevio.pushnotifications.services.PushMessageSender;
import com.lorvevio.pushnotifications.services.SubscribeService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmPushListenerService extends FirebaseMessagingService {
    private static final String TAG = FcmPushListenerService.class.getSimpleName() + ": ";

    private boolean showPushMessage() {
        return LorvevioSettings.getInstance().isEnablePushNotification();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();

        Map<String, String> data = remoteMessage.getData();
        // Map.get returns null when the payload has no PushKeys.message entry, and that null is
        // logged and forwarded unchanged.
        String message = data.get(PushKeys.message);
        Lo.g(TAG + "data: " + data);
        Lo.g(TAG + "message: " + message);
        // When push notifications are disabled in LorvevioSettings, nothing is forwarded. The
        // payload has still been logged above.
        if (showPushMessage()) {
            sendPushMessage(data, from, message);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Get updated InstanceID token.
        Lo.g(TAG + "Refreshed token: " + token);
        LorvevioSessionParameters sessionParameters = LorvevioSessionManager.getInstance().getSessionParameters();
        // The null check covers the case of no active session. A user id of 0 also counts as not
        // logged in, so then the refreshed token is only logged.
        if (sessionParameters != null && sessionParameters.getUserId() != 0) {
            // token obtained when user already logged in
            Lo.g(TAG + "Refreshed token WITH USER");

            SubscribeService.subscribeToPushes(this, true);
        }
    }

    /**
     * Use {@link #sendPushMessage(Map, String, String, String, String)}
     */
    @Deprecated
    protected void sendPushMessage(Map data, String from, String message) {
        // Each field is cast from the raw Map. A missing key gives null, and a non-String value
        // would throw ClassCastException.
        String messageId = (String) data.get(PushKeys.messageId);
        String dialogId = (String) data.get(PushKeys.dialogId);
        String userId = (String) data.get(PushKeys.userId);
        sendPushMessage(data, message, messageId, dialogId, userId);
    }

    /**
     * Override this to change delivery. By default the fields go to
     * PushMessageSender.sendBroadcast.
     */
    protected void sendPushMessage(Map data, String message, String messageId, String dialogId, String userId) {
        PushMessageSender.sendBroadcast(this, message, messageId, dialogId, userId);
    }
}
