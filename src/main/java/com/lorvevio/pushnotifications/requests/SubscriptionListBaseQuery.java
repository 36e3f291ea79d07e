/*
 * Parent of the subscription list and create queries. It installs a DirectListParser that reads a
 * JSON array of LorvevioSubscriptionWrap, with custom deserializers for the platform and channel
 * objects nested in each entry.
 */
package com.lorvevio.pushnotifications.requests;

import com.lorvevio.core.parser.DirectListParser;
import com.lorvevio.core.query.ListEntityQuery;
import com.lorvevio.pushnotifications.deserializers.NotificationChannelDeserializer;
import com.lorvevio.pushnotifications.deserializers.PlatformDeserializer;
import com.lorvevio.pushnotifications.model.LorvevioNotificationChannel;
import com.lorvevio.pushnotifications.model.LorvevioPlatform;
import com.lorvevio.pushnotifications.model.LorvevioSubscription;
import com.lorvevio.pushnotifications.model.LorvevioSubscriptionWrap;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class SubscriptionListBaseQuery extends ListEntityQuery<LorvevioSubscription> {
    public SubscriptionListBaseQuery() {
        DirectListParser<LorvevioSubscription> parser = new DirectListParser<LorvevioSubscription>(this);
        // Both adapters expect object-shaped values with a "name" member. Registering them here
        // means every subclass decodes platform and channel the same way.
        parser.putJsonTypeAdapter(LorvevioPlatform.class, new PlatformDeserializer());
        parser.putJsonTypeAdapter(LorvevioNotificationChannel.class, new NotificationChannelDeserializer());
        // The anonymous TypeToken keeps the ArrayList<LorvevioSubscriptionWrap> element type at
        // runtime, so each array entry is decoded as a wrapper.
        parser.setDeserializer(new TypeToken<ArrayList<LorvevioSubscriptionWrap>>() {}.getType());
        setParser(parser);
    }
}
