/*
 * Keeps one signaling manager per connection; its constructor registers a synchronous stanza
 * listener for non-error messages that MessagesUtils.isCallNotification accepts. Each such message
 * is routed by its sender's numeric user id to that user's WebRTCSignaling, created on first use.
 * Local creation and a remote first message share getSignaling and differ only in the
 * createdLocally flag listeners receive.
 */
package com.lorvevio.chat;

import com.lorvevio.chat.listeners.VideoChatSignalingManagerListener;
import com.lorvevio.chat.model.ChatMessageExtension;
import com.lorvevio.chat.utils.MessagesUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Call signaling over the chat connection: one WebRTCSignaling channel per user, opened by this
 * side or by the user's first signaling message. Listeners hear of each new channel on the main
 * thread, before the message that opened it.
 */
public class VideoChatWebRTCSignalingManager extends Manager {

    private static final Map<XMPPConnection, VideoChatWebRTCSignalingManager> INSTANCES = new WeakHashMap<>();

    /**
     * Keyed by user id; entries are added here and never removed.
     */
    private final Map<Integer, WebRTCSignaling> signalings = new ConcurrentHashMap<>();
    private final Set<VideoChatSignalingManagerListener> listeners = new CopyOnWriteArraySet<>();

    private VideoChatWebRTCSignalingManager(XMPPConnection connection) {
        super(connection);
        connection.addSyncStanzaListener(this::processSignal, stanza -> stanza instanceof Message
                && ((Message) stanza).getType() != Message.Type.error && MessagesUtils.isCallNotification((Message) stanza));
    }

    public static synchronized VideoChatWebRTCSignalingManager getInstanceFor(XMPPConnection connection) {
        VideoChatWebRTCSignalingManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new VideoChatWebRTCSignalingManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    public void addSignalingManagerListener(VideoChatSignalingManagerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * The channel with the user; listeners hear of it (createdLocally true) when it is new.
     */
    public WebRTCSignaling createSignaling(int userId) {
        return getSignaling(userId, true);
    }

    private WebRTCSignaling getSignaling(int userId, final boolean createdLocally) {
        // The lock makes the lookup and the put one step, so two threads asking for the same user
        // cannot create and announce two channels.
        synchronized (signalings) {
            WebRTCSignaling signaling = signalings.get(userId);
            if (signaling == null) {
                final WebRTCSignaling created = new WebRTCSignaling(this, userId);
                signalings.put(userId, created);
                // The creation notice is posted under the lock, before processSignal posts the
                // opening message to the same HANDLER, so listeners hear of the channel first.
                LorvevioChatService.HANDLER.post(() -> {
                    for (VideoChatSignalingManagerListener listener : listeners) {
                        listener.signalingCreated(created, createdLocally);
                    }
                });
                signaling = created;
            }
            return signaling;
        }
    }

    private void processSignal(Stanza stanza) {
        // parseUserId gives 0 for a server or room JID or a null sender; such stanzas are dropped.
        int senderId = JIDHelper.INSTANCE.parseUserId(stanza.getFrom());
        if (senderId == 0) {
            return;
        }
        ChatMessageExtension extension = stanza.getExtension(ChatMessageExtension.ELEMENT, ChatMessageExtension.NAMESPACE);
        // The properties are copied, in order, so removing the module identifier leaves the
        // stanza's extension unchanged and only the call parameters reach listeners.
        Map<String, String> params = new LinkedHashMap<>(extension.getProperties());
        params.remove(Consts.MODULE_IDENTIFIER);
        getSignaling(senderId, false).notifyMessage(params);
    }
}
