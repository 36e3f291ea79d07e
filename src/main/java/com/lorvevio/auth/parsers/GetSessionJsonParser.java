/*
 * Turns a session response's raw body into an object with Gson, using whatever class the query set
 * as deserializer, and reports malformed JSON as a ResponseException.
 */
package com.lorvevio.auth.parsers;

import com.lorvevio.auth.session.LorvevioSession;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestResponse;
import com.lorvevio.core.result.Result;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GetSessionJsonParser extends JsonParser<LorvevioSession> {

    public GetSessionJsonParser(JsonQuery query) {
        super(query);
    }

    @Override
    protected Object parseJsonResponse(RestResponse response, Result result) throws ResponseException {
        Object session = null;

        // With no deserializer set, nothing is parsed and null is returned; QueryGetSession sets
        // SessionWrap, so the object returned here is that wrapper.
        if (deserializer != null) {
            String jsonString = response.getRawBody();

            // A Gson with default settings is built on each call, so only field names and
            // @SerializedName steer the mapping.
            Gson gson = new Gson();
            try {
                session = gson.fromJson(jsonString, deserializer);
            } catch (JsonSyntaxException e) {
                // Only the syntax error's message is kept.
                throw new ResponseException(e.getLocalizedMessage());
            }
        }
        return session;
    }

    private String wrapAsSession(String jsonString) {
        StringBuilder sb = new StringBuilder();
        sb.append(jsonString);
        sb.insert(sb.indexOf("{"), "{\"session\":");
        sb.insert(sb.lastIndexOf("}"), "}");
        return sb.toString();
    }
}
