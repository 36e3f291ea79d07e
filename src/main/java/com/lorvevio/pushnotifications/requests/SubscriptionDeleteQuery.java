/*
 * Deletes one subscription with a DELETE to "subscriptions/{id}". The result type is Void.
 */
package com.lorvevio.pushnotifications.requests;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.pushnotifications.model.LorvevioSubscription;

public class SubscriptionDeleteQuery extends JsonQuery<Void> {
    LorvevioSubscription subscription;

    public SubscriptionDeleteQuery(LorvevioSubscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public String getUrl() {
        // The subscription's id is the final path segment.
        return buildQueryUrl("subscriptions", subscription.getId());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }
}
