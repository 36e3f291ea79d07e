/*
 * Fetches one event with a GET to "events/{id}", parsed by the EventParser inherited from
 * EventBaseQuery.
 */
package com.lorvevio.pushnotifications.requests;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.pushnotifications.model.LorvevioEvent;

public class EventGetQuery extends EventBaseQuery {

    public EventGetQuery(LorvevioEvent event) {
        super(event);
    }

    @Override
    public String getUrl() {
        // The id of the event passed in selects the record, so the event only needs its id set.
        return buildQueryUrl("events", event.getId());
    }

    @Override
    protected void setMethod(RestRequest aRestRequest) {
        aRestRequest.setMethod(RestMethod.GET);
    }
}
