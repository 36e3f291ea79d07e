/*
 * A one-to-one chat with a single opponent user id: PrivateChatManager feeds it incoming stanzas
 * through processMessage, and every send is handed back to that manager. Synchronous sends call
 * the manager on the caller's thread; each Async variant instead constructs a task object with the
 * callback and the chat service's thread pool executor. Edits and removals are sent through a copy
 * of the message addressed to the opponent, so the caller's message is not changed. Listener sets
 * are copy-on-write, so listeners can be added from any thread while a notice iterates them.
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
import org.jivesoftware.smackx.omemo.OmemoMessage;

/**
 * A one-to-one chat with one user, its messages of type chat.
 */
public class PrivateChat extends AbstractChat<PrivateChat> {

    /**
     * Sends every stanza for this chat, including the delivered receipts processMessage triggers.
     */
    private final PrivateChatManager manager;
    private final int opponentId;
    /**
     * Adding the same listener twice keeps one entry; iteration works on a snapshot, so adding
     * during a notice does not disturb it.
     */
    private final Set<MessageListener<PrivateChat>> messageListeners = new CopyOnWriteArraySet<>();
    private final Set<TypingListener<PrivateChat>> typingListeners = new CopyOnWriteArraySet<>();
    private final Set<MessageSentListener<PrivateChat>> messageSentListeners = new CopyOnWriteArraySet<>();

    PrivateChat(PrivateChatManager manager, int opponentId) {
        this.manager = manager;
        this.opponentId = opponentId;
    }

    public int getOpponentId() {
        return opponentId;
    }

    /**
     * A stanza from the opponent: an error, a typing state, a receipt, an edit or removal notice,
     * or a message. Only errors, typing states and messages reach listeners; a markable message is
     * answered with a delivered receipt when the service marks messages delivered itself.
     */
    void processMessage(Message message) {
        // Error stanzas go to message listeners with the error flag set and skip every other
        // check.
        if (message.getType() == Message.Type.error) {
            notifyMessageListeners(this, message, true);
            return;
        }
        ChatStateExtension chatState = (ChatStateExtension) message.getExtension(ChatStateExtension.NAMESPACE);
        // A chat state that arrives with a body is treated as a message, not as typing: a body
        // "hi" with composing falls through to the message path.
        if (chatState != null && message.getBody() == null) {
            notifyTypingStatus(this, chatState.getChatState(), opponentId);
            return;
        }
        ChatMarkersExtension marker = (ChatMarkersExtension) message.getExtension(ChatMarkersExtension.NAMESPACE);
        // With && binding tighter than ||, this drops any non-markable marker (received,
        // displayed) and any edit or removal notice; a markable marker, or none, continues.
        if (marker != null && marker.getMarker() != ChatMarkersExtension.ChatMarker.markable
                || message.getExtension(MessageEditExtension.NAMESPACE) != null
                || message.getExtension(MessageRemoveExtension.NAMESPACE) != null) {
            return;
        }
        // A marker still present here is markable; a failed receipt is only logged, and the
        // message still reaches listeners.
        if (marker != null && LorvevioChatService.getInstance().isAutoMarkMessagesDelivered()) {
            try {
                manager.sendDeliveredStatus(message);
            } catch (SmackException.NotConnectedException e) {
                Lo.g("Delivered status not sent: " + e.getMessage());
            }
        }
        notifyMessageListeners(this, message, false);
    }

    /**
     * The stanzas that edit or remove a message go to the opponent; this copy carries the address.
     */
    private LorvevioChatMessage addressed(LorvevioChatMessage message) {
        // Only id, body, dialog id and the opponent as recipient are set on the copy.
        LorvevioChatMessage copy = new LorvevioChatMessage();
        copy.setId(message.getId());
        copy.setBody(message.getBody());
        copy.setDialogId(message.getDialogId());
        copy.setRecipientId(opponentId);
        return copy;
    }

    private String getOpponentJid() {
        // Throws IllegalArgumentException if the chat domain fails stringprep.
        return JIDHelper.INSTANCE.getJid(opponentId).toString();
    }

    /**
     * A null listener is ignored.
     */
    @Override
    public void addMessageListener(MessageListener<PrivateChat> listener) {
        // Null is skipped here because the set would otherwise hand it to every notice.
        if (listener != null) {
            messageListeners.add(listener);
        }
    }

    @Override
    public void addTypingListener(TypingListener<PrivateChat> listener) {
        if (listener != null) {
            typingListeners.add(listener);
        }
    }

    @Override
    public void addMessageSentListener(MessageSentListener<PrivateChat> listener) {
        if (listener != null) {
            messageSentListeners.add(listener);
        }
    }

    @Override
    public Collection<MessageListener<PrivateChat>> getMessageListeners() {
        // An unmodifiable view of the live set, not a copy, so later additions show through it.
        return Collections.unmodifiableCollection(messageListeners);
    }

    @Override
    public Collection<TypingListener<PrivateChat>> getTypingListeners() {
        return Collections.unmodifiableCollection(typingListeners);
    }

    @Override
    public Collection<MessageSentListener<PrivateChat>> getMessageSentListeners() {
        return Collections.unmodifiableCollection(messageSentListeners);
    }

    @Override
    public void sendMessage(LorvevioChatMessage message) throws SmackException.NotConnectedException, InterruptedException {
        manager.sendMessage(message, this);
    }

    @Override
    public void sendOmemoMessage(LorvevioChatMessage message, OmemoMessage.Sent omemoSent)
            throws SmackException.NotConnectedException, InterruptedException {
        manager.sendOmemoMessage(message, omemoSent, this);
    }

    @Override
    public void sendMessageAsync(LorvevioChatMessage message, EntityCallback<Void> callback) {
        // The task object is not kept; only the callback it is given hears the outcome.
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
        // true selects the read receipt; the delivered variant below passes false to the same task
        // type.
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
        // composing marks the start of typing; sendStopTyping sends paused to the same JID with
        // the same chat type.
        manager.sendChatState(getOpponentJid(), Message.Type.chat, ChatState.composing);
    }

    @Override
    public void sendIsTypingAsync(EntityCallback<Void> callback) {
        new TypingNotificationTask(true, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    @Override
    public void sendStopTyping() throws XMPPException, SmackException.NotConnectedException, InterruptedException {
        manager.sendChatState(getOpponentJid(), Message.Type.chat, ChatState.paused);
    }

    @Override
    public void sendStopTypingAsync(EntityCallback<Void> callback) {
        new TypingNotificationTask(false, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    @Override
    public void deleteMessage(LorvevioChatMessage message) throws SmackException.NotConnectedException, InterruptedException {
        // The removal notice goes out with the addressed copy and the original's id.
        manager.sendRemoveMessage(addressed(message), message.getId(), Message.Type.chat);
    }

    @Override
    public void deleteMessageAsync(LorvevioChatMessage message, EntityCallback<Void> callback) {
        new DeleteMessageTask(message, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }

    @Override
    public void updateMessage(LorvevioChatMessage message, boolean isAddition)
            throws SmackException.NotConnectedException, InterruptedException {
        // The dialog id is read from the original, which the copy carries unchanged.
        manager.sendUpdateMessage(addressed(message), isAddition, message.getDialogId(), Message.Type.chat);
    }

    @Override
    public void updateMessageAsync(LorvevioChatMessage message, boolean isAddition, EntityCallback<Void> callback) {
        new UpdateMessageTask(message, isAddition, callback, LorvevioChatService.getInstance().getThreadPoolExecutor());
    }
}
