package com.lorvevio.chat;

import com.lorvevio.chat.listeners.MessageListener;
import com.lorvevio.chat.listeners.TypingListener;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.core.EntityCallback;

import java.util.Collection;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.omemo.OmemoMessage;

/**
 * C is the concrete chat type, so listeners and callbacks receive the chat they were registered on
 * without a cast. Each blocking method here has an Async variant that reports through an
 * EntityCallback<Void> instead of throwing.
 */
public interface ChatMessaging<C extends ChatMessaging> {

    /**
     * Registered message listeners receive both incoming messages and error stanzas, through
     * processMessage and processError.
     */
    void addMessageListener(MessageListener<C> listener);

    /**
     * Typing listeners are told only about composing and paused states. Other chat states never
     * reach them.
     */
    void addTypingListener(TypingListener<C> listener);

    /**
     * AbstractChat iterates this collection each time a stanza arrives. What it returns decides
     * who gets notified and in what order.
     */
    Collection<MessageListener<C>> getMessageListeners();

    // sending messages

    /**
     * Send message.
     *
     * @param message message to send
     */
    void sendMessage(LorvevioChatMessage message)
            throws SmackException.NotConnectedException, InterruptedException;

    /**
     * Send OMEMO message.
     *
     * @param message   message to send
     * @param omemoSent to send
     */
    void sendOmemoMessage(LorvevioChatMessage message, OmemoMessage.Sent omemoSent)
            throws SmackException.NotConnectedException, InterruptedException;

    /**
     * Send message asynchronously.
     *
     * @param message  message to send
     * @param callback EntityCallback to track request's states
     * @see EntityCallback
     */
    void sendMessageAsync(LorvevioChatMessage message, EntityCallback<Void> callback);

    /**
     * Send OMEMO message asynchronously.
     *
     * @param message   message to send
     * @param omemoSent to send
     * @param callback  EntityCallback to track request's states
     * @see EntityCallback
     */
    void sendOmemoMessageAsync(LorvevioChatMessage message, OmemoMessage.Sent omemoSent, EntityCallback<Void> callback);

    // read/delivery/typing status

    /**
     * Send messsage read status.
     *
     * @param message message to send
     */
    void sendReadStatus(LorvevioChatMessage message)
            throws XMPPException, SmackException.NotConnectedException, InterruptedException;

    /**
     * Send messsage read status asynchronously.
     *
     * @param message  message to send
     * @param callback EntityCallback to track request's states
     * @see EntityCallback
     */
    void sendReadStatusAsync(LorvevioChatMessage message, EntityCallback<Void> callback);

    /**
     * Send messsage delivered status.
     *
     * @param message message to send
     */
    void sendDeliveredStatus(LorvevioChatMessage message)
            throws XMPPException, SmackException.NotConnectedException;

    /**
     * Send messsage delivered status asynchronously.
     *
     * @param message  message to send
     * @param callback EntityCallback to track request's states
     * @see EntityCallback
     */
    void sendDeliveredStatusAsync(LorvevioChatMessage message, EntityCallback<Void> callback);

    /**
     * Send is typing notification.
     *
     * @throws XMPPException if the sending message fails for technical reasons
     * @throws SmackException.NotConnectedException if chat is not connected to send message.
     */
    void sendIsTyping() throws XMPPException, SmackException.NotConnectedException, InterruptedException;

    /**
     * Send is typing notification asynchronously.
     *
     * @param callback EntityCallback to track request's states
     * @see EntityCallback
     */
    void sendIsTypingAsync(EntityCallback<Void> callback);

    /**
     * Send stop typing notification.
     *
     * @throws XMPPException if the sending message fails for technical reasons
     * @throws SmackException.NotConnectedException if chat is not connected to send message.
     */
    void sendStopTyping() throws XMPPException, SmackException.NotConnectedException, InterruptedException;

    /**
     * Send stop typing notification asynchronously.
     *
     * @param callback EntityCallback to track request's states
     */
    void sendStopTypingAsync(EntityCallback<Void> callback);
}
