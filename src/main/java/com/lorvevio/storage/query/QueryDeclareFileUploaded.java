/*
 * Builds the PUT request that marks an uploaded file complete. The URL names the file under the
 * blobs endpoint with the complete suffix, and the byte count goes along as a parameter.
 */
package com.lorvevio.storage.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.storage.Consts;

/**
 * Declares a file's content uploaded, with its size in bytes; the file is then complete.
 */
public class QueryDeclareFileUploaded extends JsonQuery<Void> {

    private final int fileId;
    private final int size;

    public QueryDeclareFileUploaded(int fileId, int size) {
        this.fileId = fileId;
        this.size = size;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(Consts.BLOBS_ENDPOINT, fileId, Consts.COMPLETE);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Keeps whatever parameters the parent sets, then adds the size beside them.
        super.setParams(request);
        putValue(request.getParameters(), Consts.BLOB_SIZE, size);
    }
}
