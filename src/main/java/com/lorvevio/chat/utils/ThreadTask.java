package com.lorvevio.chat.utils;

import android.os.Bundle;

import java.util.concurrent.Executor;

public abstract class ThreadTask implements Runnable {


    /**
     * Submits itself on construction, so run may start before a subclass constructor has finished.
     */
    public ThreadTask(Bundle parameters, Executor executor) {
        executor.execute(this);
    }

    public abstract void performInAsync();

    @Override
    public void run() {
        performInAsync();
    }
}
