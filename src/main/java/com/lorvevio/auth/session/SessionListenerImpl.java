/*
 * Empty bodies for all six SessionListener callbacks, so a subclass overrides only the events it
 * needs; an instance left unchanged reacts to nothing when registered.
 */
package com.lorvevio.auth.session;

/**
 * A SessionListener that ignores every event; override the ones of interest.
 */
public class SessionListenerImpl implements LorvevioSessionManager.SessionListener {

    @Override
    public void onProviderSessionExpired(String provider) {
    }

    @Override
    public void onSessionCreated(LorvevioSession session) {
    }

    @Override
    public void onSessionDeleted() {
    }

    @Override
    public void onSessionExpired() {
    }

    @Override
    public void onSessionRestored(LorvevioSession session) {
    }

    @Override
    public void onSessionUpdated(LorvevioSessionParameters sessionParameters) {
    }
}
