/*
 * Holds the credentials used to create a session, taken either from a user's login data or from a
 * social provider's tokens. authServiceProvider and verifyCredentialsAuth are never assigned in
 * this class, so they stay null.
 */
package com.lorvevio.auth.session;

import com.lorvevio.auth.model.LorvevioProvider;
import com.lorvevio.users.model.LorvevioUser;

public class LorvevioSessionParameters {

    private int userId;

    private String userLogin;
    private String userEmail;
    private String userPassword;

    private String accessToken;
    private String accessTokenSecret;
    private String socialProvider;

    private String projectId;

    private String authServiceProvider;
    private String verifyCredentialsAuth;

    /**
     * Copies the login fields from the user and leaves the social fields null.
     */
    public LorvevioSessionParameters(LorvevioUser user) {
        this.userId = user.getId();
        this.userLogin = user.getLogin();
        this.userEmail = user.getEmail();
        this.userPassword = user.getPassword();
    }

    /**
     * params is read by position: token, secret, user id for Facebook and Twitter; project id,
     * token, user id for Firebase phone. For example, (FACEBOOK, "t", "s", "42") gives userId 42.
     * Fewer than three params throws ArrayIndexOutOfBoundsException, and a non-numeric id throws
     * NumberFormatException. Any other provider keeps only the provider name, with userId 0.
     */
    public LorvevioSessionParameters(String socialProvider, String... params) {
        this.socialProvider = socialProvider;

        String userId = null;
        if (socialProvider.equals(LorvevioProvider.FACEBOOK) ||
                socialProvider.equals(LorvevioProvider.TWITTER)) {
            this.accessToken = params[0];
            this.accessTokenSecret = params[1];
            userId = params[2];
        } else if (socialProvider.equals(LorvevioProvider.FIREBASE_PHONE)) {
            this.projectId = params[0];
            this.accessToken = params[1];
            userId = params[2];
        } else {
            return;
        }
        this.userId = Integer.parseInt(userId);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public String getAuthServiceProvider() {
        return authServiceProvider;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getSocialProvider() {
        return socialProvider;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getVerifyCredentialsAuth() {
        return verifyCredentialsAuth;
    }

}
