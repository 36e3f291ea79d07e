/*
 * Covers two device-side push paths under Robolectric. The first runs the subscribe work item
 * directly on SubscribeService. With no Google Play services available, it expects exactly one
 * subscription error through LorvevioPushManager's listener, no local subscribed state and no
 * subscription on the server. The second hands a data-only FCM message to FcmPushListenerService
 * and expects one local broadcast carrying the message, dialog id and user id. Both idle the main
 * looper before asserting, so anything posted to it, such as the local broadcast, has run.
 */
package com.lorvevio.pushnotifications.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvevio.CloudCalls;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.pushnotifications.LorvevioPushNotifications;
import com.lorvevio.pushnotifications.PushKeys;
import com.lorvevio.pushnotifications.services.fcm.FcmPushListenerService;
import com.lorvevio.users.LorvevioUsers;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The device's push subscription, where Play services give no token, and an incoming push. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushServicesTest {

    @Test
    public void withoutPlayServicesTheSubscriptionFailsAndNothingIsSubscribed() throws ResponseException {
        // Only this test signs in, because only the subscription path reaches the server.
        CloudCalls.init();
        CloudCalls.await(LorvevioUsers.signIn("staff3", "YOUR_USER_PASSWORD"));
        // The listener adds one entry per onSubscriptionError call, so the number of errors can be
        // asserted.
        final List<Exception> errors = new ArrayList<>();
        // Only the error callback records anything; the created and deleted callbacks are not
        // tracked.
        LorvevioPushManager.SubscribeListener listener = new LorvevioPushManager.SubscribeListener() {
            @Override
            public void onSubscriptionCreated() {
            }

            @Override
            public void onSubscriptionDeleted(boolean validTokenForDelete) {
            }

            @Override
            public void onSubscriptionError(Exception ex, int errorCode) {
                errors.add(ex);
            }
        };
        // The listener is registered on the shared singleton before the work runs and removed
        // afterwards, so later tests do not receive its callbacks.
        LorvevioPushManager.getInstance().addListener(listener);

        // the work that SubscribeService.subscribeToPushes enqueues
        Robolectric.setupService(SubscribeService.class).onHandleWork(new Intent().putExtra("extraSubscribe", true));
        // Lets anything the service posted to the main looper run while the listener is still
        // registered; removing the listener first could miss a posted error.
        shadowOf(Looper.getMainLooper()).idle();
        LorvevioPushManager.getInstance().removeListener(listener);

        // Exactly one error is expected. The errorCode is ignored and only the exception message
        // is checked.
        assertEquals(1, errors.size());
        assertEquals("Google Play services exception", errors.get(0).getMessage());
        // Both the manager's local state and the server's subscription list must show that nothing
        // was subscribed.
        assertFalse(LorvevioPushManager.getInstance().isSubscribedToPushes());
        assertTrue(CloudCalls.await(LorvevioPushNotifications.getSubscriptions()).isEmpty());
    }

    @Test
    public void anIncomingPushIsBroadcastToTheApp() {
        // Collects the intents broadcast for PushKeys.newPushEvent, the only action this receiver
        // is registered for.
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(PushKeys.newPushEvent));
        // The raw data keys carried by the FCM message; the service passes each value on under the
        // matching PushKeys extra checked below.
        Bundle data = new Bundle();
        data.putString("message", "Room 101 needs towels");
        data.putString("dialog_id", "d-7");
        data.putString("user_id", "1002");

        // The RemoteMessage is built straight from the bundle, so it carries data only.
        Robolectric.setupService(FcmPushListenerService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast must arrive for one push; a second would fail this count.
        assertEquals(1, received.size());
        assertEquals("Room 101 needs towels", received.get(0).getStringExtra(PushKeys.message));
        assertEquals("d-7", received.get(0).getStringExtra(PushKeys.dialogId));
        assertEquals("1002", received.get(0).getStringExtra(PushKeys.userId));
    }
}
