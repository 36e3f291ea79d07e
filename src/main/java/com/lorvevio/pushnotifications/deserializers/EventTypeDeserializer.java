/*
 * Maps a JSON string to a LorvevioEventType by comparing it with each constant's caption in
 * declaration order.
 */
package com.lorvevio.pushnotifications.deserializers;

import com.lorvevio.pushnotifications.model.LorvevioEventType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class EventTypeDeserializer implements JsonDeserializer<LorvevioEventType> {
    @Override
    public LorvevioEventType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The ONE_SHOT default stands when no caption matches. The break keeps the first matching
        // constant if two share a caption.
        LorvevioEventType eventType = LorvevioEventType.ONE_SHOT;
        for (LorvevioEventType type : LorvevioEventType.values()) {
            if (type.getCaption().equals(json.getAsString())) {
                eventType = type;
                break;
            }
        }
        return eventType;
    }
}
