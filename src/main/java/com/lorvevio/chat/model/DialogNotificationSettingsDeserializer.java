/*
 * Reads the integer "enabled" member into DialogNotificationSettings: 1 means true, and any other
 * number means false.
 */
package com.lorvevio.chat.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class DialogNotificationSettingsDeserializer implements JsonDeserializer<DialogNotificationSettings> {
    @Override
    public DialogNotificationSettings deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        DialogNotificationSettings result = new DialogNotificationSettings();
        // A missing "enabled" member makes get return null, so this call fails with a
        // NullPointerException.
        int enabledInt = json.getAsJsonObject().get("enabled").getAsInt();

        result.setEnabled(enabledInt == 1);

        return result;
    }
}
