/*
 * Turns the service's reply to a bulk delete into the list of ids that were actually removed. It
 * starts from a copy of the ids the caller asked for and strikes out those the reply lists under
 * either failure key.
 */
package com.lorvevio.chat.parser;

import android.os.Bundle;

import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.model.LorvevioListEntityDeleted;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.result.Result;
import com.lorvevio.core.rest.RestResponse;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The result of a bulk delete: the requested ids, in request order, less those the service names
 * as not found or not the user's to delete.
 */
public class ParserDeleteDialogs extends JsonParser<ArrayList<String>> {

    private final Collection<String> requestedIds;

    public ParserDeleteDialogs(JsonQuery query, Collection<String> requestedIds) {
        super(query);
        this.requestedIds = requestedIds;
    }

    @Override
    public ArrayList<String> parse(RestResponse response, Bundle additional) throws ResponseException {
        // The copy keeps request order and leaves the caller's collection untouched while ids are
        // removed.
        ArrayList<String> deleted = new ArrayList<>(requestedIds);
        Object parsed = parseJsonResponse(response, new Result(response));
        // A reply of another type, or null when no deserializer is set, counts every requested id
        // as deleted.
        if (parsed instanceof LorvevioListEntityDeleted) {
            LorvevioListEntityDeleted answer = (LorvevioListEntityDeleted) parsed;
            if (answer.getNotFound() != null) {
                // removeAll drops every occurrence; e.g. requested [a, b, c] with not_found [b]
                // gives [a, c].
                deleted.removeAll(answer.getNotFound());
            }
            if (answer.getWrongPermissions() != null) {
                deleted.removeAll(answer.getWrongPermissions());
            }
        }
        return deleted;
    }
}
