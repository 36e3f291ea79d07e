/*
 * Sends a PUT to the web path under the auth endpoint with one web token parameter, binding the
 * web session holding that token to the current session's user; the reply is parsed as Void.
 */
package com.lorvevio.auth.session;

import com.lorvevio.auth.Consts;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

/**
 * PUTs session/web: the web session with the given token is signed in as the current session's
 * user.
 */
public class QueryUpgradeWebSessionToken extends JsonQuery<Void> {

    private final String webSessionToken;

    public QueryUpgradeWebSessionToken(String webSessionToken) {
        this.webSessionToken = webSessionToken;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(Consts.AUTH_ENDPOINT, Consts.WEB_ENDPOINT);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }

    @Override
    protected void setParams(RestRequest request) {
        // The base parameters are set first, then the token is added alongside them.
        super.setParams(request);
        putValue(request.getParameters(), Consts.WEB_TOKEN, webSessionToken);
    }
}
