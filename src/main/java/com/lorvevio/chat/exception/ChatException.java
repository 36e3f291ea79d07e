package com.lorvevio.chat.exception;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * An error stanza received in a chat; the message is its condition and text.
 */
public class ChatException extends Exception {

    public ChatException(XMPPError error) {
        // Without descriptive text the message is the condition alone, with no trailing colon.
        super(error == null ? "Unknown chat error" : error.getDescriptiveText() == null
                ? error.getCondition().toString() : error.getCondition() + ": " + error.getDescriptiveText());
    }
}
