/*
 * Adds a stored EntityCallback to the asynchronous task base, with helpers that forward an error
 * or a result and its Bundle to it. Both helpers do nothing while no callback is set.
 */
package com.lorvevio.core.task;

import android.os.Bundle;

import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.server.Performer;

public abstract class TaskAsyncEntity<T> extends QueriesTaskAsync<T> {

    protected EntityCallback<T> entityCallback;

    protected void completeTaskErrors(ResponseException e) {
        if (entityCallback != null) {
            entityCallback.onError(e);
        }
    }

    protected void completeTaskSuccess(T result, Bundle args) {
        if (entityCallback != null) {
            entityCallback.onSuccess(result, args);
        }
    }

    @Override
    public Performer performTaskAsync(EntityCallback<T> entityCallback) {
        // Returns the performer last recorded by setPerformer, or null before any; the callback is
        // stored through setEntityCallback.
        return performer;
    }

    public void setEntityCallback(EntityCallback<T> entityCallback) {
        this.entityCallback = entityCallback;
    }
}
