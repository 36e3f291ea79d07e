/*
 * Maps a paged event response whose "items" entries each wrap one event. It exposes them to the
 * LorvevioEntityPaged base as a flat list of events.
 */
package com.lorvevio.pushnotifications.model;

import com.lorvevio.core.model.LorvevioEntityPaged;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;

public class LorvevioEventPaged extends LorvevioEntityPaged<LorvevioEvent> {

    @SerializedName("items")
    Collection<LorvevioEventWrap> items;


    /**
     * Builds a new list on every call by unwrapping items in iteration order. A null items
     * collection throws NullPointerException, and a wrap with no event adds null.
     */
    @Override
    public ArrayList<LorvevioEvent> getEntity() {
        ArrayList<LorvevioEvent> entity = new ArrayList<LorvevioEvent>();
        for (LorvevioEventWrap eventWrap : items) {
            entity.add(eventWrap.getEntity());
        }

        return entity;
    }

    public Collection<LorvevioEventWrap> getItems() {
        return items;
    }

    public void setItems(Collection<LorvevioEventWrap> items) {
        this.items = items;
    }
}
