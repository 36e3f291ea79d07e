/*
 * Base for background work: a subclass implements performInAsync, and execute, visible only to
 * subclasses and the package, hands the task to the stored executor, whose thread then calls run
 * and so performInAsync.
 */
package com.lorvevio.chat.utils;

import android.os.Bundle;

import java.util.concurrent.Executor;

public abstract class ThreadTaskEx implements Runnable {

    protected Bundle parameters;
    protected Executor executor;

    public ThreadTaskEx(Bundle parameters, Executor executor) {
        this.parameters = parameters;
        this.executor = executor;
    }

    protected void execute(){
        executor.execute(this);
    }

    public abstract void performInAsync();

    @Override
    public void run() {
        performInAsync();
    }
}
