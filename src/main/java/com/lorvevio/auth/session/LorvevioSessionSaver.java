/*
 * Stores a LorvevioSession as up to four separate preference entries in a file of its own and
 * rebuilds a new session object from them. The token marks that a session is saved: restore
 * returns null without it. The expiration and application id are written only when set and read
 * only when present, so a null value comes back as null. save wipes the file first, so nothing
 * from an earlier session outlives a new save.
 */
package com.lorvevio.auth.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Keeps the session's token, expiration, user and application in the app's preferences.
 */
class LorvevioSessionSaver implements SessionSaver {

    private static final String TOKEN = "token";
    private static final String TOKEN_EXPIRATION_DATE = "token_expiration_date";
    private static final String USER_ID = "user_id";
    private static final String APPLICATION_ID = "application_id";

    private final SharedPreferences preferences;

    LorvevioSessionSaver(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "." + LorvevioSessionSaver.class.getName(), Context.MODE_PRIVATE);
    }

    @Override
    public LorvevioSession restore() {
        String token = preferences.getString(TOKEN, null);
        if (token == null) {
            return null;
        }
        LorvevioSession session = new LorvevioSession();
        session.setToken(token);
        if (preferences.contains(TOKEN_EXPIRATION_DATE)) {
            // Stored as epoch milliseconds from Date.getTime; the default 0 is never used because
            // contains was checked.
            session.setTokenExpirationDate(new Date(preferences.getLong(TOKEN_EXPIRATION_DATE, 0)));
        }
        // No presence check here: a missing user id reads back as 0.
        session.setUserId(preferences.getInt(USER_ID, 0));
        if (preferences.contains(APPLICATION_ID)) {
            session.setAppId(preferences.getInt(APPLICATION_ID, 0));
        }
        return session;
    }

    @Override
    public void save(LorvevioSession session) {
        if (session == null) {
            clear();
            return;
        }
        // Clearing in the same editor drops an expiration or application id the new session lacks;
        // SharedPreferences applies the clear before the puts, whatever their order.
        SharedPreferences.Editor editor = preferences.edit().clear();
        editor.putString(TOKEN, session.getToken());
        if (session.getTokenExpirationDate() != null) {
            editor.putLong(TOKEN_EXPIRATION_DATE, session.getTokenExpirationDate().getTime());
        }
        editor.putInt(USER_ID, session.getUserId());
        // getAppId may be null and is unboxed by putInt, so the check must stay before it.
        if (session.getAppId() != null) {
            editor.putInt(APPLICATION_ID, session.getAppId());
        }
        editor.apply();
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }
}
