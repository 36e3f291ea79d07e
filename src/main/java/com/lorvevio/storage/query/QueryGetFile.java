/*
 * The file handed to QueryBaseFile supplies the id, and the URL is the blobs endpoint followed by
 * that id.
 */
package com.lorvevio.storage.query;

import com.lorvevio.storage.Consts;
import com.lorvevio.storage.model.LorvevioFile;

/**
 * Reads a file's record by its id.
 */
public class QueryGetFile extends QueryBaseFile {

    public QueryGetFile(LorvevioFile file) {
        super(file);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(Consts.BLOBS_ENDPOINT, file.getId());
    }
}
