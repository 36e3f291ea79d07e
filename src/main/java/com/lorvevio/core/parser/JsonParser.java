package com.lorvevio.core.parser;

import android.os.Bundle;

import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.model.LorvevioEntityWrap;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestResponse;
import com.lorvevio.core.result.Result;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a successful response body with Gson into the deserializer type, using the registered type
 * adapters, and gives the entity inside an envelope (LorvevioEntityWrap) instead of the envelope.
 * Without a deserializer nothing is read and the result is null.
 */
public class JsonParser<T> {

    protected JsonQuery query;
    protected Type deserializer;
    /**
     * Insertion-ordered; a second adapter for the same type replaces the first in place.
     */
    private final Map<Type, Object> typeAdapters = new LinkedHashMap<>();

    public JsonParser(JsonQuery query) {
        this.query = query;
    }

    public void initParser(Type deserializer, Type adapterType, Object typeAdapter) {
        setDeserializer(deserializer);
        // Sets the read type and adds one adapter; adapters registered earlier stay.
        putJsonTypeAdapter(adapterType, typeAdapter);
    }

    public T parse(RestResponse response, Bundle additional) throws ResponseException {
        Object parsed = parseJsonResponse(response, new Result(response));
        // Only the top level is unwrapped; a list of envelopes needs DirectListParser.
        if (parsed instanceof LorvevioEntityWrap) {
            parsed = ((LorvevioEntityWrap) parsed).getEntity();
        }
        // An unchecked cast: a mismatch with T shows up as a ClassCastException at the caller.
        return (T) parsed;
    }

    public void putJsonTypeAdapter(Type type, Object typeAdapter) {
        typeAdapters.put(type, typeAdapter);
    }

    public void setDeserializer(Type deserializer) {
        this.deserializer = deserializer;
    }

    protected Gson getGson() {
        // A new Gson is built on each call, so adapters added after construction still apply.
        GsonBuilder builder = new GsonBuilder();
        for (Map.Entry<Type, Object> adapter : typeAdapters.entrySet()) {
            builder.registerTypeAdapter(adapter.getKey(), adapter.getValue());
        }
        return builder.create();
    }

    /**
     * A subclass may choose the deserializer here (EventParser does) before calling this.
     */
    protected Object parseJsonResponse(RestResponse response, Result result) throws ResponseException {
        if (deserializer == null) {
            // The caller then gets null, not an error.
            return null;
        }
        try {
            return getGson().fromJson(response.getRawBody(), deserializer);
        } catch (JsonParseException e) {
            // Gson's parse errors reach the caller as a ResponseException with status 0.
            throw new ResponseException(e.getLocalizedMessage());
        }
    }
}
