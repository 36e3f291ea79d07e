/*
 * Builds a POST to the blobs endpoint that creates a file record from the given record's content
 * type, name and public flag, with reply parsing inherited from the base class.
 */
package com.lorvevio.storage.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.storage.model.LorvevioFile;

import java.util.Map;

public class QueryCreateFile extends QueryBaseFile {

    public QueryCreateFile(LorvevioFile file) {
        super(file);
    }

    @Override
    protected void setParams(RestRequest request) {
        Map<String, Object> args = request.getParameters();
        // All three values come from the record passed at construction or set later through
        // setFile.
        putValue(args, "blob[content_type]", file.getContentType());
        putValue(args, "blob[name]", file.getName());
        putValue(args, "blob[public]", file.isPublic());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("blobs");
    }
}
