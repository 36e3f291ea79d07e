package com.lorvevio.pushnotifications.model;

import com.google.gson.annotations.SerializedName;

/**
 * How an event reaches its users; the wire value is the toString() and the JSON name.
 */
public enum LorvevioNotificationType {

    /**
     * Gson reads and writes this constant as push, not PUSH.
     */
    @SerializedName("push")
    PUSH;

    @Override
    public String toString() {
        return "push";
    }
}
