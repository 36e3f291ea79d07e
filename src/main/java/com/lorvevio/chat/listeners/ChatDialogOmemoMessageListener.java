/*
 * Callback contract with two methods: one receives each decrypted message, the other an error
 * stanza; both name the dialog and sender.
 */
package com.lorvevio.chat.listeners;

import com.lorvevio.chat.exception.ChatException;
import com.lorvevio.chat.model.LorvevioChatMessage;

/**
 * Decrypted OMEMO messages of every dialog.
 */
public interface ChatDialogOmemoMessageListener {

    void processMessage(String dialogId, LorvevioChatMessage message, Integer senderId);

    void processError(String dialogId, ChatException exception, LorvevioChatMessage message, Integer senderId);
}
