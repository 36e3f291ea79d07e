/*
 * Exposes the "notifications" object of a response as a Boolean entity; getEntity fails when that
 * object was absent and the field is null.
 */
package com.lorvevio.chat.model;

import com.lorvevio.core.model.LorvevioEntityWrap;
import com.google.gson.annotations.SerializedName;

public class DialogNotificationSettingsWrap implements LorvevioEntityWrap<Boolean> {
    @SerializedName("notifications")
    private DialogNotificationSettings dialogNotificationSettings;

    @Override
    public Boolean getEntity() {
        return dialogNotificationSettings.isEnabled();
    }
}
