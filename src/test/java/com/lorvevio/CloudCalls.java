package com.lorvevio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.server.Performer;

import org.robolectric.RuntimeEnvironment;

import stubs.cloud.CloudServer;

/** Runs SDK calls against the cloud stand-in the way the app does: asynchronously, on the main looper. */
public final class CloudCalls {

    /**
     * Static helpers only; no instances.
     */
    private CloudCalls() {
    }

    /** Starts the stand-in and initialises the SDK with the application's keys, as the app's CallSetting does. */
    public static void init() {
        CloudServer.start();
        LorvevioSettings.getInstance().init(RuntimeEnvironment.getApplication(), "YOUR_APP_ID", "YOUR_AUTH_KEY", "YOUR_AUTH_SECRET");
    }

    /** performAsync, then the main looper runs until the callback answers: its result, or its ResponseException thrown. */
    public static <T> T await(Performer<T> performer) throws ResponseException {
        // One-element arrays, as the anonymous callback can only capture effectively final locals.
        final Object[] outcome = new Object[1];
        final boolean[] answered = new boolean[1];
        performer.performAsync(new EntityCallback<T>() {
            @Override
            public void onSuccess(T result, Bundle params) {
                outcome[0] = result;
                answered[0] = true;
            }

            @Override
            public void onError(ResponseException e) {
                outcome[0] = e;
                answered[0] = true;
            }
        });
        // Fails after 30 s instead of hanging the test run when no callback comes.
        long deadline = System.currentTimeMillis() + 30000;
        while (!answered[0]) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No answer from the cloud stand-in");
            }
            // Callbacks are posted to the main looper and run only when it is idled. The sleep
            // gives the network threads time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the callback itself posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        if (outcome[0] instanceof ResponseException) {
            throw (ResponseException) outcome[0];
        }
        // Unchecked cast; a success with a null result returns null.
        return (T) outcome[0];
    }

    /** The ResponseException that await throws for the call; fails when the call succeeds. */
    public static ResponseException refused(Performer<?> performer) {
        try {
            await(performer);
        } catch (ResponseException e) {
            return e;
        }
        // fail() throws, so the return below is never reached.
        fail("the call succeeded");
        return null;
    }
}
