/*
 * Keeps one executor per concrete task class for each direction, each with a single worker and no
 * queue. A second runnable for the same class and direction is therefore rejected, and the
 * requester gets a failure response. Backup executors are replaced once they are shut down, while
 * a restore executor, once created, is returned as is.
 */
package com.android.providers.telephony.backup.smartswitch.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executors are created lazily, one per task class for each direction, and reused until a cancel
 * shuts the backup one down.
 */
public class BnrThreadPool {
    private static final Map<Class<? extends BnrTask>, ThreadPoolExecutor> sRestoreExecutorMap
            = new HashMap<>();
    private static final Map<Class<? extends BnrTask>, ThreadPoolExecutor> sBackupExecutorMap
            = new HashMap<>();

    public static ThreadPoolExecutor getRestoreThreadPoolExecutor(BnrTask bnrTask) {
        Class<? extends BnrTask> bnrTaskClass = bnrTask.getClass();
        // The key is the runtime class, so two different subclasses never share an executor.
        ThreadPoolExecutor executor = sRestoreExecutorMap.get(bnrTaskClass);
        if (executor == null) {
            executor = createBnrExecutor(bnrTask, "restore");
            sRestoreExecutorMap.put(bnrTaskClass, executor);
        }
        return executor;
    }

    public static ThreadPoolExecutor getBackupThreadPoolExecutor(BnrTask bnrTask) {
        Class<? extends BnrTask> bnrTaskClass = bnrTask.getClass();
        ThreadPoolExecutor executor = sBackupExecutorMap.get(bnrTaskClass);
        // A shut-down executor, as left by cancelBackup, is swapped for a new one; the restore
        // lookup above checks only for null.
        if (executor == null || executor.isShutdown()) {
            executor = createBnrExecutor(bnrTask, "backup");
            sBackupExecutorMap.put(bnrTaskClass, executor);
        }
        return executor;
    }

    // Single-thread executor without queue: a task submitted while another runs is rejected
    private static ThreadPoolExecutor createBnrExecutor(BnrTask bnrTask, String prefix) {
        BnrThreadFactory threadFactory = new BnrThreadFactory(bnrTask, prefix);
        // Core size 0 with a 60 s keep-alive lets the one thread exit after a minute idle; because
        // a SynchronousQueue holds nothing, execute succeeds only if an idle thread takes the
        // handoff or the single thread can be created.
        return new ThreadPoolExecutor(
                0,
                1,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                threadFactory,
                (r, executor) -> {
                    // The rejected runnable answers through its own response broadcast with result
                    // 1, error code 6 and size 0; this also runs when execute is called on a
                    // shut-down executor.
                    if (r instanceof BnrRunnable) {
                        BnrRunnable bnrRunnable = (BnrRunnable) r;
                        Log.e(bnrRunnable.mLogTag, "backup thread is already running, skip");
                        bnrRunnable.response(1, 6, 0);
                    } else {
                        Log.e("TP/BnrThreadPool", "Not allowed BnrRunnable: " + r);
                    }
                }
        );
    }
}
