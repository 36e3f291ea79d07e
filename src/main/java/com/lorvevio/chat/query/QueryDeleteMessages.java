/*
 * Deletes a set of messages in one DELETE whose path ends in the comma-joined ids, adding force=1
 * when forced. A dedicated parser, given the same set, reads the deleted-entity reply.
 */
package com.lorvevio.chat.query;

import android.text.TextUtils;

import com.lorvevio.chat.parser.ParserDeleteMessages;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.model.LorvevioListEntityDeleted;
import com.lorvevio.core.rest.RestRequest;

import java.util.ArrayList;
import java.util.Set;

public class QueryDeleteMessages extends QueryAbsMessage<ArrayList<String>> {

    private Set<String> messageIDs;
    private boolean forceDelete;

    public QueryDeleteMessages(Set<String> messageIDs) {
        this(messageIDs, false);
    }

    public QueryDeleteMessages(Set<String> messageIDs, boolean forceDelete) {
        this.messageIDs = messageIDs;
        this.forceDelete = forceDelete;
        ParserDeleteMessages parser = new ParserDeleteMessages(this, messageIDs);
        parser.setDeserializer(LorvevioListEntityDeleted.class);
        setParser(parser);
    }

    @Override
    public String getUrl() {
        // The ids follow the set's iteration order, e.g. a set holding m1 and m2 may give "m1,m2"
        // or "m2,m1". An empty set gives an empty segment.
        return buildQueryUrl(super.getRelateDomain(), TextUtils.join(",", messageIDs));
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
