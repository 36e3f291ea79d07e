/*
 * Exercises the push notifications facade, with each test signed in first so that every request
 * carries a session. One test takes an event through create, read, update, list and delete. It
 * checks that the message, user ids, environment and type come back as set, and that a deleted
 * event answers 404. The other test creates a GCM subscription for a device, finds it in the list,
 * deletes it and then sees an empty list. Every call's result is awaited through CloudCalls before
 * the next step, so the steps run strictly in order.
 */
package com.lorvevio.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvevio.CloudCalls;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.StringifyArrayList;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.pushnotifications.model.LorvevioEnvironment;
import com.lorvevio.pushnotifications.model.LorvevioEvent;
import com.lorvevio.pushnotifications.model.LorvevioNotificationChannel;
import com.lorvevio.pushnotifications.model.LorvevioNotificationType;
import com.lorvevio.pushnotifications.model.LorvevioSubscription;
import com.lorvevio.users.LorvevioUsers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The push notifications facade against the cloud stand-in, as the signed-in staff3. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushNotificationsTest {

    @Before
    public void setUp() throws ResponseException {
        // init comes first because the sign-in below and every facade call in the tests depend on
        // it.
        CloudCalls.init();
        // The subscription test relies on this user having no other subscriptions, since it
        // compares get(0) and expects an empty list after the delete.
        CloudCalls.await(LorvevioUsers.signIn("staff3", "YOUR_USER_PASSWORD"));
    }

    @Test
    public void anEventIsCreatedWithAMessageAndUserIdsAndReadBack() throws ResponseException {
        // as the app's RTCSessionManager sends a call push
        LorvevioEvent event = callPush();
        // The message is a JSON string shaped like a call push; the test only checks that it is
        // stored and returned verbatim.
        event.setMessage("{\"message\":\"Call notification\",\"VOIPCall\":\"1\"}");
        // Only the id of the created event is kept, so the read below goes back to the server
        // instead of reusing the create response.
        int id = CloudCalls.await(LorvevioPushNotifications.createEvent(event)).getId();

        LorvevioEvent read = CloudCalls.await(LorvevioPushNotifications.getEvent(id));
        assertEquals(event.getMessage(), read.getMessage());
        // This uses List equality, so order matters: 1001 then 1002, as set in callPush.
        assertEquals(Arrays.asList(1001, 1002), read.getUserIds());
        assertEquals(LorvevioEnvironment.PRODUCTION, read.getEnvironment());
        assertEquals(LorvevioNotificationType.PUSH, read.getNotificationType());

        // The update is made on the event read back, so it carries the id returned by the server.
        read.setMessage("Call ended");
        CloudCalls.await(LorvevioPushNotifications.updateEvent(read));
        // Page 1 of up to 50 events, with null as the second argument. The assertion takes the
        // last entry, so it assumes the updated event is listed last on this page.
        ArrayList<LorvevioEvent> events = CloudCalls.await(LorvevioPushNotifications.getEvents(new PagedRequestBuilder(1, 50), null));
        assertEquals("Call ended", events.get(events.size() - 1).getMessage());

        // After the delete, a read by the same id must fail with HTTP 404 rather than return the
        // old event.
        CloudCalls.await(LorvevioPushNotifications.deleteEvent(read));
        assertEquals(404, CloudCalls.refused(LorvevioPushNotifications.getEvent(id)).getHttpStatusCode());
    }

    @Test
    public void aSubscriptionIsCreatedAndDeleted() throws ResponseException {
        // The created subscription is expected to report this same GCM channel.
        LorvevioSubscription subscription = new LorvevioSubscription(LorvevioNotificationChannel.GCM);
        subscription.setRegistrationID("fcm-token");
        subscription.setDeviceUdid("device-1");
        subscription.setEnvironment(LorvevioEnvironment.DEVELOPMENT);
        // createSubscription answers with a list; its first element is taken as the subscription
        // just created.
        LorvevioSubscription created = CloudCalls.await(LorvevioPushNotifications.createSubscription(subscription)).get(0);
        // The device UDID set on the request comes back as the id of the subscription's device.
        assertEquals("device-1", created.getDevice().getId());
        assertEquals(LorvevioNotificationChannel.GCM, created.getNotificationChannel());
        assertEquals(created.getId(), CloudCalls.await(LorvevioPushNotifications.getSubscriptions()).get(0).getId());

        CloudCalls.await(LorvevioPushNotifications.deleteSubscription(created.getId()));
        // An empty list after deleting by id holds only if the signed-in user had no other
        // subscription.
        assertTrue(CloudCalls.await(LorvevioPushNotifications.getSubscriptions()).isEmpty());
    }

    /**
     * Builds the fields a call push shares: two recipients, the production environment and the
     * PUSH type. The caller sets the message.
     */
    private static LorvevioEvent callPush() {
        LorvevioEvent event = new LorvevioEvent();
        event.setUserIds(new StringifyArrayList<>(Arrays.asList(1001, 1002)));
        event.setEnvironment(LorvevioEnvironment.PRODUCTION);
        event.setNotificationType(LorvevioNotificationType.PUSH);
        return event;
    }
}
