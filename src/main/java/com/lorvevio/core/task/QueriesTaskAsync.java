/*
 * Base for asynchronous tasks that remember their running Performer, so cancel() both flags the
 * task and cancels that Performer.
 */
package com.lorvevio.core.task;

import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.server.Performer;

public abstract class QueriesTaskAsync<T> {

    protected volatile boolean canceled;
    protected volatile Performer<?> performer;

    public void cancel() {
        canceled = true;
        if (performer != null) {
            performer.cancel();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public abstract Performer performTaskAsync(EntityCallback<T> entityCallback);

    /**
     * The Performer is recorded before it starts, so a cancel during the start still reaches it.
     */
    protected <V> void setPerformer(Performer<V> performer, EntityCallback<V> oldEntityCallback) {
        this.performer = performer;
        performer.performAsync(oldEntityCallback);
    }
}
