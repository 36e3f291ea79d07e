/*
 * Exercises the online contacts screen, which openFromHome reaches through home's header button.
 * The tests check the full contact list for a hotel with guests and staff online, and the empty
 * state for a hotel with nobody online. They also check the search bar, which filters the loaded
 * list locally at once and then replaces that result with the server's answer from the
 * searchBarActAsync thread pool. A tap on a contact opens ChatActivity with extras that identify
 * the chat.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineContactsActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    /** Home's header button opens the online contacts of the hotel the user signed in to. */
    private static OnlineContactsActivity openFromHome(HomeActivity home) {
        home.findViewById(R.id.online_contacts_btn).performClick();
        return AppFlow.next(OnlineContactsActivity.class);
    }

    @Test
    public void onlineContactsListsTheServersContactsAndATapOpensThatChat() {
        OnlineContactsActivity online = openFromHome(AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class));
        final RecyclerView list = online.findViewById(R.id.online_guest_recyclerView);
        // online guests, the hotel's other staff and the user's group
        AppFlow.waitUntil("six contacts", () -> list.getChildCount() == 6);
        for (String name : new String[]{"101", "Mr. Lee", "Aina Rahman", "Ben Tan", "Dewi Lim", "Housekeeping Team"}) {
            assertNotNull(name, AppFlow.withText(list, name));
        }
        AppFlow.tap(list, "Ben Tan");
        ChatActivity chat = AppFlow.next(ChatActivity.class);
        // A staff contact's row passes a guest_type and a staff_id in the intent; getIntExtra
        // falls back to 0, so a missing extra would fail these checks.
        assertEquals(7, chat.getIntent().getIntExtra("guest_type", 0));
        assertEquals(12, chat.getIntent().getIntExtra("staff_id", 0));
    }

    @Test
    public void aHotelWithNobodyOnlineShowsNoOnlineGuest() {
        // staff2 picks Hillside Inn: no guest online there and no staff chat
        HotelListSlideShowActivity hotels = AppFlow.signIn("staff2@hotel.example", "roomie-two", HotelListSlideShowActivity.class);
        AppFlow.waitUntil("the hotel list", () -> AppFlow.withText(hotels.findViewById(R.id.countries_recycler_view), "Hillside Inn") != null);
        AppFlow.tap(hotels.findViewById(R.id.countries_recycler_view), "Hillside Inn");
        OnlineContactsActivity online = openFromHome(AppFlow.next(HomeActivity.class));
        // not_found becomes visible only once the server's empty answer has been handled, so
        // waiting on it waits for that answer.
        AppFlow.waitUntil("the server's empty answer", () -> online.findViewById(R.id.not_found).isShown());
        assertNotNull(AppFlow.withText(online.findViewById(R.id.online_contacts_ly), "No online guest found"));
    }

    @Test
    public void searchFiltersLocallyShowsTheServersAnswerForTheQueryInTheBoxAndATapOpensThatChat() {
        final OnlineContactsActivity online = openFromHome(AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class));
        final View searchLy = online.findViewById(R.id.search_ly);
        final RecyclerView found = online.findViewById(R.id.search_recyclerView);
        online.findViewById(R.id.action_search).performClick();
        EditText box = online.findViewById(R.id.msv_search_text);

        // one tap on the box is one click
        int[] clicks = new int[1];
        // A listener set by the test counts clicks. A DOWN at 10,10 followed 50 ms later by an UP
        // at the same point is one tap, and idling the main looper delivers any click that the tap
        // posts.
        box.setOnClickListener(v -> clicks[0]++);
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);

        // typed, then cleared before the answer came: the answer for "ben" is not shown
        box.setText("Ben");
        box.setText("");
        // Each keystroke queues a server search on the pool. Once the completed count reaches the
        // task count, every search, the one for "Ben" included, has returned, and the empty box
        // must still keep the results layout hidden.
        AppFlow.waitUntil("the answer for \"ben\"", () -> online.searchBarActAsync.threadPoolExecutor.getCompletedTaskCount()
                == online.searchBarActAsync.threadPoolExecutor.getTaskCount());
        assertEquals(View.GONE, searchLy.getVisibility());

        // the local filter knows room numbers and names only; the server matches the hotel name too
        box.setText("Seaview");
        // Checked straight after setText, before the server can answer, so this message is the
        // local filter's result.
        assertNotNull(AppFlow.withText(searchLy, "Sorry, record not found."));
        AppFlow.waitUntil("the server's six matches", () -> found.isShown() && found.getChildCount() == 6);
        // The server's six matches replace the local "not found" message.
        assertNull(AppFlow.withText(searchLy, "Sorry, record not found."));

        AppFlow.tap(found, "Mr. Lee");
        ChatActivity chat = AppFlow.next(ChatActivity.class);
        assertEquals("503", chat.getIntent().getStringExtra("chat_id"));
        // Opening the chat from a search result also closes the search view.
        assertEquals(false, online.searchView.isSearchOpen());
    }
}
