/*
 * Runs one-to-one audio calls between two chat users over TCP. setUp signs user 1001 in through
 * the chat service and prepares the shared RTCClient singleton as the caller. calledUserOnline
 * opens a separate XMPP connection as 1002 with its own RTCClient, which receives the signalings
 * the remote side creates. Each side logs its callbacks as strings in its own Events object, and
 * the tests wait on those logs. They check accept then hang-up, a call that ends after the answer
 * interval, and an offer that reaches a callee who came online after the call started. tearDown
 * destroys both clients, disconnects the second connection and logs the chat service out.
 */
package com.lorvevio.videochat;

import static com.lorvevio.chat.ChatServiceTest.login;
import static com.lorvevio.chat.ChatServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorvevio.CloudCalls;
import com.lorvevio.chat.LorvevioChatService;
import com.lorvevio.chat.VideoChatWebRTCSignalingManager;
import com.lorvevio.chat.connections.tcp.TcpChatConnectionFabric;
import com.lorvevio.chat.connections.tcp.TcpConfigurationBuilder;
import com.lorvevio.videochat.callbacks.RTCClientSessionCallbacksImpl;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A call from staff user 1001 (the app's client, signed in through the chat service) to 1002, who
 * has a connection and a client of its own, over the cloud stand-in's chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RTCClientTest {

    private static final String PASSWORD = "YOUR_USER_PASSWORD";
    /**
     * The caller's user info, filled in by the static block and sent with startCall and hangUp;
     * the callee's callbacks are compared against it.
     */
    private static final Map<String, String> ANNA = new HashMap<>();
    /**
     * The callee's user info, sent with acceptCall; it appears in the caller's accept log entry.
     */
    private static final Map<String, String> BEN = Collections.singletonMap("caller", "Ben");

    static {
        ANNA.put("caller", "Anna");
        ANNA.put("userType", "staff");
    }

    /**
     * Callback log for the 1001 side, registered with the singleton client in setUp.
     */
    private final Events caller = new Events();
    /**
     * Callback log for the 1002 side, registered with calledClient in calledUserOnline.
     */
    private final Events called = new Events();
    /**
     * Set only by calledUserOnline; tearDown treats a non-null calledClient as the sign that the
     * client and the connection both need closing.
     */
    private XMPPTCPConnection second;
    private RTCClient calledClient;

    @Before
    public void setUp() {
        CloudCalls.init();
        // Every connection the chat service builds uses TCP with TLS and a socket timeout of 0.
        // The second connection in calledUserOnline is built without setUseTls.
        LorvevioChatService.setConnectionFabric(new TcpChatConnectionFabric(new TcpConfigurationBuilder().setSocketTimeout(0).setUseTls(true)));
        // login comes from ChatServiceTest, and a null result is taken as success.
        assertNull(login(1001, PASSWORD));
        // as the app's RTCSessionManager.initRTC
        RTCConfig.setMaxOpponentsCount(1);
        RTCConfig.setAnswerTimeInterval(60);
        // The singleton is built here with the application context. Later calls pass null and get
        // the same instance, which still reports to the caller log.
        RTCClient.getInstance(RuntimeEnvironment.getApplication()).addSessionCallbacksListener(caller);
        RTCClient.getInstance(RuntimeEnvironment.getApplication()).prepareToProcessCalls();
    }

    @After
    public void tearDown() throws Exception {
        // The caller's client is destroyed before the chat logout below.
        RTCClient.getInstance(null).destroy();
        // Only tests that brought 1002 online have a second client and connection to close.
        if (calledClient != null) {
            calledClient.destroy();
            second.disconnect();
        }
        LorvevioChatService.getInstance().logout();
    }

    @Test
    public void theCalledUserHearsTheCallerAcceptsAndAHangUpClosesBothSessions() throws Exception {
        calledUserOnline();
        RTCSession call = dial();
        // dial returns only after newSession is set, so the callee's session is already present
        // here.
        RTCSession received = called.newSession;
        assertEquals(call.getSessionID(), received.getSessionID());
        // The user info passed to startCall arrives unchanged on the callee's session.
        assertEquals(ANNA, received.getUserInfo());

        // Accepting sends the callee's info back; once it arrives, the caller logs it as its
        // single entry.
        received.acceptCall(BEN);
        waitFor(() -> caller.log.size() == 1);
        assertEquals("accept 1002 {caller=Ben}", caller.log.get(0));

        // The callee then logs new, a hang-up from 1001 with the caller's info, and closed, which
        // are the three entries the wait counts. The caller's log gains only closed.
        call.hangUp(ANNA);
        waitFor(() -> called.log.size() == 3);
        assertEquals(Arrays.asList("accept 1002 {caller=Ben}", "closed"), caller.log);
        assertEquals(Arrays.asList("new", "hangUp 1001 " + ANNA, "closed"), called.log);
    }

    @Test
    public void anUnansweredCallEndsAfterTheAnswerTimeAndStopsTheRinging() throws Exception {
        // The answer time is cut to 3 seconds before the callee comes online and the call is made.
        RTCConfig.setAnswerTimeInterval(3);
        calledUserOnline();
        RTCSession call = dial();

        // Two seconds of main-looper time is still under the 3-second limit, so no callback has
        // fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(caller.log.isEmpty());
        // One more second reaches 3 in total: the caller gets notAnswer for 1002, and then its
        // session closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("notAnswer 1002", "closed"), caller.log);
        // The callee sees the unanswered call end as a hang-up from 1001 with the caller's info,
        // followed by its session closing.
        waitFor(() -> called.log.size() == 3);
        assertEquals(Arrays.asList("new", "hangUp 1001 " + ANNA, "closed"), called.log);
    }

    @Test
    public void aUserWhoComesOnlineWhileTheCallerDialsHearsTheRepeatedOffer() throws Exception {
        // The call starts before 1002 is online, so no client is there to take the first offer.
        RTCSession call = RTCClient.getInstance(null).createNewSessionWithOpponents(Collections.singletonList(1002),
                RTCTypes.ConferenceType.CONFERENCE_TYPE_AUDIO);
        call.startCall(ANNA);
        // as after the call push: 1002 signs in to chat and prepares its client
        calledUserOnline();
        // Idling without moving the clock leaves the callee hearing nothing, so only a repeated
        // offer can reach it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(called.log.isEmpty());

        // Five seconds of looper time lets the caller's offer go out again; the callee then
        // receives a session with the same id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> called.newSession != null);
        assertEquals(call.getSessionID(), called.newSession.getSessionID());
    }

    /** User 1002 signs in on its own connection and sets its client up as RTCSessionManager.initRTC does. */
    private void calledUserOnline() throws Exception {
        // A connection separate from the chat service's, so 1002 is logged in alongside 1001 in
        // the same JVM.
        second = new TcpChatConnectionFabric(new TcpConfigurationBuilder().setSocketTimeout(0)).buildChatConnection();
        second.connect();
        second.login("1002", PASSWORD);
        // The signaling manager bound to this connection; the client built on it handles calls for
        // 1002.
        VideoChatWebRTCSignalingManager manager = VideoChatWebRTCSignalingManager.getInstanceFor(second);
        calledClient = new RTCClient(manager);
        // Only signalings opened by the other side are handed to calledClient; locally created
        // ones are skipped.
        manager.addSignalingManagerListener((signaling, createdLocally) -> {
            if (!createdLocally) {
                calledClient.addSignaling(signaling);
            }
        });
        // Callbacks are routed to the called log before prepareToProcessCalls starts the client.
        calledClient.addSessionCallbacksListener(called);
        calledClient.prepareToProcessCalls();
    }

    /** An audio call to 1002, as the app's CallSetting.setUpCalling makes it; returns once 1002 hears it. */
    private RTCSession dial() {
        // An audio call with a single opponent, within the maximum of 1 opponent set in setUp.
        RTCSession call = RTCClient.getInstance(null).createNewSessionWithOpponents(Collections.singletonList(1002),
                RTCTypes.ConferenceType.CONFERENCE_TYPE_AUDIO);
        call.startCall(ANNA);
        // Returns only once the callee's onReceiveNewSession has stored the session.
        waitFor(() -> called.newSession != null);
        return call;
    }

    /**
     * Records the callbacks the tests check as short strings, so whole sequences can be compared
     * as lists; other callbacks keep the defaults of RTCClientSessionCallbacksImpl.
     */
    private static class Events extends RTCClientSessionCallbacksImpl {
        /**
         * A CopyOnWriteArrayList, because callbacks may add entries on threads other than the test
         * thread that waits on and reads the list.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * volatile, so waitFor on the test thread sees a session stored by a callback thread.
         */
        volatile RTCSession newSession;

        @Override
        public void onReceiveNewSession(RTCSession session) {
            newSession = session;
            log.add("new");
        }

        @Override
        public void onUserNotAnswer(RTCSession session, Integer userId) {
            log.add("notAnswer " + userId);
        }

        @Override
        public void onCallRejectByUser(RTCSession session, Integer userId, Map<String, String> userInfo) {
            log.add("reject " + userId + " " + userInfo);
        }

        @Override
        public void onCallAcceptByUser(RTCSession session, Integer userId, Map<String, String> userInfo) {
            log.add("accept " + userId + " " + userInfo);
        }

        @Override
        public void onReceiveHangUpFromUser(RTCSession session, Integer userId, Map<String, String> userInfo) {
            log.add("hangUp " + userId + " " + userInfo);
        }

        @Override
        public void onSessionClosed(RTCSession session) {
            log.add("closed");
        }
    }
}
