/*
 * Runs one HTTP request on a worker thread and passes its progress and final response back through
 * an Android Handler. The constructor builds the handler, so callbacks arrive on the Looper thread
 * that created this object, not on the pool thread. run() performs the request via
 * HttpRequestTask, stores the response in the handler, then posts a response message. Progress
 * reported on the worker is also turned into messages, so neither callback runs on the worker
 * thread.
 */
package com.lorvevio.core.server;

import android.os.Handler;
import android.os.Message;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.helper.Lo;
import com.lorvevio.core.rest.HTTPTask;
import com.lorvevio.core.rest.RestResponse;

import java.util.UUID;

public class HttpRequestRunnable implements LorvevioProgressCallback, Runnable {
    /**
     * Message codes read in handleMessage: RESPONSE_MSG delivers the stored response, and
     * PROGRESS_MSG carries the progress value in arg1.
     */
    private final static int RESPONSE_MSG = 0;
    private final static int PROGRESS_MSG = 1;

    private HandlerImpl requestHandler;
    private UUID uuid;
    private HTTPTask restTask;
    private LorvevioProgressCallback restProgressCallback;
    private boolean isDownloadRequest;

    public HttpRequestRunnable(RestRequestCallback restRequestCallback,
                               UUID uuid, HTTPTask restTask, LorvevioProgressCallback restProgressCallback,
                               boolean isDownloadRequest) {
        this.uuid = uuid;
        this.restTask = restTask;
        this.restProgressCallback = restProgressCallback;
        this.isDownloadRequest = isDownloadRequest;
        // Created here rather than in run() so the handler binds to the constructing thread's
        // Looper.
        requestHandler = new HandlerImpl(restRequestCallback, this.restProgressCallback);
    }

    @Override
    public void onProgressUpdate(int progress) {
        Lo.g("onProgressUpdate " + progress);
        // Message.obtain takes a message from Android's pool instead of allocating one per update.
        Message message = Message.obtain();
        message.what = PROGRESS_MSG;
        message.arg1 = progress;
        requestHandler.sendMessage(message);
    }

    @Override
    public void run() {
        // This object is passed as the progress listener only when the caller supplied one, so no
        // progress messages are posted otherwise.
        RestResponse restResponse = HttpRequestTask.executeRest(restTask, uuid, isDownloadRequest, (restProgressCallback != null) ? this : null);
        // The response must be stored before the message is sent, or handleMessage could deliver
        // the previous, possibly null, value.
        requestHandler.setRestResponse(restResponse);
        requestHandler.sendEmptyMessage(RESPONSE_MSG);
    }

    private static class HandlerImpl extends Handler {
        private final RestRequestCallback requestCallback;
        private final LorvevioProgressCallback restProgressCallback;
        private RestResponse restResponse;

        HandlerImpl(RestRequestCallback requestCallback, LorvevioProgressCallback restProgressCallback) {
            this.requestCallback = requestCallback;
            this.restProgressCallback = restProgressCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case RESPONSE_MSG:
                if (requestCallback != null) {
                    requestCallback.completedWithResponse(restResponse);
                }
                break;
            case PROGRESS_MSG:
                if (restProgressCallback != null) {
                    restProgressCallback.onProgressUpdate(msg.arg1);
                }
                break;
            }
        }

        void setRestResponse(RestResponse restResponse) {
            this.restResponse = restResponse;
        }
    }
}
