/*
 * Checks the app's boot receiver, which keeps a keep-alive alarm only while the "quickSettings"
 * preferences hold a "session" string. A boot broadcast without a session schedules nothing. With
 * a session, a boot broadcast schedules an alarm fifteen minutes ahead. Advancing the main looper
 * past that time fires it, and it schedules the next one. Once the session is removed, the next
 * firing schedules none.
 */
package my.altetia.roomietools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The keep-alive alarm (job B10): set after boot while a session is stored, and again each time it fires. */
@RunWith(RobolectricTestRunner.class)
public class MyWakefulBroadcastReceiverTest {

    @Test
    public void afterBootTheAlarmRunsOnlyWhileASessionIsStored() {
        // Auto-schedule makes the shadow alarm manager fire alarms as the looper clock moves, so
        // idleFor below actually triggers them rather than only recording them.
        ShadowAlarmManager.setAutoSchedule(true);
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SharedPreferences prefs = app.getSharedPreferences("quickSettings", Context.MODE_PRIVATE);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the broadcast delivery queued on the main looper, so the receiver has run
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        prefs.edit().putString("session", "3f9c2a7e51d04b8c").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The clock has not moved since the broadcast, so the expected trigger is exactly now plus
        // fifteen minutes in elapsed-realtime terms.
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.peekNextScheduledAlarm().triggerAtTime);
        // it fires, and sets itself again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // Exactly one entry means the fired alarm is gone and its replacement is the only one
        // left.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.peekNextScheduledAlarm().triggerAtTime);

        // signed out: the next alarm sets none
        prefs.edit().remove("session").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
