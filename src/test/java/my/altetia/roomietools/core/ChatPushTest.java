/*
 * Covers live-chat pushes delivered through AppFlow.push. For the chat on screen, a push calls its
 * pull listener at most once per one-second window and leaves neither a stored row nor a
 * notification. For another chat, a push adds a row to the app's SQLite store and posts a
 * notification, and a push flagged tts starts ToolsLiteServices with the text to speak. Opening a
 * chat deletes that chat's rows and cancels its notification, while other chats' entries stay;
 * stored and shown read the two places a push lands.
 */
package my.altetia.roomietools.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import java.time.Duration;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.activity.ChatActivity;
import my.altetia.roomietools.activity.ChatActivityTest;
import my.altetia.roomietools.activity.ShareActivity;
import my.altetia.roomietools.service.ToolsLiteServices;
import my.altetia.roomietools.utils.ChatDBHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Chat pushes as they arrive (B1: read aloud, stored, the open chat pulled) and the store cleared by opening a chat (B5). */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void aChatPushIsReadAloudStoredAndPullsTheOpenChatOncePerWindow() throws Exception {
        ChatActivity chat = ChatActivityTest.openChat("101");
        AppFlow.waitUntil("chat loaded", () -> chat.chatPullListener != null);
        int[] pulls = {0};
        ShareActivity.ChatPullListener own = chat.chatPullListener;
        // Wraps the screen's listener to count calls while still delegating, so the chat still
        // reloads on each pull.
        chat.chatPullListener = () -> {
            pulls[0]++;
            own.onChatPull();
        };
        // Pending work runs and one second passes before the first push, so that push pulls at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AppFlow.push(AppFlow.pushPayload(AppFlow.liveChat("501", "101").put("tts", 1), "101", "Two more towels please"));
        assertEquals(1, pulls[0]);
        AppFlow.push(AppFlow.pushPayload(AppFlow.liveChat("501", "101"), "101", "And a kettle"));
        AppFlow.push(AppFlow.pushPayload(AppFlow.liveChat("501", "101"), "101", "Thanks"));
        // Worked window: push one pulls (1), and pushes two and three arrive inside the same
        // window and add nothing yet (still 1). After a further second they yield one pull between
        // them (2), not two.
        assertEquals(1, pulls[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pulls[0]);
        // Pushes for the open chat end with no stored row and no notification.
        AppFlow.waitUntil("the open chat's notifications cleared", () -> stored("501") == 0 && shown("Thanks") == null);
        AppFlow.push(AppFlow.pushPayload(AppFlow.liveChat("502", "103"), "102", "Late checkout?"));
        assertEquals(1, stored("502"));
        assertNotNull(shown("Late checkout?"));

        // the first start is home's own, on opening the hotel; the push's start carries its text
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Intent speak = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ToolsLiteServices.class.getName(), speak.getComponent().getClassName());
        // The service is built from the push's intent and started once, so it handles the text
        // that push carried.
        ToolsLiteServices tts = Robolectric.buildService(ToolsLiteServices.class, speak).create().startCommand(0, 1).get();
        TextToSpeech voice = ReflectionHelpers.getField(tts, "tts");
        // Each check idles the looper half a second, so the speech engine's setup and speaking can
        // progress between checks.
        AppFlow.waitUntil("read aloud", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return "Two more towels please".equals(shadowOf(voice).getLastSpokenText());
        });
    }

    @Test
    public void openingAChatCancelsAndRemovesItsStoredNotifications() throws Exception {
        AppFlow.push(AppFlow.pushPayload(AppFlow.liveChat("502", "103"), "102", "Late checkout?"));
        AppFlow.push(AppFlow.pushPayload(AppFlow.liveChat("501", "101"), "101", "Two more towels please"));
        assertEquals(1, stored("502"));
        ChatActivityTest.openChat("102");
        AppFlow.waitUntil("chat 502's rows gone", () -> stored("502") == 0);
        AppFlow.waitUntil("chat 502's notification gone", () -> shown("Late checkout?") == null);
        // Only chat 502's entries go; chat 501's row and notification remain.
        assertEquals(1, stored("501"));
        assertNotNull(shown("Two more towels please"));
    }

    private int stored(String chatId) {
        ChatDBHelper db = new ChatDBHelper(app, "SQLite_ALTETIA_TOOLS.db");
        // try-with-resources closes the cursor before the finally block closes the helper.
        try (Cursor rows = db.getAllNotifByChatId(chatId)) {
            return rows.getCount();
        } finally {
            db.close();
        }
    }

    private StatusBarNotification shown(String text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // String.valueOf turns a missing text into "null", and calling equals on text avoids a
            // null receiver, so notifications without text are simply skipped.
            if (text.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))) return n;
        }
        // null means no active notification shows that text.
        return null;
    }
}
