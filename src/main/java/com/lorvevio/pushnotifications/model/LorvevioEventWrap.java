/*
 * Wraps one event under the JSON key "event" so paged responses can unwrap it through the
 * LorvevioEntityWrap contract.
 */
package com.lorvevio.pushnotifications.model;

import com.lorvevio.core.model.LorvevioEntityWrap;
import com.google.gson.annotations.SerializedName;

public class LorvevioEventWrap implements LorvevioEntityWrap<LorvevioEvent> {

    @SerializedName("event")
    LorvevioEvent event;

    /**
     * Returns the same field as getEvent, and is the accessor LorvevioEventPaged calls.
     */
    @Override
    public LorvevioEvent getEntity() {
        return event;
    }

    public LorvevioEvent getEvent() {
        return event;
    }

    public void setEvent(LorvevioEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "LorvevioEventWrap{" +
                "event=" + event +
                '}';
    }

}
