/*
 * Holds the "user" object of one JSON item; getEntity and getUser return the same field, so
 * generic and user-specific code see one instance.
 */
package com.lorvevio.users.model;

import com.lorvevio.core.model.LorvevioEntityWrap;
import com.google.gson.annotations.SerializedName;

public class LorvevioUserWrap implements LorvevioEntityWrap<LorvevioUser> {
    @SerializedName("user")
    LorvevioUser user;

    @Override
    public LorvevioUser getEntity() {
        return user;
    }

    public LorvevioUser getUser() {
        return user;
    }

    public void setUser(LorvevioUser user) {
        this.user = user;
    }
}
