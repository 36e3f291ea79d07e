package com.lorvevio.pushnotifications.services;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvevio.auth.session.LorvevioSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps listeners for Lorvevio push subscription events and notifies them on the main thread
 */
public class LorvevioPushManager {
    /**
     * Handler bound to the main looper, so every listener callback runs on the UI thread whichever
     * thread called a notify method.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write set ignores duplicate adds, and listeners may add or remove themselves
     * during a notify loop because iteration walks a snapshot.
     */
    private Set<SubscribeListener> listeners = new CopyOnWriteArraySet<>();

    private static LorvevioPushManager instance;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static synchronized LorvevioPushManager getInstance() {
        if (instance == null) {
            instance = new LorvevioPushManager();
        }
        return instance;
    }

    /**
     * Add a Callback listener to this service
     *
     * @param listener to add
     */
    public void addListener(SubscribeListener listener) {
        // Null is dropped here so the notify loops never call a method on null.
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }


    /**
     * Read-only view that still reflects later adds and removes; changes must go through
     * addListener and removeListener.
     */
    public Collection<SubscribeListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }


    /**
     * Check if device is subscribed to Lorvevio push notifications
     *
     * @return true if device is subscribed for Lorvevio push notifications, otherwise - false.
     */
    public boolean isSubscribedToPushes() {
        // Both values are needed; the defaults "" and 0 make a missing key count as not
        // subscribed.
        String registrationId = PushPreferences.getInstance(LorvevioSettings.getInstance().getContext())
                .get("registration_id", "");

        int subscriptionId = PushPreferences.getInstance(LorvevioSettings.getInstance().getContext())
                .get("subscription_id", 0);

        // For example, a stored token with subscription id 0 returns false.
        return !TextUtils.isEmpty(registrationId) && (subscriptionId != 0);
    }

    void notifySubscriptionCreated() {
        // The listener set is read when the posted task runs on the main thread, not when it is
        // posted.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (SubscribeListener listener : LorvevioPushManager.this.getListeners()) {
                    listener.onSubscriptionCreated();
                }
            }
        });
    }

    void notifySubscriptionDeleted(final boolean validTokenForDelete) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (SubscribeListener listener : LorvevioPushManager.this.getListeners()) {
                    listener.onSubscriptionDeleted(validTokenForDelete);
                }
            }
        });
    }

    /**
     * SubscribeService passes -1 as errorCode when no Play Services status code applies.
     */
    void notifySubscriptionError(final Exception e, final int errorCode) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (SubscribeListener listener : LorvevioPushManager.this.getListeners()) {
                    listener.onSubscriptionError(e, errorCode);
                }
            }
        });
    }

    /**
     * Remove a callback listener from this service
     *
     * @param listener to be removed
     */
    public void removeListener(SubscribeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listener for intercepting callbacks
     */
    public interface SubscribeListener {

        /**
         * Invoke when subscription is created
         */
        void onSubscriptionCreated();

        /**
         * Invoke when subscription is deleted or error on delete occurred
         * <p>
         * validTokenForDelete is true if the subscription was deleted, otherwise false
         */
        void onSubscriptionDeleted(boolean validTokenForDelete);

        /**
         * Invoke while error on create subscription occurred
         *
         * @param ex        Exception
         * @param errorCode Error code (Google Play Services error code)
         */
        void onSubscriptionError(Exception ex, int errorCode);
    }

}
