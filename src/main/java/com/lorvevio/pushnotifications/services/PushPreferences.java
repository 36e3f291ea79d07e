/*
 * Singleton store for push registration state, kept in a private SharedPreferences file named
 * after the package plus a fixed suffix. Writes accept a few value types and reads hand back
 * whatever object was stored, so each key must be written and read with matching types.
 */
package com.lorvevio.pushnotifications.services;

import android.content.Context;
import android.content.SharedPreferences;

class PushPreferences {
    private static PushPreferences instance;
    private SharedPreferences preferences;

    private PushPreferences(Context context) {
        instance = this;

        preferences = context.getSharedPreferences(
                context.getPackageName() + ".CBPushAutoSubscriber", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    /**
     * The Context from the first call picks the file; later calls reuse that instance and ignore
     * their argument.
     */
    static synchronized PushPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new PushPreferences(context);
        }
        return instance;
    }

    void remove(String key) {
        if (preferences.contains(key)) {
            SharedPreferences.Editor editor = getEditor();
            // commit writes synchronously, while put uses the asynchronous apply.
            editor.remove(key).commit();
        }
    }

    void put(String key, Object value) {

        SharedPreferences.Editor editor = getEditor();

        if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (int) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Enum) {
            editor.putString(key, value.toString());
        } else if (value != null) {
            throw new RuntimeException("Attempting to save non-supported preference");
        }

        editor.apply();
    }

    <T> T get(String key, T defValue) {
        // A missing key yields defValue; because the cast is unchecked, the type of defValue must
        // match what put stored, e.g. an Integer for subscription_id.
        T returnValue = (T) preferences.getAll().get(key);
        return returnValue == null ? defValue : returnValue;
    }
}
