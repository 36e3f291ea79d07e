package my.altetia.roomietools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.HomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The foreground service that reads notifications aloud (job B4). */
@RunWith(RobolectricTestRunner.class)
public class ToolsLiteServicesTest {

    private final Context app = RuntimeEnvironment.getApplication();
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
        home.findViewById(R.id.dropDowmImageBtn).performClick();
        RecyclerView menu = (RecyclerView) home.popupWindow.getContentView();
        menu.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        menu.layout(0, 0, 800, menu.getMeasuredHeight());
        View row = AppFlow.withText(menu, "Read notifications aloud");
        while (row.getId() != R.id.list_menu_item) row = (View) row.getParent();
        SwitchCompat tts = findSwitch(row);
        assertTrue(tts.isChecked());

        // off: a push to read aloud stops the reader instead
        tts.performClick();
        AppFlow.waitUntil("TTS off", () -> !app.getSharedPreferences("TTS_Service", Context.MODE_PRIVATE).getBoolean("tts_running", true));
        JSONObject spoken = new JSONObject().put("module", "Live Chat").put("chat_id", "501").put("hotel_id", "1").put("tts", 1);
        AppFlow.push(AppFlow.pushPayload(spoken, "101", "Two more towels please"));
        assertNull(device.getNextStartedService());
        assertEquals(ToolsLiteServices.class.getName(), device.getNextStoppedService().getComponent().getClassName());

        // on: the reader runs in the foreground with its notification
        tts.performClick();
        AppFlow.waitUntil("reader started", () -> device.peekNextStartedService() != null);
        Intent start = device.getNextStartedService();
        ToolsLiteServices reader = Robolectric.buildService(ToolsLiteServices.class, start).create().startCommand(0, 1).get();
        assertTrue(ToolsLiteServices.toolsLiteServiceRunning);
        Notification shown = shadowOf(reader).getLastForegroundNotification();
        assertEquals(ToolsLiteServices.CHANNEL_ID, shown.getChannelId());

        shown.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.close).performClick();
        Intent[] stop = new Intent[1];
        AppFlow.waitUntil("reader stopped", () -> (stop[0] = device.getNextStoppedService()) != null);
        assertEquals(ToolsLiteServices.class.getName(), stop[0].getComponent().getClassName());
    }

    private static SwitchCompat findSwitch(View v) {
        if (v instanceof SwitchCompat) return (SwitchCompat) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                SwitchCompat s = findSwitch(((android.view.ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }
}
