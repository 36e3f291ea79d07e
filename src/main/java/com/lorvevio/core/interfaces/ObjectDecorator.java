package com.lorvevio.core.interfaces;

/**
 * Turns a value into its decorated form, e.g. a field name into a request key.
 */
public interface ObjectDecorator<T> {

    /**
     * args is an empty array when a caller passes no extra arguments.
     */
    T decorate(T value, Object... args);
}
