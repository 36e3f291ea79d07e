package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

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
        AppFlow.tap(chat.msgRecyclerView, "see translation");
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
        assertEquals(0, chat.searchIndex);
        chat.searchView.mDownBtnLy.performClick();
        assertEquals(1, chat.searchIndex);
        AppFlow.waitUntil("the match shown", () -> ChatActivityTest.bubble(chat, "Sure, housekeeping will bring them in 10 minutes.") != null);
        TextView match = AppFlow.withText(chat.msgRecyclerView, "Sure, housekeeping will bring them in 10 minutes.");
        assertTrue(((Spanned) match.getText()).getSpans(0, match.length(), BackgroundColorSpan.class).length > 0);
    }

    @Test
    public void aGuestsMessageArrivesLiveAndAgainAfterTheSocketDropped() throws Exception {
        ChatActivity chat = ChatActivityTest.openChat("101");
        AppFlow.networkAvailable();
        AppFlow.waitUntil("the chat socket registered", () -> Core.getInstance().getDataHolder().getWebsocket_chat_connection_id() != 0);
        BackendServer.guestSays(501, "Is the gym open today?");
        AppFlow.waitUntil("the live message", () -> ChatActivityTest.bubble(chat, "Is the gym open today?") != null);

        int first = Core.getInstance().getDataHolder().getWebsocket_chat_connection_id();
        AltetiaApplication.getWSChat().webSocketChat.getSocket().close(); // the connection drops
        AppFlow.waitUntil("the socket back", () -> Core.getInstance().getDataHolder().getWebsocket_chat_connection_id() != first);
        BackendServer.guestSays(501, "And the spa?");
        AppFlow.waitUntil("the next live message", () -> ChatActivityTest.bubble(chat, "And the spa?") != null);
    }
}
