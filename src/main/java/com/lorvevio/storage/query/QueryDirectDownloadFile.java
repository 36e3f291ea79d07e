package com.lorvevio.storage.query;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.parser.ParserDownloadFile;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

import java.io.InputStream;

/**
 * This query is for downloading actual bytes of file. It doesn't use json
 * and produces InputStream as a response. NOTE! Don't forget to close downloaded InputStream.
 */
public class QueryDirectDownloadFile extends JsonQuery<InputStream> {

    private final int fileId;
    private final LorvevioProgressCallback progressCallback;

    public QueryDirectDownloadFile(int fileId, LorvevioProgressCallback progressCallback) {
        this.fileId = fileId;
        this.progressCallback = progressCallback;
        // The download parser replaces the JSON one, so the result is the raw byte stream rather
        // than a parsed object.
        setParser(new ParserDownloadFile(this));
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Base parameters are kept and the progress callback is added as given, null included.
        super.setParams(request);
        request.setProgressCallback(progressCallback);
    }

    @Override
    public String getUrl() {
        // The file is addressed by its numeric id, unlike QueryDownloadFile, which uses the uid.
        return buildQueryUrl("blobs", fileId, "download");
    }

    @Override
    protected boolean isDownloadQuery() {
        return true;
    }
}
