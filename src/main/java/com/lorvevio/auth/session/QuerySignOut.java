package com.lorvevio.auth.session;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

/**
 * DELETEs login: the user leaves the session. Locally the session and its parameters are dropped,
 * so the next query starts a new session.
 */
public class QuerySignOut extends JsonQuery<Void> {

    @Override
    public String getUrl() {
        // Same path as QuerySignIn; only the method differs.
        return buildQueryUrl("login");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

    @Override
    protected void doneSuccess() {
        LorvevioSessionManager sessionManager = LorvevioSessionManager.getInstance();
        // Runs only on success; if the request fails, the local session and sign-in stay.
        sessionManager.deleteSessionParameters();
        sessionManager.deleteActiveSession();
    }
}
