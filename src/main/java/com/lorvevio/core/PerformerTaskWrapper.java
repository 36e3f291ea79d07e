/*
 * Adapts a synchronous task and an asynchronous task into one Performer. perform and performAsync
 * each record which path ran before starting it, and cancel and isCanceled use that record to
 * reach the right task. convertTo hands this wrapper to a PerformProcessor.
 */
package com.lorvevio.core;

import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.server.Performer;
import com.lorvevio.core.task.TaskAsyncEntity;
import com.lorvevio.core.task.TaskSync;

public class PerformerTaskWrapper<T> implements Performer<T> {
    private TaskSync<T> taskSync;
    private TaskAsyncEntity<T> taskAsync;
    /**
     * Volatile so a cancel from another thread sees the latest path. It starts at 0, which matches
     * neither constant, so before any run cancel and isCanceled go to the async task.
     */
    private volatile int executedType;
    public static final int SYNC_TYPE_EXECUTED = 1;
    public static final int ASYNC_TYPE_EXECUTED = 2;

    public PerformerTaskWrapper(TaskSync<T> taskSync, TaskAsyncEntity<T> taskAsync) {
        this.taskSync = taskSync;
        this.taskAsync = taskAsync;
    }

    @Override
    public T perform() throws ResponseException {
        executedType = SYNC_TYPE_EXECUTED;
        return taskSync.execute();
    }

    @Override
    public void performAsync(EntityCallback<T> entityCallback) {
        executedType = ASYNC_TYPE_EXECUTED;
        taskAsync.setEntityCallback(entityCallback);
        taskAsync.performTaskAsync(entityCallback);
    }

    @Override
    public void cancel() {
        if (SYNC_TYPE_EXECUTED == executedType) {
            taskSync.cancel();
        } else {
            taskAsync.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        if (SYNC_TYPE_EXECUTED == executedType) {
            return taskSync.isCanceled();
        } else {
            return taskAsync.isCanceled();
        }
    }

    @Override
    public <R> R convertTo(PerformProcessor<?> processor) {
        // Unchecked cast: R is whatever the caller expects, and a mismatch shows up as
        // ClassCastException where the result is used.
        return (R) processor.process(this);
    }
}
