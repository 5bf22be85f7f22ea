/*
 * Restore requests arrive through BnrTask's doTask. A matching request is passed to executeRestore
 * as an XmsFileRestoreRunnable built from the same intent, and the class holds no state of its
 * own.
 */
package com.android.providers.telephony.backup.smartswitch.file;

import android.content.Context;
import android.content.Intent;

import com.android.providers.telephony.backup.smartswitch.common.BnrTask;

/**
 * Routes SMS and MMS file restore request intents to their runnable. This task has no backup.
 */
public class XmsFileBnrTask extends BnrTask {
    public XmsFileBnrTask(Context context) {
        super(context);
    }

    @Override
    public String getLogTagName() {
        return "XmsFileBnrTask";
    }

    @Override
    public void doTask(Intent intent) {
        // Only the message-file restore action with ACTION 0 starts a restore. An intent without
        // that extra also reads as 0, and any other intent is ignored.
        if ("com.samsung.android.intent.action.REQUEST_RESTORE_MESSAGE_FILE".equals(intent.getAction())
                && intent.getIntExtra("ACTION", 0) == 0) {
            executeRestore(new XmsFileRestoreRunnable(mContext, intent));
        }
    }

    /**
     * Left empty because there is no backup resource to release.
     */
    @Override
    protected void cleanUpBackupResource(Intent intent) {
    }
}
