/*
 * Chooses the task implementation for an incoming intent action. The message backup and restore
 * actions go to the RCS file task and their DB variants to the DB-replace task. The message file
 * restore action goes to the XMS file task, and the four instant snapshot, restore and notice
 * actions go to the delta task. Every check is an exact, case-sensitive string comparison, tried
 * in that order. An unrecognized or null action returns null, which callers have to handle.
 */
package com.android.providers.telephony.backup.smartswitch.common;

import android.content.Context;

import com.android.providers.telephony.backup.smartswitch.dbreplace.DbReplaceBnrTask;
import com.android.providers.telephony.backup.smartswitch.delta.DeltaBnrTask;
import com.android.providers.telephony.backup.smartswitch.file.RcsFileBnrTask;
import com.android.providers.telephony.backup.smartswitch.file.XmsFileBnrTask;

public class BnrTaskFactory {
    /**
     * Each call builds a new task object, while the executors that task uses are still shared per
     * class through BnrThreadPool.
     */
    public static BnrTask createBnrTask(Context context, String action) {

        if (isRcsFileBnr(action)) {
            return new RcsFileBnrTask(context);
        } else if (isDbReplaceBnr(action)) {
            return new DbReplaceBnrTask(context);
        } else if (isXmsFileBnr(action)) {
            return new XmsFileBnrTask(context);
        } else if (isDeltaBnr(action)) {
            return new DeltaBnrTask(context);
        }

        return null;
    }

    private static boolean isRcsFileBnr(String action) {
        return "com.samsung.android.intent.action.REQUEST_BACKUP_MESSAGE".equals(action) ||
                "com.samsung.android.intent.action.REQUEST_RESTORE_MESSAGE".equals(action);
    }

    private static boolean isDbReplaceBnr(String action) {
        return "com.samsung.android.intent.action.REQUEST_BACKUP_MESSAGE_DB".equals(action) ||
                "com.samsung.android.intent.action.REQUEST_RESTORE_MESSAGE_DB".equals(action);
    }

    private static boolean isXmsFileBnr(String action) {
        return "com.samsung.android.intent.action.REQUEST_RESTORE_MESSAGE_FILE".equals(action);
    }

    /**
     * Snapshot, restore and both notice actions all yield the same task class, so the action does
     * not select a distinct task type here.
     */
    private static boolean isDeltaBnr(String action) {
        return "com.samsung.android.intent.action.REQUEST_INSTANT_SNAPSHOT".equals(action) ||
                "com.samsung.android.intent.action.REQUEST_INSTANT_RESTORE".equals(action) ||
                "com.samsung.android.intent.action.NOTICE_INSTANT_UPLOAD_DONE".equals(action) ||
                "com.samsung.android.intent.action.NOTICE_INSTANT_TASK_CANCELED".equals(action);
    }
}
