/*
 * Holds the server's reply to an address book upload: counts of created, updated and deleted
 * contacts and a map of rejected entries, filled by Gson from the JSON keys named in the
 * annotations; there are no setters, so values come only from deserialization.
 */
package com.lorvevio.users.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class LorvevioAddressBookResponse {

    @SerializedName("created")
    protected int createdCount;

    @SerializedName("deleted")
    protected int deletedCount;

    /**
     * The lists are raw, so their element types are not declared to Gson.
     */
    @SerializedName("rejected")
    protected Map<String, List> rejectedErrors;

    @SerializedName("updated")
    protected int updatedCount;

    public int getCreatedCount() {
        return createdCount;
    }

    public int getDeletedCount() {
        return deletedCount;
    }

    public Map<String, List> getRejectedErrors() {
        return rejectedErrors;
    }

    public int getUpdatedCount() {
        return updatedCount;
    }

    @Override
    public String toString() {
        return "CBAddressBookResponse{" +
                "createdCount='" + createdCount + '\'' +
                ", updatedCount='" + updatedCount + '\'' +
                ", deletedCount=" + deletedCount + '\'' +
                ", rejectedErrors=" + rejectedErrors +
                '}';
    }
}
