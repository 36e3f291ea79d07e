/*
 * Issues a DELETE to "events/{id}" for the given event. Its result type is Void.
 */
package com.lorvevio.pushnotifications.requests;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.pushnotifications.model.LorvevioEvent;

public class EventDeleteQuery extends JsonQuery<Void> {
    LorvevioEvent event;

    public EventDeleteQuery(LorvevioEvent event) {
        this.event = event;
    }

    @Override
    public String getUrl() {
        // The event's id forms the last path segment, so it must be set before the URL is built.
        return buildQueryUrl("events", event.getId());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }
}
