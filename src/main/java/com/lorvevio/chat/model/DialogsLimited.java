/*
 * Carries the "items" array of a dialog list response. getEntity and getItems return the same list
 * instance, so changes made through one are seen through the other.
 */
package com.lorvevio.chat.model;

import com.lorvevio.core.model.LorvevioEntityLimited;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DialogsLimited extends LorvevioEntityLimited<ArrayList<LorvevioChatDialog>> {
    @SerializedName("items")
    private ArrayList<LorvevioChatDialog> items;

    @Override
    public ArrayList<LorvevioChatDialog> getEntity() {
        return items;
    }

    public ArrayList<LorvevioChatDialog> getItems() {
        return items;
    }

    public void setItems(ArrayList<LorvevioChatDialog> items) {
        this.items = items;
    }
}
