package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J13: the entries of the toolbar menu (sign out is HomeActivityTest's, the reader switch ToolsLiteServicesTest's). */
@RunWith(RobolectricTestRunner.class)
public class ToolbarMenuTest {

    private HomeActivity home;

    @Before
    public void setUp() {
        AppFlow.startServers();
        home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void switchHotelGoesWhereTheLiteCallSays() {
        AppFlow.menuRow(home, true, "Switch hotel").performClick();
        // staff3 works in one country, so the server sends the hotel list of it
        HotelListSlideShowActivity hotels = AppFlow.next(HotelListSlideShowActivity.class);
        assertTrue(home.isFinishing());
        assertEquals("https://service.example/api/lite/hotelList/1", hotels.back_url);
    }

    @Test
    public void theChatFilterSendsTheSwitchesAndTheRequestsReload() {
        final RecyclerView list = home.findViewById(R.id.incoming_request_recyclerView);
        AppFlow.waitUntil("four requests", () -> list.getChildCount() == 4);
        AppFlow.menuRow(home, true, "Chat filter").performClick();
        AppFlow.menuRow(home, false, "Live chat").findViewById(R.id.switch_btn).performClick();
        home.popupWindow.dismiss();
        // only the staff group's request passes the filters left on
        AppFlow.waitUntil("the guests' requests gone", () -> list.getChildCount() == 1);
        assertNotNull(AppFlow.withText(list, "Housekeeping Team"));
    }

    @Test
    public void registerRoomRegisterTvAndNewGroupOpenTheirScreens() {
        AppFlow.menuRow(home, true, "Register room number").performClick();
        // the camera is asked for first; granted, the server's permission call opens the screen
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(home.CAMERA_PERMISSION, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppFlow.next(RegisterRoomActivity.class);
        AppFlow.returnTo(home);

        AppFlow.menuRow(home, true, "Register TV").performClick();
        AppFlow.next(RegisterTV_DLNA_Activity.class);
        AppFlow.returnTo(home);

        AppFlow.menuRow(home, true, "New group").performClick();
        StaffListActivity staff = AppFlow.next(StaffListActivity.class);
        assertEquals("https://service.example/api/lite/v2/group/staffs", staff.getIntent().getStringExtra("staffList_url"));
    }
}
