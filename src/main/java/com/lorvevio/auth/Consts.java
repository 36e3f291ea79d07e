/*
 * Shared string keys for the auth code: bracketed names such as user[email] group a field under an
 * object key in request parameters, and the last three are path segments for session endpoints.
 */
package com.lorvevio.auth;

public class Consts {

    public static final String KEYS_SECRET = "keys[secret]";
    public static final String KEYS_TOKEN = "keys[token]";

    public static final String USER_EMAIL = "user[email]";
    public static final String USER_PASSWORD = "user[password]";
    public static final String USER_LOGIN = "user[login]";

    public static final String APP_ID = "application_id";
    public static final String AUTH_KEY = "auth_key";
    public static final String TIMESTAMP = "timestamp";
    public static final String NONCE = "nonce";
    public static final String SIGNATURE = "signature";

    /**
     * Project id and access token for a Firebase phone sign-in, both nested under firebase_phone.
     */
    public static final String FIREBASE_PHONE_PROJECT_ID = "firebase_phone[project_id]";
    public static final String FIREBASE_PHONE_TOKEN = "firebase_phone[access_token]";

    public static final String WEB_TOKEN = "web_token";

    public static final String SCOPE = "scope";
    public static final String PROVIDER = "provider";
    /**
     * QueryGetSession passes this to buildQueryUrl to address the session resource.
     */
    public static final String AUTH_ENDPOINT = "session";
    public static final String WEB_ENDPOINT = "web";
    public static final String USER_SESSION_ENDPOINT = "list";
}
