/*
 * Sends a POST under the getblobobjectbyid path of the blobs endpoint for the file id held in the
 * given access object. It registers that object as the query's original object.
 */
package com.lorvevio.storage.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.storage.model.LorvevioFileObjectAccess;
import com.lorvevio.storage.model.LorvevioFileObjectAccessWrap;

/**
 * Fetches a file's object access with a POST. The reply is read through
 * LorvevioFileObjectAccessWrap.
 */
public class QueryGetFileObjectAccess extends JsonQuery<LorvevioFileObjectAccess> {
    private LorvevioFileObjectAccess fileObjectAccess;

    public QueryGetFileObjectAccess(LorvevioFileObjectAccess fileObjectAccess) {
        this.fileObjectAccess = fileObjectAccess;
        setOriginalObject(fileObjectAccess);
        initParser();
    }

    private void initParser() {
        // Only the wrap class is set here, with no extra type deserializer, unlike the file record
        // queries.
        getParser().setDeserializer(LorvevioFileObjectAccessWrap.class);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("blobs", fileObjectAccess.getFileId(), "getblobobjectbyid");
    }

}
