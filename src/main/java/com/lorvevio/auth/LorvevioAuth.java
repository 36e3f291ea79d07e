/*
 * Static entry point for session work: each method builds a query object and returns it as a
 * Performer for the caller to run. The session-creating methods call createBaseService before
 * building their query, while the delete, get, list and upgrade methods do not. Creation accepts a
 * user, an email and password, Firebase phone credentials, or a social provider's tokens.
 */
package com.lorvevio.auth;

import com.lorvevio.auth.model.LorvevioProvider;
import com.lorvevio.auth.query.QueryGetSession;
import com.lorvevio.auth.session.BaseService;
import com.lorvevio.auth.session.LorvevioSession;
import com.lorvevio.auth.session.LorvevioUserSessionDetails;
import com.lorvevio.auth.session.QueryCreateSession;
import com.lorvevio.auth.session.QueryDeleteSession;
import com.lorvevio.auth.session.QueryDeleteUserSessionById;
import com.lorvevio.auth.session.QueryDeleteUserSessionsExceptCurrent;
import com.lorvevio.auth.session.QueryGetUserSessionsList;
import com.lorvevio.auth.session.QueryUpgradeWebSessionToken;
import com.lorvevio.core.server.Performer;
import com.lorvevio.users.model.LorvevioUser;

import java.util.ArrayList;

public class LorvevioAuth extends BaseService {

    /**
     * The private constructor keeps callers on the static factories.
     */
    private LorvevioAuth() {
    }

    public static Performer<LorvevioSession> createSession() {
        createBaseService();
        return new QueryCreateSession();
    }

    public static Performer<LorvevioSession> createSession(LorvevioUser user) {
        createBaseService();
        return new QueryCreateSession(user);
    }

    /**
     * Same body as createSession(LorvevioUser): both build QueryCreateSession from the user.
     */
    public static Performer<LorvevioSession> createSessionByEmail(LorvevioUser user) {
        createBaseService();
        return new QueryCreateSession(user);
    }

    /**
     * Puts the email and password on a fresh user, then delegates to the user overload, which
     * calls createBaseService, so this method does not call it itself.
     */
    public static Performer<LorvevioSession> createSessionByEmail(String email, String password) {
        LorvevioUser lorvevioUser = new LorvevioUser();
        lorvevioUser.setEmail(email);
        lorvevioUser.setPassword(password);

        return createSessionByEmail(lorvevioUser);
    }

    /**
     * Uses the provider constructor with the fixed FIREBASE_PHONE name, so projectId travels where
     * a social token would.
     */
    public static Performer<LorvevioSession> createSessionUsingFirebase(String projectId, String accessToken) {
        createBaseService();
        return new QueryCreateSession(LorvevioProvider.FIREBASE_PHONE, projectId, accessToken);
    }

    /**
     * providerName is sent as given; LorvevioProvider holds the known names, such as FACEBOOK.
     */
    public static Performer<LorvevioSession> createSessionUsingSocialProvider(String providerName, String accessToken, String accessTokenSecret) {
        createBaseService();
        return new QueryCreateSession(providerName, accessToken, accessTokenSecret);
    }

    public static Performer<Void> deleteSession() {
        return new QueryDeleteSession();
    }

    public static Performer<Void> deleteUserSessionById(int sessionId) {
        return new QueryDeleteUserSessionById(sessionId);
    }

    public static Performer<Void> deleteUserSessionsExceptCurrent() {
        return new QueryDeleteUserSessionsExceptCurrent();
    }

    public static Performer<LorvevioSession> getSession() {
        return new QueryGetSession();
    }

    public static Performer<ArrayList<LorvevioUserSessionDetails>> getUserSessions() {
        return new QueryGetUserSessionsList();
    }

    public static Performer<Void> upgradeWebSessionTokenToCurrentUser(String webSessionToken) {
        return new QueryUpgradeWebSessionToken(webSessionToken);
    }
}
