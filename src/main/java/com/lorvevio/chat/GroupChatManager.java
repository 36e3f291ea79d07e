/*
 * Routes incoming groupchat messages, and error messages sent from a room, to per-room chat
 * objects keyed by the room's bare address, creating a chat the first time a room is heard from.
 * There is one manager per connection, obtained through getInstance. Outgoing plain and
 * OMEMO-encrypted messages are typed groupchat, sent through the chat's room and then passed to
 * trackMessage. Read, delivered and chat-state notices all go through one shared status sender.
 */
package com.lorvevio.chat;

import com.lorvevio.chat.listeners.GroupChatManagerListener;
import com.lorvevio.chat.model.LorvevioChatMessage;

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

@Deprecated
public class GroupChatManager extends AbstractChatManager {
    /**
     * One manager per connection; only getInstance reads this map, and each new manager is added
     * to it by its own constructor.
     */
    private static final Map<XMPPConnection, GroupChatManager> instances = new WeakHashMap<XMPPConnection, GroupChatManager>();

    /**
     * Keyed by the bare room address; synchronized because the sync groupchat listener and the
     * async error listener can reach it from different threads.
     */
    private Map<String, GroupChat> chats = Collections.synchronizedMap(new HashMap<String, GroupChat>());
    private Set<GroupChatManagerListener> listeners = new CopyOnWriteArraySet<GroupChatManagerListener>();
    protected MessageStatusesSender statusSender;

    private GroupChatManager(XMPPConnection connection) {
        super(connection);

        StanzaListener listener = new StanzaListener() {
            public void processStanza(Stanza packet) {
                handleStanza(packet);
            }
        };

        StanzaFilter filter = MessageTypeFilter.GROUPCHAT;
        // A sync listener, so groupchat messages reach handleStanza in the order the connection
        // receives them.
        connection.addSyncStanzaListener(listener, filter);

        // Only errors coming from rooms are handled by the group chats
        StanzaListener errorListener = new StanzaListener()
        {
            @Override
            public void processStanza(Stanza stanza)
            {
                if(JIDHelper.INSTANCE.isRoomJid(stanza.getFrom())) {
                    handleStanza(stanza);
                }
            }
        };

        StanzaFilter errorFilter = MessageTypeFilter.ERROR;
        // Unlike the groupchat listener, this one is async, so handleStanza can be entered from
        // two threads at once.
        connection.addAsyncStanzaListener(errorListener, errorFilter);

        instances.put(connection, this);

        statusSender = new MessageStatusesSender();
    }

    /**
     * Synchronized on the class so that two callers for the same connection cannot build two
     * managers, each of which would add its own pair of stanza listeners.
     */
    synchronized static GroupChatManager getInstance(XMPPConnection con)
    {
        GroupChatManager manager = instances.get(con);
        if (manager == null)
            manager = new GroupChatManager(con);
        return manager;
    }

    private void handleStanza(Stanza stanza)
    {
        // The cast holds because both listeners are filtered by message type.
        Message message = (Message) stanza;
        String toJid;

        if(message.getFrom().toString().contains("/")) {
            toJid = message.getFrom().toString().split("/")[0];
        }
        else {
            toJid = message.getFrom().toString();
        }

        GroupChat chat = getChat(toJid);

        // First message from this room: the chat is built and stored before anything is dispatched
        // to it.
        if (chat == null) {
            final GroupChat newChat = this.createChat(toJid);
            registerChat(newChat, toJid);
            chat = newChat;

            // Service messages don't announce the newly created chat
            if (GroupChat.isServiceMessage(message)) {
                newChat.processServiceMessage(message);
                return;
            } else {
                // Listeners are told on the service handler rather than on the stanza thread,
                // while the message is processed below straight away, so chatCreated may arrive
                // after the chat has already handled it.
                LorvevioChatService.HANDLER.post(new Runnable() {
                    public void run() {
                        for (GroupChatManagerListener listener : getListeners()) {
                            listener.chatCreated(newChat);
                        }
                    }
                });
            }
        } else {
            if (GroupChat.isServiceMessage(message)) {
                chat.processServiceMessage(message);
                return;
            }
        }

        chat.processMessage(message);
    }

    @Override
    protected AbstractChat findChat(Message message) {
        return findChatByRecipient(message);
    }

    /**
     * jid must be valid ROOM jid.
     */
    public GroupChat createChat(final String jid) throws IllegalArgumentException
    {
        // Only emptiness is checked; a null jid throws NullPointerException here rather than
        // IllegalArgumentException.
        if(jid.isEmpty()) {
            throw new IllegalArgumentException("Room name and jid can't be null or empty");
        }

        final GroupChat newChat = new GroupChat(this, jid);
        registerChat(newChat, jid);

        return newChat;
    }

    @Override
    protected StanzaFilter createFilter() {
        return MessageTypeFilter.GROUPCHAT;
    }

    void registerChat(GroupChat chat, String jid)
    {
        chats.put(jid, chat);
    }

    protected void sendReadStatus(LorvevioChatMessage chatMessage) throws SmackException.NotConnectedException, InterruptedException {
        statusSender.sendReadStatus(connection(), chatMessage);
    }

    @Override
    protected void sendMessage(LorvevioChatMessage chatMessage, AbstractChat chat) throws SmackException.NotConnectedException, InterruptedException {
        sendMessage(chatMessage, (GroupChat) chat);
    }

    protected void sendMessage(LorvevioChatMessage chatMessage, final GroupChat chat) throws SmackException.NotConnectedException, InterruptedException {
        Message smackMessage = chatMessage.getSmackMessage();
        // The room address and groupchat type overwrite whatever the message already carried.
        smackMessage.setTo(chat.getJid());
        smackMessage.setType(Message.Type.groupchat);

        chat.getRoom().sendMessage(smackMessage);

        // Tracking runs only after sendMessage returns, so a send that throws is never tracked.
        trackMessage(smackMessage, chatMessage);
    }

    @Override
    protected void sendOmemoMessage(LorvevioChatMessage chatMessage, OmemoMessage.Sent omemoMessage, AbstractChat chat) throws SmackException.NotConnectedException, InterruptedException {
        sendEncryptedMessage(chatMessage, omemoMessage, (GroupChat) chat);
    }

    protected void sendEncryptedMessage(LorvevioChatMessage chatMessage, OmemoMessage.Sent omemoMessage, final GroupChat chat) throws SmackException.NotConnectedException, InterruptedException {
        // The encrypted stanza is built against the room's Jid, then its type is forced to
        // groupchat.
        Message encryptedSmackMessage = chatMessage.getSmackEncryptedMessage(omemoMessage, JIDHelper.INSTANCE.getJidFrom(chat.getJid()));
        encryptedSmackMessage.setType(Message.Type.groupchat);

        chat.getRoom().sendMessage(encryptedSmackMessage);

        trackMessage(encryptedSmackMessage, chatMessage);
    }

    void sendChatState(String toJid, Message.Type type, org.jivesoftware.smackx.chatstates.ChatState chatState) throws SmackException.NotConnectedException, InterruptedException {
        statusSender.sendChatState(connection(), toJid, type, chatState);
    }

    public GroupChat getChat(String jid)
    {
        return chats.get(jid);
    }

    void sendDeliveredStatus(LorvevioChatMessage chatMessage) throws SmackException.NotConnectedException {
        statusSender.sendDeliveredStatus(connection(), chatMessage);
    }

    protected GroupChat findChatByRecipient(Message message)
    {
        return chats.get(message.getTo());
    }

    public Collection<GroupChatManagerListener> getListeners() {
        // A read-only view over a copy-on-write set, so iteration in the posted runnable is not
        // disturbed by listeners being added or removed at the same time.
        return Collections.unmodifiableCollection(listeners);
    }

    void sendDeliveredStatus(Message chatMessage) throws SmackException.NotConnectedException {
        statusSender.sendDeliveredStatus(connection(), chatMessage);
    }
}
