/*
 * Fetches one page of file records from the blobs endpoint, with paging taken from the given
 * PagedRequestBuilder.
 */
package com.lorvevio.storage.query;

import com.lorvevio.core.query.PagedQuery;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.storage.Consts;
import com.lorvevio.storage.deserializer.FileStatusDeserializer;
import com.lorvevio.storage.model.LorvevioFile;
import com.lorvevio.storage.model.LorvevioFilePaged;
import com.lorvevio.storage.model.LorvevioFileStatus;

/**
 * One page of the signed-in user's files.
 */
public class QueryGetFiles extends PagedQuery<LorvevioFile> {

    public QueryGetFiles(PagedRequestBuilder pagedRequestBuilder) {
        setRequestBuilder(pagedRequestBuilder);
        // The parser reads a LorvevioFilePaged page, and FileStatusDeserializer turns each wire
        // status into a LorvevioFileStatus value.
        getParser().initParser(LorvevioFilePaged.class, LorvevioFileStatus.class, new FileStatusDeserializer());
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(Consts.BLOBS_ENDPOINT);
    }
}
