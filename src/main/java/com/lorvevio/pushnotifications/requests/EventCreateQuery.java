/*
 * Builds a POST to the "events" endpoint. Its form parameters are nested under "event[...]" and
 * describe targeting, the payload, the schedule and the event type.
 */
package com.lorvevio.pushnotifications.requests;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.pushnotifications.model.LorvevioEvent;
import com.lorvevio.pushnotifications.model.LorvevioPushType;

import java.util.Map;

public class EventCreateQuery extends EventBaseQuery {
    public EventCreateQuery(LorvevioEvent event) {
        super(event);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("events");
    }

    @Override
    protected void setMethod(RestRequest aRestRequest) {
        aRestRequest.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest aRestRequest) {
        // Parameters from the superclass are added first, and the event fields are then put into
        // the same map.
        super.setParams(aRestRequest);
        Map<String, Object> params = aRestRequest.getParameters();
        putValue(params, "event[notification_type]", event.getNotificationType());
        putValue(params, "event[environment]", event.getEnvironment());
        // The id list and each tag list are passed through getItemsAsStringOrNull before being
        // sent.
        putValue(params, "event[user][ids]", event.getUserIds().getItemsAsStringOrNull());
        putValue(params, "event[user][tags][all]", event.getUserTagsAll().getItemsAsStringOrNull());
        putValue(params, "event[user][tags][any]", event.getUserTagsAny().getItemsAsStringOrNull());
        putValue(params, "event[user][tags][exclude]", event.getUserTagsExclude().getItemsAsStringOrNull());
        putValue(params, "event[push_type]", event.getPushType());

        String message;
        // The message source depends on the push type. GCM uses getGCMMessage and APNS uses
        // getAPNSMessage. Any other value, including null (equals(null) is false), falls back to
        // getMessageEncoded.
        if (LorvevioPushType.GCM.equals(event.getPushType())) {
            message = event.getGCMMessage();
        } else if (LorvevioPushType.APNS.equals(event.getPushType())) {
            message = event.getAPNSMessage();
        } else {
            message = event.getMessageEncoded();
        }
        putValue(params, "event[message]", message);
        putValue(params, "event[active]", event.isActive());
        putValue(params, "event[date]", event.getDate());
        putValue(params, "event[end_date]", event.getEndDate());
        putValue(params, "event[period]", event.getPeriod());
        putValue(params, "event[name]", event.getName());
        putValue(params, "event[event_type]", event.getType());
    }
}
