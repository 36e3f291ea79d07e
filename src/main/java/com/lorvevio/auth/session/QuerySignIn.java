package com.lorvevio.auth.session;

import com.lorvevio.auth.Consts;
import com.lorvevio.auth.model.LorvevioProvider;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.model.LorvevioUserWrap;
import com.lorvevio.users.parsers.UserJsonParser;

import java.util.Map;

/**
 * POSTs login to bind the current session to a user: by login (or email when there is no login)
 * and password, or by a provider's tokens. The reply's user is copied into the given user, and the
 * session parameters are kept for the session manager.
 */
public class QuerySignIn extends JsonQuery<LorvevioUser> {

    private static final String LOGIN_ENDPOINT = "login";

    private final LorvevioUser user;
    private String provider;
    private String accessToken;
    private String accessTokenSecret;

    public QuerySignIn(LorvevioUser user) {
        this.user = user;
        initParser();
    }

    /**
     * For FIREBASE_PHONE the two values come as LorvevioUsers.signInUsingFirebase passes them: the
     * provider's token, then the id (sent as the project id); for other providers the token and
     * its secret.
     */
    public QuerySignIn(String provider, String accessToken, String accessTokenSecret) {
        // A fresh user receives the reply, since the provider path has no user of its own.
        this.user = new LorvevioUser();
        this.provider = provider;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        initParser();
    }

    private void initParser() {
        // The reply is parsed into this user, so doneSuccess can read its id from it.
        setOriginalObject(user);
        UserJsonParser parser = new UserJsonParser(this);
        parser.setDeserializer(LorvevioUserWrap.class);
        setParser(parser);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(LOGIN_ENDPOINT);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> parameters = request.getParameters();
        if (LorvevioProvider.FIREBASE_PHONE.equals(provider)) {
            putValue(parameters, Consts.PROVIDER, provider);
            // This is the opposite of QueryCreateSession: here accessToken is the token and
            // accessTokenSecret the project id.
            putValue(parameters, Consts.FIREBASE_PHONE_TOKEN, accessToken);
            putValue(parameters, Consts.FIREBASE_PHONE_PROJECT_ID, accessTokenSecret);
        } else if (provider != null) {
            putValue(parameters, Consts.PROVIDER, provider);
            putValue(parameters, Consts.KEYS_TOKEN, accessToken);
            putValue(parameters, Consts.KEYS_SECRET, accessTokenSecret);
        } else {
            if (user.getLogin() != null) {
                putValue(parameters, Consts.USER_LOGIN, user.getLogin());
            } else {
                putValue(parameters, Consts.USER_EMAIL, user.getEmail());
            }
            putValue(parameters, Consts.USER_PASSWORD, user.getPassword());
        }
    }

    @Override
    protected void doneSuccess() {
        LorvevioSessionParameters parameters;
        if (LorvevioProvider.FIREBASE_PHONE.equals(provider)) {
            // Swapped so the parameters hold the project id before the token, the order
            // QueryCreateSession's constructor takes.
            parameters = new LorvevioSessionParameters(provider, accessTokenSecret, accessToken, String.valueOf(user.getId()));
        } else if (provider != null) {
            // The id comes from the parsed reply; a missing id becomes the text "null".
            parameters = new LorvevioSessionParameters(provider, accessToken, accessTokenSecret, String.valueOf(user.getId()));
        } else {
            // The user is kept as passed, password included; the preferences saver drops the
            // password when secured.
            parameters = new LorvevioSessionParameters(user);
        }
        LorvevioSessionManager.getInstance().setSessionParameters(parameters);
    }
}
