/*
 * Looks up one user and writes the reply into the user object it was given. The filter code picks
 * both the URL and the field of that user that is sent. For the id and external id filters the key
 * goes in the path. For the login, email, Facebook and Twitter filters it goes as a parameter. The
 * user must already hold the field that the chosen filter reads.
 */
package com.lorvevio.users.query;

import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.model.LorvevioUserWrap;
import com.lorvevio.users.parsers.UserJsonParser;

import java.util.Map;

/**
 * Reads one user by id, or with a filter code by login (0), email (1), Facebook id (2), Twitter id
 * (3) or external id (4), each taken from the given user. The reply's fields are copied into it.
 */
public class QueryGetUser extends JsonQuery<LorvevioUser> {

    /**
     * Private because it is only the default passed by the one-argument constructor. Any code
     * outside 0 to 4 also falls through to the id URL.
     */
    private static final int BY_ID = -1;
    public static final int BY_LOGIN = 0;
    public static final int BY_EMAIL = 1;
    public static final int BY_FACEBOOK_ID = 2;
    public static final int BY_TWITTER_ID = 3;
    public static final int BY_EXTERNAL_ID = 4;

    private final LorvevioUser user;
    private final int filterType;

    public QueryGetUser(LorvevioUser user) {
        this(user, BY_ID);
    }

    public QueryGetUser(LorvevioUser user, int filterType) {
        this.user = user;
        this.filterType = filterType;
        // Passing the caller's user as the original object is what lets the reply land in that
        // same instance.
        setOriginalObject(user);
        UserJsonParser parser = new UserJsonParser(this);
        parser.setDeserializer(LorvevioUserWrap.class);
        setParser(parser);
    }

    @Override
    public String getUrl() {
        switch (filterType) {
            case BY_LOGIN:
                return buildQueryUrl("users", "by_login");
            case BY_EMAIL:
                return buildQueryUrl("users", "by_email");
            case BY_FACEBOOK_ID:
                return buildQueryUrl("users", "by_facebook_id");
            case BY_TWITTER_ID:
                return buildQueryUrl("users", "by_twitter_id");
            case BY_EXTERNAL_ID:
                return buildQueryUrl("users", "external", user.getExternalId());
            default:
                return buildQueryUrl("users", user.getId());
        }
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> parameters = request.getParameters();
        // The id and external id filters have no branch here because their key is already in the
        // URL, so no parameter is added.
        if (filterType == BY_LOGIN) {
            putValue(parameters, "login", user.getLogin());
        } else if (filterType == BY_EMAIL) {
            putValue(parameters, "email", user.getEmail());
        } else if (filterType == BY_FACEBOOK_ID) {
            putValue(parameters, "facebook_id", user.getFacebookId());
        } else if (filterType == BY_TWITTER_ID) {
            putValue(parameters, "twitter_id", user.getTwitterId());
        }
    }
}
