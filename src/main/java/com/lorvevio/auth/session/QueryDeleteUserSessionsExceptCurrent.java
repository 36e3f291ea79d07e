/*
 * Sends a DELETE to the session list URL, the same URL QueryGetUserSessionsList reads with GET.
 */
package com.lorvevio.auth.session;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

public class QueryDeleteUserSessionsExceptCurrent extends JsonQuery<Void> {

    @Override
    public String getUrl() {
        return buildQueryUrl("session", "list");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.DELETE);
    }
}
