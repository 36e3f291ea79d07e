/*
 * Callback interface whose one method receives each newly created GroupChat.
 */
package com.lorvevio.chat.listeners;

import com.lorvevio.chat.GroupChat;

public interface GroupChatManagerListener {

    void chatCreated(GroupChat chat);
}
