/*
 * Checks whether Google Play services can be used before push registration, and hands a received
 * push's fields to the rest of the app as an in-process local broadcast. The availability check
 * logs whether an unavailable state is one the user could resolve, while the status method returns
 * the raw ConnectionResult code so callers can pass it on to listeners.
 */
package com.lorvevio.pushnotifications.services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvevio.core.helper.Lo;
import com.lorvevio.pushnotifications.PushKeys;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtils {

    /**
     * Receivers must register with LocalBroadcastManager for the PushKeys.newPushEvent action; the
     * sender id travels under the PushKeys.userId key.
     */
    public static void sendBroadcast(Context context, String message, String messageId, String dialogId, String senderId){
        Intent intent = new Intent(PushKeys.newPushEvent);
        intent.putExtra(PushKeys.message, message);
        intent.putExtra(PushKeys.messageId, messageId);
        intent.putExtra(PushKeys.dialogId, dialogId);
        intent.putExtra(PushKeys.userId, senderId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = getPlayServicesStatus(context);

        // Any code other than SUCCESS yields false, resolvable or not; this branch only picks the
        // log message.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Lo.g("GooglePlayServices are not available");
            } else {
                Lo.g("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    static int getPlayServicesStatus(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        return googleApiAvailability.isGooglePlayServicesAvailable(context);
    }
}
