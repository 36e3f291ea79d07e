/*
 * Sends a DELETE for a single user session, chosen by the id passed to the constructor.
 */
package com.lorvevio.auth.session;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

public class QueryDeleteUserSessionById extends JsonQuery<Void> {

    private int sessionId;

    public QueryDeleteUserSessionById(int userSessionId) {
        this.sessionId = userSessionId;
    }

    @Override
    public String getUrl() {
        // The id follows session as a path segment, e.g. id 7 gives session and 7.
        return buildQueryUrl("session", sessionId);
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.DELETE);
    }
}
