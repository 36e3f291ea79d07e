package com.lorvevio.core.query;

import java.util.ArrayList;

/**
 * A query whose reply is a plain list: T is the element type, the result all elements. The subclass
 * reads it with a DirectListParser.
 */
public class ListEntityQuery<T> extends JsonQuery<ArrayList<T>> {
}
