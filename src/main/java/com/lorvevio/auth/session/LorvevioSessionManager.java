/*
 * Keeps the single active session and its login parameters, saves both through saver objects, and
 * tells registered listeners about changes. init must run first: it builds the savers from a
 * Context and restores any stored session and parameters, and every method that saves uses those
 * savers. Each change is stored on the calling thread, then listeners are notified by posting a
 * task to the main looper, so callbacks run later on the main thread. Listeners live in a
 * copy-on-write set, so they can be added or removed while a notification loop is running.
 */
package com.lorvevio.auth.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorvevio.core.StoringMechanism;
import com.lorvevio.core.exception.ResponseException;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LorvevioSessionManager {

    private static LorvevioSessionManager instance;
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread whatever thread
     * made the change.
     */
    static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private boolean initialized;
    /**
     * Set by setActiveSession; createActiveSession always passes true.
     */
    private boolean manuallyCreated;
    private LorvevioSession activeSession;
    private LorvevioSessionParameters sessionParameters;
    private SessionParametersSaver sessionParametersSaver;
    private SessionSaver sessionSaver;

    private Set<SessionListener> listeners = new CopyOnWriteArraySet<>();

    private LorvevioSessionManager() {

    }

    public static LorvevioSessionManager getInstance() {
        if (instance == null) {
            instance = new LorvevioSessionManager();
        }

        return instance;
    }

    /**
     * Each notify method captures its argument when called but reads the listener set only when
     * the posted task runs, so a listener added between posting and running is still called.
     */
    private void notifyProviderSessionExpired(final String provider) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : getListeners()) {
                    listener.onProviderSessionExpired(provider);
                }
            }
        });
    }

    private void notifySessionCreated(final LorvevioSession session) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : getListeners()) {
                    listener.onSessionCreated(session);
                }
            }
        });
    }

    private void notifySessionDeleted() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : getListeners()) {
                    listener.onSessionDeleted();
                }
            }
        });
    }

    private void notifySessionExpired() {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : getListeners()) {
                    listener.onSessionExpired();
                }
            }
        });
    }

    private void notifySessionRestored(final LorvevioSession session) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : getListeners()) {
                    listener.onSessionRestored(session);
                }
            }
        });
    }

    private void notifySessionUpdated(final LorvevioSessionParameters sessionParameters) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : getListeners()) {
                    listener.onSessionUpdated(sessionParameters);
                }
            }
        });
    }

    /**
     * Null is ignored, and adding a listener that is already present has no effect because the
     * store is a set.
     */
    public void addListener(SessionListener listener) {
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    /**
     * Builds a session holding only a token and an expiry (userId 0, other fields null), marks it
     * as manually created, saves it and posts onSessionCreated; init must already have run so the
     * saver exists.
     */
    public void createActiveSession(String token, Date tokenExpDate) {
        LorvevioSession session = new LorvevioSession();
        session.setToken(token);
        session.setTokenExpirationDate(tokenExpDate);

        setActiveSession(session, true);
    }

    /**
     * Clears the session in memory and in storage, then posts onSessionDeleted; the stored
     * parameters are kept until deleteSessionParameters is called.
     */
    void deleteActiveSession() {
        this.activeSession = null;
        sessionSaver.clear();
        notifySessionDeleted();
    }

    /**
     * Unlike deleteActiveSession, this sends no listener notification.
     */
    void deleteSessionParameters() {
        this.sessionParameters = null;
        sessionParametersSaver.clear();
    }

    public LorvevioSession getActiveSession() {
        return activeSession;
    }

    /**
     * Returns a read-only view of the live set, not a copy.
     */
    public Collection<SessionListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    public LorvevioSessionParameters getSessionParameters() {
        return sessionParameters;
    }

    public String getToken() {
        return activeSession == null ? null : activeSession.getToken();
    }

    public Date getTokenExpirationDate() {
        return activeSession == null ? null : activeSession.getTokenExpirationDate();
    }

    /**
     * The exception itself is not used; onProviderSessionExpired is posted, with that provider,
     * only when the stored parameters name a non-empty social provider.
     */
    void handleAuthDataError(ResponseException e) {
        if (sessionParameters != null && !TextUtils.isEmpty(sessionParameters.getSocialProvider())) {
            notifyProviderSessionExpired(sessionParameters.getSocialProvider());
        }
    }

    /**
     * Runs only once, so later calls return at once even with a different Context. The parameter
     * saver is told whether the settings choose the SECURED storing mechanism, and
     * onSessionRestored is posted only if a session was stored.
     */
    public void init(Context context) {
        if (initialized) return;

        sessionSaver = new LorvevioSessionSaver(context);
        activeSession = sessionSaver.restore();

        sessionParametersSaver = new LorvevioSessionParametersSaver(context, StoringMechanism.SECURED.equals(LorvevioSettings.getInstance().getStoringMehanism()));
        sessionParameters = sessionParametersSaver.restore();

        initialized = true;

        if (activeSession != null) {
            notifySessionRestored(activeSession);
        }
    }

    public boolean isManuallyCreated() {
        return manuallyCreated;
    }

    /**
     * Each call that finds a session with a missing or past-due token posts onSessionExpired
     * again, and the session is kept, not cleared.
     */
    public boolean isValidActiveSession() {
        if (activeSession != null) {
            if (!activeSession.isValidToken()) {
                notifySessionExpired();
            }
        }
        return activeSession != null && activeSession.isValidToken();
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    /**
     * Saves the session and posts onSessionCreated even when it is null.
     */
    void setActiveSession(LorvevioSession session, boolean isCreatedManually) {
        manuallyCreated = isCreatedManually;
        activeSession = session;
        sessionSaver.save(activeSession);
        notifySessionCreated(activeSession);
    }

    /**
     * Stores even a null value; listeners get onSessionUpdated only when an active session and
     * non-null parameters both exist.
     */
    void setSessionParameters(LorvevioSessionParameters sessionParameters) {
        this.sessionParameters = sessionParameters;
        sessionParametersSaver.save(sessionParameters);

        if (this.activeSession != null && sessionParameters != null) {
            notifySessionUpdated(sessionParameters);
        }
    }

    /**
     * This and setTokenExpirationDate change the current session in place and save it; they do
     * nothing when no session is active and notify no listener.
     */
    void setToken(String token) {
        if (activeSession != null) {
            activeSession.setToken(token);
            sessionSaver.save(activeSession);
        }
    }

    void setTokenExpirationDate(Date expirationDate) {
        if (activeSession != null) {
            activeSession.setTokenExpirationDate(expirationDate);
            sessionSaver.save(activeSession);
        }
    }

    /**
     * All callbacks arrive on the main thread through HANDLER.
     */
    public interface SessionListener {

        void onProviderSessionExpired(String provider);

        void onSessionCreated(LorvevioSession session);

        void onSessionDeleted();

        void onSessionExpired();

        void onSessionRestored(LorvevioSession session);

        void onSessionUpdated(LorvevioSessionParameters sessionParameters);
    }
}
