/*
 * Runs an HTTPTask on the calling thread, attaching the progress callback first when one is given.
 */
package com.lorvevio.core.server;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.rest.HTTPTask;
import com.lorvevio.core.rest.IHttpResponse;

import java.io.IOException;

public class HttpExecutor {


    public static IHttpResponse executeRest(HTTPTask task, LorvevioProgressCallback callback) throws IOException {
        if (callback != null) {
            task.setProgressCallback(callback);
        }
        task.executeTask();
        // The executed task itself is returned as the IHttpResponse.
        return task;
    }

}
