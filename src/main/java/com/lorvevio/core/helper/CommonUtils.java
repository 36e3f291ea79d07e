/*
 * Routes a result or an error to a callback and does nothing when the callback is absent.
 */
package com.lorvevio.core.helper;

import android.os.Bundle;

import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;

/**
 * Callback dispatch that tolerates a null callback.
 */
public class CommonUtils {

    /**
     * The bundle is passed through as given, including null.
     */
    public static <T> void notifyEntityCallbackOnSuccess(T result, Bundle bundle, EntityCallback<T> callback) {
        if (callback != null) {
            callback.onSuccess(result, bundle);
        }
    }

    /**
     * The raw EntityCallback accepts a callback of any result type.
     */
    public static void notifyEntityCallbackOnError(ResponseException e, EntityCallback callback) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
