package com.lorvevio.core.query;

import java.util.ArrayList;

/**
 * A query for one page of a list: T is the element type, the result the page's elements. The page
 * is chosen with setRequestBuilder(PagedRequestBuilder); the subclass sets a LorvevioEntityPaged
 * deserializer, which the parser unwraps.
 */
public class PagedQuery<T> extends JsonQuery<ArrayList<T>> {
}
