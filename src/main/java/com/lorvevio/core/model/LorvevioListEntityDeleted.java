package com.lorvevio.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply to a bulk delete: the ids not found and the ids the user may not delete.
 */
public class LorvevioListEntityDeleted {

    @SerializedName("not_found")
    private ArrayList<String> notFound;

    @SerializedName("wrong_permissions")
    private ArrayList<String> wrongPermissions;

    /**
     * Both getters give null when the reply lacks the key; ParserDeleteDialogs checks for that.
     */
    public ArrayList<String> getNotFound() {
        return notFound;
    }

    public ArrayList<String> getWrongPermissions() {
        return wrongPermissions;
    }
}
