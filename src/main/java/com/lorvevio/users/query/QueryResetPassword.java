/*
 * Requests a password reset by sending the given user's email as a GET parameter to
 * users/password/reset; the reply carries no result, so the query is typed Void.
 */
package com.lorvevio.users.query;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;

public class QueryResetPassword extends JsonQuery<Void> {

    private LorvevioUser user;

    public QueryResetPassword(LorvevioUser user) {
        this.user = user;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("users", "password/reset");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        // The user must be non-null by the time params are built, or this throws.
        putValue(restRequest.getParameters(), "email", user.getEmail());
    }
}
