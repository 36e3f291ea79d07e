/*
 * Turns a dialog's custom data object into LorvevioDialogCustomData by re-reading the Gson
 * element's text with org.json and walking its keys. The "class_name" key goes to setClassName,
 * and every other key is stored in the fields map, with arrays turned into lists by
 * parseArrayValue. A JSONException is printed, and the object filled so far is returned rather
 * than thrown.
 */
package com.lorvevio.chat.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogCustomDataDeserializer implements JsonDeserializer<LorvevioDialogCustomData> {
    /**
     * Copies each element, typed as org.json returned it, into a list put under key. An element
     * that cannot be read is printed and skipped. Always returns true.
     */
    private boolean parseArrayValue(JSONArray jsonArray, LorvevioDialogCustomData result, String key) {
        List<Object> arrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                arrayList.add(jsonArray.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        result.getFields().put(key, arrayList);
        return true;
    }

    @Override
    public LorvevioDialogCustomData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        LorvevioDialogCustomData result = new LorvevioDialogCustomData();

        try {
            JSONObject jsonObject = new JSONObject(json.toString());
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = jsonObject.get(key);

                if ("class_name".equals(key)) {
                    result.setClassName(String.valueOf(value));
                } else {
                    if (value instanceof JSONArray) {
                        parseArrayValue((JSONArray) value, result, key);
                    } else {
                        // A value equal to the string "null" is stored as a Java null, so the key
                        // stays in the map with no value.
                        if (value.equals("null")) {
                            value = null;
                        }
                        result.getFields().put(key, value);
                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;

    }
}
