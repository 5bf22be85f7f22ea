/*
 * Routes instant backup and restore intents by action. A snapshot request runs a
 * DeltaSnapShotRunnable through executeBackup, and a restore request runs a DeltaRestoreRunnable
 * through executeRestore. Upload-done and cancel notices remove working files. Both clean-up paths
 * disable the BnR document provider before deleting, so document URIs handed out for the removed
 * files stop being served.
 */
package com.android.providers.telephony.backup.smartswitch.delta;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.providers.telephony.backup.smartswitch.common.BnrTask;
import com.android.providers.telephony.backup.utils.BnRFileUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.secutil.BnrDocumentsProviderUtil;

import java.io.File;

public class DeltaBnrTask extends BnrTask {
    public DeltaBnrTask(Context context) {
        super(context);
    }

    @Override
    public void doTask(Intent intent) {
        String action = intent.getAction();
        Log.d(mLogTag, "onReceive : " + intent.getAction());
        if ("com.samsung.android.intent.action.REQUEST_INSTANT_SNAPSHOT".equals(action)) {
            executeBackup(new DeltaSnapShotRunnable(mContext, intent));
        } else if ("com.samsung.android.intent.action.REQUEST_INSTANT_RESTORE".equals(action)) {
            executeRestore(new DeltaRestoreRunnable(mContext, intent));
        } else if ("com.samsung.android.intent.action.NOTICE_INSTANT_UPLOAD_DONE".equals(action)) {
            cleanUpBackupResource(intent);
        } else if ("com.samsung.android.intent.action.NOTICE_INSTANT_TASK_CANCELED".equals(action) &&
                intent.getBooleanExtra("delete", false)) {
            // Runs only when the cancel notice carries a true delete extra; a cancel without it is
            // ignored.
            cleanUpResourceByCanceled();
        }
    }

    private String getBnrPath(Intent intent) {
        // FLOW_TYPE is "BACKUP" or "RESTORE"; RESTORE selects the restore path.
        boolean isRestore = "RESTORE".equalsIgnoreCase(intent.getStringExtra("FLOW_TYPE"));
        return BnRFileUtil.getBnrFilePath(mContext, isRestore);
    }

    @Override
    protected void cleanUpBackupResource(Intent intent) {
        BnrDocumentsProviderUtil.enableBnRDocumentProvider(mContext, false);
        // Deletes the backup or restore directory chosen by the intent's FLOW_TYPE extra.
        BnRUtils.delete(getBnrPath(intent));
    }

    private void cleanUpResourceByCanceled() {
        Log.i(mLogTag, "cleanUpResourceByCanceled");

        BnrDocumentsProviderUtil.enableBnRDocumentProvider(mContext, false);
        // On cancel the whole restore directory is deleted, but in the backup directory only the
        // database copy is removed.
        BnRUtils.delete(BnRFileUtil.getBnrFilePath(mContext, true));
        String bnrDBPath = BnRFileUtil.getBnrFilePath(mContext, false)
                + File.separator + "mmssms.db";
        BnRUtils.delete(new File(bnrDBPath));
    }

    @Override
    public String getLogTagName() {
        return "DeltaBnrTask";
    }
}
