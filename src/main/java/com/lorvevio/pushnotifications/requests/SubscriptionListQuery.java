/*
 * Lists subscriptions with a GET to "subscriptions", using the array parser inherited from
 * SubscriptionListBaseQuery.
 */
package com.lorvevio.pushnotifications.requests;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;

public class SubscriptionListQuery extends SubscriptionListBaseQuery {
    @Override
    public String getUrl() {
        return buildQueryUrl("subscriptions");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.GET);
    }
}
