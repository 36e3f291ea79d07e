/*
 * Builds and sends status stanzas on a connection the caller passes in, keeping no state of its
 * own. Read and delivered receipts share buildReceipt, which addresses a chat-type message to the
 * original sender's JID with a chat marker naming the message id. Typing states go to any JID with
 * the message type the caller chooses.
 */
package com.lorvevio.chat;

import com.lorvevio.chat.model.ChatMarkersExtension;
import com.lorvevio.chat.model.ChatMessageExtension;
import com.lorvevio.chat.model.LorvevioChatMessage;

import java.util.Collections;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

/**
 * Sends the stanzas about messages: receipts (chat markers received and displayed, to the message's
 * sender, naming the message id and its dialog) and typing states (to a user or a room).
 */
public class MessageStatusesSender {

    public void sendReadStatus(XMPPConnection connection, LorvevioChatMessage message)
            throws SmackException.NotConnectedException, InterruptedException {
        // Unlike the delivered variant, an interrupt here reaches the caller as
        // InterruptedException.
        connection.sendStanza(buildReceipt(message, ChatMarkersExtension.ChatMarker.displayed));
    }

    /**
     * An interrupted send is reported as not connected, the thread's interrupt flag kept.
     */
    public void sendDeliveredStatus(XMPPConnection connection, LorvevioChatMessage message)
            throws SmackException.NotConnectedException {
        try {
            connection.sendStanza(buildReceipt(message, ChatMarkersExtension.ChatMarker.received));
        } catch (InterruptedException e) {
            // Restoring the flag lets code further up the stack still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            throw new SmackException.NotConnectedException("Interrupted while sending the delivered status");
        }
    }

    public void sendDeliveredStatus(XMPPConnection connection, Message message) throws SmackException.NotConnectedException {
        sendDeliveredStatus(connection, new LorvevioChatMessage(message));
    }

    public void sendChatState(XMPPConnection connection, String toJid, Message.Type type, ChatState state)
            throws SmackException.NotConnectedException, InterruptedException {
        // A malformed JID string surfaces as IllegalArgumentException from JIDHelper before
        // anything is sent.
        Message message = new Message(JIDHelper.INSTANCE.getJidFrom(toJid));
        message.setType(type);
        message.addExtension(new ChatStateExtension(state));
        connection.sendStanza(message);
    }

    private static Message buildReceipt(LorvevioChatMessage message, ChatMarkersExtension.ChatMarker marker) {
        // Without a sender there is no JID to address the receipt to, so the call fails before a
        // stanza is built.
        if (message.getSenderId() == null) {
            throw new IllegalArgumentException("A receipt needs the message's sender");
        }
        Message receipt = new Message(JIDHelper.INSTANCE.getJid(message.getSenderId()));
        receipt.setType(Message.Type.chat);
        receipt.addExtension(new ChatMarkersExtension(marker, message.getId()));
        // The dialog id property is added only when the message has one; otherwise the receipt
        // carries just the marker.
        if (message.getDialogId() != null) {
            receipt.addExtension(new ChatMessageExtension(
                    Collections.singletonMap(Consts.DIALOG_ID, message.getDialogId()), null));
        }
        return receipt;
    }
}
