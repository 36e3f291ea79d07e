/*
 * Sends a DELETE to the blobs endpoint path for one file's id; the query is typed Void, so it
 * yields no result.
 */
package com.lorvevio.storage.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.storage.Consts;
import com.lorvevio.storage.model.LorvevioFile;

/**
 * Deletes a file, record and content, by its id.
 */
public class QueryDeleteFile extends JsonQuery<Void> {

    private final LorvevioFile file;

    public QueryDeleteFile(LorvevioFile file) {
        this.file = file;
    }

    @Override
    public String getUrl() {
        // The id is read only when the URL is built, so the file must have its id by then, and a
        // null file fails here.
        return buildQueryUrl(Consts.BLOBS_ENDPOINT, file.getId());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }
}
