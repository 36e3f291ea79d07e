/*
 * Deserializes a tags query only when the JSON element is an object; any other element yields
 * null.
 */
package com.lorvevio.pushnotifications.deserializers;

import com.lorvevio.pushnotifications.model.LorvevioTagsQuery;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class TagsQueryDeserializer implements JsonDeserializer<LorvevioTagsQuery> {
    @Override
    public LorvevioTagsQuery deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        LorvevioTagsQuery tagsQuery = null;
        if (json.isJsonObject()) {
            // A separate Gson instance is used because calling context.deserialize for the same
            // type would invoke this adapter again and recurse. The fresh instance decodes the
            // object reflectively.
            Gson gson = new Gson();
            String tagsQueryJson = json.toString();
            tagsQuery = gson.fromJson(tagsQueryJson, LorvevioTagsQuery.class);
        }

        return tagsQuery;
    }
}
