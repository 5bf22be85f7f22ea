/*
 * Stand-in for the cloud app's record SDK, which no registry serves: the contract through which the
 * cloud app drives a record client (initialize, backup keys then records, restore records, completion).
 */
package com.samsung.android.scloud.oem.lib.backup.record;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.scloud.oem.lib.backup.IBackupClient;

import java.util.ArrayList;

public interface IRecordClient {
    void initialize(Context context, IBackupClient.ResultListener listener);

    boolean isBackupPrepare(Context context);

    boolean addKeyAndDate(Context context, RecordClientHelper helper);

    boolean backupRecord(Context context, RecordClientHelper helper, ArrayList<String> keys);

    void backupCompleted(Context context);

    void backupFailed(Context context);

    boolean isRestorePrepare(Context context, Bundle data);

    boolean restoreRecord(Context context, RecordReader reader, long size, RecordClientHelper helper);

    void restoreCompleted(Context context, ArrayList<String> keys);

    void restoreFailed(Context context, ArrayList<String> keys);
}
