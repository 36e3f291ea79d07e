/*
 * Submits an HttpRequestRunnable to the shared thread pool and keeps its Future, so cancel() can
 * stop the request later.
 */
package com.lorvevio.core.server;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.interfaces.Cancelable;
import com.lorvevio.core.rest.HTTPTask;

import java.util.UUID;
import java.util.concurrent.Future;

public class ThreadPoolIntentService implements Cancelable{

    /**
     * Each executeRest call replaces this, so cancel() reaches only the latest submission.
     */
    private Future request;

    @Override
    public void cancel() {
        if (!request.isDone()) {
            // Passing true interrupts the worker thread if the request is already running.
            request.cancel(true);
        }
    }

    public void executeRest(RestRequestCallback restRequestCallback,
                            UUID uuid, HTTPTask restTask,
                            LorvevioProgressCallback restProgressCallback, boolean isDownloadRequest) {

        HttpRequestRunnable runnableTask = new HttpRequestRunnable(restRequestCallback, uuid, restTask, restProgressCallback, isDownloadRequest);
        request = LorvevioExecutorService.getInstance().submit(runnableTask);
    }
}
