package com.dravivan.sdk.mediation.admob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread for work kept off the main thread, and a handler that posts back to the main
 * thread.
 */
final class SingleThreadExecutor {
    private static final SingleThreadExecutor INSTANCE = new SingleThreadExecutor();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AdmobAdapter-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SingleThreadExecutor() {
    }

    static SingleThreadExecutor getInstance() {
        return INSTANCE;
    }

    void execute(Runnable task) {
        worker.execute(task);
    }

    Handler getMainHandler() {
        return mainHandler;
    }
}
