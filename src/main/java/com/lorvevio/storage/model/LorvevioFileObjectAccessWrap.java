/*
 * Gson envelope for JSON that nests the access object under "blob_object_access". The getter and
 * getEntity return the same field, so callers can unwrap it through LorvevioEntityWrap.
 */
package com.lorvevio.storage.model;

import com.lorvevio.core.model.LorvevioEntityWrap;
import com.google.gson.annotations.SerializedName;

public class LorvevioFileObjectAccessWrap implements LorvevioEntityWrap<LorvevioFileObjectAccess> {

    @SerializedName("blob_object_access")
    private LorvevioFileObjectAccess fileObjectAccess;

    public LorvevioFileObjectAccess getFileObjectAccess() {
        return fileObjectAccess;
    }

    public void setFileObjectAccess(LorvevioFileObjectAccess fileObjectAccess) {
        this.fileObjectAccess = fileObjectAccess;
    }

    @Override
    public LorvevioFileObjectAccess getEntity() {
        return fileObjectAccess;
    }

}
