/*
 * Runs the sign-in screen from a launcher intent: Splash hands over to LoginSlideShowActivity,
 * which launch() returns for each test. One test signs in with remember me ticked, then reopens
 * the screen to see the user name restored but not the password. The other test covers a blank
 * password that is rejected locally and a wrong password that the server rejects.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginSlideShowActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    private static LoginSlideShowActivity launch() {
        // An ACTION_MAIN intent with the launcher category starts the app the way the home screen
        // icon would, and AppFlow.next then picks up the login screen that Splash opens.
        AppFlow.open(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return AppFlow.next(LoginSlideShowActivity.class);
    }

    @Test
    public void signInLeadsWhereTheServerSaysAndRememberMeRefillsTheUserNameNextTime() {
        final LoginSlideShowActivity login = launch();
        // wallpaper plus the three home images the lite call named, downloaded and MD5-checked
        AppFlow.waitUntil("the slideshow's images", () -> login.imgFL.size() == 4);

        ((CheckBox) login.findViewById(R.id.login_tick)).setChecked(true);
        AppFlow.typeSignIn(login, "staff1@hotel.example", "roomie-one");
        CountryListSlideShowActivity countries = AppFlow.next(CountryListSlideShowActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("https://service.example/api/lite/countryList", countries.back_url);

        // Opened directly, without Splash, so the fields show only what the first sign-in stored.
        LoginSlideShowActivity again = AppFlow.open(LoginSlideShowActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginSlideShowActivity.class));
        assertEquals("staff1@hotel.example", ((EditText) again.findViewById(R.id.login_edit_user)).getText().toString());
        // the password is not kept: it is typed again
        assertEquals("", ((EditText) again.findViewById(R.id.login_edit_passwd)).getText().toString());
        // The "quickSettings" preferences are checked as well as the field, so a password that was
        // stored but not shown would also fail the test.
        assertFalse(again.getSharedPreferences("quickSettings", Context.MODE_PRIVATE).contains("password"));
        assertTrue(((CheckBox) again.findViewById(R.id.login_tick)).isChecked());
    }

    @Test
    public void anEmptyFieldStaysHereAndAWrongPasswordShowsTheServersMessage() {
        final LoginSlideShowActivity login = launch();
        final TextView error = login.findViewById(R.id.err_msg);

        // A blank password is caught before any request is sent: the error appears at once, focus
        // moves to the password box, and loginInProgress never becomes true.
        AppFlow.typeSignIn(login, "staff1@hotel.example", "");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Invalid username or password. Please try again.", error.getText().toString());
        assertTrue(login.findViewById(R.id.login_edit_passwd).isFocused());
        assertFalse(login.loginInProgress);

        // Hidden first, so that the error seen after the next try is the one produced by the
        // server's answer rather than the one left over from the blank field.
        error.setVisibility(View.GONE);
        AppFlow.typeSignIn(login, "staff1@hotel.example", "roomie-two");
        // loginInProgress is set as soon as the request is sent, before any answer arrives, and it
        // is cleared once the answer has been handled.
        assertTrue(login.loginInProgress);
        AppFlow.waitUntil("the server's answer", () -> !login.loginInProgress);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Invalid username or password. Please try again.", error.getText().toString());
        // No activity was started, so a refused sign-in keeps the user on this screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
