/*
 * Requests unread-message counts and splits the reply. The "total" entry becomes the result, and
 * every other entry, keyed by dialog id, is copied into the bundle handed to parse. The
 * constructor installs a custom parser that reads the body as a Map through
 * UnreadMessagesDeserializer.
 */
package com.lorvevio.chat.query;

import android.os.Bundle;
import android.text.TextUtils;

import com.lorvevio.chat.model.UnreadMessagesDeserializer;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.core.rest.RestResponse;
import com.lorvevio.core.result.Result;

import java.util.Map;
import java.util.Set;

/**
 * Unread messages of the user: GET chat/Message/unread, for the given dialogs or all of them. The
 * result is the total; each dialog's own count is put into the callback's bundle under its id.
 */
public class QueryGetUnreadMessages extends JsonQuery<Integer> {

    /**
     * Reserved key of the reply map; it gives the result and is never copied into the bundle.
     */
    private static final String TOTAL = "total";

    private final Set<String> dialogIds;

    public QueryGetUnreadMessages(Set<String> dialogIds) {
        this.dialogIds = dialogIds;
        JsonParser<Integer> parser = new JsonParser<Integer>(this) {
            @Override
            public Integer parse(RestResponse response, Bundle additional) throws ResponseException {
                Map<String, Integer> counts = (Map<String, Integer>) parseJsonResponse(response, new Result(response));
                for (Map.Entry<String, Integer> count : counts.entrySet()) {
                    // additional is the query's bundle and may be null; e.g. {"d1": 2, "total": 2}
                    // puts d1=2 and returns 2.
                    if (additional != null && !TOTAL.equals(count.getKey())) {
                        additional.putInt(count.getKey(), count.getValue());
                    }
                }
                return counts.get(TOTAL);
            }
        };
        // Sets the deserializer type; without it parseJsonResponse returns null and there is no
        // map to read.
        parser.initParser(Map.class, Map.class, new UnreadMessagesDeserializer());
        setParser(parser);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Message", "unread");
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        if (dialogIds != null && !dialogIds.isEmpty()) {
            // Ids are joined by commas in the set's iteration order, e.g. {a, b} as "a,b".
            request.getParameters().put("chat_dialog_ids", TextUtils.join(",", dialogIds));
        }
    }
}
