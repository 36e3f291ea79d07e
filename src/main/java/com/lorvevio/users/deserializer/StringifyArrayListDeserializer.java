package com.lorvevio.users.deserializer;

import com.lorvevio.core.helper.StringifyArrayList;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Turns the element's JSON text into a list by splitting at each comma, with no trimming or
 * unquoting.
 */
public class StringifyArrayListDeserializer implements JsonDeserializer<StringifyArrayList> {

    @Override
    public StringifyArrayList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String string = json.toString();
        return new StringifyArrayList(Arrays.asList(string.split(",")));
    }
}
