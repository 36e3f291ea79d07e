/*
 * Runs subscribe and unsubscribe requests as queued background work: the static entry points
 * enqueue an intent carrying a boolean flag, and onHandleWork reads that flag and branches.
 * Subscribing checks stored state and Play services, reads the sender id and environment from
 * manifest meta-data, gets a token from a TokenProvider and creates a server subscription, then
 * saves the token, sender, type and subscription id in PushPreferences. Unsubscribing deletes the
 * token, clears those preferences and deletes the server subscription. Results reach listeners
 * through LorvevioPushManager, and failed attempts are handed to SubscribeTaskManager, which later
 * enqueues the same request again.
 */
package com.lorvevio.pushnotifications.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.core.SubscribePushStrategy;
import com.lorvevio.core.exception.LorvevioRuntimeException;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.Lo;
import com.lorvevio.core.helper.Utils;
import com.lorvevio.pushnotifications.LorvevioPushNotifications;
import com.lorvevio.pushnotifications.model.LorvevioEnvironment;
import com.lorvevio.pushnotifications.model.LorvevioNotificationChannel;
import com.lorvevio.pushnotifications.model.LorvevioSubscription;
import com.lorvevio.pushnotifications.services.tokens.TokenProvider;
import com.lorvevio.pushnotifications.services.tokens.TokenProviderBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This service subscribes and unsubscribes the device for Lorvevio push notifications.
 */

public class SubscribeService extends JobIntentService {
    private static final String TAG = SubscribeService.class.getSimpleName() + ": ";

    /**
     * Filled by loadMetaData during a subscribe pass; createSubscription reads the senderId field,
     * not a parameter, when it saves the registration.
     */
    private LorvevioEnvironment environment;
    private boolean subscribeRequested;
    private String senderId;
    private PushType messagingType;
    public enum PushType {
        FCM
    }

    private TokenProvider createClient(PushType typeCM) {
        TokenProviderBuilder providerBuilder = new TokenProviderBuilder();
        return providerBuilder.build();
    }

    /**
     * Zero is the default unsubscribe reads when no id was stored, so it means there is no server
     * subscription; in that case listeners get no callback.
     */
    private void deleteSubscription(int subscriptionId) {
        try {
            if (subscriptionId != 0) {
                LorvevioPushNotifications.deleteSubscription(subscriptionId).perform();
                Lo.g(TAG + "Subscription successfully deleted from Lorvevio");
                LorvevioPushManager.getInstance().notifySubscriptionDeleted(true);
            } else {
                Lo.g(TAG + "No subscription for this device");
            }
        } catch (ResponseException e) {
            Lo.g("Unable delete subscription from Lorvevio " + e);
            LorvevioPushManager.getInstance().notifySubscriptionDeleted(false);
        }
    }

    private static void clearRegistrationId(Context context) {
        PushPreferences.getInstance(context).remove("registration_id");
    }

    /**
     * Automatically subscribe to Lorvevio push notifications service
     *
     * @param context to be used
     */
    public static void subscribeAutomatic(Context context, boolean clearRegistrationId) {
        Lo.g(TAG + "subscribeToPushesAutomatic");

        // Only ALWAYS subscribes here, whereas subscribeToPushes rejects only NEVER, so other
        // strategies can still subscribe by calling it directly.
        if (LorvevioSettings.getInstance().getSubscribePushStrategy() == SubscribePushStrategy.ALWAYS) {
            subscribeToPushes(context, clearRegistrationId);
        } else {
            Lo.g(TAG + "AutoSubscribe disabled");
        }
    }

    private void readExtras(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            // Both entry points store the flag as a Boolean extra; an intent without extras leaves
            // the field at its current value.
            subscribeRequested = (Boolean) intent.getSerializableExtra("extraSubscribe");
        }
    }

    private void registerDevice(PushType typeCM, String senderId, LorvevioEnvironment environment) {
        String regToken = null;

        try {
            TokenProvider tokenProvider = createClient(typeCM);
            // regToken stays null if getToken throws, so the emptiness check below also covers the
            // failure path and no subscription is created.
            regToken = tokenProvider.getToken(senderId);
        } catch (IOException ioex) {
            LorvevioPushManager.getInstance().notifySubscriptionError(ioex, -1);
            Lo.g(TAG + "getCloudMessageToken error: " + ioex.getMessage());

            // For example, an IOException whose message contains INVALID_SENDER is reported but
            // not retried, while one with no message is retried.
            if (shouldRetry(ioex)) {
                scheduleRetry("extraSubscribeTask");
            }
        }

        if (TextUtils.isEmpty(regToken)) {
            Lo.g(TAG + "Device wasn't registered in " + typeCM);
        } else {
            Lo.g(TAG + "Device registered in " + typeCM + ", regId=" + regToken);
            createSubscription(regToken, typeCM, environment);
        }
    }

    private void createSubscription(final String regToken, final PushType typeCM, LorvevioEnvironment environment) {
        LorvevioSubscription subscription = new LorvevioSubscription();
        subscription.setNotificationChannel(LorvevioNotificationChannel.GCM);
        String deviceId = Utils.generateDeviceId(this);
        subscription.setDeviceUdid(deviceId);
        subscription.setRegistrationID(regToken);
        subscription.setEnvironment(environment);

        try {
            // The id kept is that of the last returned subscription whose device id equals this
            // device's generated id; it stays 0 if none matches.
            ArrayList<LorvevioSubscription> pushSubscriptions = LorvevioPushNotifications.createSubscription(subscription).perform();

            int subscriptionId = 0;
            for (LorvevioSubscription pushSubscription : pushSubscriptions) {
                if (pushSubscription.getDevice().getId().equals(deviceId)) {
                    subscriptionId = pushSubscription.getId();
                }
            }

            // A subscription id of 0 still stores the token, so isSubscribed becomes true while
            // LorvevioPushManager.isSubscribedToPushes stays false.
            saveRegistration(regToken, senderId, typeCM, subscriptionId);

            LorvevioPushManager.getInstance().notifySubscriptionCreated();
            Lo.g(TAG + "Successfully subscribed for Lorvevio push messages");
        } catch (ResponseException e) {
            Lo.g(TAG + "Not subscribed for Lorvevio push messages" + e);
            LorvevioPushManager.getInstance().notifySubscriptionError(e, -1);
            // Nothing is saved on this path, so the retry finds no registration id and fetches a
            // token again.
            scheduleRetry("extraSubscribeTask");
        }
    }

    private void saveRegistration(String regToken, String senderId,
                                  PushType typeCM, int subscriptionId) {
        PushPreferences.getInstance(this).put("registration_id", regToken);
        PushPreferences.getInstance(this).put("sender_id", senderId);
        PushPreferences.getInstance(this).put("registration_type_cm", typeCM);
        PushPreferences.getInstance(this).put("subscription_id", subscriptionId);
    }

    /**
     * When Play services are unavailable, the raw status code goes to listeners as errorCode;
     * other errors in this class use -1.
     */
    private boolean checkPlayServices() {
        boolean isPlayServiceAvailable = PlayServicesUtils.isPlayServicesAvailable(this);

        if (!isPlayServiceAvailable) {
            int resultCode = PlayServicesUtils.getPlayServicesStatus(this);
            Lo.g(TAG + "Google Play services exception");
            LorvevioPushManager.getInstance().notifySubscriptionError(new ResponseException("Google Play services exception"), resultCode);
        }

        return isPlayServiceAvailable;
    }

    /**
     * Preferences are cleared only after deleteToken succeeds; on IOException the stored
     * registration is kept, so the scheduled unsubscribe retry still passes isSubscribed.
     */
    private boolean unregisterToken(PushType typeCM, String senderId) {
        boolean success = false;

        TokenProvider tokenProvider = null;
        try {
            tokenProvider = createClient(typeCM);
            tokenProvider.deleteToken(senderId);

            Lo.g(TAG + "delete Token " + typeCM + " successful! Device unsubscribed from pushes");
            success = true;

            clearPreferences();
        } catch (IOException ioex) {
            Lo.g(TAG + "get CloudMessageToken error: " + ioex.getMessage());

            scheduleRetry("extraUnSubscribeTask");
        }
        return success;
    }

    // An invalid sender id won't be fixed by retrying
    private boolean shouldRetry(IOException exception) {
        String message = exception.getMessage();
        return message == null || !message.contains("INVALID_SENDER");
    }

    private boolean isFcmType(String typeCM) {
        return TextUtils.equals(typeCM, PushType.FCM.toString());
    }

    /**
     * loadMetaData always passes "FCM" as the type, so what decides the result there is a
     * non-empty sender id and an environment whose lowercased name matches DEVELOPMENT or
     * PRODUCTION.
     */
    private boolean isValidMetaData(String typeCM, String senderId, String environment) {
        return !TextUtils.isEmpty(typeCM)
                && !TextUtils.isEmpty(senderId)
                && !TextUtils.isEmpty(environment)
                && isFcmType(typeCM)
                && isValidEnvironment(environment);
    }

    /**
     * A stored registration id skips the whole flow; subscribeToPushes with newTokenRequired
     * removes that id first to force a new registration.
     */
    private void subscribe() {
        if (!isSubscribed()) {
            if (checkPlayServices()) {
                registerWithMetaData();
            } else {
                // Unavailable Play services are retried through the scheduler, in addition to the
                // error that checkPlayServices reports.
                scheduleRetry("extraSubscribeTask");
                return;
            }
        } else {
            Lo.g(TAG + "subscribed already");
        }
    }

    private boolean loadMetaData(Context context) {
        try {
            // Reads the application's manifest meta-data; a missing bundle or invalid values
            // return false and leave the fields unchanged.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) return false;

            String typeCM = PushType.FCM.toString();
            String senderId = bundle.getString("com.lorvevio.pushnotifications.SENDER_ID");
            String environment = bundle.getString("com.lorvevio.pushnotifications.ENVIRONMENT");

            if (!isValidMetaData(typeCM, senderId, environment)) return false;

            messagingType = PushType.valueOf(typeCM);
            this.senderId = senderId;
            // Locale.ENGLISH keeps the case conversion independent of the device locale, so for
            // example the Turkish dotless i cannot break valueOf.
            this.environment = LorvevioEnvironment.valueOf(environment.toUpperCase(Locale.ENGLISH));

            Lo.g(TAG + " get settings from meta-data: typeCM=" + messagingType + ", senderId=" + this.senderId + ", lorvevioEnvironment=" + this.environment);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            Lo.g(TAG + "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }

        return false;
    }

    private boolean isValidEnvironment(String environment) {
        return TextUtils.equals(environment.toLowerCase(Locale.ENGLISH), LorvevioEnvironment.DEVELOPMENT.toString()) ||
                TextUtils.equals(environment.toLowerCase(Locale.ENGLISH), LorvevioEnvironment.PRODUCTION.toString());
    }

    private void scheduleRetry(String extra) {
        Lo.g(TAG + "startSchedulerTask");
        SubscribeTaskManager.scheduleTask(this, extra);
    }

    /**
     * Only the registration id is checked, so the stored subscription id does not affect this
     * result.
     */
    private boolean isSubscribed() {
        return !TextUtils.isEmpty(getRegistrationId());
    }

    private String getRegistrationId() {
        return PushPreferences.getInstance(this).get("registration_id", "");
    }

    private void registerWithMetaData() {
        if (loadMetaData(this)) {
            registerDevice(messagingType, senderId, environment);
        } else {
            Lo.g(TAG + "Your meta-data are not set, auto push subscribe unable");
            LorvevioPushManager.getInstance().notifySubscriptionError(new LorvevioRuntimeException("Your meta-data are not set, auto push subscribe unable"), -1);
        }
    }



    private void unsubscribe() {
        if (isSubscribed()) {
            String senderId = PushPreferences.getInstance(this).get("sender_id", "");
            // saveRegistration stored the enum's string form, so valueOf turns it back into a
            // PushType.
            PushType typeCM = PushType.valueOf(PushPreferences.getInstance(this).get("registration_type_cm", ""));
            int subscriptionId = PushPreferences.getInstance(this).get("subscription_id", 0);

            Lo.g(TAG + "unsubscribe with senderId=" + senderId + ", typeCM=" + typeCM);
            // The server subscription is deleted only after the token is gone; a failed token
            // deletion reports false and leaves the scheduled retry to repeat the whole
            // unsubscribe.
            if (unregisterToken(typeCM, senderId)) {
                deleteSubscription(subscriptionId);
            } else {
                LorvevioPushManager.getInstance().notifySubscriptionDeleted(false);
            }
        } else {
            Lo.g(TAG + "you are not subscribed");
        }
    }

    private void clearPreferences() {
        PushPreferences.getInstance(this).remove("registration_id");
        PushPreferences.getInstance(this).remove("sender_id");
        PushPreferences.getInstance(this).remove("registration_type_cm");
        PushPreferences.getInstance(this).remove("subscription_id");
    }

    /**
     * Subscribe for Lorvevio push notifications
     *
     * @param context          to be used
     * @param newTokenRequired flag showing should be requested new token or not
     */
    public static void subscribeToPushes(Context context, boolean newTokenRequired) {
        // NEVER blocks both direct and automatic subscribe requests; unSubscribeFromPushes has no
        // such check.
        if (LorvevioSettings.getInstance().getSubscribePushStrategy() == SubscribePushStrategy.NEVER) {
            Lo.g(TAG + "Subscribe disabled");
            return;
        }

        if (newTokenRequired) {
            // Removing only the registration id makes isSubscribed false, so the queued work
            // requests a new token and subscription.
            clearRegistrationId(context);
        }

        Intent intent = new Intent(context, SubscribeService.class);
        intent.putExtra("extraSubscribe", true);
        // JobIntentService needs the same job id for every enqueue of one service class, which is
        // why both entry points use 1500.
        enqueueWork(context, SubscribeService.class, 1500, intent);
    }

    /**
     * Unsubscribe for Lorvevio push notifications
     *
     * @param context to be used
     */
    public static void unSubscribeFromPushes(Context context) {
        Intent intent = new Intent(context, SubscribeService.class);
        intent.putExtra("extraSubscribe", false);
        enqueueWork(context, SubscribeService.class, 1500, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Lo.g(TAG + "SubscribeService created");
    }

    @Override
    public void onDestroy() {
        Lo.g(TAG + "Service onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        readExtras(intent);

        String whatToDo = subscribeRequested ? "register to " : "unregister from ";
        Lo.g(TAG + "onHandleIntent start: " + whatToDo + "pushes");

        // onHandleWork runs off the main thread, so the blocking token and server calls in both
        // branches are allowed here.
        if (subscribeRequested) {
            subscribe();
        } else {
            unsubscribe();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Lo.g(TAG + "Service onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}
