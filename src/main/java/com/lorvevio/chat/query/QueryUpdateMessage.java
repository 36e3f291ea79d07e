/*
 * Sends an update to one message as a PUT. The message id is appended to the message domain path,
 * and the dialog id is added after the builder's rules.
 */
package com.lorvevio.chat.query;

import com.lorvevio.chat.request.MessageUpdateBuilder;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;

/**
 * Updates one message of a dialog (read, delivered, new text): PUT chat/Message/{id} with the
 * builder's rules.
 */
public class QueryUpdateMessage extends QueryAbsMessage<Void> {

    private final String dialogId;
    private final String messageId;

    public QueryUpdateMessage(String dialogId, String messageId, MessageUpdateBuilder builder) {
        this.dialogId = dialogId;
        this.messageId = messageId;
        setRequestBuilder(builder);
    }

    @Override
    public String getUrl() {
        // The id is the path segment after the domain given by the message base.
        return buildQueryUrl(getRelateDomain(), messageId);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        // It is put after super.setParams, so it replaces any chat_dialog_id from the builder or
        // the bundle.
        request.getParameters().put("chat_dialog_id", dialogId);
    }
}
