/*
 * Adds a mark_as_read rule with no operator, sending the flag as 1 or 0.
 */
package com.lorvevio.chat.request;

import com.lorvevio.core.request.RequestGetBuilder;

public class MessageGetBuilder extends RequestGetBuilder {

    public MessageGetBuilder markAsRead(boolean markAsRead) {
        addRule("mark_as_read", "", markAsRead ? 1 : 0);

        return this;
    }
}
