package com.lorvevio.auth.session;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class QueryGetUserSessionsList extends JsonQuery<ArrayList<LorvevioUserSessionDetails>> {

    public QueryGetUserSessionsList() {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // LorvevioUserSessionDetails items instead of generic maps.
        Type deserializerType = new TypeToken<ArrayList<LorvevioUserSessionDetails>>() {
        }.getType();
        getParser().setDeserializer(deserializerType);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("session", "list");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.GET);
    }
}
