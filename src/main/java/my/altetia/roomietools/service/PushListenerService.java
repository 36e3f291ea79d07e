/*
 * Lets the base class handle each FCM message first. It then triggers call setup through
 * CallSetting only when a session exists and the message carries a push_notification_type that
 * parses as 1, or that can't be parsed at all.
 */
package my.altetia.roomietools.service;

import com.lorvevio.pushnotifications.services.fcm.FcmPushListenerService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import my.altetia.roomietools.core.CallSetting;
import my.altetia.roomietools.core.Core;

import org.json.JSONObject;

/**
 * Callkit for Altetia calling
 */

public class PushListenerService extends FcmPushListenerService
{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        new JSONObject(data);

        if (Core.getInstance().getDataHolder().getSession() != null && data.containsKey("push_notification_type")) {
            String typeStr = data.get("push_notification_type");
            // A missing or empty type becomes 0, so the check below returns without setting up a
            // call.
            if (typeStr == null || typeStr.equals("")) {
                typeStr = "0";
            }

            // only type 1 (callkit) sets up the call; an unparsable type falls through
            try {
                if (Integer.parseInt(typeStr) != 1) {
                    return;
                }
            } catch (Exception e) {
            }
            CallSetting.getInstance().setUpLorveVio();
        }
    }
}
