package my.altetia.roomietools.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.activity.Splash;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A "global" OneSignal push (B3): the app builds its own notification. */
@RunWith(RobolectricTestRunner.class)
public class MyNotificationExtenderServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aGlobalPushShowsTheAppsOwnNotificationWhoseTapOpensSplash() throws Exception {
        JSONObject global = new JSONObject().put("mac", "global").put("title", "Pool closed").put("message", "Until 3 pm today")
                .put("module", "announcement").put("url", "https://service.example/api/lite/news/1").put("hotel_id", "1");
        AppFlow.push(AppFlow.pushPayload(global, "Pool closed", "Until 3 pm today"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, nm.getActiveNotifications().length);
        Notification own = shadowOf(nm).getNotification(200);
        assertEquals("Pool closed", own.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Until 3 pm today", own.extras.getString(Notification.EXTRA_TEXT));

        own.contentIntent.send();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("notification", false));
        assertEquals("announcement", splash.getStringExtra("notification_module"));
        assertEquals("https://service.example/api/lite/news/1", splash.getStringExtra("notification_url"));
    }
}
