/*
 * Covers the hotel list screen along two routes. A staff member with a single country lands on it
 * straight from sign-in, and one with several countries reaches it through the country list via
 * hotelsOf. The tests check the back button, the search filter, entering a hotel, a hotel the
 * server refuses, and a refresh with the backend stopped. setUp and tearDown bracket every test
 * with AppFlow's servers, and tearDown starts BackendServer again because one test stops it.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HotelListSlideShowActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
        // Runs after closeAll so that the BackendServer.stop() in the refresh test does not leave
        // the backend down; it runs after every test here, including those that never stop it.
        BackendServer.start();
    }

    @Test
    public void theHotelsFilterAndATapEntersThatHotel() {
        final HotelListSlideShowActivity screen = AppFlow.signIn("staff2@hotel.example", "roomie-two", HotelListSlideShowActivity.class);
        final RecyclerView list = screen.findViewById(R.id.countries_recycler_view);
        AppFlow.waitUntil("three hotels", () -> list.getChildCount() == 3);
        // staff2 works in one country only: the server gives no back_url, so there is no way back
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.back_btn).getVisibility());

        ((EditText) screen.findViewById(R.id.country_list_search)).setText("hill");
        // The filter ignores case: "hill" keeps only Hillside Inn out of the three hotels.
        AppFlow.waitUntil("one hotel", () -> list.getChildCount() == 1);
        AppFlow.tap(list, "Hillside Inn");
        HomeActivity home = AppFlow.next(HomeActivity.class);
        // Home holds the chosen hotel on its tm field, so the name read here is that of the tapped
        // row.
        assertEquals("Hillside Inn", home.tm.getHotel().getName());
    }

    /** Taps this country on the country list and opens the hotel list it leads to, once listed. */
    private static HotelListSlideShowActivity hotelsOf(CountryListSlideShowActivity countries, String country, String hotel) {
        final RecyclerView countryList = countries.findViewById(R.id.countries_recycler_view);
        // The country rows load after the screen opens, so the test waits for this one before
        // clicking it. hotelsOf returns only once the named hotel is listed, so callers can tap
        // that hotel at once.
        AppFlow.waitUntil(country, () -> AppFlow.withText(countryList, country) != null);
        AppFlow.withText(countryList, country).performClick();
        final HotelListSlideShowActivity screen = AppFlow.next(HotelListSlideShowActivity.class);
        final RecyclerView list = screen.findViewById(R.id.countries_recycler_view);
        AppFlow.waitUntil(hotel, () -> AppFlow.withText(list, hotel) != null);
        return screen;
    }

    @Test
    public void backReturnsToTheCountriesARefusedHotelStaysOnTheListAndAFailedRefreshStopsItsSpinner() {
        HotelListSlideShowActivity screen = hotelsOf(AppFlow.signIn("staff1@hotel.example", "roomie-one",
                CountryListSlideShowActivity.class), "Malaysia", "Old Town Lodge");
        // the server named the country list as the way back
        assertEquals(View.VISIBLE, screen.findViewById(R.id.back_btn).getVisibility());
        screen.findViewById(R.id.back_btn).performClick();
        CountryListSlideShowActivity countries = AppFlow.next(CountryListSlideShowActivity.class);
        // The back button finishes the hotel screen instead of leaving it under the country list,
        // and the new country list gets the country list URL as its back_url.
        assertTrue(screen.isFinishing());
        assertEquals("https://service.example/api/lite/countryList", countries.back_url);

        screen = hotelsOf(countries, "Malaysia", "Old Town Lodge");
        AppFlow.tap(screen.findViewById(R.id.countries_recycler_view), "Old Town Lodge");
        // The refusal arrives asynchronously in a dialog, so the wait checks that the latest
        // dialog is showing and has this message in its tv2 view.
        AppFlow.waitUntil("the refusal shown", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && AppFlow.withText(dialog.findViewById(R.id.tv2), "Your selected hotel is inactive or access is denied.") != null;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.bottomsheetdialog_single_btn3).performClick();
        // Idling the main looper lets the dismissal run in full before the test checks that
        // nothing was started and the screen stays open.
        shadowOf(Looper.getMainLooper()).idle();
        // the user stays on the list to pick another hotel
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // with the server gone, a pull to refresh stops its spinner and the list stays
        BackendServer.stop();
        final SwipeRefreshLayout pull = screen.findViewById(R.id.pull_to_refresh_ly);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        AppFlow.waitUntil("the refresh stopped", () -> !pull.isRefreshing());
        assertNotNull(AppFlow.withText(screen.findViewById(R.id.countries_recycler_view), "Old Town Lodge"));
    }
}
