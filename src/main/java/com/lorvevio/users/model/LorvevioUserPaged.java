/*
 * A page of users as Gson reads it: the "items" array holds wrappers that each contain a "user"
 * object, and getEntity unwraps them into a plain user list.
 */
package com.lorvevio.users.model;

import com.lorvevio.core.model.LorvevioEntityPaged;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LorvevioUserPaged extends LorvevioEntityPaged<LorvevioUser> {
    @SerializedName("items")
    ArrayList<LorvevioUserWrap> items;

    @Override
    public ArrayList<LorvevioUser> getEntity() {
        // A new list is built on each call, in item order; a null items field throws here.
        ArrayList<LorvevioUser> users = new ArrayList<>();
        for (LorvevioUserWrap userWrap : items) {
            users.add(userWrap.getUser());
        }
        return users;
    }

    public ArrayList<LorvevioUserWrap> getItems() {
        return items;
    }

    public void setItems(ArrayList<LorvevioUserWrap> users) {
        this.items = users;
    }
}
