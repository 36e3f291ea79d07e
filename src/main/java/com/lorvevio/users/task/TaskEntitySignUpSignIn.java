/*
 * Runs sign-up and then sign-in as one asynchronous task. The second request starts only from the
 * first one's success callback. An error in either request ends the task through
 * completeTaskErrors, and nothing further runs.
 */
package com.lorvevio.users.task;

import android.os.Bundle;

import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.server.Performer;
import com.lorvevio.core.task.TaskAsyncEntity;
import com.lorvevio.users.LorvevioUsers;
import com.lorvevio.users.model.LorvevioUser;

/**
 * Signs the user up, then, on success, signs in with the same credentials.
 */
public class TaskEntitySignUpSignIn extends TaskAsyncEntity<LorvevioUser> {

    private final LorvevioUser user;

    public TaskEntitySignUpSignIn(LorvevioUser user) {
        this.user = user;
    }

    @Override
    public Performer performTaskAsync(EntityCallback<LorvevioUser> entityCallback) {
        setEntityCallback(entityCallback);
        setPerformer(LorvevioUsers.signUp(user), signUpCallback);
        return performer;
    }

    EntityCallback<LorvevioUser> signUpCallback = new EntityCallback<LorvevioUser>() {

        @Override
        public void onSuccess(LorvevioUser signedUp, Bundle args) {
            // Sends the original user again, not signedUp, because only the original is sure to
            // hold the password, a transient field that no reply fills in.
            setPerformer(LorvevioUsers.signIn(user), signInCallback);
        }

        @Override
        public void onError(ResponseException e) {
            completeTaskErrors(e);
        }
    };

    EntityCallback<LorvevioUser> signInCallback = new EntityCallback<LorvevioUser>() {

        @Override
        public void onSuccess(LorvevioUser signedIn, Bundle args) {
            // The caller receives the sign-in reply; the sign-up result is not passed on.
            completeTaskSuccess(signedIn, args);
        }

        @Override
        public void onError(ResponseException e) {
            completeTaskErrors(e);
        }
    };
}
