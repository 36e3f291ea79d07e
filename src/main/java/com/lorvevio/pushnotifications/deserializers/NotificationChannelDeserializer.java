/*
 * Turns a JSON object into a LorvevioNotificationChannel by reading its "name" member and matching
 * it against each constant's caption. An unmatched name falls back to PULL.
 */
package com.lorvevio.pushnotifications.deserializers;

import com.lorvevio.pushnotifications.model.LorvevioNotificationChannel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class NotificationChannelDeserializer implements JsonDeserializer<LorvevioNotificationChannel> {
    @Override
    public LorvevioNotificationChannel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        LorvevioNotificationChannel[] types = LorvevioNotificationChannel.values();
        // The element must be a JSON object, since getAsJsonObject throws IllegalStateException
        // for a bare string, array or null. Its "name" member holds the caption.
        JsonObject jsonObject = json.getAsJsonObject();
        String caption = jsonObject.get("name").getAsString();
        // PULL is returned when no caption equals the name.
        LorvevioNotificationChannel channel = LorvevioNotificationChannel.PULL;
        for (LorvevioNotificationChannel type: types){
            if (type.getCaption().equals(caption)){
                channel = type;
                break;
            }
        }
        return channel;
    }
}
