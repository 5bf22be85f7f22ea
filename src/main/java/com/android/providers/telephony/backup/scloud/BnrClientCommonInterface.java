/*
 * Declares the record backup and restore contract that the SCloud clients here implement, on top
 * of the library's IRecordClient callbacks. It adds a source key and two restore overloads that
 * take a ThreadUpdateListener. Through that listener a restore can report a size and then
 * individual thread ids while it finishes or fails. The overridden methods only restate the
 * library callbacks: initialize, prepare checks, key and date collection, per-record backup and
 * restore, and completion or failure.
 */
package com.android.providers.telephony.backup.scloud;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.scloud.oem.lib.backup.IBackupClient;
import com.samsung.android.scloud.oem.lib.backup.record.IRecordClient;
import com.samsung.android.scloud.oem.lib.backup.record.RecordClientHelper;
import com.samsung.android.scloud.oem.lib.backup.record.RecordReader;

import java.util.ArrayList;

public interface BnrClientCommonInterface extends IRecordClient {

    /**
     * Callback handed to the restore overloads below: beginUpdate receives an int size and
     * threadUpdated receives one thread id per call.
     */
    interface ThreadUpdateListener {
        void beginUpdate(int size);
        void threadUpdated(long currentThreadId);
    }

    /**
     * Shared JSON key string that implementers use under the name "thread_classification".
     */
    String JSON_KEY_THREAD_CLASSIFICATION = "thread_classification";

    /**
     * Each implementer returns its own key identifying its data source.
     */
    String getSourceKey();

    @Override
    void initialize(Context context, IBackupClient.ResultListener listener);

    @Override
    boolean isBackupPrepare(Context context);

    @Override
    boolean addKeyAndDate(Context context, RecordClientHelper recordClientHelper);

    @Override
    boolean backupRecord(Context context, RecordClientHelper recordClientHelper,
        ArrayList<String> recordIdList);

    @Override
    void backupCompleted(Context context);

    @Override
    void backupFailed(Context context);

    @Override
    boolean isRestorePrepare(Context context, Bundle dataBundle);

    @Override
    boolean restoreRecord(Context context, RecordReader recordReader,
            long bytes, RecordClientHelper recordClientHelper);

    @Override
    void restoreCompleted(Context context, ArrayList<String> recordKeys);

    /**
     * Variant of restoreCompleted that also takes a listener, so progress on threads can be
     * reported while restored records are applied.
     */
    void restoreCompleted(Context context, ArrayList<String> recordIds, ThreadUpdateListener threadListener);

    @Override
    void restoreFailed(Context context, ArrayList<String> recordKeys);

    /**
     * Failure counterpart of the listener overload, given the same record id list and listener.
     */
    void restoreFailed(Context context, ArrayList<String> recordIds, ThreadUpdateListener threadListener);
}
