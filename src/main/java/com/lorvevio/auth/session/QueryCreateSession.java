/*
 * Builds the signed request that creates a new session, parses the reply into a LorvevioSession
 * and installs it through LorvevioSessionManager. setParams adds the application id and key, a
 * seconds timestamp and a random nonce, then at most one set of credentials (user, Firebase phone
 * or another provider), and finally a signature over every parameter present at that point.
 * doneSuccess makes the session active and, for a user or provider, stores the parameters needed
 * to create it again.
 */
package com.lorvevio.auth.session;

import com.lorvevio.auth.Consts;
import com.lorvevio.auth.model.LorvevioProvider;
import com.lorvevio.auth.model.SessionWrap;
import com.lorvevio.auth.parsers.GetSessionJsonParser;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.Utils;
import com.lorvevio.core.exception.LorvevioRuntimeException;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * POSTs session with the application's id and key, a timestamp, a nonce and their signature, plus
 * the user's credentials or a provider's tokens when given. The new session becomes the active
 * one; with a user or provider, the session parameters are kept too.
 */
public class QueryCreateSession extends JsonQuery<LorvevioSession> {

    /**
     * One shared generator for nonces; java.util.Random is thread-safe, and
     * nextInt(Integer.MAX_VALUE) yields 0 to 2147483646.
     */
    private static final Random RANDOM = new Random();

    private LorvevioUser user;
    private String provider;
    private String accessToken;
    private String accessTokenSecret;

    public QueryCreateSession() {
        GetSessionJsonParser parser = new GetSessionJsonParser(this);
        parser.setDeserializer(SessionWrap.class);
        setParser(parser);
    }

    public QueryCreateSession(LorvevioUser user) {
        // Delegating to this() first installs the session parser for every constructor.
        this();
        this.user = user;
    }

    /**
     * For FIREBASE_PHONE the two values are the project id and the access token; for other
     * providers the token and its secret.
     */
    public QueryCreateSession(String provider, String accessToken, String accessTokenSecret) {
        this();
        this.provider = provider;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    @Override
    public String getUrl() {
        return buildQueryUrl(Consts.AUTH_ENDPOINT);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected boolean isShouldCreateSession() {
        // This query is what creates the session, so it must not ask for a session to be created
        // before it runs.
        return false;
    }

    @Override
    protected void setParams(RestRequest request) {
        // Called first so the base parameters are in the map and are covered by the signature
        // below.
        super.setParams(request);
        LorvevioSettings settings = LorvevioSettings.getInstance();
        Map<String, Object> parameters = request.getParameters();
        putValue(parameters, Consts.APP_ID, settings.getApplicationId());
        putValue(parameters, Consts.AUTH_KEY, settings.getAuthorizationKey());
        // Whole seconds: for example 1700000000123 ms becomes 1700000000.
        putValue(parameters, Consts.TIMESTAMP, System.currentTimeMillis() / 1000);
        putValue(parameters, Consts.NONCE, RANDOM.nextInt(Integer.MAX_VALUE));

        if (user != null) {
            // Login wins over email; email is used only when the user has no login.
            if (user.getLogin() != null) {
                putValue(parameters, Consts.USER_LOGIN, user.getLogin());
            } else {
                putValue(parameters, Consts.USER_EMAIL, user.getEmail());
            }
            putValue(parameters, Consts.USER_PASSWORD, user.getPassword());
        } else if (LorvevioProvider.FIREBASE_PHONE.equals(provider)) {
            putValue(parameters, Consts.PROVIDER, provider);
            // The accessToken slot carries the project id and the secret slot the token, the
            // opposite of QuerySignIn, which sends its accessToken as the Firebase token.
            putValue(parameters, Consts.FIREBASE_PHONE_PROJECT_ID, accessToken);
            putValue(parameters, Consts.FIREBASE_PHONE_TOKEN, accessTokenSecret);
        } else if (provider != null) {
            putValue(parameters, Consts.PROVIDER, provider);
            putValue(parameters, Consts.KEYS_TOKEN, accessToken);
            putValue(parameters, Consts.KEYS_SECRET, accessTokenSecret);
        }

        // Must stay the last put: the signature covers only the parameters already in the map, so
        // anything added afterwards would be unsigned.
        putValue(parameters, Consts.SIGNATURE, sign(parameters, settings.getAuthorizationSecret()));
    }

    @Override
    protected void doneSuccess() {
        LorvevioSession session = getResult();
        LorvevioSessionManager sessionManager = LorvevioSessionManager.getInstance();
        sessionManager.setActiveSession(session, false);
        if (user != null) {
            // The user takes the id the session reply reports before its parameters, password
            // included, are kept for recreating the session.
            user.setId(session.getUserId());
            sessionManager.setSessionParameters(new LorvevioSessionParameters(user));
        } else if (provider != null) {
            // The user id is kept as text, for example 42 becomes "42".
            sessionManager.setSessionParameters(new LorvevioSessionParameters(provider, accessToken,
                    accessTokenSecret, String.valueOf(session.getUserId())));
        }
    }

    /**
     * A provider's token the service no longer accepts is reported to the session listeners.
     */
    @Override
    protected void doneError(ResponseException e) {
        // Only authentication-data errors go to the session manager; other errors end here.
        if (Utils.isAuthenticationDataError(e)) {
            LorvevioSessionManager.getInstance().handleAuthDataError(e);
        }
    }

    /**
     * HMAC-SHA1 (hex) with the authorization secret over the parameters sorted by name and joined
     * as "name=value&name=value", e.g. "application_id=1&auth_key=k&nonce=7&timestamp=1700000000".
     */
    static String sign(Map<String, Object> parameters, String secret) {
        StringBuilder data = new StringBuilder();
        // TreeMap orders the names by String natural order, so uppercase sorts before lowercase;
        // values are appended via toString without URL encoding.
        for (Map.Entry<String, Object> parameter : new TreeMap<>(parameters).entrySet()) {
            if (data.length() > 0) {
                data.append('&');
            }
            data.append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // A null secret throws NullPointerException here, outside the catch below.
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes("UTF-8"))) {
                // Two lowercase hex digits per byte, negative bytes included (-1 gives "ff"), so
                // the 20-byte HMAC-SHA1 becomes 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Checked security and encoding failures become an unchecked LorvevioRuntimeException
            // carrying the original's text.
            throw new LorvevioRuntimeException("Cannot sign the session request: " + e);
        }
    }
}
