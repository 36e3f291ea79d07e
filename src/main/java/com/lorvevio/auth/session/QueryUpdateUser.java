/*
 * Sends a user's fields with PUT to that user's resource, reusing the field handling of
 * QueryBaseCreateUser. After success, when the stored session parameters are a login-and-password
 * sign-in of this same user, they are rebuilt with the new login and email and the stored
 * password, so a later session recreation uses current credentials.
 */
package com.lorvevio.auth.session;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.query.QueryBaseCreateUser;

/**
 * PUTs the user's fields to users/{id}. When it is the signed-in user, the session parameters take
 * the new login and email and keep the password.
 */
public class QueryUpdateUser extends QueryBaseCreateUser {

    private final LorvevioUser user;

    public QueryUpdateUser(LorvevioUser user) {
        super(user);
        this.user = user;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("users", user.getId());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

    @Override
    protected void doneSuccess() {
        LorvevioSessionManager sessionManager = LorvevioSessionManager.getInstance();
        LorvevioSessionParameters parameters = sessionManager.getSessionParameters();
        // Provider sign-ins are left alone, and the id null check runs before the id comparison so
        // a user without an id never matches.
        if (parameters != null && parameters.getSocialProvider() == null && user.getId() != null
                && parameters.getUserId() == user.getId()) {
            // The password comes from the stored parameters, not from the user just sent.
            LorvevioUser updated = new LorvevioUser(user.getLogin(), parameters.getUserPassword(), user.getEmail());
            updated.setId(user.getId());
            sessionManager.setSessionParameters(new LorvevioSessionParameters(updated));
        }
    }
}
