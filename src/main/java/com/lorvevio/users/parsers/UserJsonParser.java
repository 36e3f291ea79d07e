/*
 * Parses a response into a new user and then passes the user the query was built with to the
 * parsed user's copyFieldsTo.
 */
package com.lorvevio.users.parsers;

import android.os.Bundle;

import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestResponse;
import com.lorvevio.users.model.LorvevioUser;

public class UserJsonParser extends JsonParser<LorvevioUser> {

    private final LorvevioUser user;

    public UserJsonParser(JsonQuery query) {
        super(query);
        // The query's original object must be a LorvevioUser, or this cast throws.
        user = (LorvevioUser) query.getOriginalObject();
    }

    @Override
    public LorvevioUser parse(RestResponse response, Bundle additional) throws ResponseException {
        LorvevioUser newUser = super.parse(response, additional);
        // The stored user is filled from the server reply, while the freshly parsed user is what
        // parse returns to the caller.
        newUser.copyFieldsTo(user);
        return newUser;
    }
}
