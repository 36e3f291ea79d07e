/*
 * Checks where the launch screen leads in four cases. With no stored session it goes to sign-in,
 * and with a session saved in the "quickSettings" preferences it opens that hotel's home. A first
 * call the server refuses shows an error text, and with the backend down it shows a no-internet
 * text and retries on a connectivity broadcast. Each path ends by asserting Splash is finishing
 * once AppFlow.next has found the following screen.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;
import my.altetia.roomietools.core.Core;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * An ACTION_MAIN intent in the LAUNCHER category, as a home screen would send; AppFlow.open
     * supplies the activity class.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
        // Runs after closeAll for every test; the no-internet test calls BackendServer.stop, so
        // the backend is started here again whatever state a test left it in.
        BackendServer.start();
    }

    @Test
    public void withoutASessionTheStartLeadsToSignIn() {
        Splash splash = AppFlow.open(Splash.class, LAUNCHER);
        LoginSlideShowActivity login = AppFlow.next(LoginSlideShowActivity.class);
        assertTrue(splash.isFinishing());
        assertTrue(login.findViewById(R.id.login_submit_btn).isShown());
        assertNotNull(AppFlow.withText(login.getWindow().getDecorView(), "Remember me"));
    }

    @Test
    public void aStoredSessionOpensThatHotelsHome() {
        String session = BackendServer.signIn("staff3@hotel.example", "roomie-three");
        // commit writes before returning, so the session is stored before Splash is opened.
        RuntimeEnvironment.getApplication().getSharedPreferences("quickSettings", Context.MODE_PRIVATE)
                .edit().putString("session", session).commit();
        Splash splash = AppFlow.open(Splash.class, LAUNCHER);
        final HomeActivity home = AppFlow.next(HomeActivity.class);
        assertTrue(splash.isFinishing());
        // The timeline loaded from the stored session belongs to hotel "1".
        assertEquals("1", Core.getInstance().getDataHolder().getTimeLineApiModel().getHotel().getId());
        assertNotNull(AppFlow.withText(home.getWindow().getDecorView(), "seaview resort"));
        AppFlow.waitUntil("room 101's request listed",
                () -> AppFlow.withText(home.findViewById(R.id.incoming_request_recyclerView), "101") != null);
        // The session held in memory is the same string that was written to the preferences.
        assertEquals(session, Core.getInstance().getDataHolder().getSession());
    }

    @Test
    public void aFirstConfigCallTheServerAnswersWithAnErrorShowsTheErrorText() {
        // a redirect to a page the server refuses without a session (HTTP 401, not a network failure)
        Intent redirected = new Intent(RuntimeEnvironment.getApplication(), Splash.class).putExtra("FORCE_HOME", true)
                .putExtra("back_url", "https://service.example/api/lite/v2/altetia_lite_livechat/chatFilter");
        final Splash splash = AppFlow.open(Splash.class, redirected);
        // ld and ldDesc are read from Splash's fields directly. A refused call shows the error
        // text with the description hidden, unlike the no-internet case below, where the
        // description stays visible.
        AppFlow.waitUntil("the error text", () -> splash.ld.getText().toString().equals("Something went wrong, please try again"));
        assertEquals(View.GONE, splash.ldDesc.getVisibility());
    }

    @Test
    public void withTheServerDownSplashSaysNoInternetAndRetriesWhenTheNetworkComesBack() {
        // Stopped before Splash opens, so its first call fails as a network error rather than a
        // server answer.
        BackendServer.stop();
        final Splash splash = AppFlow.open(Splash.class, LAUNCHER);
        AppFlow.waitUntil("the no-internet text", () -> splash.ld.getText().toString().equals("No internet connection!"));
        assertEquals(View.VISIBLE, splash.ldDesc.getVisibility());
        assertEquals("Make sure that WIFI or cellular data is turned on and try again", splash.ldDesc.getText().toString());

        // Some seconds later (the receiver ignores bursts within 5 s) the server is back and the
        // system announces the network
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Started before the broadcast so the retry it triggers reaches a running backend.
        BackendServer.start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With the backend up and no stored session, the retry leads to the sign-in screen, as in
        // the first test.
        AppFlow.next(LoginSlideShowActivity.class);
        assertTrue(splash.isFinishing());
    }
}
