/*
 * Deletes one or more dialogs with a DELETE whose last path segment is the id list as rendered by
 * getItemsAsString, optionally forcing the deletion.
 */
package com.lorvevio.chat.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.helper.StringifyArrayList;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

public class QueryBaseDeleteDialog<T> extends JsonQuery<T> {

    protected StringifyArrayList<String> dialogIDs;
    protected boolean forceDelete;

    public QueryBaseDeleteDialog(StringifyArrayList<String> dialogIDs, boolean forceDelete) {
        this.dialogIDs = dialogIDs;
        this.forceDelete = forceDelete;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("chat", "Dialog", dialogIDs.getItemsAsString());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

    /**
     * Adds force=1 only when forced; this override does not call super.setParams.
     */
    @Override
    protected void setParams(RestRequest request) {
        if (forceDelete) {
            request.getParameters().put("force", 1);
        }
    }
}
