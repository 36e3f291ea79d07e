/*
 * Builds a POST request to the users endpoint that creates a user, sending the inherited user
 * parameters plus the password.
 */
package com.lorvevio.auth.session;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.query.QueryBaseCreateUser;

public class QueryCreateUser extends QueryBaseCreateUser {

    private LorvevioUser user;

    public QueryCreateUser(LorvevioUser user) {
        super(user);
        this.user = user;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("users");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        super.setParams(restRequest);
        // Runs after the inherited parameters are set, so the password is added to the same
        // parameter map under the key user[password].
        putValue(restRequest.getParameters(), "user[password]", user.getPassword());
    } 
}
