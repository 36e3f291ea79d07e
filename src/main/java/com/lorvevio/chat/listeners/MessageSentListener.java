package com.lorvevio.chat.listeners;

import com.lorvevio.chat.model.LorvevioChatMessage;

/**
 * Outcome of a sent message under stream management: acknowledged by the server, or timed out.
 */
public interface MessageSentListener<T> {

    void processMessageSent(T chat, LorvevioChatMessage message);

    /**
     * Failed only means that no acknowledgement came in time.
     */
    void processMessageFailed(T chat, LorvevioChatMessage message);
}
