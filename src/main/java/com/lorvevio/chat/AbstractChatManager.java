package com.lorvevio.chat;

import com.lorvevio.chat.model.LorvevioChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.omemo.OmemoMessage;

/**
 * Base of the private and group chat managers: sent-message tracking for their chats. A chat knows
 * its own address, so delivering a message is the chat's send, which the manager's sendMessage
 * override carries out.
 */
public abstract class AbstractChatManager extends MessageSentTracker<AbstractChat> {

    /**
     * Sent messages are tracked on this connection.
     */
    protected AbstractChatManager(XMPPConnection connection) {
        super(connection);
    }

    @Override
    protected void deliverMessage(LorvevioChatMessage message, AbstractChat chat)
            throws SmackException.NotConnectedException, InterruptedException {
        // Both plain and OMEMO messages are handed to the chat, which holds the recipient's
        // address.
        chat.sendMessage(message);
    }

    @Override
    protected void sendEncryptedMessage(LorvevioChatMessage message, OmemoMessage.Sent omemoMessageSent, AbstractChat chat)
            throws SmackException.NotConnectedException, InterruptedException {
        chat.sendOmemoMessage(message, omemoMessageSent);
    }

    /**
     * Ends the tracking of sent messages, before the manager's connection is dropped.
     */
    void release() {
        // Package-private, so only code in this package can end the tracking.
        shutdown();
    }
}
