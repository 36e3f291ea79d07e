/*
 * Builds message update rules: delivered and read are each sent as 1, and new text goes under
 * message. Each method returns the builder for chaining.
 */
package com.lorvevio.chat.request;

import com.lorvevio.core.request.RequestBuilder;

public class MessageUpdateBuilder extends RequestBuilder {

    public MessageUpdateBuilder markDelivered() {
        addRule("delivered", 1);
        return this;
    }

    public MessageUpdateBuilder markRead() {
        addRule("read", 1);
        return this;
    }

    public MessageUpdateBuilder updateText(String messageText) {
        addRule("message", messageText);
        return this;
    }
}
