/*
 * Receives a request's outcome: a typed result with a Bundle of parameters on success, or a
 * ResponseException on error.
 */
package com.lorvevio.core;

import android.os.Bundle;

import com.lorvevio.core.exception.ResponseException;

public interface EntityCallback<T> {

    void onSuccess(T result, Bundle params);
    void onError(ResponseException responseException);
}
