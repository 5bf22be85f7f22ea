/*
 * Creates the worker threads for the pool executors. Each thread's name is built from the task's
 * log tag name, the direction prefix and a counter starting at 1. An uncaught exception is logged
 * and its stack trace printed by the handler set here.
 */
package com.android.providers.telephony.backup.smartswitch.common;

import android.util.Log;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class BnrThreadFactory implements ThreadFactory {
    /**
     * The counter belongs to one factory, and each new executor gets a new factory, so numbering
     * restarts at 1 whenever an executor is recreated.
     */
    private final AtomicInteger mThreadNumber = new AtomicInteger(1);
    private final String mNamePrefix;
    private final String mLogTag;

    BnrThreadFactory(BnrTask task, String prefix) {
        mLogTag = task.getLogTagName();
        // Example: tag name Foo with prefix backup gives thread names Foo-backup-t-1, then
        // Foo-backup-t-2.
        mNamePrefix = task.getLogTagName() + "-" + prefix + "-t-";
    }

    @Override
    public Thread newThread(Runnable r) {
        String threadName = mNamePrefix + mThreadNumber.getAndIncrement();
        Thread t = new Thread(r, threadName);
        t.setUncaughtExceptionHandler((thread, throwable) -> {
            Log.e(mLogTag, "exception occurred in bnr thread");
            throwable.printStackTrace();
        });
        return t;
    }
}
