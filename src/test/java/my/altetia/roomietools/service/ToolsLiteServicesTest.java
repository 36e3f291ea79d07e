/*
 * Exercises the foreground reader service through the home toolbar menu after a full sign-in.
 * Opening home starts the reader, and the menu's switch shows on. Switching it off stores
 * tts_running as false in the TTS_Service preferences, and the switch stays off when the menu is
 * rebuilt. A push marked tts then stops the reader instead of starting it. Switching on again
 * starts the reader, whose notification is then checked and closed.
 */
package my.altetia.roomietools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.HomeActivity;
import my.altetia.roomietools.core.AltetiaApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The foreground service that reads notifications aloud (job B4), switched from the toolbar menu. */
@RunWith(RobolectricTestRunner.class)
public class ToolsLiteServicesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow application queues each service start and stop, and the get calls below consume
     * them in order.
     */
    private final ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void theTtsSwitchAndItsSettingStartAndStopTheReaderWhoseCloseButtonStopsIt() throws Exception {
        HomeActivity home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        // opening the home of a hotel with calls starts the reader
        assertEquals(ToolsLiteServices.class.getName(), device.getNextStartedService().getComponent().getClassName());
        CompoundButton tts = AppFlow.menuRow(home, true, "Read notifications aloud").findViewById(R.id.switch_btn);
        assertTrue(tts.isChecked());

        // off: kept for the next time the menu opens, and a push to read aloud stops the reader instead
        tts.performClick();
        // The setting is written off the test thread, so it is polled; the default of true makes a
        // missing key count as still on.
        AppFlow.waitUntil("TTS off", () -> !app.getSharedPreferences("TTS_Service", Context.MODE_PRIVATE).getBoolean("tts_running", true));
        // Dismissing and reopening the menu rebuilds the row, so the switch state now comes from
        // the stored setting rather than the old view.
        home.popupWindow.dismiss();
        tts = AppFlow.menuRow(home, true, "Read notifications aloud").findViewById(R.id.switch_btn);
        assertFalse(tts.isChecked());
        JSONObject spoken = new JSONObject().put("module", "Live Chat").put("chat_id", "501").put("hotel_id", "1").put("tts", 1);
        AppFlow.push(AppFlow.pushPayload(spoken, "101", "Two more towels please"));
        // No new start at all, and the one queued stop belongs to the reader.
        assertNull(device.getNextStartedService());
        assertEquals(ToolsLiteServices.class.getName(), device.getNextStoppedService().getComponent().getClassName());

        // on: the reader runs in the foreground with its notification
        tts.performClick();
        AppFlow.waitUntil("reader started", () -> device.peekNextStartedService() != null);
        Intent start = device.getNextStartedService();
        assertEquals(ToolsLiteServices.class.getName(), start.getComponent().getClassName());
        assertTrue(AltetiaApplication.getInstance().getTTS().isTTSEnable());
        // Starting a service is only recorded here, so the test builds the reader from the
        // recorded intent and delivers one start command with start id 1.
        ToolsLiteServices reader = Robolectric.buildService(ToolsLiteServices.class, start).create().startCommand(0, 1).get();
        assertTrue(ToolsLiteServices.toolsLiteServiceRunning);
        Notification shown = shadowOf(reader).getLastForegroundNotification();
        assertEquals(ToolsLiteServices.CHANNEL_ID, shown.getChannelId());

        // Applying the notification's RemoteViews into a throwaway frame gives real views, so the
        // close button can be clicked as a user would.
        shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.close).performClick();
        Intent[] stop = new Intent[1];
        // The stop is produced asynchronously, so the test polls, keeping the first stopped intent
        // it sees.
        AppFlow.waitUntil("reader stopped", () -> (stop[0] = device.getNextStoppedService()) != null);
        assertEquals(ToolsLiteServices.class.getName(), stop[0].getComponent().getClassName());
    }
}
