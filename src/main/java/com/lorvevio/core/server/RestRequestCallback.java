/*
 * Receives the RestResponse once a queued request finishes.
 */
package com.lorvevio.core.server;

import com.lorvevio.core.rest.RestResponse;

public interface RestRequestCallback {

    public void completedWithResponse(RestResponse restResponse);
}
