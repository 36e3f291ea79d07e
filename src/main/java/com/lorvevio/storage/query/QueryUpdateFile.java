/*
 * Builds a PUT to the blobs endpoint for the record's id that sends its content type and name,
 * optionally a blob[new] value and a progress callback. Reply parsing is inherited from the base
 * class.
 */
package com.lorvevio.storage.query;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.storage.model.LorvevioFile;

import java.util.Map;

public class QueryUpdateFile extends QueryBaseFile {

    /**
     * -1 marks no value, and setParams then leaves blob[new] out. So new QueryUpdateFile(file, 5)
     * sends blob[new]=5, while new QueryUpdateFile(file) or a passed -1 sends nothing for it.
     */
    private int newBlob = -1;
    private LorvevioProgressCallback progressCallback;

    public QueryUpdateFile(LorvevioFile file) {
        super(file);
    }

    public QueryUpdateFile(LorvevioFile file, int newBlob) {
        super(file);
        this.newBlob = newBlob;
    }

    public QueryUpdateFile(LorvevioFile file, LorvevioProgressCallback progressCallback) {
        super(file);
        this.progressCallback = progressCallback;
    }

    public QueryUpdateFile(LorvevioFile file, int newBlob, LorvevioProgressCallback progressCallback) {
        this(file, newBlob);
        this.progressCallback = progressCallback;
    }

    @Override
    protected void setParams(RestRequest request) {
        Map<String, Object> args = request.getParameters();
        putValue(args, "blob[content_type]", file.getContentType());
        putValue(args, "blob[name]", file.getName());

        if (newBlob != -1) {
            putValue(args, "blob[new]", newBlob);
        }

        // The request's callback is set only when one was given, so without one the request keeps
        // whatever it already had.
        if (progressCallback != null) {
            request.setProgressCallback(progressCallback);
        }
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("blobs", file.getId());
    }

}
