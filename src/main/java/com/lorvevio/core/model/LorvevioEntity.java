package com.lorvevio.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the service's models: the creation and update times every entity carries.
 */
public class LorvevioEntity implements Serializable {

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    /**
     * Subclasses copy their own fields after calling this.
     */
    public void copyFieldsTo(LorvevioEntity entity) {
        // Only the dates are copied, and the same Date objects are shared. The target's dates are
        // replaced, even by null.
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
