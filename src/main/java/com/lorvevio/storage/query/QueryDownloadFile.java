/*
 * Issues a GET for a file's raw bytes, which ParserDownloadFile turns into a stream, with an
 * optional progress callback attached to the request. The URL depends on the record: a public
 * record with a public URL is fetched straight from that URL, and any other record is fetched from
 * the blobs endpoint by its uid.
 */
package com.lorvevio.storage.query;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.parser.ParserDownloadFile;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.storage.model.LorvevioFile;

import java.io.InputStream;

/**
 * This query is for downloading actual bytes of file. It doesn't use json
 * and produces InputStream as a response. NOTE! Don't forget to close downloaded InputStream.
 */
public class QueryDownloadFile extends JsonQuery<InputStream> {

    private LorvevioFile file;

    private LorvevioProgressCallback progressCallback;

    public QueryDownloadFile(LorvevioFile file) {
        this.file = file;
        setParser(new ParserDownloadFile(this));
    }

    public QueryDownloadFile(LorvevioFile file, LorvevioProgressCallback progressCallback) {
        this(file);
        this.progressCallback = progressCallback;
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        request.setProgressCallback(progressCallback);
    }

    @Override
    public String getUrl() {
        String endpoint = buildQueryUrl("blobs", file.getUid());
        // isPublic returns a nullable Boolean, so the null check comes first to avoid unboxing
        // null. For example, TRUE with a public URL uses that URL, while FALSE, null or a missing
        // URL keeps the uid endpoint.
        if (file.isPublic() != null && file.isPublic() && file.getPublicUrl() != null) {
            endpoint = file.getPublicUrl();
        }
        return endpoint;
    }

    @Override
    protected boolean isDownloadQuery() {
        return true;
    }
}
