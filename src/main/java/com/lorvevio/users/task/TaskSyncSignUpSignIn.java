package com.lorvevio.users.task;

import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.task.TaskSync;
import com.lorvevio.users.LorvevioUsers;
import com.lorvevio.users.model.LorvevioUser;

/**
 * Signs the user up, then signs in with the same credentials, on the calling thread.
 */
public class TaskSyncSignUpSignIn extends TaskSync<LorvevioUser> {

    private final LorvevioUser user;

    public TaskSyncSignUpSignIn(LorvevioUser user) {
        this.user = user;
    }

    @Override
    public LorvevioUser execute() throws ResponseException {
        // The sign-up reply is discarded. Its exception propagates before sign-in runs.
        runPerformer(LorvevioUsers.signUp(user));
        return runPerformer(LorvevioUsers.signIn(user));
    }
}
