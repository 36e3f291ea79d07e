package com.lorvevio.auth.session;

import android.content.Context;

import com.lorvevio.core.LogLevel;
import com.lorvevio.core.StoringMechanism;
import com.lorvevio.core.SubscribePushStrategy;
import com.lorvevio.core.exception.LorvevioRuntimeException;

/**
 * The SDK's process-wide configuration: the application's credentials, the service's API and chat
 * endpoints, logging and the push settings (kept across runs by PreferenceSettingsStorage).
 */
public class LorvevioSettings {

    private static final String DEFAULT_API_ENDPOINT = "https://api.lorvevio.example";
    private static final String DEFAULT_CHAT_ENDPOINT = "chat.lorvevio.example";
    /**
     * Loaded by name in init, so its static initializer can follow the sessions, when the push
     * module is part of the build.
     */
    private static final String PUSH_NOTIFICATIONS_CLASS = "com.lorvevio.pushnotifications.LorvevioPushNotifications";

    /**
     * Created on the first getInstance call, under its lock; there is one per process.
     */
    private static LorvevioSettings instance;

    private Context context;
    private String applicationId;
    private String authorizationKey;
    private String authorizationSecret;
    private String accountKey;

    private String apiEndpoint = DEFAULT_API_ENDPOINT;
    private String chatEndpoint = DEFAULT_CHAT_ENDPOINT;
    /**
     * Null lets the chat server choose the resource.
     */
    private String chatDefaultResource;
    private boolean autoCreateSession = true;
    private LogLevel logLevel = LogLevel.DEBUG;
    private StoringMechanism storingMechanism = StoringMechanism.UNSECURED;

    private boolean enablePushNotification = true;
    private SubscribePushStrategy subscribePushStrategy = SubscribePushStrategy.ALWAYS;
    private LorvevioSettingsStorage settingsStorage;

    private LorvevioSettings() {
    }

    public static synchronized LorvevioSettings getInstance() {
        if (instance == null) {
            instance = new LorvevioSettings();
        }
        return instance;
    }

    /**
     * Takes the application's credentials, restores the saved push settings and starts the session
     * manager, which restores a saved session. A later call takes the new values.
     */
    public void init(Context context, String appId, String authKey, String authSecret) {
        // The application context is kept, so an Activity passed in is not held by the singleton.
        this.context = context.getApplicationContext();
        this.applicationId = appId;
        this.authorizationKey = authKey;
        this.authorizationSecret = authSecret;

        // Restored before the storage is set, so restoring does not write the values back.
        LorvevioSettingsStorage storage = new PreferenceSettingsStorage(this.context);
        // On a repeat init the old storage is dropped first too, since saveSettings writes
        // whenever a storage is set.
        settingsStorage = null;
        storage.restoreSettings(this);
        settingsStorage = storage;

        LorvevioSessionManager.getInstance().init(this.context);
        // Runs after the session manager's init, as the constant's note requires.
        ClassInitializer.initClass(PUSH_NOTIFICATIONS_CLASS);
    }

    /**
     * Throws LorvevioRuntimeException until init has run.
     */
    public void checkInit() {
        // All four must be non-null; an init given a null id, key or secret still fails here.
        if (context == null || applicationId == null || authorizationKey == null || authorizationSecret == null) {
            throw new LorvevioRuntimeException("Call LorvevioSettings.getInstance().init(context, appId, authKey, authSecret) first");
        }
    }

    public String getApiEndpoint() {
        return apiEndpoint;
    }

    public String getChatDefaultResource() {
        return chatDefaultResource;
    }

    /**
     * The XMPP service domain.
     */
    public String getChatEndpoint() {
        return chatEndpoint;
    }

    public Context getContext() {
        return context;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public StoringMechanism getStoringMehanism() {
        return storingMechanism;
    }

    public SubscribePushStrategy getSubscribePushStrategy() {
        return subscribePushStrategy;
    }

    public boolean isAutoCreateSession() {
        return autoCreateSession;
    }

    public boolean isEnablePushNotification() {
        return enablePushNotification;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }

    public void setEnablePushNotification(boolean enablePushNotification) {
        this.enablePushNotification = enablePushNotification;
        // Saved only once init has set the storage; before that, only the field changes.
        saveSettings();
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setSubscribePushStrategy(SubscribePushStrategy subscribePushStrategy) {
        this.subscribePushStrategy = subscribePushStrategy;
        saveSettings();
    }

    String getApplicationId() {
        return applicationId;
    }

    String getAuthorizationKey() {
        return authorizationKey;
    }

    String getAuthorizationSecret() {
        return authorizationSecret;
    }

    /**
     * Null before the first init and while init restores, which keeps restoring from writing the
     * values back.
     */
    private void saveSettings() {
        if (settingsStorage != null) {
            settingsStorage.updateSettings(this);
        }
    }
}
