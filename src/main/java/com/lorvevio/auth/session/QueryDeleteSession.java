package com.lorvevio.auth.session;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

public class QueryDeleteSession extends JsonQuery<Void> {

    @Override
    public String getUrl() {
        return buildQueryUrl("session");
    }

    /**
     * sets method in {@link RestRequest} to DELETE.
     * @param restRequest reference to request that should be prepared
     */
    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.DELETE);
    }

    @Override
    protected void doneSuccess() {
        super.doneSuccess();
        // The local active session is dropped only after the server confirms the delete; a failed
        // request leaves it in place.
        LorvevioSessionManager.getInstance().deleteActiveSession();
    }

    /**
     * Indicates if session should be created before running this query.
     * @return always false
     */
    @Override
    protected boolean isShouldCreateSession() {
        // No session is created first, since this query exists to end the current one.
        return false;
    }
}
