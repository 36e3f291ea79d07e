/*
 * Lists events with a paged GET to "events". It reuses the parser from PagedQuery, registers the
 * same four custom deserializers that EventParser uses, and retargets the parser at the paged
 * envelope type. As a result, captions, environments, tags queries and channels decode the same
 * way in a page as in a single-event response.
 */
package com.lorvevio.pushnotifications.requests;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.PagedQuery;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.pushnotifications.deserializers.EnvironmentDeserializer;
import com.lorvevio.pushnotifications.deserializers.EventTypeDeserializer;
import com.lorvevio.pushnotifications.deserializers.NotificationChannelDeserializer;
import com.lorvevio.pushnotifications.deserializers.TagsQueryDeserializer;
import com.lorvevio.pushnotifications.model.LorvevioEnvironment;
import com.lorvevio.pushnotifications.model.LorvevioEvent;
import com.lorvevio.pushnotifications.model.LorvevioEventPaged;
import com.lorvevio.pushnotifications.model.LorvevioEventType;
import com.lorvevio.pushnotifications.model.LorvevioNotificationChannel;
import com.lorvevio.pushnotifications.model.LorvevioTagsQuery;

import java.util.ArrayList;

public class EventPagedQuery extends PagedQuery<LorvevioEvent> {
    public EventPagedQuery(PagedRequestBuilder requestBuilder) {
        // The request builder is supplied by the caller and is stored before the parser is
        // configured.
        setRequestBuilder(requestBuilder);

        // This parser is the one PagedQuery will use, so the adapters registered on it apply to
        // every page this query fetches.
        JsonParser<ArrayList<LorvevioEvent>> parser = getParser();
        parser.putJsonTypeAdapter(LorvevioEventType.class, new EventTypeDeserializer());
        parser.putJsonTypeAdapter(LorvevioEnvironment.class, new EnvironmentDeserializer());
        parser.putJsonTypeAdapter(LorvevioTagsQuery.class, new TagsQueryDeserializer());
        parser.putJsonTypeAdapter(LorvevioNotificationChannel.class, new NotificationChannelDeserializer());
        // The response body is a paged envelope, so it is deserialized as LorvevioEventPaged
        // instead of a bare list.
        parser.setDeserializer(LorvevioEventPaged.class);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("events");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.GET);
    }
}
