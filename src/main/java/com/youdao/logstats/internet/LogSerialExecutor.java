/*
 * Wraps a single-thread executor so upload tasks never overlap.
 */
package com.youdao.logstats.internet;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs its tasks one at a time, in the order they were handed in, on one background thread.
 */
public class LogSerialExecutor implements Executor {

    /**
     * A daemon thread does not keep the JVM from exiting; if a task throws, the pool makes a
     * replacement thread from this same factory.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "logUploader");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
