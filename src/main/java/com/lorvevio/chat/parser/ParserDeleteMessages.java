/*
 * Reads a bulk message delete reply the same way as dialog deletes, giving the message ids
 * removed.
 */
package com.lorvevio.chat.parser;

import com.lorvevio.core.query.JsonQuery;

import java.util.Set;

/**
 * As ParserDeleteDialogs, for messages.
 */
public class ParserDeleteMessages extends ParserDeleteDialogs {

    public ParserDeleteMessages(JsonQuery query, Set<String> messageIds) {
        super(query, messageIds);
    }
}
