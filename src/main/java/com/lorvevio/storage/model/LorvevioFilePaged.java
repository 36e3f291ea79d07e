/*
 * Paged Gson result whose "items" array holds blob-wrapped entries. getEntity unwraps each entry
 * into a new ArrayList in the collection's iteration order.
 */
package com.lorvevio.storage.model;

import com.lorvevio.core.model.LorvevioEntityPaged;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;

public class LorvevioFilePaged extends LorvevioEntityPaged<LorvevioFile> {
    @SerializedName("items")
    Collection<LorvevioFileWrap> items;

    public Collection<LorvevioFileWrap> getItems() {
        return items;
    }

    public void setItems(Collection<LorvevioFileWrap> items) {
        this.items = items;
    }

    @Override
    public ArrayList<LorvevioFile> getEntity() {
        ArrayList<LorvevioFile> files = new ArrayList<LorvevioFile>();

        // An empty items collection yields an empty list, and a wrapper without a blob adds a null
        // entry.
        for (LorvevioFileWrap lorvevioFileWrap : items) {
            files.add(lorvevioFileWrap.getFile());
        }

        return files;
    }

}
