/*
 * Handles each incoming OneSignal push before it is displayed. The push's additional data is
 * parsed with Gson into a NotificationModel, which is kept in a field. When the model's mac is
 * "global", the service builds its own notification, whose tap opens Splash with the model's
 * fields as extras under the key constants declared here. The return value tells OneSignal whether
 * to skip its own display.
 */
package my.altetia.roomietools.core;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.Splash;
import my.altetia.roomietools.model.NotificationModel;

import org.json.JSONObject;

public class MyNotificationExtenderService extends NotificationExtenderService {


    /**
     * Holds the model from the latest push and is reset to null when that push's JSON cannot be
     * parsed.
     */
    NotificationModel notificationModel;
    Dialog dialog;
    /**
     * Same literal as the "notification" flag that CoreActivity.onNewIntent reads.
     */
    public static final String IS_NOTIFICATION = "notification";
    public static final String NOTIFICATION_URL = "notification_url";
    public static final String NOTIFICATION_MODULE = "notification_module";
    public static final String NOTIFICATION_MODULE_NAME = "notification_module_name";
    public static final String NOTIFICATION_MODULE_ICON = "notification_module_icon";
    public static final String NOTIFICATION_MODULE_TYPE = "notification_module_type";

    /**
     * Chat extras; CoreActivity.onNewIntent reads these keys back and falls back to "" for the
     * strings, -1 for the guest type and 0 for the staff ids when one is absent.
     */
    public static final String NOTIFICATION_MODULE_CHAT_ID = "notification_module_chat_id";
    public static final String NOTIFICATION_MODULE_GUEST_ID = "notification_module_guest_id";
    public static final String NOTIFICATION_MODULE_HOTEL_ID = "notification_module_hotel_id";
    public static final String NOTIFICATION_MODULE_PROFILE = "notification_module_profile";
    public static final String NOTIFICATION_MODULE_GUEST_TYPE = "notification_module_guest_type";
    public static final String NOTIFICATION_MODULE_CHAT_STAFF_ID = "notification_module_chat_staff_id";
    public static final String NOTIFICATION_MODULE_STAFF_ID = "notification_module_staff_id";


    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        // additionalData is null when the push has no custom data; OneSignal then shows it as it is.
        JSONObject data = receivedResult.payload.additionalData;
        if (data == null) return false;

        try {
            String json = data.toString();
            Gson gson = new Gson();
            // Gson fills NotificationModel fields from the matching JSON keys and skips any keys
            // that have no matching field.
            notificationModel = gson.fromJson(json, NotificationModel.class);
        } catch (JsonSyntaxException e) {
            // bad JSON leaves no model, so an earlier notification's is not shown again below
            notificationModel = null;
            e.printStackTrace();
        }

        // Stays false unless the notification below is actually posted.
        boolean shown = false;
        try {

            // Only "global" messages are built here; a null model or null mac throws and is
            // caught below, so nothing is posted here.
            if (notificationModel.mac.equals("global")) {
                // The small icon is an app drawable; the title and text are taken from the parsed
                // push.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setContentTitle(notificationModel.title)
                        .setContentText(notificationModel.message);

                Intent resultIntent = new Intent(this, Splash.class);
                resultIntent.putExtra(IS_NOTIFICATION, true);
                resultIntent.putExtra(NOTIFICATION_URL, notificationModel.url);
                resultIntent.putExtra(NOTIFICATION_MODULE, notificationModel.module);
                resultIntent.putExtra(NOTIFICATION_MODULE_NAME, notificationModel.name);
                resultIntent.putExtra(NOTIFICATION_MODULE_ICON, notificationModel.moduleIcon);
                resultIntent.putExtra(NOTIFICATION_MODULE_TYPE, notificationModel.type);


                resultIntent.putExtra(NOTIFICATION_MODULE_CHAT_ID, notificationModel.chat_id);
                resultIntent.putExtra(NOTIFICATION_MODULE_GUEST_ID, notificationModel.guest_id);
                resultIntent.putExtra(NOTIFICATION_MODULE_HOTEL_ID, notificationModel.hotel_id);
                resultIntent.putExtra(NOTIFICATION_MODULE_PROFILE, notificationModel.profile);
                resultIntent.putExtra(NOTIFICATION_MODULE_GUEST_TYPE, notificationModel.guest_type);
                resultIntent.putExtra(NOTIFICATION_MODULE_CHAT_STAFF_ID, notificationModel.getChat_staff_id());
                resultIntent.putExtra(NOTIFICATION_MODULE_STAFF_ID, notificationModel.getStaff_id());


                // addParentStack adds the parent activities declared for Splash, so going back
                // from the opened screen passes through them.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(Splash.class);
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with this push's, so a tap always carries the latest values.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 200 makes each new global notification replace one that is still
                // shown.
                mNotificationManager.notify(200, builder.build());
                shown = true;
            }
        } catch (Exception e) {
            // Any other failure while building or posting leaves shown false, so OneSignal
            // displays the push itself.
            e.printStackTrace();
        }


        // True (built here) stops OneSignal from showing its own; other pushes, such as chat, it shows.
        return shown;
    }
}
