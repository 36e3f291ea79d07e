/*
 * Exposes push-notification operations on events and subscriptions as factory methods, each
 * returning a query object typed as a Performer that the caller runs with perform or performAsync.
 * When the class is first initialized, its static block registers one session listener with the
 * shared session manager. Session creation, restoration and update then trigger automatic
 * subscription through SubscribeService, using the context held by LorvevioSettings. Because
 * static initializers run once per class load, the listener is added once, and only after some
 * member of this class has been used.
 */
package com.lorvevio.pushnotifications;

import android.content.Context;
import android.os.Bundle;

import com.lorvevio.auth.session.LorvevioSession;
import com.lorvevio.auth.session.LorvevioSessionManager;
import com.lorvevio.auth.session.LorvevioSessionParameters;
import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.auth.session.SessionListenerImpl;
import com.lorvevio.core.helper.Lo;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.core.server.Performer;
import com.lorvevio.pushnotifications.model.LorvevioEvent;
import com.lorvevio.pushnotifications.model.LorvevioSubscription;
import com.lorvevio.pushnotifications.requests.EventCreateQuery;
import com.lorvevio.pushnotifications.requests.EventDeleteQuery;
import com.lorvevio.pushnotifications.requests.EventGetQuery;
import com.lorvevio.pushnotifications.requests.EventPagedQuery;
import com.lorvevio.pushnotifications.requests.EventUpdateQuery;
import com.lorvevio.pushnotifications.requests.SubscriptionCreateQuery;
import com.lorvevio.pushnotifications.requests.SubscriptionDeleteQuery;
import com.lorvevio.pushnotifications.requests.SubscriptionListQuery;
import com.lorvevio.pushnotifications.services.SubscribeService;

import java.util.ArrayList;

public class LorvevioPushNotifications {

    static {
        LorvevioSessionManager.getInstance().addListener(new SessionListenerImpl() {
            @Override
            public void onSessionCreated(LorvevioSession session) {
                // A user id of 0 is treated as a session without a user, and such sessions do not
                // subscribe.
                if (session.getUserId() != 0) {
                    Lo.g("SessionListener onSessionCreated: WITH USER");

                    Context context = LorvevioSettings.getInstance().getContext();
                    SubscribeService.subscribeAutomatic(context, false);
                } else {
                    Lo.g("SessionListener onSessionCreated: WITHOUT USER");
                }
            }

            @Override
            public void onSessionRestored(LorvevioSession session) {
                // The user id comes from the manager's current parameters, not from the passed
                // session; null parameters skip subscribing.
                LorvevioSessionParameters sessionParameters = LorvevioSessionManager.getInstance().getSessionParameters();
                if (sessionParameters != null && sessionParameters.getUserId() != 0) {
                    Lo.g("SessionListener onSessionRestored WITH USER");

                    SubscribeService.subscribeAutomatic(LorvevioSettings.getInstance().getContext(), false);
                }
            }

            @Override
            public void onSessionUpdated(LorvevioSessionParameters sessionParameters) {
                Lo.g("SessionListener onSessionUpdated");
                // Subscribes on every update whatever the user id, unlike the created and restored
                // cases.
                SubscribeService.subscribeAutomatic(LorvevioSettings.getInstance().getContext(), false);
            }
        });
    }

    public static Performer<LorvevioEvent> createEvent(LorvevioEvent event) {
        return new EventCreateQuery(event);
    }

    public static Performer<ArrayList<LorvevioSubscription>> createSubscription(LorvevioSubscription subscription) {
        return new SubscriptionCreateQuery(subscription);
    }

    public static Performer<Void> deleteEvent(int id) {
        // The query gets an event built from the id alone.
        LorvevioEvent event = new LorvevioEvent(id);
        return new EventDeleteQuery(event);
    }

    public static Performer<Void> deleteEvent(LorvevioEvent event) {
        // Delegates to the id overload, so only the event's id is used, unboxed with intValue.
        return deleteEvent(event.getId().intValue());
    }

    public static Performer<Void> deleteSubscription(int subscriptionId) {
        // As with events, the subscription is built from the id alone.
        return new SubscriptionDeleteQuery(new LorvevioSubscription(Integer.valueOf(subscriptionId)));
    }

    public static Performer<LorvevioEvent> getEvent(int id) {
        LorvevioEvent event = new LorvevioEvent(id);
        return new EventGetQuery(event);
    }

    public static Performer<ArrayList<LorvevioEvent>> getEvents(
            PagedRequestBuilder pagedRequestBuilder, Bundle customParams) {
        EventPagedQuery query = new EventPagedQuery(pagedRequestBuilder);
        // customParams are set on the query as given, after it is built from the paging builder.
        query.setBundle(customParams);
        return query;
    }

    public static Performer<ArrayList<LorvevioSubscription>> getSubscriptions() {
        return new SubscriptionListQuery();
    }

    public static Performer<LorvevioEvent> updateEvent(LorvevioEvent event) {
        return new EventUpdateQuery(event);
    }
}
