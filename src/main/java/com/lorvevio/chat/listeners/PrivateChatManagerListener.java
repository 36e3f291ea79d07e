package com.lorvevio.chat.listeners;

import com.lorvevio.chat.PrivateChat;

/**
 * Told of each new private chat, whichever side opened it.
 */
public interface PrivateChatManagerListener {

    /**
     * createdLocally is false when an incoming message opened the chat.
     */
    void chatCreated(PrivateChat chat, boolean createdLocally);
}
