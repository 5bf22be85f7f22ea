/*
 * Base for backup runnables that adds one setting to the shared request fields: the boolean
 * "FT_DIRECT_BACKUP" extra, read once from the intent and false when absent.
 */
package com.android.providers.telephony.backup.smartswitch.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class BackupRunnable extends BnrRunnable {
    protected final boolean mEnableDirectBackupFtOriginalFiles;

    public BackupRunnable(Context context, Intent intent) {
        super(context, intent);
        mEnableDirectBackupFtOriginalFiles = intent.getBooleanExtra("FT_DIRECT_BACKUP", false);
        Log.d(mLogTag, "ftDirectBackup : " + mEnableDirectBackupFtOriginalFiles);
    }
}
