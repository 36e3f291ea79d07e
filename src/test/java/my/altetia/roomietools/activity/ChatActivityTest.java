/*
 * Tests the chat screen's sending paths and holds the helpers that ChatActivityReadingTest shares.
 * openChat signs staff3 in, or reuses a given home screen, taps a request by its text and returns
 * once history rows exist. bubble climbs from the view showing a text up to its row in the message
 * list. shows checks that a view in that row is visible, with a given drawable when one is asked
 * for. The tests cover templates and a sent message's status, read-aloud sends in a group, drafts
 * kept offline, retries on refused sends, and review links.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    /** staff3 signs in and taps this request on home; the chat once its history is shown. */
    public static ChatActivity openChat(String request) {
        HomeActivity home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        return openChat(home, request);
    }

    /**
     * Used when a test needs the same home screen for a second visit. It waits for the request's
     * row before tapping, and for at least one message row before returning.
     */
    static ChatActivity openChat(HomeActivity home, String request) {
        RecyclerView requests = home.findViewById(R.id.incoming_request_recyclerView);
        AppFlow.waitUntil("the request " + request, () -> AppFlow.withText(requests, request) != null);
        AppFlow.tap(requests, request);
        ChatActivity chat = AppFlow.next(ChatActivity.class);
        AppFlow.waitUntil("the history", () -> chat.msgRecyclerView.getChildCount() > 0);
        return chat;
    }

    /** The list row of the bubble showing this text. */
    static View bubble(ChatActivity chat, String text) {
        View v = AppFlow.withText(chat.msgRecyclerView, text);
        while (v != null && v.getParent() != chat.msgRecyclerView) v = (View) v.getParent();
        return v;
    }

    /** The bubble showing text shows this view, with this drawable when one is given. */
    static boolean shows(ChatActivity chat, String text, int viewId, int drawable) {
        View b = bubble(chat, text);
        View v = b == null ? null : b.findViewById(viewId);
        // A drawable of 0 checks visibility only. Otherwise it compares constant states, which
        // drawables loaded from the same resource share.
        return v != null && v.isShown() && (drawable == 0 || ((ImageView) v).getDrawable().getConstantState()
                .equals(chat.getDrawable(drawable).getConstantState()));
    }

    private static void typeAndSend(ChatActivity chat, String text, int button) {
        // The button picks the send path: chat_send_msg for a plain send and tts_send_btn for a
        // message to be read aloud.
        chat.msgInputText.setText(text);
        chat.findViewById(button).performClick();
    }

    @Test
    public void guestChatShowsItsHistoryATemplateFillsTheBoxAndTheSentMessageBecomesTheStoredOne() {
        ChatActivity chat = openChat("101");
        assertNotNull(AppFlow.withText(chat.findViewById(R.id.toolbar), "101"));
        // scrolled to the newest message, its link in brackets shown as a link
        assertNotNull(bubble(chat, "New room service order INV-9001 View order"));

        chat.findViewById(R.id.chat_template_btn).performClick();
        AppFlow.waitUntil("the templates", () -> AppFlow.withText(chat.chatTemplateRecyclerView, "Thank you for staying with us.") != null);
        AppFlow.tap(chat.chatTemplateRecyclerView, "Your request is being handled by our team.");
        assertEquals("Your request is being handled by our team.", chat.msgInputText.getText().toString());

        chat.findViewById(R.id.chat_send_msg).performClick();
        // Right after sending, the local entry at index 4, after the four history messages, has
        // status 100, and the box is cleared.
        assertEquals(100, chat.msgDtoList.get(4).getMsgStatus());
        assertEquals("", chat.msgInputText.getText().toString());
        // the server's message replaces it: delivered, as the guest is online
        AppFlow.waitUntil("the stored message", () -> chat.msgDtoList.get(4).getMsgStatus() == 0);
        AppFlow.waitUntil("its bubble redrawn", () -> shows(chat, "Your request is being handled by our team.",
                R.id.img_chat_status, R.drawable.chat_status_delivered));
    }

    @Test
    public void groupChatSendsAMessageToBeReadAloud() {
        ChatActivity chat = openChat("Housekeeping Team");
        assertNotNull(AppFlow.withText(chat.findViewById(R.id.toolbar), "Housekeeping Team"));
        assertNotNull(bubble(chat, "Room 202 is ready."));

        typeAndSend(chat, "Room 203 is ready too.", R.id.tts_send_btn);
        // Two entries are the one history message plus the sent one. Its status leaving 100 marks
        // it as stored.
        AppFlow.waitUntil("the stored message", () -> chat.msgDtoList.size() == 2 && chat.msgDtoList.get(1).getMsgStatus() != 100);
        assertTrue(chat.msgDtoList.get(1).isTTS());
        AppFlow.waitUntil("its bubble with the speaker", () -> shows(chat, "Room 203 is ready too.", R.id.img_tts_right, 0));
    }

    @Test
    public void aMessageSentOfflineIsKeptAsADraftForTheNextVisit() {
        HomeActivity home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        ChatActivity chat = openChat(home, "102");
        AppFlow.setOnline(false);
        typeAndSend(chat, "We will send towels shortly.", R.id.chat_send_msg);
        // Offline, the message is not added to the list and the text stays in the box.
        assertEquals(1, chat.msgDtoList.size());
        assertEquals("We will send towels shortly.", chat.msgInputText.getText().toString());

        AppFlow.setOnline(true);
        // Leaving and reopening from the same home screen shows the unsent text restored as a
        // draft.
        chat.onBackPressed();
        ChatActivity again = openChat(home, "102");
        assertEquals("We will send towels shortly.", again.msgInputText.getText().toString());
    }

    @Test
    public void aSendTheServerRefusesIsTriedThreeTimesThenReportedAndItsBubbleRemoved() {
        ChatActivity chat = openChat("Mr. Lee");
        BackendServer.reset(); // the server ends every session
        typeAndSend(chat, "Are you there?", R.id.chat_send_msg);
        String error = "System encounter an error to send the message. Please try again later";
        AppFlow.waitUntil("the error", () -> ShadowDialog.getLatestDialog() != null
                && AppFlow.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), error) != null);
        // Three tasks on the chat's executor are the three attempts made before the error is
        // shown.
        assertEquals(3, chat.chatActAsync.threadPoolExecutor.getTaskCount());
        assertEquals(3, chat.msgDtoList.size());
        // After the error, the failed message's bubble is taken out of the list.
        AppFlow.waitUntil("the bubble gone", () -> bubble(chat, "Are you there?") == null);
        ShadowDialog.getLatestDialog().dismiss(); // the app shows one such dialog at a time
    }

    @Test
    public void aReviewLinkIsSentAsItsChatType() {
        ChatActivity chat = openChat("101");
        chat.findViewById(R.id.chat_trip_advistor_btn).performClick();
        // Chooses the review option in the dialog, then sends it from the same dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.social_trip_advisor_ly).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.social_btn_send).performClick();
        AppFlow.waitUntil("the stored link", () -> chat.msgDtoList.size() == 5 && chat.msgDtoList.get(4).getMsgStatus() != 100);
        // Chat type "22" is the one the review link is stored as, and its bubble shows that type's
        // own mark.
        assertEquals("22", chat.msgDtoList.get(4).getMsgChatType());
        AppFlow.waitUntil("the TripAdvisor mark", () -> shows(chat, "Share your experience on TripAdvisor",
                R.id.img_social_review_chattype22_tripadvisor_ly, 0));
        // Only the chosen review link is sent, so the other option's text has no bubble.
        assertNull(bubble(chat, "Enjoyed your stay? Review us on Facebook"));
    }
}
