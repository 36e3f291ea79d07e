package com.lorvevio.chat;

import android.os.Bundle;

import com.lorvevio.chat.exception.ChatException;
import com.lorvevio.chat.listeners.MessageListener;
import com.lorvevio.chat.listeners.MessageSentListener;
import com.lorvevio.chat.listeners.TypingListener;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.chat.utils.ThreadTaskEx;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.CommonUtils;

import java.util.Collection;
import java.util.concurrent.ThreadPoolExecutor;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.omemo.OmemoMessage;

/**
 * An abstract representation of a chat.
 *
 * @param <C> representation of this chat object
 */
public abstract class AbstractChat<C extends ChatMessaging> implements ChatMessaging<C> {

    /**
     * Each listener gets its own new LorvevioChatMessage wrapper around the same stanza, so a
     * listener that changes its copy does not affect what the others see. Listeners are called on
     * the calling thread, in the order getMessageListeners() returns them. When isError is set,
     * only processError is called, and the ChatException wraps message.getError().
     */
    protected void notifyMessageListeners(C chat, Message message, boolean isError) {
        if (isError) {
            for (MessageListener<C> messageListener : getMessageListeners()) {
                messageListener.processError(chat, new ChatException(message.getError()),
                        new LorvevioChatMessage(message));
            }
        } else {
            for (MessageListener<C> messageListener : getMessageListeners()) {
                messageListener.processMessage(chat, new LorvevioChatMessage(message));
            }
        }
    }

    /**
     * Only the paused and composing chat states reach listeners. Any other state is dropped
     * without a call. userId is passed through unchanged and may be null.
     */
    protected void notifyTypingStatus(C chat, ChatState chatState,
            Integer userId) {
        if (chatState == ChatState.paused) {
            for (TypingListener<C> typingListener : getTypingListeners()) {
                typingListener.processUserStopTyping(chat, userId);
            }
        } else if (chatState == ChatState.composing) {
            for (TypingListener<C> typingListener : getTypingListeners()) {
                typingListener.processUserIsTyping(chat, userId);
            }
        }
    }

    /**
     * Get the currently registered typing listeners of this chat.
     *
     * @return the registered typing listeners
     */
    public abstract Collection<TypingListener<C>> getTypingListeners();

    /**
     * Add a message sent listener to this chat.
     *
     * @param listener The sent message listener to add.
     * @see MessageSentListener
     */
    public abstract void addMessageSentListener(MessageSentListener<C> listener);

    /**
     * Get the currently registered message sent listeners of this chat.
     *
     * @return the registered message sent listeners
     * @see MessageSentListener
     */
    public abstract Collection<MessageSentListener<C>> getMessageSentListeners();

    /**
     * Delete message
     *
     * @param message message to delete
     * @throws SmackException.NotConnectedException if sending message fails.
     * @throws InterruptedException        if sending message fails.
     */
    public abstract void deleteMessage(LorvevioChatMessage message)
            throws SmackException.NotConnectedException, InterruptedException;

    /**
     * Delete message asynchronously.
     *
     * @param message  message to delete
     * @param callback EntityCallback to track request's states
     * @see EntityCallback
     */
    public abstract void deleteMessageAsync(LorvevioChatMessage message, EntityCallback<Void> callback);

    /**
     * Update message.
     *
     * @param message    message to update
     * @param isAddition specifies whether to append this message body text to current or to replace it with
     * @throws SmackException.NotConnectedException if updating message fails.
     * @throws InterruptedException        if updating message fails.
     */
    public abstract void updateMessage(LorvevioChatMessage message,
            boolean isAddition) throws SmackException.NotConnectedException, InterruptedException;


    /**
     * Update message asynchronously.
     *
     * @param message    message to update
     * @param isAddition specifies whether to append this message body text to current or to replace it with
     * @param callback   EntityCallback to track request's states
     * @see EntityCallback
     */
    public abstract void updateMessageAsync(LorvevioChatMessage message,
            boolean isAddition, EntityCallback<Void> callback);


    /////////////////////////////////////////////////////////////////////
    ///////////////////////////// Service stuff /////////////////////////
    /////////////////////////////////////////////////////////////////////
    class DeleteMessageTask extends ThreadTaskEx {

        /**
         * The fields are final and set before execute() runs, so the async body always sees them
         * filled in.
         */
        private final LorvevioChatMessage msg;
        private final EntityCallback callback;

        DeleteMessageTask(LorvevioChatMessage message, EntityCallback callback,
                ThreadPoolExecutor executor) {
            super(null, executor);

            this.msg = message;
            this.callback = callback;

            // Building the task schedules it, so callers only construct it. execute() must stay
            // after the field assignments, because performInAsync may start on an executor thread
            // at once.
            execute();
        }

        @Override
        public void performInAsync() {
            try {
                deleteMessage(msg);
                // Success is reported only if deleteMessage returned without throwing. The
                // callback is never told both success and error for one task.
                notifyCallbackOnSuccess(callback);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                // Only these two checked exceptions become a callback error. The fixed text is
                // used when the exception carries no message, so the callback never receives a
                // null error string.
                String error = e.getMessage() != null ? e.getMessage()
                        : "Error occurred while deleting message";
                notifyCallbackOnError(callback, error);
            }
        }
    }

    class UpdateMessageTask extends ThreadTaskEx {

        private final LorvevioChatMessage msg;
        private final boolean isAddition;
        private final EntityCallback callback;

        UpdateMessageTask(LorvevioChatMessage message, boolean isAddition, EntityCallback callback,
                ThreadPoolExecutor executor) {
            super(null, executor);

            this.msg = message;
            this.isAddition = isAddition;
            this.callback = callback;

            execute();
        }

        @Override
        public void performInAsync() {
            try {
                // isAddition is passed through as given: true appends the body text to the current
                // one, false replaces it.
                updateMessage(msg, isAddition);
                notifyCallbackOnSuccess(callback);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                String error = e.getMessage() != null ? e.getMessage()
                        : "Error occurred while updating message";
                notifyCallbackOnError(callback, error);
            }
        }
    }

    protected class SendStatusTask extends ThreadTaskEx {

        private final boolean isRead;
        private final LorvevioChatMessage sentMessage;
        private final EntityCallback callback;

        SendStatusTask(boolean isRead, LorvevioChatMessage sentMessage, EntityCallback callback,
                ThreadPoolExecutor executor) {
            super(null, executor);

            this.isRead = isRead;
            this.sentMessage = sentMessage;
            this.callback = callback;

            execute();
        }

        @Override
        public void performInAsync() {
            try {
                // The one task class covers both receipts: isRead true sends a read status, false
                // sends a delivered status.
                if (isRead) {
                    sendReadStatus(sentMessage);
                } else {
                    sendDeliveredStatus(sentMessage);
                }
                notifyCallbackOnSuccess(callback);
            } catch (XMPPException | SmackException.NotConnectedException | InterruptedException e) {
                String error = e.getMessage() != null ? e.getMessage()
                        : "Error occurred while sending status message";
                notifyCallbackOnError(callback, error);
            }
        }
    }

    protected class TypingNotificationTask extends ThreadTaskEx {

        private final boolean isTyping;
        private final EntityCallback callback;

        TypingNotificationTask(boolean isTyping, EntityCallback callback,
                ThreadPoolExecutor executor) {
            super(null, executor);

            this.isTyping = isTyping;
            this.callback = callback;

            execute();
        }

        @Override
        public void performInAsync() {
            try {
                // isTyping true sends the is-typing notification, false sends stop-typing.
                if (isTyping) {
                    sendIsTyping();
                } else {
                    sendStopTyping();
                }
                notifyCallbackOnSuccess(callback);
            } catch (XMPPException | SmackException.NotConnectedException | InterruptedException e) {
                String error = e.getMessage() != null ? e.getMessage()
                        : "Error occurred while sending typing notification";
                notifyCallbackOnError(callback, error);
            }
        }
    }

    // sending omemo message
    protected class SendOmemoMessageTask extends ThreadTaskEx {

        private final LorvevioChatMessage sentMessage;
        private final OmemoMessage.Sent omemoSent;
        private final EntityCallback callback;

        SendOmemoMessageTask(LorvevioChatMessage sentMessage, OmemoMessage.Sent omemoSent,
                EntityCallback callback,
                ThreadPoolExecutor executor) {
            super(null, executor);

            this.sentMessage = sentMessage;
            this.omemoSent = omemoSent;
            this.callback = callback;

            execute();
        }

        @Override
        public void performInAsync() {
            try {
                // omemoSent is handed over as given. This task does not encrypt or build it.
                sendOmemoMessage(sentMessage, omemoSent);
                notifyCallbackOnSuccess(callback);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                String error = e.getMessage() != null ? e.getMessage()
                        : "Error occurred while sending message";
                notifyCallbackOnError(callback, error);
            }
        }
    }

    // sending message
    protected class SendMessageTask extends ThreadTaskEx {

        private final LorvevioChatMessage sentMessage;
        private final EntityCallback callback;

        SendMessageTask(LorvevioChatMessage sentMessage, EntityCallback callback,
                ThreadPoolExecutor executor) {
            super(null, executor);

            this.sentMessage = sentMessage;
            this.callback = callback;

            execute();
        }

        @Override
        public void performInAsync() {
            try {
                sendMessage(sentMessage);
                notifyCallbackOnSuccess(callback);
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                String error = e.getMessage() != null ? e.getMessage()
                        : "Error occurred while sending message";
                notifyCallbackOnError(callback, error);
            }
        }
    }

    /**
     * The callback is posted to LorvevioChatService.HANDLER, so it runs on that handler's
     * thread and never on the executor thread. It runs some time after performInAsync has
     * returned. The result is null and the bundle is Bundle.EMPTY, which fits the
     * EntityCallback<Void> of the async methods.
     */
    protected void notifyCallbackOnSuccess(final EntityCallback callback) {
        LorvevioChatService.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.notifyEntityCallbackOnSuccess(null, Bundle.EMPTY, callback);
            }
        });
    }

    /**
     * The plain error text is wrapped in a ResponseException before it reaches the callback. The
     * parameters are final so the posted Runnable can capture them.
     */
    protected void notifyCallbackOnError(final EntityCallback callback, final String error) {
        LorvevioChatService.HANDLER.post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.notifyEntityCallbackOnError(new ResponseException(error), callback);
            }
        });
    }
}
