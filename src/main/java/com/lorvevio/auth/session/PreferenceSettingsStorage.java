/*
 * Saves and reloads the push subscription strategy and notification flag of a LorvevioSettings
 * object in a SharedPreferences file private to the app. updateSettings writes both values, and
 * restoreSettings reads them back into a given settings object, filling defaults for keys never
 * written. clear empties the file.
 */
package com.lorvevio.auth.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorvevio.core.SubscribePushStrategy;

public class PreferenceSettingsStorage implements LorvevioSettingsStorage {

    private SharedPreferences preferences;

    public PreferenceSettingsStorage(Context context) {
        // File name is package plus class name, e.g.
        // "com.example.app.com.lorvevio.auth.session.PreferenceSettingsStorage".
        this.preferences = context.getSharedPreferences(context.getPackageName() + "." + PreferenceSettingsStorage.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true, so a flag that was never saved reads as enabled.
     */
    private boolean restoreBooleanValue(String preferencesKey) {
        return preferences.getBoolean(preferencesKey, true);
    }

    private long restoreLongValue(String preferencesKey) {
        return preferences.getLong(preferencesKey, 0);
    }

    private String restoreValue(String preferencesKey) {
        return preferences.getString(preferencesKey, "");
    }

    private void saveBooleanValue(String preferencesKey, boolean value, SharedPreferences.Editor editor) {
        editor.putBoolean(preferencesKey, value);
    }

    private void saveLongValue(String preferencesKey, long value, SharedPreferences.Editor editor) {
        editor.putLong(preferencesKey, value);
    }

    private void saveValue(String preferencesKey, String value, SharedPreferences.Editor editor) {
        editor.putString(preferencesKey, value);
    }

    @Override
    public void updateSettings(LorvevioSettings sessionSettings) {
        SharedPreferences.Editor editor = preferences.edit();
        // The strategy is stored via toString and parsed back with valueOf, so the round trip
        // relies on toString returning the constant's name.
        saveValue(PREF_IS_SUBSCRIBE, sessionSettings.getSubscribePushStrategy().toString(), editor);
        saveBooleanValue(PREF_IS_SHOW_NOTIFICATION, sessionSettings.isEnablePushNotification(), editor);
        // Both keys share one editor and one apply, so they are written together, and apply
        // returns without waiting for the disk write.
        editor.apply();
    }

    @Override
    public void restoreSettings(LorvevioSettings sessionSettings) {
        String subscribePushStrategyString = restoreValue(PREF_IS_SUBSCRIBE);
        Boolean enablePushNotification = restoreBooleanValue(PREF_IS_SHOW_NOTIFICATION);

        // The empty default means the value was never saved or was cleared, for example on a fresh
        // install, and gives ALWAYS; stored text that names no constant makes valueOf throw
        // IllegalArgumentException.
        SubscribePushStrategy subscribePushStrategy = TextUtils.isEmpty(subscribePushStrategyString)
                ? SubscribePushStrategy.ALWAYS
                : SubscribePushStrategy.valueOf(subscribePushStrategyString);

        sessionSettings.setSubscribePushStrategy(subscribePushStrategy);
        sessionSettings.setEnablePushNotification(enablePushNotification);
    }

    @Override
    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in this file, so the next restoreSettings yields ALWAYS and true.
        editor.clear();
        editor.apply();
    }
}
