package com.lorvevio.chat.listeners;

/**
 * The opponent's typing state in one chat; userId is the typing user.
 */
public interface TypingListener<T> {

    void processUserIsTyping(T chat, Integer userId);

    /**
     * Takes the same chat and userId as the matching typing call.
     */
    void processUserStopTyping(T chat, Integer userId);
}
