/*
 * Parses event responses through the core JsonParser, after registering the four custom
 * deserializers for enum-like and tags-query fields. Before each parse it picks the target type
 * from the result's shape. An object is decoded as a single LorvevioEventWrap, and an array as a
 * list of them from which only index 0 is returned. The adapters are registered once in the
 * constructor, while the target type is recomputed on every parseJsonResponse call.
 */
package com.lorvevio.pushnotifications.parsers;

import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestResponse;
import com.lorvevio.core.result.Result;
import com.lorvevio.pushnotifications.deserializers.EnvironmentDeserializer;
import com.lorvevio.pushnotifications.deserializers.EventTypeDeserializer;
import com.lorvevio.pushnotifications.deserializers.NotificationChannelDeserializer;
import com.lorvevio.pushnotifications.deserializers.TagsQueryDeserializer;
import com.lorvevio.pushnotifications.model.LorvevioEnvironment;
import com.lorvevio.pushnotifications.model.LorvevioEvent;
import com.lorvevio.pushnotifications.model.LorvevioEventType;
import com.lorvevio.pushnotifications.model.LorvevioEventWrap;
import com.lorvevio.pushnotifications.model.LorvevioNotificationChannel;
import com.lorvevio.pushnotifications.model.LorvevioTagsQuery;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class EventParser extends JsonParser<LorvevioEvent> {
    public EventParser(JsonQuery<LorvevioEvent> query) {
        // The adapters are registered right after super(query) so that they are in place before
        // any response is parsed.
        super(query);
        putJsonTypeAdapter(LorvevioEventType.class, new EventTypeDeserializer());
        putJsonTypeAdapter(LorvevioEnvironment.class, new EnvironmentDeserializer());
        putJsonTypeAdapter(LorvevioTagsQuery.class, new TagsQueryDeserializer());
        putJsonTypeAdapter(LorvevioNotificationChannel.class, new NotificationChannelDeserializer());
    }

    @Override
    protected Object parseJsonResponse(RestResponse aRestResponse,
                                       Result result) throws ResponseException {
        // The inherited deserializer field is reset on every call, so a parser that last handled
        // an array does not reuse the list type for a single object.
        deserializer = LorvevioEventWrap.class;
        if (result.isArray()) {
            // The anonymous TypeToken subclass keeps the ArrayList<LorvevioEventWrap> generic
            // argument at runtime, which a class literal would lose.
            deserializer = new TypeToken<ArrayList<LorvevioEventWrap>>() {
            }.getType();
        }
        Object lorvevioEvent = super.parseJsonResponse(aRestResponse, result);
        // an array response is reduced to its first event
        if (result.isArray() && lorvevioEvent instanceof ArrayList) {
            // An empty array makes get(0) throw IndexOutOfBoundsException, and any elements after
            // the first are dropped.
            lorvevioEvent = ((ArrayList<?>) lorvevioEvent).get(0);
        }
        return lorvevioEvent;
    }
}
