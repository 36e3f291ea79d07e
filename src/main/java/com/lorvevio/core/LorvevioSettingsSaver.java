/*
 * Declares how account settings are persisted: save takes settings with an update date, and
 * restore takes settings and returns a Date. The constants are names of storage keys.
 */
package com.lorvevio.core;

import com.lorvevio.core.account.model.LorvevioAccountSettings;

import java.util.Date;

public interface LorvevioSettingsSaver {
    public static final String LAST_UPDATE_TIME = "cb_last_update_time";
    public static final String CHAT_DOMAIN = "cb_chat_domain";
    public static final String API_DOMAIN = "cb_api_domain";

    public Date restore(LorvevioAccountSettings settings);

    public void save(LorvevioAccountSettings settings, Date updateDate );
}
