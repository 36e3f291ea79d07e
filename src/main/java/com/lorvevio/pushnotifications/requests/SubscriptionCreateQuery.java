/*
 * Creates a push subscription with a POST to "subscriptions". The reply is parsed by the list
 * parser from SubscriptionListBaseQuery. The notification channel comes from the subscription. The
 * device token, UDID, the fixed platform "android" and the environment are added only when a
 * registration ID is present.
 */
package com.lorvevio.pushnotifications.requests;

import android.text.TextUtils;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.pushnotifications.PushKeys;
import com.lorvevio.pushnotifications.model.LorvevioNotificationChannels;
import com.lorvevio.pushnotifications.model.LorvevioSubscription;

import java.util.Map;

public class SubscriptionCreateQuery extends SubscriptionListBaseQuery {
    private LorvevioSubscription subscription;
    private LorvevioNotificationChannels channels;

    public SubscriptionCreateQuery(LorvevioSubscription subscription) {
        this.subscription = subscription;
        // Registering the subscription as the original object ties the request to the object it
        // was built from.
        setOriginalObject(subscription);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("subscriptions");
    }

    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest restRequest) {
        // Unlike the event queries, this method does not call super.setParams, so only the values
        // put here are sent.
        Map<String, Object> params = restRequest.getParameters();
        String notificationChannels = "";
        if (subscription != null) {
            // The channel is sent as the string form of the subscription's
            // LorvevioNotificationChannel.
            notificationChannels = subscription.getNotificationChannel().toString();
        } else if (channels != null) {
            notificationChannels = TextUtils.join(",", channels);
        }
        putValue(params, "notification_channel", notificationChannels);

        // Without a registration ID, only notification_channel is sent and the device fields are
        // skipped.
        if (subscription.getRegistrationID() != null){
            putValue(params, PushKeys.pushTokenClientIdentificationSequence, subscription.getRegistrationID());
            putValue(params, PushKeys.deviceUdid, subscription.getDeviceUdid());
            putValue(params,PushKeys.devicePlatform,"android");
            putValue(params, PushKeys.pushTokenEnvironment, subscription.getEnvironment().toString());
        }
    }
}
