/*
 * Routes incoming one-to-one chat messages, and error messages not sent from a room, to chats
 * keyed by the sender's numeric user id, creating a chat for any sender not yet known. There is
 * one manager per connection, obtained through getInstance. Chats opened locally with openChat and
 * chats made for incoming messages both go through createChat, which stores the chat and tells
 * listeners whether it was created locally. Outgoing plain and encrypted messages are addressed to
 * the opponent's id, sent straight on the connection as type chat, then tracked.
 */
package com.lorvevio.chat;

import com.lorvevio.chat.listeners.MessageListener;
import com.lorvevio.chat.listeners.PrivateChatManagerListener;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.core.helper.Lo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.omemo.OmemoMessage;
import org.jxmpp.jid.Jid;

@Deprecated
public class PrivateChatManager extends AbstractChatManager implements StanzaListener {
    private static final Map<XMPPConnection, PrivateChatManager> instances = new WeakHashMap<XMPPConnection, PrivateChatManager>();

    /**
     * Keyed by user id; handleStanza also locks this map so that its check-then-create is atomic.
     */
    private Map<Integer, PrivateChat> chats = Collections.synchronizedMap(new HashMap<Integer, PrivateChat>());
    private Set<PrivateChatManagerListener> listeners = new CopyOnWriteArraySet<PrivateChatManagerListener>();
    protected MessageStatusesSender statusSender;

    private PrivateChatManager(XMPPConnection connection) {
        super(connection);

        // Add a listener for all chat message packets so that we can deliver the
        // packet to the correct Chat
        StanzaListener listener = new StanzaListener() {
            public void processStanza(Stanza packet) {
                handleStanza(packet);
            }
        };

        StanzaFilter filter = MessageTypeFilter.CHAT;
        // A sync listener for chat-type messages; the error listener below is async, so
        // handleStanza can run on two threads.
        connection.addSyncStanzaListener(listener, filter);

        StanzaListener errorListener = new StanzaListener()
        {
            @Override
            public void processStanza(Stanza stanza)
            {
                // This is the exact complement of the room check in GroupChatManager, so when both
                // managers exist each error message reaches exactly one of them.
                if(!JIDHelper.INSTANCE.isRoomJid(stanza.getFrom())) {
                    handleStanza(stanza);
                }
            }
        };

        StanzaFilter errorFilter = MessageTypeFilter.ERROR;
        connection.addAsyncStanzaListener(errorListener, errorFilter);

        instances.put(connection, this);

        statusSender = new MessageStatusesSender();
    }

    /**
     * The class-level lock stops two managers, each with its own listeners, from being built for
     * one connection.
     */
    synchronized static PrivateChatManager getInstance(XMPPConnection con)
    {
        PrivateChatManager manager = instances.get(con);
        if (manager == null) {
            manager = new PrivateChatManager(con);
        }

        return manager;
    }

    @Override
    protected AbstractChat findChat(Message message) {
        return findChatByRecipient(message);
    }

    private PrivateChat createChat(final int chatId, final boolean createdLocally) {
        final PrivateChat newChat = new PrivateChat(this, chatId);
        // Replaces any chat already stored under this id.
        chats.put(chatId, newChat);

        // Listeners are notified later on the service handler, by which time the chat is already
        // in the map; createdLocally is true from openChat and false for chats made from an
        // incoming message.
        LorvevioChatService.HANDLER.post(new Runnable() {
            public void run() {
                for (PrivateChatManagerListener listener : getListeners()) {
                    listener.chatCreated(newChat, createdLocally);
                }
            }
        });

        return newChat;
    }

    /**
     * Returns the chat thread associated with the specified user.
     *
     * @param userId the userId.
     * @return the chat thread associated with the specified user.
     */
    public PrivateChat getChat(int userId)
    {
        return chats.get(userId);
    }

    /**
     * Creates a new chat and returns it.
     *
     * @param userId the userId.
     * @param listener Message listener for chat messages.
     * @return  the created chat.
     */
    public PrivateChat openChat(int userId, MessageListener listener)
    {
        // Always creates a fresh chat, even when one already exists for this user id.
        PrivateChat chat = createChat(userId, true);
        chat.addMessageListener(listener);

        return chat;
    }

    protected void sendReadStatus(LorvevioChatMessage chatMessage) throws SmackException.NotConnectedException, InterruptedException {
        statusSender.sendReadStatus(connection(), chatMessage);
    }

    @Override
    protected void sendMessage(LorvevioChatMessage chatMessage, AbstractChat chat) throws SmackException.NotConnectedException, InterruptedException {
        sendMessage(chatMessage, (PrivateChat) chat);
    }

    protected void sendMessage(LorvevioChatMessage chatMessage, PrivateChat chat) throws SmackException.NotConnectedException, InterruptedException {
        Message smackMessage = chatMessage.getSmackMessage();
        // The destination comes from the chat's opponent id and overwrites any address already on
        // the message.
        smackMessage.setTo(JIDHelper.INSTANCE.getJid(chat.getOpponentId()));
        smackMessage.setType(Message.Type.chat);

        Lo.g("PrivateChatManager, sending a message with id " + chatMessage.getId());
        connection().sendStanza(smackMessage);
        trackMessage(smackMessage, chatMessage);
    }

    @Override
    protected void sendOmemoMessage(LorvevioChatMessage chatMessage, OmemoMessage.Sent omemoMessage, AbstractChat chat) throws SmackException.NotConnectedException, InterruptedException {
        sendEncryptedMessage(chatMessage, omemoMessage, (PrivateChat) chat);
    }

    protected void sendEncryptedMessage(LorvevioChatMessage chatMessage, OmemoMessage.Sent omemoMessage, final PrivateChat chat) throws SmackException.NotConnectedException, InterruptedException {
        // The encrypted stanza is built for the opponent's Jid and typed chat, then sent straight
        // on the connection rather than through a room.
        Message encryptedSmackMessage = chatMessage.getSmackEncryptedMessage(omemoMessage, JIDHelper.INSTANCE.getJidXmpp(chat.getOpponentId()));
        encryptedSmackMessage.setType(Message.Type.chat);

        connection().sendStanza(encryptedSmackMessage);
        // Tracked only after sendStanza returns without throwing.
        trackMessage(encryptedSmackMessage, chatMessage);
    }

    void sendChatState(String toJid, Message.Type type, org.jivesoftware.smackx.chatstates.ChatState chatState) throws SmackException.NotConnectedException, InterruptedException {
        statusSender.sendChatState(connection(), toJid, type, chatState);
    }

    protected void handleStanza(Stanza message) {
        // The sender's user id picks the chat. A sender with no chat yet gets one created with
        // createdLocally false; the lock keeps the sync and async listeners from both creating it.
        int opponentUserId = JIDHelper.INSTANCE.parseUserId(message.getFrom());
        PrivateChat chat;
        synchronized (chats) {
            chat = getChat(opponentUserId);
            if (chat == null) {
                chat = createChatFor((Message) message);
            }
        }
        // Only happens when createChatFor found no sender address, in which case the message is
        // dropped.
        if (chat == null) {
            return;
        }

        // The cast holds because both listeners are filtered by message type.
        chat.processMessage((Message) message);
    }

    void sendDeliveredStatus(LorvevioChatMessage chatMessage) throws SmackException.NotConnectedException {
        statusSender.sendDeliveredStatus(connection(), chatMessage);
    }

    public Collection<PrivateChatManagerListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    void sendDeliveredStatus(Message chatMessage) throws SmackException.NotConnectedException {
        statusSender.sendDeliveredStatus(connection(), chatMessage);
    }

    PrivateChat createChatFor(Message message) {
        Jid jid = message.getFrom();
        // A message with no sender address produces no chat.
        if (jid == null) {
            return null;
        }

        return createChat(JIDHelper.INSTANCE.parseUserId(jid), false);
    }

    protected PrivateChat findChatByRecipient(Message message)
    {
        // Looks up the chat by the recipient's id, whereas handleStanza looks it up by the
        // sender's.
        int opponentId = JIDHelper.INSTANCE.parseUserId(message.getTo());

        return chats.get(opponentId);
    }
}
