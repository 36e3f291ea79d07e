/*
 * Wraps one subscription under the JSON key "subscription" and exposes it through the
 * LorvevioEntityWrap contract.
 */
package com.lorvevio.pushnotifications.model;

import com.lorvevio.core.model.LorvevioEntityWrap;
import com.google.gson.annotations.SerializedName;

public class LorvevioSubscriptionWrap implements LorvevioEntityWrap<LorvevioSubscription> {

    @SerializedName("subscription")
    LorvevioSubscription subscription;


    /**
     * Returns the same field as getSubscription, so both accessors always agree.
     */
    @Override
    public LorvevioSubscription getEntity() {
        return subscription;
    }

    public LorvevioSubscription getSubscription() {
        return subscription;
    }

    public void setSubscription(LorvevioSubscription subscription) {
        this.subscription = subscription;
    }

}
