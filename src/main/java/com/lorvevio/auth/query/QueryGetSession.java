/*
 * Builds a GET request to the session endpoint that reads the current session, with
 * GetSessionJsonParser mapping the body into SessionWrap.
 */
package com.lorvevio.auth.query;

import com.lorvevio.auth.Consts;
import com.lorvevio.auth.model.SessionWrap;
import com.lorvevio.auth.parsers.GetSessionJsonParser;
import com.lorvevio.auth.session.LorvevioSession;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;

public class QueryGetSession extends JsonQuery<LorvevioSession> {

    public QueryGetSession() {
        // The parser is given this query and its deserializer in the constructor, so it is ready
        // before any response arrives.
        GetSessionJsonParser parser = new GetSessionJsonParser(this);
        parser.setDeserializer(SessionWrap.class);
        setParser(parser);
    }

    @Override
    protected boolean isShouldCreateSession() {
        return false;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(Consts.AUTH_ENDPOINT);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }
}
