/*
 * Carries a stored file's record as Gson-mapped fields. The file is addressed either by numeric id
 * or by string uid, and each constructor sets only one of the two. copyFieldsTo copies every field
 * onto another LorvevioFile after the base class has copied its own.
 */
package com.lorvevio.storage.model;

import com.lorvevio.core.model.LorvevioEntity;
import com.google.gson.annotations.SerializedName;

/**
 * A stored file (blob): its record, and while it is being uploaded the address to upload to. A
 * public file may be downloaded by anyone, a private one by its owner only.
 */
public class LorvevioFile extends LorvevioEntity {

    @SerializedName("id")
    private Integer id;

    @SerializedName("uid")
    private String uid;

    @SerializedName("name")
    private String name;

    @SerializedName("content_type")
    private String contentType;

    @SerializedName("size")
    private Integer size;

    /**
     * Null when the JSON carried no public field. setPublic takes a primitive, so once the field
     * is set it cannot be put back to null.
     */
    @SerializedName("public")
    private Boolean isPublic;

    @SerializedName("public_url")
    private String publicUrl;

    @SerializedName("status")
    private LorvevioFileStatus status;

    @SerializedName("blob_object_access")
    private LorvevioFileObjectAccess fileObjectAccess;

    public LorvevioFile() {
    }

    public LorvevioFile(int id) {
        // The int is boxed into the Integer id, and uid stays null.
        this.id = id;
    }

    public LorvevioFile(String uid) {
        this.uid = uid;
    }

    @Override
    public void copyFieldsTo(LorvevioEntity entity) {
        // The base fields are copied first. The cast below throws ClassCastException when the
        // target is not a LorvevioFile.
        super.copyFieldsTo(entity);
        LorvevioFile file = (LorvevioFile) entity;
        file.id = id;
        file.uid = uid;
        file.name = name;
        file.contentType = contentType;
        file.size = size;
        file.isPublic = isPublic;
        file.publicUrl = publicUrl;
        file.status = status;
        // References are copied, not cloned, so both files then share the same access object and
        // status.
        file.fileObjectAccess = fileObjectAccess;
    }

    public String getContentType() {
        return contentType;
    }

    public LorvevioFileObjectAccess getFileObjectAccess() {
        return fileObjectAccess;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public String getUid() {
        return uid;
    }

    public Boolean isPublic() {
        return isPublic;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStatus(LorvevioFileStatus status) {
        this.status = status;
    }
}
