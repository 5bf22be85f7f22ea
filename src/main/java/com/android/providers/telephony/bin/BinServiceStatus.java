/*
 * Keeps one process-wide list of bin handlers in the middle of a move or restore. Changes to the
 * list happen under LOCK. isRunning first drops each entry created more than five minutes ago,
 * then reports whether any remain.
 */
package com.android.providers.telephony.bin;

import android.util.Log;

import com.android.providers.telephony.bin.binmsg.BinBaseMsg;

import java.util.ArrayList;
import java.util.Iterator;

public class BinServiceStatus {
    private static final String TAG = "TP/BinServiceStatus";
    private static BinServiceStatus sInstance;
    private final long BIN_TASK_RUNNING_TIME_LIMIT = 5 * 60 * 1000;
    private final Object LOCK = new Object();
    private ArrayList<BinBaseMsg> mRunningBinTasks = new ArrayList<BinBaseMsg>();

    private BinServiceStatus() {

    }

    /**
     * synchronized ensures that concurrent first callers create only one instance.
     */
    public static synchronized BinServiceStatus getInstance() {
        if (sInstance == null) {
            sInstance = new BinServiceStatus();
        }

        return sInstance;
    }

    public void addRunning(BinBaseMsg msg) {
        synchronized (LOCK) {
            Log.d(TAG, "add type : " + msg.getMessageType() + ", createdTime : " + msg.getCreatedTime());
            mRunningBinTasks.add(msg);
        }
    }

    public void removeRunning(BinBaseMsg msg) {
        synchronized (LOCK) {
            // ArrayList.remove matches with equals and drops only the first match, so an entry
            // added twice needs two removals. removed is false if isRunning has already pruned the
            // entry.
            boolean removed = mRunningBinTasks.remove(msg);
            Log.d(TAG, "remove type : " + msg.getMessageType() + ", createdTime : " + msg.getCreatedTime() + ", result : " + removed);
        }
    }

    public boolean isRunning() {
        synchronized (LOCK) {
            if (mRunningBinTasks.size() == 0) return false;

            // Tasks running longer than the limit are treated as stale and dropped
            long timeout = System.currentTimeMillis() - BIN_TASK_RUNNING_TIME_LIMIT;
            Iterator<BinBaseMsg> it = mRunningBinTasks.iterator();

            while (it.hasNext()) {
                BinBaseMsg msg = it.next();
                // The limit is 300000 ms. Example: at now = 1000000 the cutoff is 700000, so a
                // task created at 650000 is dropped and one created at 800000 stays.
                if (msg.getCreatedTime() < timeout) {
                    Log.e(TAG, "force delete type : " + msg.getMessageType() + " createdTime : " + msg.getCreatedTime());
                    it.remove();
                }
            }

            return (mRunningBinTasks.size() > 0);
        }
    }
}
