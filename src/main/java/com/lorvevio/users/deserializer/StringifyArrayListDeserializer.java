package com.lorvevio.users.deserializer;

import com.lorvevio.core.helper.StringifyArrayList;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Turns a JSON array into a list of its items' text, and a string such as "a,b" into a list by
 * splitting at each comma, with no trimming.
 */
public class StringifyArrayListDeserializer implements JsonDeserializer<StringifyArrayList> {

    @Override
    public StringifyArrayList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonArray()) {
            StringifyArrayList list = new StringifyArrayList();
            for (JsonElement item : json.getAsJsonArray()) {
                list.add(item.getAsString());
            }
            return list;
        }
        String string = json.getAsString();
        return new StringifyArrayList(Arrays.asList(string.split(",")));
    }
}
