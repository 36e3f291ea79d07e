/*
 * Drives the room-registration screen in Robolectric by handing QR text straight to the reader
 * view's listener instead of a camera frame. Each test signs in against stub servers started in
 * setUp, may switch connectivity to Wi-Fi with onWifi, and calls scan. It then checks either the
 * form's message text or a dialog found by dialogSaying. When a dialog's outcome restarts
 * scanning, the current screen finishes and the test picks up a new RegisterRoomActivity with
 * AppFlow.next, so later steps must use that new instance.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegisterRoomActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        // @After runs after every test, failed ones included, so servers started in setUp are
        // handed to closeAll even when an assertion fails.
        AppFlow.closeAll();
    }

    /** The phone joins the hotel's Wi-Fi. */
    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo.getTypeName returns this field, so setting it makes name-based checks report
        // WIFI as well as the numeric type.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Capabilities are keyed by the active network, so
        // getNetworkCapabilities(getActiveNetwork()) sees the Wi-Fi transport; with the active
        // NetworkInfo also set, both the older and the newer connectivity queries agree.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The camera sees a QR code: the reader view's listener gets its text, as the library reports a decoded frame. */
    private static void scan(RegisterRoomActivity screen, String code) {
        QRCodeReaderView reader = screen.findViewById(R.id.qrdecoderview);
        // The listener is read from the view's field by reflection so the test can invoke it as a
        // decoded frame would, with no camera running.
        QRCodeReaderView.OnQRCodeReadListener listener = ReflectionHelpers.getField(reader, "mOnQRCodeReadListener");
        // The three points only fill the points argument; nothing in these tests asserts on them.
        listener.onQRCodeRead(code, new PointF[]{new PointF(10, 10), new PointF(90, 10), new PointF(10, 90)});
    }

    private static Dialog dialogSaying(String text) {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand back the dialog it matched.
        final Dialog[] found = new Dialog[1];
        // All three parts must hold at once: the latest dialog exists, is showing, and its window
        // contains the text. An older or differently worded dialog therefore keeps the wait going.
        AppFlow.waitUntil("a dialog: " + text, () -> (found[0] = ShadowDialog.getLatestDialog()) != null && found[0].isShowing()
                && AppFlow.withText(found[0].getWindow().getDecorView(), text) != null);
        return found[0];
    }

    private static String message(RegisterRoomActivity screen) {
        return ((TextView) screen.findViewById(R.id.txt_message)).getText().toString();
    }

    @Test
    public void aRoomQrScannedOnTheHotelWifiIsRegisteredToTheRoomEntered() {
        HomeActivity home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        onWifi();
        AppFlow.menuRow(home, true, "Register room number").performClick();
        // the system asks for the camera; the user allows it
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted in the shadow application before the result is delivered, so
        // any check the handler makes afterwards already sees the camera allowed.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        RegisterRoomActivity screen = AppFlow.next(RegisterRoomActivity.class);

        scan(screen, "RT-QR-0102");
        View roomNo = screen.findViewById(R.id.edit_room_number);
        AppFlow.waitUntil("the room form", roomNo::isShown);
        screen.findViewById(R.id.btn_register).performClick();
        // Asserted right after the click with no wait, so the empty room number is caught before
        // any server answer could arrive.
        assertEquals("Room number is required", message(screen));

        ((EditText) roomNo).setText("103");
        screen.findViewById(R.id.btn_register).performClick();
        dialogSaying("QR has been successfully registered.");
        // the dialog closes by itself and the scanner starts again for the next room
        AppFlow.waitUntil("the scanner restarted", screen::isFinishing);
        assertNotNull(AppFlow.next(RegisterRoomActivity.class));
    }

    @Test
    public void answersToAScan() {
        AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterRoomActivity.class);
        // Opened directly, skipping the menu and the camera prompt; onWifi has not been called yet
        // in this test.
        RegisterRoomActivity screen = AppFlow.open(RegisterRoomActivity.class, intent);

        // on mobile data this hotel wants its Wi-Fi; OK starts the scanner again
        scan(screen, "RT-QR-0102");
        dialogSaying("Please connect to the hotel Wi-Fi.").findViewById(R.id.bottomsheetdialog_single_btn3).performClick();
        // Checked without waiting: the OK click finishes the screen at once.
        assertTrue(screen.isFinishing());

        onWifi();
        // a master QR already taken
        screen = AppFlow.next(RegisterRoomActivity.class);
        scan(screen, "RT-MASTER-02");
        dialogSaying("This master QR is already in use. Please contact us to reset it.").findViewById(R.id.bottomsheetdialog_single_btn3).performClick();

        // a free master QR, registered
        screen = AppFlow.next(RegisterRoomActivity.class);
        scan(screen, "RT-MASTER-01");
        // btn1 on the detection dialog confirms registering the master code.
        dialogSaying("Master QR detected").findViewById(R.id.btn1).performClick();
        dialogSaying("Master QR has been successfully registered");

        // a code of another hotel still opens the form; the server's answer shows on it
        screen = AppFlow.open(RegisterRoomActivity.class, intent);
        scan(screen, "RT-QR-1201");
        View roomNo = screen.findViewById(R.id.edit_room_number);
        AppFlow.waitUntil("the room form", roomNo::isShown);
        ((EditText) roomNo).setText("101");
        screen.findViewById(R.id.btn_register).performClick();
        // screen is reassigned above, so an effectively final copy is needed for the lambda.
        RegisterRoomActivity form = screen;
        // Unlike the required-field message, the refusal comes back from the server and has to be
        // awaited.
        AppFlow.waitUntil("the refusal", () -> message(form).equals("This QR code does not belong to Seaview Resort."));
    }
}
