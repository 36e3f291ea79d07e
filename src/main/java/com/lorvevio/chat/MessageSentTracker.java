/*
 * Tracks outgoing chat messages until the server acknowledges them or a timeout fires, then tells
 * the owning chat's listeners whether the message was sent or failed. trackMessage stores the
 * stanza and its chat message under the stanza id and schedules a timeout on a one-thread
 * scheduler. processStanza passes incoming stanzas that pass createFilter to
 * onMessageAcknowledged, which cancels the timeout and reports success. An expired timeout calls
 * processMessageSentFailed, which reports failure. Both paths remove the same map entries, so
 * whichever runs first reports and the other finds nothing and returns. Subclasses supply findChat
 * and the actual sending; listener callbacks run on LorvevioChatService.HANDLER.
 */
package com.lorvevio.chat;

import com.lorvevio.chat.listeners.MessageSentListener;
import com.lorvevio.chat.model.LorvevioChatMessage;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.FlexibleStanzaTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.omemo.OmemoMessage;

@Deprecated
public abstract class MessageSentTracker<CH extends AbstractChat> extends Manager implements MessageSentFailListener,
        StanzaListener {
    /**
     * Stanza id to the outgoing Smack message, kept until acknowledgment or failure; it is always
     * removed before its sentChatMessages partner.
     */
    private final Map<String, Message> sentMessages = new ConcurrentHashMap<>();
    private final Map<String, LorvevioChatMessage> sentChatMessages = new ConcurrentHashMap<>();
    /**
     * Stanza id to its scheduled timeout; scheduleTimeout adds entries and cancelTimeout removes
     * them.
     */
    private final Map<String, Future> pendingTimeouts = new ConcurrentHashMap<>();
    /**
     * A single thread, so timeout tasks run one at a time in the order they fall due.
     */
    private final ScheduledThreadPoolExecutor timeoutExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Decides which sent messages are tracked at all; rejected ones never get a timeout or a
     * sent/failed notification.
     */
    private FlexibleStanzaTypeFilter<Message> acknowledgeFilter = new MessageAcknowledgeFilter();

    public MessageSentTracker(XMPPConnection connection) {
        super(connection);
    }

    /**
     * Consulted by processStanza for each incoming stanza; by default only chat-type messages
     * count as acknowledgments, and subclasses may override it.
     */
    protected StanzaFilter createFilter() {
        return MessageTypeFilter.CHAT;
    }

    private void scheduleTimeout(Message message) {
        TimeoutTask task = new TimeoutTask(message, this);
        // Delay is in milliseconds from the service's default connection timeout; the future is
        // stored under the stanza id so an acknowledgment can cancel it before TimeoutTask reports
        // failure.
        ScheduledFuture future = timeoutExecutor.schedule(task, LorvevioChatService.getDefaultConnectionTimeout(), TimeUnit.MILLISECONDS);
        pendingTimeouts.put(message.getStanzaId(), future);
    }

    protected abstract CH findChat(Message message);

    /**
     * The listener collection is fetched on the calling thread but iterated later on the handler's
     * thread.
     */
    protected void notifySent(final CH chat, final LorvevioChatMessage message) {
        final Collection<MessageSentListener> listeners = chat.getMessageSentListeners();

        LorvevioChatService.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (MessageSentListener listener : listeners) {
                    listener.processMessageSent(chat, message);
                }
            }
        });
    }

    protected void notifyFailed(final CH chat, final LorvevioChatMessage message) {
        final Collection<MessageSentListener> listeners = chat.getMessageSentListeners();

        LorvevioChatService.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (MessageSentListener listener : listeners) {
                    listener.processMessageFailed(chat, message);
                }
            }
        });
    }

    protected abstract void deliverMessage(LorvevioChatMessage message, CH chat)
            throws SmackException.NotConnectedException, InterruptedException;

    protected abstract void sendEncryptedMessage(LorvevioChatMessage message,
                                                 OmemoMessage.Sent omemoMessageSent,
                                                 CH chat)
            throws SmackException.NotConnectedException, InterruptedException;

    void sendRemoveMessage(LorvevioChatMessage chatMessage, String messageID, Message.Type messageType)
            throws SmackException.NotConnectedException, InterruptedException {
        connection().sendStanza(LorvevioChatMessage.buildMessageForRemove(chatMessage, messageID, messageType));
    }

    void sendUpdateMessage(LorvevioChatMessage chatMessage, boolean readMarker, String dialogId, Message.Type messageType)
            throws SmackException.NotConnectedException, InterruptedException {
        connection().sendStanza(LorvevioChatMessage.buildMessageForUpdate(chatMessage, readMarker, dialogId, messageType));
    }

    protected void sendMessage(LorvevioChatMessage message, CH chat)
            throws SmackException.NotConnectedException, InterruptedException {
        deliverMessage(message, chat);
    }

    protected void sendOmemoMessage(LorvevioChatMessage message, OmemoMessage.Sent omemoMessageSent, CH chat)
            throws SmackException.NotConnectedException, InterruptedException {

        sendEncryptedMessage(message, omemoMessageSent, chat);
    }

    protected void cancelTimeout(String messageStanzaId, boolean interruptIfRunning) {
        // The entry is removed in every case; with interruptIfRunning false the future is only
        // forgotten, not cancelled.
        Future future = pendingTimeouts.remove(messageStanzaId);

        if (interruptIfRunning && future != null) {
            if (!future.isCancelled()) {
                future.cancel(true);
            }
        }
    }

    /**
     * With stream management off nothing is tracked, so this class sends no sent or failed
     * notifications for such messages.
     */
    protected void trackMessage(Message xmppMessage, LorvevioChatMessage chatMessage) {
        if (!LorvevioChatService.getInstance().isStreamManagementEnabled()) {
            return;
        }

        if (acknowledgeFilter.accept(xmppMessage)) {
            sentMessages.put(xmppMessage.getStanzaId(), xmppMessage);
            sentChatMessages.put(xmppMessage.getStanzaId(), chatMessage);
            scheduleTimeout(xmppMessage);
        }
    }

    /**
     * shutdownNow interrupts a running timeout task and drops queued ones, so no further failure
     * notifications come from timeouts.
     */
    public void shutdown() {
        pendingTimeouts.clear();
        timeoutExecutor.shutdownNow();
    }

    protected void onMessageAcknowledged(Message xmppMessage) {
        String stanzaId = xmppMessage.getStanzaId();
        cancelTimeout(stanzaId, true);

        Message trackedMessage = sentMessages.remove(stanzaId);
        // Null when the message was never tracked or a timeout already reported it as failed.
        if (trackedMessage == null) {
            return;
        }
        LorvevioChatMessage chatMessage = sentChatMessages.remove(stanzaId);
        if (chatMessage == null) {
            return;
        }

        // If no chat is found the entries are already gone, so the acknowledgment is dropped
        // without any notification.
        CH chat = findChat(trackedMessage);
        if (chat != null) {
            notifySent(chat, chatMessage);
        }
    }

    @Override
    public synchronized void processMessageSentFailed(Message xmppMessage) {
        // When called from TimeoutTask the future is that task itself, still running, so it is
        // dropped from the map rather than cancelled.
        cancelTimeout(xmppMessage.getStanzaId(), false);

        Message trackedMessage = sentMessages.remove(xmppMessage.getStanzaId());
        if (trackedMessage == null) {
            return;
        }
        LorvevioChatMessage chatMessage = sentChatMessages.remove(xmppMessage.getStanzaId());
        if (chatMessage == null) {
            return;
        }

        CH chat = findChat(trackedMessage);
        if (chat != null) {
            notifyFailed(chat, chatMessage);
        }
    }

    @Override
    public void processStanza(Stanza stanza) throws SmackException.NotConnectedException {
        // Non-message stanzas such as presence or IQ never count as acknowledgments.
        if (!(stanza instanceof Message)) {
            return;
        }

        if (!createFilter().accept(stanza)) {
            return;
        }

        Message xmppMessage = (Message) stanza;
        onMessageAcknowledged(xmppMessage);
    }

    /**
     * Holds the listener weakly so a pending timeout does not keep the tracker reachable; if it
     * has been collected, run does nothing.
     */
    private static class TimeoutTask implements Runnable {
        private Message message;
        WeakReference<MessageSentFailListener> listenerRef;

        public TimeoutTask(Message message, MessageSentFailListener listener) {
            this.message = message;
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            MessageSentFailListener messageSentFailListener = listenerRef.get();
            if (messageSentFailListener != null) {
                messageSentFailListener.processMessageSentFailed(message);
            }
        }
    }
}
