/*
 * Gson envelope that reads a file from the "blob" key and exposes it both directly and as the
 * LorvevioEntityWrap entity.
 */
package com.lorvevio.storage.model;

import com.lorvevio.core.model.LorvevioEntityWrap;
import com.google.gson.annotations.SerializedName;

public class LorvevioFileWrap implements LorvevioEntityWrap<LorvevioFile> {
    @SerializedName("blob")
    private LorvevioFile file;

    public LorvevioFile getFile() {
        return file;
    }

    public void setFile(LorvevioFile file) {
        this.file = file;
    }

    @Override
    public LorvevioFile getEntity() {
        return file;
    }
}
