/*
 * Drives voice calls between the app, signed in as staff3 and sitting on home, and a second SDK
 * user, Ben, who runs his own chat connection and RTC client inside the test. setUp starts the
 * servers, signs staff3 in, waits until the app is ready for calls and only then brings Ben
 * online. Ben's session callbacks store the incoming session in benCall and record each event he
 * hears in benHears, and the tests poll both from the main thread. One test places a call from the
 * app through contacts and chat, and the other has Ben dial the app twice, first to be accepted
 * and then to be declined.
 */
package my.altetia.roomietools.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvevio.chat.VideoChatWebRTCSignalingManager;
import com.lorvevio.chat.connections.tcp.TcpChatConnectionFabric;
import com.lorvevio.chat.connections.tcp.TcpConfigurationBuilder;
import com.lorvevio.videochat.RTCClient;
import com.lorvevio.videochat.RTCSession;
import com.lorvevio.videochat.RTCTypes;
import com.lorvevio.videochat.callbacks.RTCClientSessionCallbacksImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import my.altetia.roomietools.AppFlow;
import my.altetia.roomietools.R;
import my.altetia.roomietools.model.CallReportModel;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Calls between staff3 (the app, on home) and Ben (staff2, SDK user 1002, on a connection and client of his own). */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    /**
     * Call info Ben sends when he accepts or hangs up. dial copies it before adding a receiver, so
     * this shared map never gains that key.
     */
    private static final Map<String, String> BEN = new HashMap<>();
    private HomeActivity home;
    private XMPPTCPConnection ben;
    private RTCClient benClient;
    /**
     * Written from the SDK's callback threads and read by waitUntil predicates, hence a
     * copy-on-write list. Its entries are "accept", "reject" and "closed", one for each callback
     * that fired.
     */
    private final List<String> benHears = new CopyOnWriteArrayList<>();
    /**
     * Set on a callback thread by onReceiveNewSession and read by a polling predicate, so it is
     * volatile to make the write visible.
     */
    private volatile RTCSession benCall;

    static {
        BEN.put("caller", "Ben Tan");
        BEN.put("userType", "staff");
    }

    @Before
    public void setUp() throws Exception {
        AppFlow.startServers();
        home = AppFlow.signIn("staff3@hotel.example", "roomie-three", HomeActivity.class);
        AppFlow.waitUntil("signed in for calls", AppFlow::readyForCalls);
        // Ben comes online last, so his client exists before any test dials or is dialed.
        benOnline();
    }

    @After
    public void tearDown() {
        AppFlow.closeAll();
        // Tears down the app's own client singleton, then Ben's client and connection, so the next
        // test starts without live clients.
        RTCClient.getInstance(null).destroy();
        benClient.destroy();
        ben.disconnect();
    }

    @Test
    public void aCallToAColleagueIsAcceptedReportedAndHungUp() throws Exception {
        // The outgoing path goes from home to the online contacts to Ben's chat, and from there to
        // the call item in the toolbar.
        home.findViewById(R.id.online_contacts_btn).performClick();
        RecyclerView contacts = AppFlow.next(OnlineContactsActivity.class).findViewById(R.id.online_guest_recyclerView);
        AppFlow.waitUntil("Ben listed", () -> AppFlow.withText(contacts, "Ben Tan") != null);
        AppFlow.tap(contacts, "Ben Tan");
        ChatActivity chat = AppFlow.next(ChatActivity.class);
        // a device tells the chat's network callback at once: its socket opens
        AppFlow.networkAvailable();
        MenuItem callItem = chat.toolbar.getMenu().findItem(R.id.action_call);
        AppFlow.waitUntil("call item shown", callItem::isVisible);
        // Selects the item directly once it is visible, instead of going through the toolbar's
        // menu view.
        chat.onOptionsItemSelected(callItem);

        CallActivity call = AppFlow.next(CallActivity.class);
        assertNotNull(AppFlow.withText(call.findViewById(android.R.id.content), "Ben Tan"));
        AppFlow.waitUntil("Ben hears the call", () -> benCall != null);
        // The caller name Ben receives comes from the app's side, not from his BEN map, so it
        // shows the app filled in its own call info.
        assertEquals("Chandra Devi", benCall.getUserInfo().get("caller"));
        // A non-null call history in CallReportModel marks that the call's start was reported.
        AppFlow.waitUntil("start reported", () -> CallReportModel.getInstance().getCallHistory() != null);
        benCall.acceptCall(BEN);
        AppFlow.waitUntil("call shown", () -> call.findViewById(R.id.call_duration).isShown());
        // Two finished tasks on the call screen's executor means the start report and then the
        // pickup report have both completed.
        AppFlow.waitUntil("pickup reported", () -> call.callAsync.threadPoolExecutor.getCompletedTaskCount() == 2);

        call.findViewById(R.id.btn_end_call).performClick();
        AppFlow.waitUntil("Ben's call closed", () -> benHears.contains("closed"));
        // Advances the main looper by two seconds so the screen's delayed close runs before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(call.isFinishing());
        // the backend writes the reported call, picked up and ended, into the chat
        RecyclerView messages = chat.findViewById(R.id.chat_recycler_view);
        // The ended call comes back as a chat message, so the test watches the chat's list, not
        // the call screen.
        AppFlow.waitUntil("the call in the chat", () -> AppFlow.withText(messages, "Voice call ended") != null);
    }

    @Test
    public void anIncomingCallOpensTheCallScreenToAcceptOrDecline() {
        // Ben's session is returned so the test can hang it up after the app accepts.
        RTCSession call = dial();
        CallActivity screen = AppFlow.next(CallActivity.class);
        assertTrue(screen.getIntent().getBooleanExtra(CallActivity.IS_INCOMING_CALL, false));
        assertNotNull(AppFlow.withText(screen.findViewById(android.R.id.content), "Ben Tan"));
        screen.findViewById(R.id.btn_accept_call).performClick();
        AppFlow.waitUntil("Ben hears the accept", () -> benHears.contains("accept"));
        // Hanging up from Ben's side makes the call screen show that the call ended and then close
        // itself.
        call.hangUp(BEN);
        AppFlow.waitUntil("call ended shown", () -> AppFlow.withText(screen.findViewById(android.R.id.content), "Call ended") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());

        // On a second incoming call, the end button declines instead of hanging up, and Ben hears
        // it as a reject.
        dial();
        CallActivity again = AppFlow.next(CallActivity.class);
        again.findViewById(R.id.btn_end_call).performClick();
        AppFlow.waitUntil("Ben hears the decline", () -> benHears.contains("reject"));
        assertNotNull(AppFlow.withText(again.findViewById(android.R.id.content), "call declined"));
    }

    /** Ben calls staff3 (SDK user 1003); his call info names him as its caller and staff3 as its receiver. */
    private RTCSession dial() {
        // A single opponent, 1003, which is staff3's SDK user, on an audio-only session.
        RTCSession call = benClient.createNewSessionWithOpponents(Collections.singletonList(1003), RTCTypes.ConferenceType.CONFERENCE_TYPE_AUDIO);
        Map<String, String> info = new HashMap<>(BEN);
        info.put("receiver", "Chandra Devi");
        call.startCall(info);
        return call;
    }

    /** Ben signs in on his own connection and sets his client up as RTCSessionManager.initRTC does. */
    private void benOnline() throws Exception {
        // Ben gets a connection of his own, separate from the app's, and logs in as SDK user 1002.
        ben = new TcpChatConnectionFabric(new TcpConfigurationBuilder().setSocketTimeout(0)).buildChatConnection();
        ben.connect();
        ben.login("1002", "YOUR_USER_PASSWORD");
        VideoChatWebRTCSignalingManager manager = VideoChatWebRTCSignalingManager.getInstanceFor(ben);
        // The client is built through reflection around Ben's signaling manager, so it is bound to
        // his connection and not to the app's singleton.
        benClient = ReflectionHelpers.callConstructor(RTCClient.class, ClassParameter.from(VideoChatWebRTCSignalingManager.class, manager));
        // Adds only the signalings the other side opened, so calls placed to Ben reach his client.
        manager.addSignalingManagerListener((signaling, createdLocally) -> {
            if (!createdLocally) benClient.addSignaling(signaling);
        });
        benClient.addSessionCallbacksListener(new RTCClientSessionCallbacksImpl() {
            @Override
            public void onReceiveNewSession(RTCSession session) {
                benCall = session;
            }

            @Override
            public void onCallAcceptByUser(RTCSession session, Integer userId, Map<String, String> info) {
                benHears.add("accept");
            }

            @Override
            public void onCallRejectByUser(RTCSession session, Integer userId, Map<String, String> info) {
                benHears.add("reject");
            }

            @Override
            public void onSessionClosed(RTCSession session) {
                benHears.add("closed");
            }
        });
        // Called after every listener is registered, so no session that arrives gets past the
        // callbacks.
        benClient.prepareToProcessCalls();
    }
}
