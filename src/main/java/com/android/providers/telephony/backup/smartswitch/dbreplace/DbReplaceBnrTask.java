/*
 * Routes incoming intents: a backup request with ACTION 0 starts a DbReplaceBackupRunnable and
 * with ACTION 2 cancels. A restore request with ACTION 0 starts a DbReplaceRestoreRunnable, and
 * any other action or command is ignored.
 */
package com.android.providers.telephony.backup.smartswitch.dbreplace;

import android.content.Context;
import android.content.Intent;

import com.android.providers.telephony.backup.smartswitch.common.BnrTask;
import com.android.providers.telephony.backup.utils.BnRUtils;

public class DbReplaceBnrTask extends BnrTask {
    public DbReplaceBnrTask(Context context) {
        super(context);
    }

    @Override
    public String getLogTagName() {
        return "DbReplaceBnrTask";
    }

    @Override
    public void doTask(Intent intent) {
        String action = intent.getAction();
        // 0: start, 2: cancel
        int command = intent.getIntExtra("ACTION", 0);
        if ("com.samsung.android.intent.action.REQUEST_BACKUP_MESSAGE_DB".equals(action)) {
            // A missing ACTION extra defaults to 0, so a request without it is treated as a start.
            if (command == 0) {
                executeBackup(new DbReplaceBackupRunnable(mContext, intent));
            } else if (command == 2) {
                cancelBackup(intent);
            }
        } else if ("com.samsung.android.intent.action.REQUEST_RESTORE_MESSAGE_DB".equals(action)) {
            if (command == 0) {
                executeRestore(new DbReplaceRestoreRunnable(mContext, intent));
            }
        }
    }

    @Override
    protected void cleanUpBackupResource(Intent intent) {
            // The folder to delete comes from getSavePath() applied to the same request intent.
            String savePath = getSavePath(intent);
            BnRUtils.delete(savePath);
    }
}
