/*
 * Dispatches RCS message backup and restore request intents. A backup request with ACTION 0 runs
 * RcsFileBackupRunnable through executeBackup, and ACTION 2 cancels that backup. A restore request
 * with ACTION 0 runs RcsFileRestoreRunnable. Any other action or command is ignored.
 */
package com.android.providers.telephony.backup.smartswitch.file;

import android.content.Context;
import android.content.Intent;

import com.android.providers.telephony.backup.smartswitch.common.BnrTask;
import com.android.providers.telephony.backup.utils.BnRUtils;

/**
 * Routes RCS message backup and restore request intents to their runnables.
 */
public class RcsFileBnrTask extends BnrTask {
    public RcsFileBnrTask(Context context) {
        super(context);
    }

    @Override
    public String getLogTagName() {
        return "RcsFileBnrTask";
    }

    @Override
    public void doTask(Intent intent) {
        String action = intent.getAction();
        // 0: start, 2: cancel
        int command = intent.getIntExtra("ACTION", 0);
        // getIntExtra defaults to 0, so a request without the ACTION extra starts the job.
        if ("com.samsung.android.intent.action.REQUEST_BACKUP_MESSAGE".equals(action)) {
            if (command == 0) {
                executeBackup(new RcsFileBackupRunnable(mContext, intent));
            } else if (command == 2) {
                cancelBackup(intent);
            }
        } else if ("com.samsung.android.intent.action.REQUEST_RESTORE_MESSAGE".equals(action)
                && command == 0) {
            executeRestore(new RcsFileRestoreRunnable(mContext, intent));
        }
    }

    @Override
    protected void cleanUpBackupResource(Intent intent) {
        // Cleanup deletes the intent's whole save path.
        BnRUtils.delete(getSavePath(intent));
    }
}
