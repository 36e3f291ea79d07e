package com.lorvevio.chat;

import org.jivesoftware.smack.packet.Message;

@SuppressWarnings("WeakerAccess")
interface MessageSentFailListener {

    /**
     * Receives the raw Smack Message that failed, not a LorvevioChatMessage.
     */
    void processMessageSentFailed(Message failedMessage);
}
