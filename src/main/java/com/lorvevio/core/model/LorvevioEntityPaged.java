package com.lorvevio.core.model;

import java.util.ArrayList;

/**
 * A page envelope read with page and per_page; getEntity gives the page's items unwrapped.
 */
public abstract class LorvevioEntityPaged<T> implements LorvevioEntityWrap<ArrayList<T>> {
}
