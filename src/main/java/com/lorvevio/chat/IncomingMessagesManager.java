/*
 * Listens on one XMPP connection for chat, group-chat and error messages and hands each accepted
 * message to the registered dialog message listeners. The constructor adds a synchronous stanza
 * listener that feeds processIncomingPacket. For ordinary messages, that method unwraps sent
 * carbons and drops typing-only chat states, displayed and received markers, edits and removals.
 * It wraps whatever is left in a chat message model and posts the listener loop to the chat
 * service's HANDLER, so listeners run on that handler's thread rather than the connection's. Error
 * messages take a separate branch that calls processError instead of processMessage. One manager
 * per connection is cached in a static map that the constructor fills.
 */
package com.lorvevio.chat;

import android.os.Handler;

import com.lorvevio.chat.exception.ChatException;
import com.lorvevio.chat.extensions.MessageEditExtension;
import com.lorvevio.chat.extensions.MessageRemoveExtension;
import com.lorvevio.chat.listeners.ChatDialogMessageListener;
import com.lorvevio.chat.model.ChatMarkersExtension;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.chat.utils.MessagesUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * The IncomingMessagesManager class allows registering objects implementing the ChatDialogMessageListener
 * interface, which handle incoming chat messages and message errors.
 */
public class IncomingMessagesManager extends Manager {

    /**
     * Keys are held weakly, so an entry can disappear once nothing else references its connection.
     * The manager keeps only a WeakReference to the connection through Manager, so the value does
     * not pin its own key.
     */
    private static final Map<XMPPConnection, IncomingMessagesManager> INSTANCES = new WeakHashMap<XMPPConnection, IncomingMessagesManager>();

    /**
     * Copy-on-write set: each loop over it walks a snapshot, so listeners can be added or removed
     * during a dispatch without ConcurrentModificationException, and a listener added twice is
     * stored only once.
     */
    private Set<ChatDialogMessageListener> dialogMessageListeners = new CopyOnWriteArraySet<>();

    public IncomingMessagesManager(XMPPConnection connection) {
        super(connection);

        // OrFilter passes a stanza if any of its filters accepts it; ErrorMessageFilter adds
        // error-type messages that are not system or call notifications.
        StanzaFilter filter = new OrFilter(MessageTypeFilter.CHAT, MessageTypeFilter.GROUPCHAT, new ErrorMessageFilter());
        // A sync listener runs on the connection's stanza-processing thread in arrival order; the
        // actual listener calls happen later, on the HANDLER's thread.
        connection.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                processIncomingPacket(packet);
            }
        }, filter);

        // The constructor caches itself, so getInstanceFor only has to construct a manager on a
        // miss.
        INSTANCES.put(connection, this);
    }

    /**
     * Synchronized so two callers cannot both miss the map and build two managers, each adding its
     * own stanza listener to the connection.
     */
    static synchronized IncomingMessagesManager getInstanceFor(XMPPConnection conn) {
        IncomingMessagesManager manager = INSTANCES.get(conn);

        if (manager == null) {
            manager = new IncomingMessagesManager(conn);
        }

        return manager;
    }

    private void processIncomingPacket(final Stanza stanza) {
        // The cast holds because MessageTypeFilter and ErrorMessageFilter accept only Message
        // stanzas.
        Message message = (Message) stanza;

        if (message.getType() == Message.Type.error) {
            // The model is built here on the connection thread; the posted runnable reads only
            // these final values.
            final LorvevioChatMessage errorChatMessage = new LorvevioChatMessage(message);
            final Message errorMessage = message;

            LorvevioChatService.HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ChatDialogMessageListener dialogMessageListener : getDialogMessageListeners()) {
                        dialogMessageListener.processError(errorChatMessage.getDialogId(), new ChatException(errorMessage.getError()), errorChatMessage, errorChatMessage.getSenderId());
                    }
                }
            });
        } else {
            // For a carbon of a message this account sent from another resource, the forwarded
            // inner message replaces the wrapper, so later checks and the model see its body and
            // extensions. Received carbons are left as they are.
            org.jivesoftware.smackx.carbons.packet.CarbonExtension carbonExtension = (org.jivesoftware.smackx.carbons.packet.CarbonExtension) message.getExtension("urn:xmpp:carbons:2");
            if (carbonExtension != null && carbonExtension.getDirection() == org.jivesoftware.smackx.carbons.packet.CarbonExtension.Direction.sent) {
                message = (Message) carbonExtension.getForwarded().getForwardedStanza();
            }

            // A chat-state extension without a body is a typing indicator and is dropped; a
            // message that carries both goes on.
            org.jivesoftware.smackx.chatstates.packet.ChatStateExtension packetExtension = (org.jivesoftware.smackx.chatstates.packet.ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");
            if (packetExtension != null && message.getBody() == null) {
                // Ignore typing indicator packets
                return;
            }
            // Displayed and received markers are receipts rather than content and stop here; any
            // other marker value falls through to the listeners.
            ChatMarkersExtension markersExtension = (ChatMarkersExtension) message
                    .getExtension("urn:xmpp:chat-markers:0");

            if (markersExtension != null) {
                ChatMarkersExtension.ChatMarker marker = markersExtension.getMarker();
                if (marker == ChatMarkersExtension.ChatMarker.displayed
                        || marker == ChatMarkersExtension.ChatMarker.received) {
                    return;
                }
            }
            // Correction and deletion stanzas end here, so listeners never get them through
            // processMessage.
            MessageEditExtension messageEditExtension = (MessageEditExtension) message.getExtension("urn:xmpp:message-correct:0");

            if (messageEditExtension != null) {
                return;
            }
            MessageRemoveExtension messageRemoveExtension = (MessageRemoveExtension) message.getExtension("urn:xmpp:message-delete:0");
            if (messageRemoveExtension != null) {
                return;
            }

            // dialogId is read once before posting, so every listener in the loop gets the same
            // value.
            final LorvevioChatMessage chatMessage = new LorvevioChatMessage(message);
            final String dialogId = chatMessage.getDialogId();

            LorvevioChatService.HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    for (ChatDialogMessageListener dialogMessageListener : getDialogMessageListeners()) {
                        dialogMessageListener.processMessage(dialogId, chatMessage, chatMessage.getSenderId());
                    }
                }
            });
        }
    }

    /**
     * Add chat dialog message listener. This listener will be notified every time a new message comes on a chat dialog.
     *
     * @param dialogMessageListener ChatDialogMessageListener instance object.
     */
    public void addDialogMessageListener(ChatDialogMessageListener dialogMessageListener) {
        // A null listener is ignored rather than stored, since CopyOnWriteArraySet would otherwise
        // accept it.
        if (dialogMessageListener == null) {
            return;
        }
        dialogMessageListeners.add(dialogMessageListener);
    }

    /**
     * Get chat dialog message listeners
     *
     * @return a collection of ChatDialogMessageListener instances.
     */
    public Collection<ChatDialogMessageListener> getDialogMessageListeners(){
        // Returns a read-only view over the live set, not a copy: later additions show through,
        // and callers cannot modify the set through it.
        return Collections.unmodifiableCollection(dialogMessageListeners);
    }

    /**
     * Remove chat dialog message listener.
     *
     * @param dialogMessageListener ChatDialogMessageListener instance object.
     */
    public void removeDialogMessageListrener(ChatDialogMessageListener dialogMessageListener) {
        // Removing a listener that was never added, or null, leaves the set unchanged.
        dialogMessageListeners.remove(dialogMessageListener);
    }

    private static class ErrorMessageFilter implements StanzaFilter {

        @Override
        public boolean accept(Stanza stanza) {
            if (!(stanza instanceof Message)) {
                return false;
            }
            Message packet = (Message) stanza;
            // Only error-type messages pass, and only those MessagesUtils does not class as system
            // or call notifications, so errors on those notifications never reach processError.
            return packet.getType().equals(Message.Type.error) && !MessagesUtils.isSystemNotification(packet) && !MessagesUtils.isCallNotification(packet);
        }
    }
}
