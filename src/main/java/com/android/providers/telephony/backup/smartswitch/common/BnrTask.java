/*
 * Base for one kind of backup or restore job. Each instance takes a backup and a restore executor
 * that are shared by every instance of the same concrete class. Runnables are handed to these
 * executors through executeBackup and executeRestore. cancelBackup shuts the backup executor down
 * and lets the subclass release its resources, and the next instance of that class then gets a
 * fresh backup executor from the pool.
 */
package com.android.providers.telephony.backup.smartswitch.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.providers.telephony.backup.smartswitch.FileShareHelperWrapper;
import com.android.providers.telephony.backup.utils.BnRFileUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class BnrTask {
    protected Context mContext;
    /**
     * getLogTagName() is called during base-class initialization, before subclass fields are
     * assigned.
     */
    protected final String mLogTag = "TP/" + getLogTagName();

    private final ExecutorService mBackupExecutor;
    private final ThreadPoolExecutor mRestoreExecutor;

    public BnrTask(Context context) {
        mBackupExecutor = BnrThreadPool.getBackupThreadPoolExecutor(this);
        mRestoreExecutor = BnrThreadPool.getRestoreThreadPoolExecutor(this);
        mContext = context;
    }

    public final void executeBackup(BnrRunnable bnrRunnable) {
        mBackupExecutor.execute(bnrRunnable);
    }

    public final void cancelBackup(Intent intent) {
        // shutdownNow interrupts a running backup; this instance keeps the shut-down executor, so
        // a later executeBackup on it goes to the pool's rejection handler.
        mBackupExecutor.shutdownNow();
        cleanUpBackupResource(intent);
    }

    /**
     * Builds the path the same way as BnrRunnable.getSavePath, but gets the URIs from the intent
     * through the static helper instead of a helper instance.
     */
    protected String getSavePath(Intent intent) {
        List<Uri> pathUris = FileShareHelperWrapper.getPathUris(mContext, intent);
        return BnRFileUtil.getBnrFilePath(mContext, pathUris, intent.getStringExtra("SAVE_PATH"),
                intent.getAction());
    }

    public final void executeRestore(BnrRunnable bnrRunnable) {
        mRestoreExecutor.execute(bnrRunnable);
    }

    protected abstract void cleanUpBackupResource(Intent intent);

    public abstract String getLogTagName();

    public abstract void doTask(Intent intent);
}
