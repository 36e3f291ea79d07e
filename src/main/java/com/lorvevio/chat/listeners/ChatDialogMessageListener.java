package com.lorvevio.chat.listeners;

import com.lorvevio.chat.exception.ChatException;
import com.lorvevio.chat.model.LorvevioChatMessage;

/**
 * Messages of every dialog; dialogId is null for a message sent without one.
 */
public interface ChatDialogMessageListener {

    void processMessage(String dialogId, LorvevioChatMessage message, Integer senderId);

    /**
     * Receives error stanzas too; dialogId may be null here as well.
     */
    void processError(String dialogId, ChatException exception, LorvevioChatMessage message, Integer senderId);
}
