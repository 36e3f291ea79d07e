package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J13: the entries of the toolbar menu. Sign out is HomeActivityTest's, the reader switch
 * ToolsLiteServicesTest's; register room, register TV and new group open the screens their tests start from.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarMenuTest {

    /**
     * Signed in afresh in setUp for each test.
     */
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
        // The URL from the server's answer is kept unchanged on the next screen.
        assertEquals("https://service.example/api/lite/hotelList/1", hotels.back_url);
    }

    @Test
    public void theChatFilterSendsTheSwitchesAndTheRequestsReload() {
        final RecyclerView list = home.findViewById(R.id.incoming_request_recyclerView);
        // All four requests are waited for first, so the drop to one can only come from the
        // filter.
        AppFlow.waitUntil("four requests", () -> list.getChildCount() == 4);
        AppFlow.menuRow(home, true, "Chat filter").performClick();
        AppFlow.menuRow(home, false, "Live chat").findViewById(R.id.switch_btn).performClick();
        // Closing the popup is the step after which the requests reload with the new filter.
        home.popupWindow.dismiss();
        // only the staff group's request passes the filters left on
        AppFlow.waitUntil("the guests' requests gone", () -> list.getChildCount() == 1);
        assertNotNull(AppFlow.withText(list, "Housekeeping Team"));
    }
}
