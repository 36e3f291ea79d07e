/*
 * Pushes a "global" payload and a plain one through AppFlow.push and checks what reaches the
 * NotificationManager. A global payload yields one notification under id 200, built from its title
 * and message. That notification's content intent opens Splash with the payload's module and url
 * as extras. A payload with only a custom id and alert text still ends in one notification showing
 * the alert.
 */
package my.altetia.roomietools.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.activity.Splash;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A "global" OneSignal push (B3): the app builds its own notification; OneSignal shows one without custom data. */
@RunWith(RobolectricTestRunner.class)
public class MyNotificationExtenderServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aGlobalPushShowsTheAppsOwnNotificationWhoseTapOpensSplash() throws Exception {
        JSONObject global = new JSONObject().put("mac", "global").put("title", "Pool closed").put("message", "Until 3 pm today")
                .put("module", "announcement").put("url", "https://service.example/api/lite/news/1").put("hotel_id", "1");
        AppFlow.push(AppFlow.pushPayload(global, "Pool closed", "Until 3 pm today"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one active notification, so no second one is posted beside the app's own.
        assertEquals(1, nm.getActiveNotifications().length);
        Notification own = shadowOf(nm).getNotification(200);
        assertEquals("Pool closed", own.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Until 3 pm today", own.extras.getString(Notification.EXTRA_TEXT));

        // Firing the PendingIntent records the activity start, which the next line reads back.
        own.contentIntent.send();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        // Splash is told the start came from a notification and receives the module and url to act
        // on.
        assertTrue(splash.getBooleanExtra("notification", false));
        assertEquals("announcement", splash.getStringExtra("notification_module"));
        assertEquals("https://service.example/api/lite/news/1", splash.getStringExtra("notification_url"));
    }

    @Test
    public void aPushWithoutCustomDataIsShownByOneSignal() throws Exception {
        // custom holds a JSON string, not an object, with a random id so each run sends a distinct
        // one.
        JSONObject plain = new JSONObject().put("custom", new JSONObject().put("i", UUID.randomUUID().toString()).toString())
                .put("title", "Front desk").put("alert", "The lobby bar opens at 6 pm");
        AppFlow.push(plain);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, nm.getActiveNotifications().length);
        assertEquals("The lobby bar opens at 6 pm", String.valueOf(nm.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
