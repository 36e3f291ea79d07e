package com.lorvevio.storage.model;

import com.google.gson.annotations.SerializedName;

/**
 * Where a file's content may be uploaded: params is the upload address, whose query arguments go
 * with the file as form fields.
 */
public class LorvevioFileObjectAccess {

    @SerializedName("blob_id")
    private Integer fileId;

    /**
     * There is no setter; params is only filled from a JSON reply.
     */
    @SerializedName("params")
    private String params;

    public LorvevioFileObjectAccess(int fileId) {
        this.fileId = fileId;
    }

    public Integer getFileId() {
        return fileId;
    }

    public String getParams() {
        return params;
    }
}
