/*
 * Builds a GET request to the chat search endpoint and sets up the JSON parser to turn the reply
 * into a SearchChatEntity. The constructor registers deserializers for dialogs, messages and
 * users, so parsing is configured before any request is sent. setParams then copies the search
 * text and whichever SearchRequestBuilder fields are set into the request parameters.
 */
package com.lorvevio.chat.query;

import com.lorvevio.chat.model.ChatMessageDeserializer;
import com.lorvevio.chat.model.LorvevioChatDialog;
import com.lorvevio.chat.model.LorvevioChatMessage;
import com.lorvevio.chat.model.DialogDeserializer;
import com.lorvevio.chat.model.SearchChatEntity;
import com.lorvevio.chat.request.SearchRequestBuilder;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.model.LorvevioUserWrap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class QuerySearchChatEntities extends JsonQuery<SearchChatEntity> {

    private String searchText;
    private SearchRequestBuilder requestBuilder;

    public QuerySearchChatEntities(String searchText, SearchRequestBuilder requestBuilder) {
        this.searchText = searchText;
        this.requestBuilder = requestBuilder;
        JsonParser<SearchChatEntity> parser = getParser();
        parser.setDeserializer(SearchChatEntity.class);
        parser.putJsonTypeAdapter(LorvevioChatDialog.class, new DialogDeserializer());
        parser.putJsonTypeAdapter(LorvevioChatMessage.class, new ChatMessageDeserializer());
        // Users arrive wrapped in an outer object. Each one is read as LorvevioUserWrap with a
        // fresh default Gson, so none of the adapters registered above apply inside it, and then
        // the inner user is returned.
        parser.putJsonTypeAdapter(LorvevioUser.class, new JsonDeserializer<LorvevioUser>() {
            @Override
            public LorvevioUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                Gson gson = new GsonBuilder().create();
                LorvevioUserWrap userWrap = gson.fromJson(json, LorvevioUserWrap.class);
                return userWrap.getUser();
            }
        });
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("chat", "search");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.GET);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        Map<String, Object> parameters = restRequest.getParameters();

        // A parameter is added only when its value is non-null, so search text or filters that
        // were never set are left out of the request entirely.
        if(searchText != null)
            putValue(parameters, "search_text", searchText);

        // The builder is optional. Dates go out as the raw strings the builder holds, and dialog
        // ids go out as one already-joined string rather than a list.
        if(requestBuilder!=null) {
            if(requestBuilder.getStartDateRaw()!=null)
                putValue(parameters, "start_date", requestBuilder.getStartDateRaw());

            if(requestBuilder.getEndDateRaw()!=null)
                putValue(parameters, "end_date", requestBuilder.getEndDateRaw());

            if(requestBuilder.getLimit()!=null)
                putValue(parameters, "limit", requestBuilder.getLimit());

            if(requestBuilder.getDialogsIds()!=null)
                putValue(parameters, "chat_dialog_ids", requestBuilder.getDialogsIds());
        }
    }
}
