package com.quanozo.saassdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One pool of background threads, and the main thread.
 */
class AppExecutors {
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppExecutors() {

    }

    static void execute(Runnable runnable) {
        background.execute(runnable);
    }

    static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    static void runOnWorkerThread(Runnable runnable) {
        background.execute(runnable);
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
