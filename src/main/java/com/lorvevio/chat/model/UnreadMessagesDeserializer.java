/*
 * Turns a JSON object into a raw HashMap from each key to its Integer value by re-reading the text
 * with org.json.
 */
package com.lorvevio.chat.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnreadMessagesDeserializer implements JsonDeserializer<Map> {
    @Override
    public Map deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        Map map = new HashMap();

        try {
            JSONObject jsonObject = new JSONObject(json.toString());
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                // A value that org.json does not return as an Integer, such as a string or a
                // fraction, fails the cast with ClassCastException, which the JSONException catch
                // does not handle.
                Integer value = (Integer) jsonObject.get(key);

                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return map;

    }
}
