/*
 * Represents one multi-user room bound to a dialog, working through GroupChatManager, which
 * supplies the XMPP connection and performs the sends, statuses and chat states. isServiceMessage
 * tells the room's own stanzas from occupants'; processServiceMessage passes on only the room's
 * errors, while processMessage turns occupant stanzas into typing notices, drops markers and edit
 * or remove notices, or delivers them to message listeners, optionally after a delivered receipt.
 * Each async method creates a task given the chat service's thread pool. The Smack room object is
 * created lazily.
 */
package com.lorvevio.chat;

import com.lorvevio.chat.extensions.MessageEditExtension;
import com.lorvevio.chat.extensions.MessageRemoveExtension;
import com.lorvevio.chat.listeners.MessageListener;
import com.lorvevio.chat.listeners.MessageSentListener;
import com.lorvevio.chat.listeners.TypingListener;
import com.lorvevio.chat.model.ChatMarkersExtension;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.helper.Lo;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.omemo.OmemoMessage;
import org.jxmpp.jid.EntityBareJid;

/**
 * The chat of a group dialog's room. Its messages go to the room, which passes them to every
 * occupant of the dialog, the sender too; each arrives from room/&lt;sender's user id&gt;.
 */
public class GroupChat extends AbstractChat<GroupChat> {

    /**
     * Source of the connection and the sender for messages, receipts and chat states.
     */
    private final GroupChatManager manager;
    private final String roomJid;
    /**
     * Null until the first getRoom call; guarded by that method's lock.
     */
    private MultiUserChat room;
    /**
     * Copy-on-write sets let listeners be added while another thread notifies them; adding the
     * same listener twice keeps one entry.
     */
    private final Set<MessageListener<GroupChat>> messageListeners = new CopyOnWriteArraySet<>();
    private final Set<TypingListener<GroupChat>> typingListeners = new CopyOnWriteArraySet<>();
    private final Set<MessageSentListener<GroupChat>> messageSentListeners = new CopyOnWriteArraySet<>();

    GroupChat(GroupChatManager manager, String roomJid) {
        this.manager = manager;
        this.roomJid = roomJid;
    }

    /**
     * A message of the room itself (its subject, status or errors) rather than of an occupant: its
     * sender has no resource.
     */
    static boolean isServiceMessage(Message message) {
        return message.getFrom() == null || !message.getFrom().hasResource();
    }

    public String getJid() {
        return roomJid;
    }

    public synchronized MultiUserChat getRoom() {
        if (room == null) {
            // The cast requires roomJid to parse as a bare address; anything else throws
            // ClassCastException. The synchronized method makes concurrent callers share one
            // instance.
            room = MultiUserChatManager.getInstanceFor(manager.connection())
                    .getMultiUserChat((EntityBareJid) JIDHelper.INSTANCE.getJidFrom(roomJid));
        }
        return room;
    }

    /**
     * Only the room's errors reach listeners.
     */
    void processServiceMessage(Message message) {
        if (message.getType() == Message.Type.error) {
            // The room's error stanzas reach the message listeners with the error flag set.
            notifyMessageListeners(this, message, true);
        } else {
            Lo.g("Room " + roomJid + " says: " + message.getBody());
        }
    }

    /**
     * As PrivateChat.processMessage; the user's own messages, which the room echoes, are not
     * answered with receipts.
     */
    void processMessage(Message message) {
        if (message.getType() == Message.Type.error) {
            notifyMessageListeners(this, message, true);
            return;
        }
        // The occupant id is taken from the sender's resource, for example room/42 gives 42.
        int senderId = JIDHelper.INSTANCE.parseRoomOccupantId(message.getFrom());
        ChatStateExtension chatState = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
        // Only a chat state without a body is a typing notice; a message carrying both goes on as
        // a message.
        if (chatState != null && message.getBody() == null) {
            notifyTypingStatus(this, chatState.getChatState(), senderId);
            return;
        }
        ChatMarkersExtension marker = (ChatMarkersExtension) message.getExtension(ChatMarkersExtension.NAMESPACE);
        // && binds tighter than ||, so this drops markers other than markable, and every edit or
        // remove notice, without notifying anyone.
        if (marker != null && marker.getMarker() != ChatMarkersExtension.ChatMarker.markable
                || message.getExtension(MessageEditExtension.NAMESPACE) != null
                || message.getExtension(MessageRemoveExtension.NAMESPACE) != null) {
            return;
        }
        // Receipts go only for markable messages, only when auto-marking is on, and not for the
        // user's own echoed messages, found by comparing the sender id with the id parsed from the
        // connection's user.
        if (marker != null && LorvevioChatService.getInstance().isAutoMarkMessagesDelivered()
                && senderId != JIDHelper.INSTANCE.parseUserId(manager.connection().getUser())) {
            try {
                manager.sendDeliveredStatus(message);
            } catch (SmackException.NotConnectedException e) {
                // A failed receipt is only logged; the listeners below are still notified.
                Lo.g("Delivered status not sent: " + e.getMessage());
            }
        }
        notifyMessageListeners(this, message, false);
    }

    @Override
    public void addMessageListener(MessageListener<GroupChat> listener) {
        // Null listeners are ignored.
        if (listener != null) {
            messageListeners.add(listener);
        }
    }

    @Override
    public void addTypingListener(TypingListener<GroupChat> listener) {
        if (listener != null) {
            typingListeners.add(listener);
        }
    }

    @Override
    public void addMessageSentListener(MessageSentListener<GroupChat> listener) {
        if (listener != null) {
            messageSentListeners.add(listener);
        }
    }

    @Override
    public Collection<MessageListener<GroupChat>> getMessageListeners() {
        // A read-only live view: listeners added later show up in it, but callers cannot add
        // through it.
        return Collections.unmodifiableCollection(messageListeners);
    }

    @Override
    public Collection<TypingListener<GroupChat>> getTypingListeners() {
        return Collections.unmodifiableCollection(typingListeners);
    }

    @Override
    public Collection<MessageSentListener<GroupChat>> getMessageSentListeners() {
        return Collections.unmodifiableCollection(messageSentListeners);
    }

    @Override
    public void sendMessage(LorvevioChatMessage message) throws SmackException.NotConnectedException, InterruptedException {
        // Hands the message to the manager with this chat as its target.
        manager.sendMessage(message, this);
    }

    @Override
    public void sendOmemoMessage(LorvevioChatMessage message, OmemoMessage.Sent omemoSent)
            throws SmackException.NotConnectedException, InterruptedException {
        manager.sendOmemoMessage(message, omemoSent, this);
    }

    @Override
    public void sendMessageAsync(LorvevioChatMessage message, EntityCallback<Void> callback) {
        // Creating the task is the whole call; it gets the chat service's executor and reports
        // only through the callback.
        new SendMessageTask(message, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    @Override
    public void sendOmemoMessageAsync(LorvevioChatMessage message, OmemoMessage.Sent omemoSent, EntityCallback<Void> callback) {
        new SendOmemoMessageTask(message, omemoSent, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    @Override
    public void sendReadStatus(LorvevioChatMessage message)
            throws XMPPException, SmackException.NotConnectedException, InterruptedException {
        manager.sendReadStatus(message);
    }

    @Override
    public void sendReadStatusAsync(LorvevioChatMessage message, EntityCallback<Void> callback) {
        // true selects the read status; sendDeliveredStatusAsync passes false for the delivered
        // status.
        new SendStatusTask(true, message, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    @Override
    public void sendDeliveredStatus(LorvevioChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        manager.sendDeliveredStatus(message);
    }

    @Override
    public void sendDeliveredStatusAsync(LorvevioChatMessage message, EntityCallback<Void> callback) {
        new SendStatusTask(false, message, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    @Override
    public void sendIsTyping() throws XMPPException, SmackException.NotConnectedException, InterruptedException {
        // composing sent as a groupchat stanza to the room address; sendStopTyping sends paused
        // the same way.
        manager.sendChatState(roomJid, Message.Type.groupchat, ChatState.composing);
    }

    @Override
    public void sendIsTypingAsync(EntityCallback<Void> callback) {
        new TypingNotificationTask(true, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    @Override
    public void sendStopTyping() throws XMPPException, SmackException.NotConnectedException, InterruptedException {
        manager.sendChatState(roomJid, Message.Type.groupchat, ChatState.paused);
    }

    @Override
    public void sendStopTypingAsync(EntityCallback<Void> callback) {
        new TypingNotificationTask(false, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    /**
     * The removal notice goes through the room to every occupant.
     */
    @Override
    public void deleteMessage(LorvevioChatMessage message) throws SmackException.NotConnectedException, InterruptedException {
        // Sent straight through the Smack room rather than the manager, identified by the
        // message's own id.
        getRoom().sendMessage(LorvevioChatMessage.buildMessageForRemove(message, message.getId(), Message.Type.groupchat));
    }

    @Override
    public void deleteMessageAsync(LorvevioChatMessage message, EntityCallback<Void> callback) {
        new DeleteMessageTask(message, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    @Override
    public void updateMessage(LorvevioChatMessage message, boolean isAddition)
            throws SmackException.NotConnectedException, InterruptedException {
        // Unlike deleteMessage, the update notice is built with the dialog id and isAddition, then
        // sent through the room.
        getRoom().sendMessage(LorvevioChatMessage.buildMessageForUpdate(message, isAddition, message.getDialogId(),
                Message.Type.groupchat));
    }

    @Override
    public void updateMessageAsync(LorvevioChatMessage message, boolean isAddition, EntityCallback<Void> callback) {
        new UpdateMessageTask(message, isAddition, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }
}
