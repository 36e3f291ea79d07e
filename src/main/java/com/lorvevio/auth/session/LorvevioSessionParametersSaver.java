/*
 * Persists one LorvevioSessionParameters object as a single Gson JSON string under one preference
 * key and reads it back. save goes through a JSON tree rather than a string so that, when secured,
 * the secret fields can be dropped before writing; restore parses whatever was written, so a
 * secured save restores parameters without those fields. Saving null and clear both remove the
 * key.
 */
package com.lorvevio.auth.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Keeps the session parameters as JSON in the app's preferences. Secured, the password and the
 * provider's tokens are not written, so only who signed in is kept.
 */
class LorvevioSessionParametersSaver implements SessionParametersSaver {

    private static final String PARAMETERS = "session_parameters";
    /**
     * Matched against the JSON keys Gson writes for the parameters' fields; a name absent from the
     * tree is simply not removed.
     */
    private static final String[] SECRETS = {"userPassword", "accessToken", "accessTokenSecret"};

    private final SharedPreferences preferences;
    private final boolean secured;
    private final Gson gson = new Gson();

    LorvevioSessionParametersSaver(Context context, boolean secured) {
        // Its own preferences file, named from the package and this class, so LorvevioSessionSaver
        // clearing its whole file never touches the parameters kept here.
        this.preferences = context.getSharedPreferences(context.getPackageName() + "." + LorvevioSessionParametersSaver.class.getName(), Context.MODE_PRIVATE);
        this.secured = secured;
    }

    @Override
    public LorvevioSessionParameters restore() {
        String json = preferences.getString(PARAMETERS, null);
        return json == null ? null : gson.fromJson(json, LorvevioSessionParameters.class);
    }

    @Override
    public void save(LorvevioSessionParameters sessionParameters) {
        if (sessionParameters == null) {
            clear();
            return;
        }
        JsonObject json = gson.toJsonTree(sessionParameters).getAsJsonObject();
        if (secured) {
            for (String secret : SECRETS) {
                json.remove(secret);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // restore right after sees the new value.
        preferences.edit().putString(PARAMETERS, json.toString()).apply();
    }

    @Override
    public void clear() {
        preferences.edit().remove(PARAMETERS).apply();
    }
}
