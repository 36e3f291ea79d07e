/*
 * Marks a batch of messages as read with a single PUT, putting the comma-joined ids in the path.
 */
package com.lorvevio.chat.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.helper.StringifyArrayList;
import com.lorvevio.core.rest.RestRequest;

/**
 * Marks messages of a dialog read: PUT chat/Message/{id1,id2...} with read=1; without ids, every
 * message of the dialog.
 */
public class QueryUpdateMessages extends QueryAbsMessage<Void> {

    private final String dialogId;
    private final StringifyArrayList<String> messageIds;

    public QueryUpdateMessages(String dialogId, StringifyArrayList<String> messageIds) {
        this.dialogId = dialogId;
        this.messageIds = messageIds;
    }

    @Override
    public String getUrl() {
        // A null or empty list falls back to the base address with no id segment; e.g. [m1, m2]
        // appends "/m1,m2" after the domain.
        return messageIds == null || messageIds.isEmpty() ? super.getUrl()
                : buildQueryUrl(getRelateDomain(), messageIds.getItemsAsString());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        request.getParameters().put("chat_dialog_id", dialogId);
        // Both are put after the base parameters, so read is 1 whatever the builder or bundle
        // holds.
        request.getParameters().put("read", 1);
    }
}
