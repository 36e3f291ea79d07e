package com.lorvevio.users.query;

import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.model.LorvevioUserWrap;
import com.lorvevio.users.parsers.UserJsonParser;

import java.util.Map;

/**
 * Sends a user's fields as user[...] parameters and reads the {"user": {...}} reply back into the
 * same user object. Fields that are not set are not sent.
 */
public class QueryBaseCreateUser extends JsonQuery<LorvevioUser> {

    private final LorvevioUser user;

    public QueryBaseCreateUser(LorvevioUser user) {
        this.user = user;
        // The reply is copied into this same user object, so the caller's reference sees the
        // server's fields.
        setOriginalObject(user);
        UserJsonParser parser = new UserJsonParser(this);
        parser.setDeserializer(LorvevioUserWrap.class);
        setParser(parser);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        super.setParams(restRequest);
        Map<String, Object> parameters = restRequest.getParameters();
        // The password is not among the parameters sent here.
        putValue(parameters, "user[login]", user.getLogin());
        putValue(parameters, "user[email]", user.getEmail());
        putValue(parameters, "user[full_name]", user.getFullName());
        putValue(parameters, "user[external_user_id]", user.getExternalId());
        putValue(parameters, "user[facebook_id]", user.getFacebookId());
        putValue(parameters, "user[twitter_id]", user.getTwitterId());
    }
}
