/*
 * Turns a JSON object into a LorvevioPlatform by reading its "name" member and comparing it with
 * each constant's caption. A name that matches nothing yields ANDROID.
 */
package com.lorvevio.pushnotifications.deserializers;

import com.lorvevio.pushnotifications.model.LorvevioPlatform;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class PlatformDeserializer implements JsonDeserializer<LorvevioPlatform> {
    @Override
    public LorvevioPlatform deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        LorvevioPlatform[] types = LorvevioPlatform.values();
        // Unlike the environment and event-type deserializers, this one expects an object such as
        // {"name": ...} rather than a plain string. A non-object element makes getAsJsonObject
        // throw.
        JsonObject jsonObject = json.getAsJsonObject();
        String caption = jsonObject.get("name").getAsString();
        // ANDROID is the result for any unknown name.
        LorvevioPlatform platform = LorvevioPlatform.ANDROID;
        for (LorvevioPlatform type: types){
            if (type.getCaption().equals(caption)){
                platform = type;
                break;
            }
        }
        return platform;
    }
}
