/*
 * Exercises the TV registration form through fill, which types room, IP and MAC and then always
 * presses register, so every call submits. One test reaches the form from the home menu and checks
 * the success dialog and the cleared fields. The other opens the form directly and checks
 * required-field errors, duplicate-record marks from the server, and how those marks clear on
 * edit.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTV_DLNA_ActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    /**
     * Each field's text is replaced, not appended, so passing "" empties it.
     */
    private static void fill(RegisterTV_DLNA_Activity screen, String room, String ip, String mac) {
        ((EditText) screen.findViewById(R.id.dlna_room_no)).setText(room);
        ((EditText) screen.findViewById(R.id.dlna_ip)).setText(ip);
        ((EditText) screen.findViewById(R.id.dlna_mac)).setText(mac);
        screen.findViewById(R.id.dlna_register_btn).performClick();
    }

    private static String text(RegisterTV_DLNA_Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aTvRegisteredFromTheMenuIsConfirmedAndTheFormCleared() {
        HomeActivity home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        AppFlow.menuRow(home, true, "Register TV").performClick();
        RegisterTV_DLNA_Activity screen = AppFlow.next(RegisterTV_DLNA_Activity.class);

        fill(screen, "102", "192.168.10.102", "3C:5A:B4:00:01:02");
        // Polls the latest dialog's window for the success text; the field checks below run only
        // after it appears.
        AppFlow.waitUntil("the success dialog", () -> ShadowDialog.getLatestDialog() != null
                && AppFlow.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "TV has been successfully registered.") != null);
        assertEquals("", text(screen, R.id.dlna_room_no));
        assertEquals("", text(screen, R.id.dlna_ip));
        assertEquals("", text(screen, R.id.dlna_mac));
    }

    @Test
    public void missingFieldsAreRequiredAndAKnownIpOrMacIsMarkedAsExisting() {
        AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        RegisterTV_DLNA_Activity screen = AppFlow.open(RegisterTV_DLNA_Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterTV_DLNA_Activity.class));

        // room and IP are required, the MAC is not; nothing is sent
        fill(screen, " ", "", "");
        // A room of one space counts as missing, the same as an empty IP.
        assertEquals("This field is required.", text(screen, R.id.dlna_room_no_err));
        assertEquals("This field is required.", text(screen, R.id.dlna_ip_err));
        // The MAC error stays empty although the MAC is blank, so the MAC is optional.
        assertEquals("", text(screen, R.id.dlna_mac_err));

        // room 101's TV: its IP, sent with a MAC, marks both fields
        fill(screen, "103", "192.168.10.101", "3C:5A:B4:00:01:03");
        // The duplicate marks come back from the server, so the IP mark is awaited and the MAC
        // mark is checked only once it shows.
        AppFlow.waitUntil("the IP marked", () -> text(screen, R.id.dlna_ip_err).equals("Record already exists"));
        assertEquals("Record already exists", text(screen, R.id.dlna_mac_err));
        assertEquals("", text(screen, R.id.dlna_room_no_err));
        // typing again clears the mark
        ((EditText) screen.findViewById(R.id.dlna_ip)).setText("192.168.10.103");
        // No wait here: editing the IP clears its mark immediately.
        assertEquals("", text(screen, R.id.dlna_ip_err));

        // without a MAC only the IP is marked
        fill(screen, "103", "192.168.10.101", "");
        // The same known IP with an empty MAC is marked again, while the MAC error stays empty.
        AppFlow.waitUntil("the IP marked again", () -> text(screen, R.id.dlna_ip_err).equals("Record already exists"));
        assertEquals("", text(screen, R.id.dlna_mac_err));
    }
}
