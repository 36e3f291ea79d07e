/*
 * Deletes one message with a DELETE to the message endpoint followed by its id, adding force=1
 * when forced.
 */
package com.lorvevio.chat.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;

public class QueryDeleteMessage extends QueryAbsMessage<Void> {

    private String messageId;
    private boolean forceDelete;

    /**
     * Shorthand for a delete that is not forced.
     */
    public QueryDeleteMessage(String messageId) {
        this(messageId, false);
    }

    public QueryDeleteMessage(String messageId, boolean forceDelete) {
        this.messageId = messageId;
        this.forceDelete = forceDelete;
    }

    @Override
    public String getUrl() {
        // Built from the chat/Message domain plus the id, e.g. id abc gives the segments
        // chat/Message and abc.
        return buildQueryUrl(super.getRelateDomain(), messageId);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

    @Override
    protected void setParams(RestRequest request) {
        if (forceDelete) {
            request.getParameters().put("force", 1);
        }
    }
}
