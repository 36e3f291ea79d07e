/*
 * Base for blocking tasks: runPerformer records the Performer and runs it on the calling thread,
 * so cancel() from another thread can flag the task and cancel the Performer.
 */
package com.lorvevio.core.task;

import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.server.Performer;

public abstract class TaskSync<Result> {

    protected volatile boolean canceled;

    protected volatile Performer<?> performer;

    public void cancel() {
        canceled = true;
        if (performer != null) {
            performer.cancel();
        }
    }

    public abstract Result execute() throws ResponseException;

    public boolean isCanceled() {
        return canceled;
    }

    protected <T> T runPerformer(Performer<T> performer) throws ResponseException {
        // Stored before perform() blocks, so a concurrent cancel() finds it.
        this.performer = performer;
        return performer.perform();
    }
}
