/*
 * Exercises XMPP chat for user 1001 through the LorvevioChatService singleton, while users 1002
 * and 1003 connect on plain XMPPTCPConnection objects that connect() builds and records in others.
 * setUp configures the service before each test; each test then logs 1001 in with login(),
 * registers listeners, sends, and uses waitFor to run the main looper until the expected messages
 * or typing notices arrive. Received items go into CopyOnWriteArrayList instances, so additions
 * from listener callbacks and reads in waitFor's condition can overlap. tearDown logs the service
 * out and disconnects every extra connection so nothing carries into the next test.
 */
package com.lorvevio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.lorvevio.CloudCalls;
import com.lorvevio.auth.LorvevioAuth;
import com.lorvevio.chat.connections.tcp.TcpChatConnectionFabric;
import com.lorvevio.chat.connections.tcp.TcpConfigurationBuilder;
import com.lorvevio.chat.exception.ChatException;
import com.lorvevio.chat.listeners.ChatDialogMessageListener;
import com.lorvevio.chat.listeners.MessageListener;
import com.lorvevio.chat.listeners.TypingListener;
import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.chat.model.LorvevioDialogType;
import com.lorvevio.chat.utils.DialogUtils;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.users.model.LorvevioUser;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Chat over XMPP against the cloud stand-in. The chat service is one per process, so the other
 * users sign in on connections of their own, built by the SDK's fabric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatServiceTest {

    /**
     * Every test user signs in with this password, both in login and in connect.
     */
    private static final String PASSWORD = "YOUR_USER_PASSWORD";
    /**
     * Filled by connect so tearDown can disconnect each connection a test opened.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();

    @Before
    public void setUp() {
        // The SDK is initialised and the server started before any chat setting or login below.
        CloudCalls.init();
        // as the app's CallSetting.lorveVioConfiguration
        LorvevioChatService.setDefaultPacketReplyTimeout(30000);
        LorvevioChatService.getInstance().setUseStreamManagement(true);
        // These settings are static, so they are applied again before every test, ahead of the
        // login that uses them.
        LorvevioChatService.setConnectionFabric(new TcpChatConnectionFabric(new TcpConfigurationBuilder()
                .setKeepAlive(true).setSocketTimeout(0).setUseTls(true).setAllowListenNetwork(true).setUseStreamManagement(true)));
    }

    @After
    public void tearDown() throws Exception {
        // The service is one per process; logging out here keeps one test's login from leaking
        // into the next.
        LorvevioChatService.getInstance().logout();
        for (XMPPTCPConnection other : others) {
            other.disconnect();
        }
    }

    @Test
    public void aPrivateMessageReachesTheOtherUserWithItsTextAndSenderAndTheAnswerComesBack() throws Exception {
        // the first user signs in to chat with its REST session's token, the other with its password
        String token = CloudCalls.await(LorvevioAuth.createSession(new LorvevioUser("staff1", PASSWORD))).getToken();
        // login returns null on success; here 1001 logs in to chat with the REST session's token
        // in place of its password.
        assertNull(login(1001, token));
        XMPPTCPConnection other = connect(1002);
        List<LorvevioChatMessage> received = listen(other);
        // Listeners are registered before anything is sent, so an early message or answer is not
        // missed.
        List<LorvevioChatMessage> answers = listen(LorvevioChatService.getInstance().getIncomingMessagesManager());
        List<LorvevioChatMessage> inChat = new CopyOnWriteArrayList<>();

        LorvevioChatMessage message = new LorvevioChatMessage();
        message.setBody("Room 12 needs towels");
        LorvevioChatService.getInstance().getPrivateChatManager().openChat(1002, new MessageListener<PrivateChat>() {
            @Override
            public void processMessage(PrivateChat chat, LorvevioChatMessage got) {
                inChat.add(got);
            }

            @Override
            public void processError(PrivateChat chat, ChatException exception, LorvevioChatMessage got) {
            }
        }).sendMessage(message);

        // Runs the main looper until 1002's connection has received at least one message.
        waitFor(() -> !received.isEmpty());
        assertEquals("Room 12 needs towels", received.get(0).getBody());
        // The sender id is taken from the logged-in user, 1001.
        assertEquals(Integer.valueOf(1001), received.get(0).getSenderId());

        // the other user's client answers with a text that carries the active chat state, as common clients do
        Message answer = new Message(JIDHelper.INSTANCE.getJid(1001), Message.Type.chat);
        answer.setBody("On my way");
        answer.addExtension(new ChatStateExtension(ChatState.active));
        // Sent as a raw stanza from 1002's connection, bypassing the SDK's own sending path.
        other.sendStanza(answer);
        // The answer must reach both the dialog-wide listener and the chat's own MessageListener.
        waitFor(() -> !answers.isEmpty() && !inChat.isEmpty());
        assertEquals("On my way", answers.get(0).getBody());
        assertEquals("On my way", inChat.get(0).getBody());
    }

    @Test
    public void aGroupDialogMadeByRestCarriesAMessageToAllItsOccupants() throws Exception {
        // createChatDialog needs a REST session; staff1 creates a group whose listed occupants are
        // 1002 and 1003.
        CloudCalls.await(LorvevioAuth.createSession(new LorvevioUser("staff1", PASSWORD)));
        LorvevioChatDialog dialog = CloudCalls.await(LorvevioRestChatService.createChatDialog(
                DialogUtils.buildDialog("Night shift", LorvevioDialogType.GROUP, Arrays.asList(1002, 1003))));
        // This time the chat login uses the password rather than a session token.
        assertNull(login(1001, PASSWORD));
        // Both occupants connect and listen before the message is sent.
        List<LorvevioChatMessage> second = listen(connect(1002));
        List<LorvevioChatMessage> third = listen(connect(1003));

        LorvevioChatMessage message = new LorvevioChatMessage();
        message.setBody("Briefing at ten");
        message.setDialogId(dialog.getDialogId());
        LorvevioChatService.getInstance().getGroupChatManager().createChat(dialog.getRoomJid()).sendMessage(message);

        waitFor(() -> !second.isEmpty() && !third.isEmpty());
        // Each occupant must get the same body, dialog id and sender.
        for (LorvevioChatMessage got : Arrays.asList(second.get(0), third.get(0))) {
            assertEquals("Briefing at ten", got.getBody());
            assertEquals(dialog.getDialogId(), got.getDialogId());
            assertEquals(Integer.valueOf(1001), got.getSenderId());
        }
    }

    @Test
    public void aWrongPasswordIsRefusedAtLogin() throws Exception {
        // login returns the error its callback got; the text is the one the SDK reports for a
        // refused login.
        assertEquals("Authentication failed, check user's ID and password", login(1001, "not-the-password").getMessage());
        // A refused login leaves the service logged out.
        assertFalse(LorvevioChatService.getInstance().isLoggedIn());
    }

    @Test
    public void typingReachesTheOtherUser() throws Exception {
        assertNull(login(1001, PASSWORD));
        List<Integer> typing = new CopyOnWriteArrayList<>();
        // 1002's side uses a PrivateChatManager bound to its own connection and only listens for
        // 1001 starting to type; null means no message listener.
        PrivateChatManager.getInstance(connect(1002)).openChat(1001, null).addTypingListener(new TypingListener<PrivateChat>() {
            @Override
            public void processUserIsTyping(PrivateChat chat, Integer userId) {
                typing.add(userId);
            }

            @Override
            public void processUserStopTyping(PrivateChat chat, Integer userId) {
            }
        });

        // 1001 sends the typing notice on its chat with 1002.
        LorvevioChatService.getInstance().getPrivateChatManager().openChat(1002, null).sendIsTyping();

        waitFor(() -> !typing.isEmpty());
        assertEquals(Integer.valueOf(1001), typing.get(0));
    }

    /** Logs the user in to the chat service as the app does; null, or the error its callback got. */
    public static ResponseException login(int userId, String password) {
        LorvevioUser user = new LorvevioUser();
        user.setId(userId);
        user.setPassword(password);
        // One-element arrays let the anonymous callback write results; answered separates a
        // success, where error stays null, from no answer yet.
        ResponseException[] error = new ResponseException[1];
        boolean[] answered = new boolean[1];
        LorvevioChatService.getInstance().login(user, new EntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle params) {
                answered[0] = true;
            }

            @Override
            public void onError(ResponseException e) {
                error[0] = e;
                answered[0] = true;
            }
        });
        // Returns once either callback has run, so error[0] is null exactly when login succeeded.
        waitFor(() -> answered[0]);
        return error[0];
    }

    private XMPPTCPConnection connect(int userId) throws Exception {
        // A fabric of its own, not the service's, so this connection is independent of the
        // singleton; socket timeout 0 as in setUp.
        XMPPTCPConnection connection = new TcpChatConnectionFabric(new TcpConfigurationBuilder().setSocketTimeout(0)).buildChatConnection();
        others.add(connection);
        // Connects, then logs in with the numeric user id as the user name.
        connection.connect();
        connection.login(String.valueOf(userId), PASSWORD);
        return connection;
    }

    /** The messages of every dialog the connection's user receives. */
    private static List<LorvevioChatMessage> listen(XMPPTCPConnection connection) {
        // Wraps the connection's IncomingMessagesManager so the same listener code serves both
        // 1001's service and the extra connections.
        return listen(IncomingMessagesManager.getInstanceFor(connection));
    }

    private static List<LorvevioChatMessage> listen(IncomingMessagesManager manager) {
        List<LorvevioChatMessage> received = new CopyOnWriteArrayList<>();
        manager.addDialogMessageListener(new ChatDialogMessageListener() {
            @Override
            public void processMessage(String dialogId, LorvevioChatMessage message, Integer senderId) {
                received.add(message);
            }

            @Override
            public void processError(String dialogId, ChatException exception, LorvevioChatMessage message, Integer senderId) {
            }
        });
        return received;
    }

    /** Runs the main looper (where the SDK posts its callbacks) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds, checking the condition between short sleeps of 5 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out");
            }
            // Without idling, callbacks posted to the main looper would never run and the
            // condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
