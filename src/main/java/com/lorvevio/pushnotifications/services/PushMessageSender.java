package com.lorvevio.pushnotifications.services;

import android.content.Context;

/**
 * Hands a received push to the app as a local broadcast (PlayServicesUtils.sendBroadcast).
 */
public class PushMessageSender {

    /**
     * Forwards all four values unchanged and in the same order.
     */
    public static void sendBroadcast(Context context, String message, String messageId, String dialogId, String userId) {
        PlayServicesUtils.sendBroadcast(context, message, messageId, dialogId, userId);
    }
}
