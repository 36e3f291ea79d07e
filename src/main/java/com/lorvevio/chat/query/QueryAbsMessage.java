package com.lorvevio.chat.query;

import com.lorvevio.core.query.JsonQuery;

public class QueryAbsMessage<T> extends JsonQuery<T> {

    /**
     * Message queries that add an id append it after this prefix.
     */
    protected String getRelateDomain() {
        return "chat/Message";
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Message");
    }
}
