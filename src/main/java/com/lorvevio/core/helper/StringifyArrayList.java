package com.lorvevio.core.helper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that also gives its items as one comma-joined string, e.g. [1, 2] as "1,2".
 */
public class StringifyArrayList<E> extends ArrayList<E> {

    public StringifyArrayList() {
        super();
    }

    /**
     * Copies the items in the source's iteration order.
     */
    public StringifyArrayList(Collection<? extends E> items) {
        super(items);
    }

    public String getItemsAsString() {
        // Each item's toString is used; an empty list gives "", not null.
        return TextUtils.join(",", this);
    }

    /**
     * Null for an empty list, so putValue leaves the parameter out.
     */
    public String getItemsAsStringOrNull() {
        return isEmpty() ? null : getItemsAsString();
    }
}
