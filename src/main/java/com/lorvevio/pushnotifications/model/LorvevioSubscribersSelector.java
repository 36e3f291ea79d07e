/*
 * Describes which subscribers a push targets: an environment, a tags query under "tags_query", and
 * user ids under "user_ids". Plain getters and setters let callers fill it in before Gson
 * serializes it.
 */
package com.lorvevio.pushnotifications.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LorvevioSubscribersSelector {

    /**
     * Has no SerializedName, so Gson keys it by the field name environment.
     */
    LorvevioEnvironment environment;

    @SerializedName("tags_query")
    LorvevioTagsQuery tagsQuery;

    @SerializedName("user_ids")
    ArrayList<Integer> userIds;


    public LorvevioEnvironment getEnvironment() {
        return environment;
    }

    public LorvevioTagsQuery getTagsQuery() {
        return tagsQuery;
    }

    public ArrayList<Integer> getUserIds() {
        return userIds;
    }

    public void setEnvironment(LorvevioEnvironment environment) {
        this.environment = environment;
    }

    public void setTagsQuery(LorvevioTagsQuery tagsQuery) {
        this.tagsQuery = tagsQuery;
    }

    /**
     * Stores the caller's list itself, so later edits to that list change this selector.
     */
    public void setUserIds(ArrayList<Integer> userIds) {
        this.userIds = userIds;
    }

    @Override
    public String toString() {
        return "LorvevioSubscribersSelector{" +
                "environment=" + environment +
                ", tagsQuery=" + tagsQuery +
                ", userIds=" + userIds +
                '}';
    }

}
