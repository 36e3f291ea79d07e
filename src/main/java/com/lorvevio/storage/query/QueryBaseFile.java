/*
 * Holds the file record that the create and update queries read when they fill request parameters
 * and build URLs. It sets up reply parsing once in the constructor, so every subclass shares that
 * setup.
 */
package com.lorvevio.storage.query;

import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.storage.deserializer.FileStatusDeserializer;
import com.lorvevio.storage.model.LorvevioFile;
import com.lorvevio.storage.model.LorvevioFileStatus;
import com.lorvevio.storage.model.LorvevioFileWrap;

/**
 * Base query for file records. Replies are parsed as LorvevioFileWrap, and
 * LorvevioFileStatus values are read through FileStatusDeserializer.
 */
public class QueryBaseFile extends JsonQuery<LorvevioFile> {

    protected LorvevioFile file;

    public QueryBaseFile(LorvevioFile file) {
        this.file = file;
        setOriginalObject(file);
        initParser();
    }

    private void initParser() {
        getParser().initParser(LorvevioFileWrap.class, LorvevioFileStatus.class, new FileStatusDeserializer());
    }

    public LorvevioFile getFile() {
        return file;
    }

    /**
     * Replaces only the field; the original object registered in the constructor stays the earlier
     * record.
     */
    public void setFile(LorvevioFile file) {
        this.file = file;
    }
}
