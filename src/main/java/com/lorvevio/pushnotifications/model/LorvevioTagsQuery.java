package com.lorvevio.pushnotifications.model;

import com.lorvevio.core.helper.StringifyArrayList;
import com.google.gson.annotations.SerializedName;

/**
 * Which users' tags an event goes to: users with all of, any of, and none of the given tags.
 */
public class LorvevioTagsQuery {

    /**
     * Each list starts empty; LorvevioEvent hands these same lists to callers.
     */
    @SerializedName("all")
    StringifyArrayList<String> all = new StringifyArrayList<>();

    @SerializedName("any")
    StringifyArrayList<String> any = new StringifyArrayList<>();

    @SerializedName("exclude")
    StringifyArrayList<String> exclude = new StringifyArrayList<>();
}
