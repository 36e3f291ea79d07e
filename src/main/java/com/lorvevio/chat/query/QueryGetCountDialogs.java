package com.lorvevio.chat.query;

import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

/**
 * Counts the user's dialogs that match the builder's rules: GET chat/Dialog with count=1, answered
 * by {"items_count": n}.
 */
public class QueryGetCountDialogs extends JsonQuery<Integer> {

    public QueryGetCountDialogs() {
        // The default parser reads the body's items_count as the integer result, as for messages.
        QueryGetCountMessage.readItemsCount(getParser());
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Dialog");
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        // Put after the builder's rules, so count is always 1 here.
        request.getParameters().put("count", 1);
    }
}
