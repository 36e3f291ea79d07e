package my.altetia.roomietools.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.activity.ChatActivity;
import my.altetia.roomietools.activity.HomeActivity;
import my.altetia.roomietools.activity.LoginSlideShowActivity;
import my.altetia.roomietools.activity.Splash;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tapped OneSignal push (B2): AltetiaApplication's opened handler routes it by where the app is. */
@RunWith(RobolectricTestRunner.class)
public class PushOpenedTest {

    /**
     * Servers start fresh before each test and close after it, so no state carries over between
     * tests.
     */
    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void anOpenedPushRoutesByWhereTheAppIs() throws Exception {
        // A cold start from the launcher goes through Splash. With no session stored, it moves on
        // to the login slideshow.
        AppFlow.open(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity login = AppFlow.next(LoginSlideShowActivity.class);
        // on sign in: Splash starts over with the push
        AppFlow.pushOpened(AppFlow.pushPayload(AppFlow.liveChat("501", "101"), "101", "Hello"));
        assertEquals("501", started(Splash.class).getStringExtra("notification_module_chat_id"));

        AppFlow.typeSignIn(login, "staff3@hotel.example", "roomie-three");
        AppFlow.next(HomeActivity.class);
        // on another screen: that screen gets the push, which opens the chat
        AppFlow.pushOpened(AppFlow.pushPayload(AppFlow.liveChat("501", "101"), "101", "Hello"));
        // The push lands first on the current home screen, which then opens the chat. Both must
        // start, in this order.
        AppFlow.next(HomeActivity.class);
        ChatActivity chat = AppFlow.next(ChatActivity.class);
        assertEquals("501", chat.getIntent().getStringExtra("chat_id"));
        // in a chat: another chat takes its place
        AppFlow.pushOpened(AppFlow.pushPayload(AppFlow.liveChat("502", "103"), "102", "Late checkout?"));
        Intent other = started(ChatActivity.class);
        assertEquals("502", other.getStringExtra("chat_id"));
        // CLEAR_TOP brings the chat screen back to the front with the new chat, instead of
        // stacking a second chat on top.
        assertTrue((other.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // another hotel: home starts afresh with that hotel's chat
        AppFlow.pushOpened(AppFlow.pushPayload(AppFlow.liveChat("601", "201").put("hotel_id", "2"), "1201", "Hi"));
        Intent home = started(HomeActivity.class);
        assertEquals("601", home.getStringExtra("notification_module_chat_id"));
        // CLEAR_TASK clears the first hotel's screens, so back does not return to them.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // a push without custom data: the app routes nothing (OneSignal's launcher intent only)
        AppFlow.pushOpened(new JSONObject().put("custom", new JSONObject().put("i", UUID.randomUUID().toString()).toString())
                .put("title", "Front desk").put("alert", "The lobby bar opens at 6 pm"));
        // Drain whatever is left. Every start must be OneSignal's launcher intent (ACTION_MAIN),
        // never one of the app's.
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertEquals(Intent.ACTION_MAIN, i.getAction());
        }
    }

    /** The next screen the app started of this class, skipping the launcher intent OneSignal also sends. */
    private Intent started(Class<? extends Activity> screen) {
        // A one-slot array, because the lambda may only capture effectively final locals.
        Intent[] found = new Intent[1];
        AppFlow.waitUntil(screen.getSimpleName() + " started", () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // OneSignal's launcher intent carries ACTION_MAIN, and the app's own intents have
                // no action. Intents of other classes are taken off the queue here and lost.
                if (i.getComponent().getClassName().equals(screen.getName()) && i.getAction() == null) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
