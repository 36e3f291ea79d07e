package com.lorvevio.auth.session;

/**
 * Persists the push subscription strategy and notification flag of LorvevioSettings.
 */
public interface LorvevioSettingsStorage {
    String PREF_IS_SHOW_NOTIFICATION = "show_notification_enabling";
    String PREF_IS_SUBSCRIBE = "subscription_enabling";


    void updateSettings(LorvevioSettings sessionSettings);

    void restoreSettings(LorvevioSettings sessionSettings);

    void clear();

}
