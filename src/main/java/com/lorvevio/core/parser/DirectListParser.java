package com.lorvevio.core.parser;

import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.model.LorvevioEntityWrap;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestResponse;
import com.lorvevio.core.result.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * For a body whose root is the list itself, e.g. [{"subscription": {...}}, ...]: each element that
 * is an envelope is replaced by its entity.
 */
public class DirectListParser<T> extends JsonParser<ArrayList<T>> {

    public DirectListParser(JsonQuery query) {
        super(query);
    }

    @Override
    protected Object parseJsonResponse(RestResponse response, Result result) throws ResponseException {
        Object parsed = super.parseJsonResponse(response, result);
        // A body that is not a list, null included, is returned as read.
        if (!(parsed instanceof List)) {
            return parsed;
        }
        // A new list is built, so the list Gson made is left unchanged.
        ArrayList<Object> items = new ArrayList<>();
        for (Object item : (List<?>) parsed) {
            // Mixed lists are allowed: envelopes are unwrapped and any other item passes through.
            items.add(item instanceof LorvevioEntityWrap ? ((LorvevioEntityWrap) item).getEntity() : item);
        }
        return items;
    }
}
