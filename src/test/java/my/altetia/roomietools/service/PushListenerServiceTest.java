/*
 * Checks that an FCM data push of the call type logs a signed-in staff member back in to the chat
 * service. The test signs in and waits until calls are ready. It keeps the current session
 * callback listener, then destroys the chat service and waits for it to report logged out. It
 * delivers a built RemoteMessage straight to a created PushListenerService. It then expects a new
 * login as user 1003, the same number the message is addressed to, with a different callback
 * listener in place.
 */
package my.altetia.roomietools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.RemoteMessage;
import com.lorvevio.chat.LorvevioChatService;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.activity.HomeActivity;
import my.altetia.roomietools.core.RTCSessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FCM call push (B8): it signs the staff member in for calls again. */
@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void aCallPushSignsTheStaffMemberInForCalls() {
        AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        AppFlow.waitUntil("home's chat login", AppFlow::readyForCalls);
        // Kept so the last assertion can prove the new login installs a fresh listener rather than
        // leaving this one.
        Object listener = RTCSessionManager.getInstance().getSessionCallbackListener();
        LorvevioChatService.getInstance().destroy();
        // Waiting here makes the push below start from a logged-out chat service instead of racing
        // the teardown.
        AppFlow.waitUntil("chat login lost", () -> !LorvevioChatService.getInstance().isLoggedIn());

        // enabled by the Application (CallSetting.initSetting), so FCM delivers to it
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, PushListenerService.class)));
        // the push a caller's app sends (RTCSessionManager.sendCallPushNotification)
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(new RemoteMessage.Builder("1003")
                .addData("message", "Call notification").addData("caller", "Ben Tan").addData("push_notification_type", "1").build());
        AppFlow.waitUntil("signed in for calls", AppFlow::readyForCalls);
        // The user id matches the number the RemoteMessage was built for.
        assertEquals(1003, LorvevioChatService.getInstance().getUser().getId().intValue());
        assertNotSame(listener, RTCSessionManager.getInstance().getSessionCallbackListener());
    }
}
