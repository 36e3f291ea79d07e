package com.lorvevio.core.model;

/**
 * A list envelope read with skip and limit; getEntity gives its items.
 */
public abstract class LorvevioEntityLimited<T> implements LorvevioEntityWrap<T> {
}
