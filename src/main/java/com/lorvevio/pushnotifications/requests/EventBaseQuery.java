/*
 * Common base for the event create, get and update queries: it attaches an EventParser and keeps
 * the event both as a field and as the query's original object.
 */
package com.lorvevio.pushnotifications.requests;

import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.pushnotifications.model.LorvevioEvent;
import com.lorvevio.pushnotifications.parsers.EventParser;

public class EventBaseQuery extends JsonQuery<LorvevioEvent> {
    /**
     * The subclasses read this event when they build URLs and parameters.
     */
    protected LorvevioEvent event;

    public EventBaseQuery(LorvevioEvent event) {
        setParser(new EventParser(this));
        this.event = event;
        setOriginalObject(event);
    }
}
