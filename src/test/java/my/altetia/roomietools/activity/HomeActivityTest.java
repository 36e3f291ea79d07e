package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvevio.auth.session.LorvevioSessionManager;
import com.lorvevio.chat.LorvevioChatService;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;
import my.altetia.roomietools.core.Core;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        AppFlow.startServers();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
    }

    @Test
    public void homeListsTheIncomingRequestsAndATapOpensThatGuestsChat() {
        HomeActivity home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        final RecyclerView list = home.findViewById(R.id.incoming_request_recyclerView);
        AppFlow.waitUntil("four requests shown", () -> list.getChildCount() == 4);
        for (String room : new String[]{"101", "102", "Mr. Lee", "Housekeeping Team"}) {
            assertNotNull(room, AppFlow.withText(list, room));
        }
        // Home signs the staff member in to the SDK's chat, so calls can be made and received
        AppFlow.waitUntil("chat login for calls", () -> LorvevioChatService.getInstance().isLoggedIn());
        // The chat logs in as the signed-in staff member's own user, not a shared account.
        assertEquals(1003, LorvevioChatService.getInstance().getUser().getId().intValue());

        AppFlow.tap(list, "101");
        final ChatActivity chat = AppFlow.next(ChatActivity.class);
        // The row hands its chat and guest ids on as string extras, and the chat's toolbar shows
        // the guest id.
        assertEquals("501", chat.getIntent().getStringExtra("chat_id"));
        assertEquals("101", chat.getIntent().getStringExtra("guest_id"));
        assertNotNull(AppFlow.withText(chat.findViewById(R.id.toolbar), "101"));
    }

    @Test
    public void aRequestPushedOnTheTimelineSocketAppearsAtTheTop() {
        final HomeActivity home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        final RecyclerView list = home.findViewById(R.id.incoming_request_recyclerView);
        // Wait for the socket first. A line pushed before the socket is open never reaches this
        // screen.
        AppFlow.waitUntil("the timeline socket open", () -> home.wsChatTimeline.isChatWebSocketOpen());
        // The guest of chat 505 (cleared, so not listed) writes again; said again should the first
        // line reach the server before the socket's registration did.
        final long[] said = {0};
        AppFlow.waitUntil("the new request listed", () -> {
            if (AppFlow.withText(list, "+60 12-345 6789") != null) return true;
            if (System.currentTimeMillis() - said[0] > 3000) {
                BackendServer.guestSays(505, "Is breakfast included?");
                said[0] = System.currentTimeMillis();
            }
            return false;
        });
        // Count through the adapter: the new request joins the four already listed. Child 0 is the
        // top row.
        assertEquals(5, list.getAdapter().getItemCount());
        assertNotNull(AppFlow.withText(list.getChildAt(0), "+60 12-345 6789"));
        assertNotNull(AppFlow.withText(list.getChildAt(0), "Is breakfast included?"));
    }

    @Test
    public void signOutFromTheMenuReturnsToSignInAndTheNextStaffMemberCallsAsThemselves() {
        final HomeActivity home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        // the SDK sign-in (posted to the main thread) and the chat login run side by side
        AppFlow.waitUntil("SDK sign-in and chat login", () -> LorvevioChatService.getInstance().isLoggedIn()
                && LorvevioSessionManager.getInstance().getActiveSession() != null);
        // Sign out only once both are done, so the logout has both the chat login and the SDK
        // session to undo.
        AppFlow.menuRow(home, true, "Sign out").performClick();
        // btn1 confirms the sign-out dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();

        LoginSlideShowActivity login = AppFlow.next(LoginSlideShowActivity.class);
        // Home finishes, so Back cannot return to a signed-out session.
        assertTrue(home.isFinishing());
        // the logout call answered (the server ends the session and gives an empty one), and
        // CallSetting.terminate logged the SDK's chat out and signed its user out
        assertEquals("", Core.getInstance().getDataHolder().getSession());
        AppFlow.waitUntil("the SDK chat logged out", () -> !LorvevioChatService.getInstance().isLoggedIn());
        AppFlow.waitUntil("the SDK user signed out", () -> LorvevioSessionManager.getInstance().getActiveSession() == null);

        // another staff member signs in on a hotel with calls: the SDK signs in as that one
        AppFlow.typeSignIn(login, "staff2@hotel.example", "roomie-two");
        HotelListSlideShowActivity hotels = AppFlow.next(HotelListSlideShowActivity.class);
        AppFlow.waitUntil("Seaview Resort", () -> AppFlow.withText(hotels.findViewById(R.id.countries_recycler_view), "Seaview Resort") != null);
        AppFlow.tap(hotels.findViewById(R.id.countries_recycler_view), "Seaview Resort");
        AppFlow.next(HomeActivity.class);
        AppFlow.waitUntil("the second SDK sign-in and chat login", () -> LorvevioChatService.getInstance().isLoggedIn()
                && LorvevioSessionManager.getInstance().getSessionParameters() != null);
        // The new id and email show that the SDK dropped staff3 and did not keep the earlier user.
        assertEquals(1002, LorvevioChatService.getInstance().getUser().getId().intValue());
        assertEquals("staff2@hotel.example", LorvevioSessionManager.getInstance().getSessionParameters().getUserEmail());
    }
}
