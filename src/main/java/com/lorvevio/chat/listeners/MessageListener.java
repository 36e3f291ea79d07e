package com.lorvevio.chat.listeners;

import com.lorvevio.chat.exception.ChatException;
import com.lorvevio.chat.model.LorvevioChatMessage;

/**
 * Incoming messages of one chat, and the error stanzas it receives.
 */
public interface MessageListener<T> {

    void processMessage(T chat, LorvevioChatMessage message);

    /**
     * message holds what the error stanza carried; exception holds its condition and text.
     */
    void processError(T chat, ChatException exception, LorvevioChatMessage message);
}
