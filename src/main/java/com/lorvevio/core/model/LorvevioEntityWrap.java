package com.lorvevio.core.model;

/**
 * A JSON envelope such as {"user": {...}}; JsonParser returns getEntity() in place of the envelope.
 */
public interface LorvevioEntityWrap<T> {

    /**
     * JsonParser returns this in place of the envelope, so the parser's result is of type T.
     */
    T getEntity();
}
