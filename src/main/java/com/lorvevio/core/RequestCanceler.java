/*
 * Wraps a Cancelable and forwards cancel to it, exposing nothing else of the wrapped query.
 */
package com.lorvevio.core;

import com.lorvevio.core.interfaces.Cancelable;

public class RequestCanceler implements Cancelable {
    private Cancelable query;

    public RequestCanceler(Cancelable query) {
        this.query = query;
    }

    @Override
    public void cancel() {
        query.cancel();
    }
}
