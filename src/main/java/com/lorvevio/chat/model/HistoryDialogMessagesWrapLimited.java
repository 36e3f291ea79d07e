/*
 * Carries the "items" array of a chat message history response. getEntity and getItems return the
 * same list, and setItems replaces what both of them return.
 */
package com.lorvevio.chat.model;

import com.lorvevio.core.model.LorvevioEntityLimited;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HistoryDialogMessagesWrapLimited extends LorvevioEntityLimited<ArrayList<LorvevioChatMessage>> {
    @SerializedName("items")
    private ArrayList<LorvevioChatMessage> items;

    @Override
    public ArrayList<LorvevioChatMessage> getEntity() {
        return items;
    }

    public ArrayList<LorvevioChatMessage> getItems() {
        return items;
    }

    public void setItems(ArrayList<LorvevioChatMessage> items) {
        this.items = items;
    }
}
