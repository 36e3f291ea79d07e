/*
 * Drives the country list screen end to end under Robolectric. A staff member signs in through
 * AppFlow and lands here; the test then filters the list, refreshes it and taps a row, and checks
 * that the tap leads to that country's hotel list. Each test is bracketed by
 * AppFlow.startServers() and AppFlow.closeAll(), so the servers the screen talks to are up before
 * sign-in and closed afterwards.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CountryListSlideShowActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void theCountriesFilterRefreshAndATapOpensThatCountrysHotels() {
        final CountryListSlideShowActivity screen = AppFlow.signIn("staff1@hotel.example", "roomie-one", CountryListSlideShowActivity.class);
        final RecyclerView list = screen.findViewById(R.id.countries_recycler_view);
        // getChildCount counts the rows the RecyclerView has laid out, so waiting for three means
        // the server's answer has been bound, not just requested.
        AppFlow.waitUntil("three countries", () -> list.getChildCount() == 3);
        for (String country : new String[]{"Malaysia", "Singapore", "Thailand"}) {
            assertNotNull(country, AppFlow.withText(list, country));
        }

        EditText search = screen.findViewById(R.id.country_list_search);
        search.setText("Japan");
        AppFlow.waitUntil("nothing listed", () -> list.getChildCount() == 0);
        assertNotNull(AppFlow.withText(screen.findViewById(R.id.country_search_err_msg_ly), "Sorry, country not found"));
        // The filter ignores case: the upper-case "SING" still matches Singapore, leaving one row,
        // and the error layout shown for Japan is hidden again.
        search.setText("SING");
        AppFlow.waitUntil("one country", () -> list.getChildCount() == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.country_search_err_msg_ly).getVisibility());

        // pull to refresh: the list is loaded again and the search still applies
        final SwipeRefreshLayout pull = screen.findViewById(R.id.pull_to_refresh_ly);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        AppFlow.waitUntil("the refresh done", () -> !pull.isRefreshing());
        assertEquals(1, list.getChildCount());

        AppFlow.withText(list, "Singapore").performClick();
        HotelListSlideShowActivity hotels = AppFlow.next(HotelListSlideShowActivity.class);
        // Opening the hotels finishes this screen, and the hotel list receives this country's
        // hotel URL as its back_url.
        assertTrue(screen.isFinishing());
        assertEquals("https://service.example/api/lite/hotelList/2", hotels.back_url);
        final RecyclerView hotelList = hotels.findViewById(R.id.countries_recycler_view);
        AppFlow.waitUntil("Singapore's hotel", () -> AppFlow.withText(hotelList, "Marina Bay Suites") != null);
    }
}
