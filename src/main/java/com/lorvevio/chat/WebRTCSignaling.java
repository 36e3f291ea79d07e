package com.lorvevio.chat;

import com.lorvevio.chat.listeners.SignalingMessageListener;
import com.lorvevio.chat.model.ChatMessageExtension;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * The call-signaling channel with one user. A signaling message is a headline message to the user
 * whose extraParams hold the parameters and moduleIdentifier WebRTCVideoChat, so no chat or dialog
 * listener sees it.
 */
public class WebRTCSignaling implements Signaling {

    private final VideoChatWebRTCSignalingManager manager;
    private final int participant;
    /**
     * Copy-on-write, so listeners can be added or removed while a notice iterates on the main
     * thread.
     */
    private final Set<SignalingMessageListener> messageListeners = new CopyOnWriteArraySet<>();

    WebRTCSignaling(VideoChatWebRTCSignalingManager manager, int participant) {
        this.manager = manager;
        this.participant = participant;
    }

    /**
     * The user at the other end.
     */
    public int getParticipant() {
        return participant;
    }

    public void addMessageListener(SignalingMessageListener listener) {
        if (listener != null) {
            messageListeners.add(listener);
        }
    }

    public void removeMessageListener(SignalingMessageListener listener) {
        messageListeners.remove(listener);
    }

    /**
     * Sends the parameters to the user; names must be XML names, values any text.
     */
    public void sendMessage(Map<String, String> params) throws SmackException.NotConnectedException, InterruptedException {
        XMPPConnection connection = manager.connection();
        // With no connection this throws before any stanza is built.
        if (connection == null) {
            throw new SmackException.NotConnectedException();
        }
        // Copied, so the caller's map is not changed. The identifier is put last and replaces any
        // parameter with the same name.
        Map<String, String> properties = new LinkedHashMap<>(params);
        properties.put(Consts.MODULE_IDENTIFIER, Consts.MODULE_CALL_NOTIFICATIONS);
        Message message = new Message(JIDHelper.INSTANCE.getJid(participant));
        message.setType(Message.Type.headline);
        message.addExtension(new ChatMessageExtension(properties, null));
        connection.sendStanza(message);
    }

    /**
     * Listeners are read when the main thread runs the notice, so one added in signalingCreated
     * receives the message that opened the channel.
     */
    void notifyMessage(final Map<String, String> params) {
        LorvevioChatService.HANDLER.post(() -> {
            for (SignalingMessageListener listener : messageListeners) {
                // Every listener gets a read-only view of the same map, so none can change what
                // the next one sees.
                listener.processSignalMessage(this, participant, Collections.unmodifiableMap(params));
            }
        });
    }
}
