package com.lorvevio.chat.query;

import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.rest.RestRequest;
import com.google.gson.JsonDeserializer;

/**
 * Counts a dialog's messages that match the builder's rules: GET chat/Message with
 * chat_dialog_id and count=1, answered by {"items_count": n}.
 */
public class QueryGetCountMessage extends QueryAbsMessage<Integer> {

    private final String dialogId;

    public QueryGetCountMessage(String dialogId) {
        this.dialogId = dialogId;
        readItemsCount(getParser());
    }

    /**
     * Package-private so QueryGetCountDialogs can reuse it. The body must be an object with an
     * integer items_count, e.g. {"items_count": 7} gives 7.
     */
    static void readItemsCount(JsonParser<Integer> parser) {
        parser.initParser(Integer.class, Integer.class, (JsonDeserializer<Integer>) (json, type, context) ->
                json.getAsJsonObject().get("items_count").getAsInt());
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        // Put after the builder's rules, so these override any keys they share.
        request.getParameters().put("chat_dialog_id", dialogId);
        request.getParameters().put("count", 1);
    }
}
