package com.lorvevio.chat.utils;

import android.os.Bundle;

import java.util.concurrent.Executor;

public abstract class ThreadTask implements Runnable {

    protected Bundle parameters;
    protected Executor executor;

    /**
     * Only stores its arguments; nothing runs until execute() is called, so a subclass constructor
     * has finished before run may start.
     */
    public ThreadTask(Bundle parameters, Executor executor) {
        this.parameters = parameters;
        this.executor = executor;
    }

    public void execute() {
        executor.execute(this);
    }

    public abstract void performInAsync();

    @Override
    public void run() {
        performInAsync();
    }
}
