/*
 * Contract for a cancelable operation that yields a T either by blocking, throwing
 * ResponseException, or through an EntityCallback.
 */
package com.lorvevio.core.server;

import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.PerformProcessor;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.interfaces.Cancelable;

public interface Performer<T> extends Cancelable {

    T perform() throws ResponseException;

    void performAsync(EntityCallback<T> callback);

    <R> R convertTo(PerformProcessor<?> performProcessor);

    boolean isCanceled();
}
