/*
 * Gson deserializer that scans LorvevioFileStatus values in declaration order and returns the
 * first whose caption equals the element's string value.
 */
package com.lorvevio.storage.deserializer;

import com.lorvevio.storage.model.LorvevioFileStatus;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Maps a status caption from JSON to LorvevioFileStatus. Text that matches no caption becomes
 * UNCOMPLETE instead of failing.
 */
public class FileStatusDeserializer implements JsonDeserializer<LorvevioFileStatus> {

    @Override
    public LorvevioFileStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LorvevioFileStatus status = LorvevioFileStatus.UNCOMPLETE;
        for (LorvevioFileStatus fileState : LorvevioFileStatus.values()) {
            // getAsString runs on every pass, so a JSON object element makes it throw instead of
            // falling back to UNCOMPLETE.
            if (fileState.getCaption().equals(json.getAsString())) {
                status = fileState;
                break;
            }
        }
        return status;
    }
}
