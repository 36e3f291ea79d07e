package com.lorvevio.core.server;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.helper.Lo;
import com.lorvevio.core.rest.HTTPTask;
import com.lorvevio.core.rest.RestResponse;

import java.io.IOException;
import java.util.UUID;

public class HttpRequestTask {

    /**
     * Runs the task on the calling thread; an IOException comes back inside the response instead
     * of being thrown. Download bodies are not logged.
     */
    public static RestResponse executeRest(HTTPTask task, UUID uuid, boolean isDownloadRequest,
                                           LorvevioProgressCallback progressCallback) {
        RestResponse response;
        try {
            response = new RestResponse(HttpExecutor.executeRest(task, progressCallback));
        } catch (IOException e) {
            Lo.g("Request " + uuid + " failed: " + e);
            // A failure is logged without status or body. Callers tell it apart by a non-null
            // getException().
            return new RestResponse(e);
        }
        Lo.g("Response " + uuid + ": " + response.getStatusCode() + " "
                + (isDownloadRequest ? "<download>" : response.getRawBody()));
        return response;
    }
}
