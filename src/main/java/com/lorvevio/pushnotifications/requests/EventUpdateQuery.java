/*
 * Sends a PUT to "events/{id}" with a partial set of event fields. Only active, message, date,
 * period and name are added to the parameters.
 */
package com.lorvevio.pushnotifications.requests;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.pushnotifications.model.LorvevioEvent;

import java.util.Map;

public class EventUpdateQuery extends EventBaseQuery {

    public EventUpdateQuery(LorvevioEvent event) {
        super(event);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("events", event.getId());
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.PUT);
    }

    @Override
    protected void setParams(RestRequest aRestRequest) {
        super.setParams(aRestRequest);
        Map<String, Object> params = aRestRequest.getParameters();

        putValue(params, "event[active]", event.isActive());
        // The presence check uses the raw message, but the value sent is its encoded form. A null
        // message leaves "event[message]" out.
        if (event.getMessage() != null)
            putValue(params, "event[message]", event.getMessageEncoded());
        putValue(params, "event[date]", event.getDate());
        putValue(params, "event[period]", event.getPeriod());
        putValue(params, "event[name]", event.getName());
    }
}
