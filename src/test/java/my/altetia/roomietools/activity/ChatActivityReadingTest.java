/*
 * Checks the chat screen as it is read: a translation written under a bubble, the search bar
 * stepping between matches, marked parts that stand after brackets, and guest messages arriving
 * over the chat socket. Each test starts the servers first and closes every screen afterwards.
 * ChatActivityTest.openChat signs staff3 in and opens a request's chat, and the marked helper
 * returns the exact text that a span of a given kind covers. The live-message test closes the
 * socket itself and waits for a new connection id before sending again.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;
import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.core.Core;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/** The chat screen as the user reads it: translations, the in-chat search and messages arriving live. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityReadingTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void seeTranslationWritesTheTranslationUnderTheBubble() {
        ChatActivity chat = ChatActivityTest.openChat("102");
        // Taps the "see translation" text inside the message list.
        AppFlow.tap(chat.msgRecyclerView, "see translation");
        // The translation appears as a bubble of its own, with the language in brackets before it.
        // The original bubble then carries the "translated by ALTETIA" note.
        AppFlow.waitUntil("the translation", () -> ChatActivityTest.bubble(chat, "[en] Boleh saya dapatkan tuala tambahan?") != null);
        assertNotNull(AppFlow.withText(ChatActivityTest.bubble(chat, "Boleh saya dapatkan tuala tambahan?"), "translated by ALTETIA"));
    }

    @Test
    public void theInChatSearchStartsAtTheNewestMatchAndMovesBetweenMatchesLeavingOutPhotos() {
        ChatActivity chat = ChatActivityTest.openChat("101");
        chat.findViewById(R.id.action_search).performClick();
        ((EditText) chat.findViewById(R.id.msv_search_text)).setText("se");
        // the photo (its address holds "service") is newest, the order message next
        assertEquals(2, chat.searchIndex);
        chat.searchView.mUpBtnLy.performClick();
        assertEquals(1, chat.searchIndex);
        chat.searchView.mUpBtnLy.performClick();
        assertEquals(0, chat.searchIndex);
        chat.searchView.mUpBtnLy.performClick();
        // Up at the oldest match stays at 0, so the index does not wrap around.
        assertEquals(0, chat.searchIndex);
        chat.searchView.mDownBtnLy.performClick();
        // Down moves back toward the newest match, from 0 to 1.
        assertEquals(1, chat.searchIndex);
        AppFlow.waitUntil("the match shown", () -> ChatActivityTest.bubble(chat, "Sure, housekeeping will bring them in 10 minutes.") != null);
        TextView match = AppFlow.withText(chat.msgRecyclerView, "Sure, housekeeping will bring them in 10 minutes.");
        // The current match is highlighted with a background colour span on its text.
        assertTrue(((Spanned) match.getText()).getSpans(0, match.length(), BackgroundColorSpan.class).length > 0);
    }

    /** The text a span of this kind covers in the bubble showing text. */
    private static String marked(ChatActivity chat, String text, Class<?> kind) {
        // Fails with a NullPointerException if no view shows the text, and with an
        // ArrayIndexOutOfBoundsException on [0] if the text has no span of that kind.
        Spanned s = (Spanned) AppFlow.withText(chat.msgRecyclerView, text).getText();
        Object span = s.getSpans(0, s.length(), kind)[0];
        // Cuts out only the covered range, so text before the span, such as a smiley or brackets,
        // is left out of the result.
        return s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
    }

    @Test
    public void aMarkedPartAfterAStrayOrIgnoredBracketIsMarkedWhereItStands() {
        // staff1 enters Marina Bay Suites and opens room 1201's chat
        CountryListSlideShowActivity countries = AppFlow.signIn("staff1@hotel.example", "roomie-one", CountryListSlideShowActivity.class);
        // staff1 lands on the country list, then picks a country and a hotel before reaching home.
        RecyclerView countryList = countries.findViewById(R.id.countries_recycler_view);
        AppFlow.waitUntil("Singapore", () -> AppFlow.withText(countryList, "Singapore") != null);
        AppFlow.tap(countryList, "Singapore");
        RecyclerView hotels = AppFlow.next(HotelListSlideShowActivity.class).findViewById(R.id.countries_recycler_view);
        AppFlow.waitUntil("Marina Bay Suites", () -> AppFlow.withText(hotels, "Marina Bay Suites") != null);
        AppFlow.tap(hotels, "Marina Bay Suites");
        ChatActivity chat = ChatActivityTest.openChat(AppFlow.next(HomeActivity.class), "1201");
        // a link after a smiley, and (type 8) a bold part after round brackets, which it does not mark
        AppFlow.waitUntil("both messages", () -> AppFlow.withText(chat.msgRecyclerView, "Room 1201 Deluxe checks out at 2 pm") != null);
        // The link marks only its own words, even though a smiley stands before it.
        assertEquals("View request", marked(chat, "Late checkout requested : View request", ClickableSpan.class));
        assertEquals("2 pm", marked(chat, "Room 1201 Deluxe checks out at 2 pm", StyleSpan.class));
    }

    @Test
    public void aGuestsMessageArrivesLiveAndAgainAfterTheSocketDropped() throws Exception {
        ChatActivity chat = ChatActivityTest.openChat("101");
        AppFlow.networkAvailable();
        // A connection id of 0 means the socket has not registered yet.
        AppFlow.waitUntil("the chat socket registered", () -> Core.getInstance().getDataHolder().getWebsocket_chat_connection_id() != 0);
        // Sends a message from guest 501 through the backend to the open chat.
        BackendServer.guestSays(501, "Is the gym open today?");
        AppFlow.waitUntil("the live message", () -> ChatActivityTest.bubble(chat, "Is the gym open today?") != null);

        // The id is kept so the test can tell a reconnect from the old connection.
        int first = Core.getInstance().getDataHolder().getWebsocket_chat_connection_id();
        AltetiaApplication.getWSChat().webSocketChat.getSocket().close(); // the connection drops
        // A different id shows the socket reconnected and registered again, not merely that the
        // old id remained.
        AppFlow.waitUntil("the socket back", () -> Core.getInstance().getDataHolder().getWebsocket_chat_connection_id() != first);
        BackendServer.guestSays(501, "And the spa?");
        // This message can only arrive over the new socket.
        AppFlow.waitUntil("the next live message", () -> ChatActivityTest.bubble(chat, "And the spa?") != null);
    }
}
