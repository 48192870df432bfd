package com.rensara.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's network and device work off the main thread, each task on its own pooled
 * thread so that one slow request does not hold up another.
 */
public class EGTurAsyncTask {
    /**
     * A cached pool starts a new thread when none is idle, so there is no limit on tasks running
     * at once.
     */
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool();
    // main-thread handler of this runner; the SDK's screens clear it when they close
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void runAsyncParallel(Runnable task) {
        mExecutor.execute(task);
    }

    /**
     * Drops the callbacks still waiting on the main-thread handler; running tasks go on.
     */
    public static void handlerRemove() {
        // A null token removes every callback and message of this handler.
        mHandler.removeCallbacksAndMessages(null);
    }
}
