/*
 * Tracks progress for one file-based message restore and turns it into a percentage. The runnable
 * sets mStep to 0 for MMS and 1 for SMS. Each key reported through mRecordClientHelper reaches
 * callback, which counts it for the current step and may send progress. Thread updates then set
 * mStep to 2 and fill the last 35%. SMS and MMS are counted separately only when the total count
 * is -1.
 */
package com.android.providers.telephony.backup.smartswitch.file;

import android.content.Context;
import android.util.Log;

import com.android.providers.telephony.backup.scloud.BnrClientCommonInterface;
import com.android.providers.telephony.backup.smartswitch.common.RestoreProgress;
import com.samsung.android.scloud.oem.lib.backup.record.RecordClientHelper;

import java.util.ArrayList;

public class XmsFileRestoreProgress extends RestoreProgress implements BnrClientCommonInterface.ThreadUpdateListener {
    /**
     * Hands each restored key to callback; isCanceled is fixed to false, so this helper never
     * cancels a restore.
     */
    public final RecordClientHelper mRecordClientHelper;
    ArrayList<String> mInsertedIdList;

    private final int mMmsCount;
    int mMessageCount;
    int mRestoredMessageCount;
    int mRestoredSmsCount;
    int mRestoredMmsCount;
    private final int mSmsCount;
    private final int mTotalCount;
    /**
     * 0 while MMS records are restored, 1 for SMS, 2 once thread updates begin; set by the
     * runnable before each pass and by threadUpdated.
     */
    int mStep;
    /**
     * True when no total was supplied (-1), so SMS and MMS are counted separately and weighted;
     * otherwise one combined counter is compared against mTotalCount.
     */
    boolean mCountSplit;
    int mUpdatedThreadCount;
    int mTotalThreadCount;

    public XmsFileRestoreProgress(Context ctx, String packageName, int smsCount, int mmsCount, int totalCount) {
        super(ctx, packageName);
        this.mRecordClientHelper = new RecordClientHelper(ctx, packageName, null) {
            public void addKey(String key) {
                XmsFileRestoreProgress.this.callback(key);
            }

            public boolean isCanceled() {
                return false;
            }
        };
        this.mSmsCount = smsCount;
        this.mMmsCount = mmsCount;
        this.mTotalCount = totalCount;
        this.mProgress = 0;
        this.mStep = 0;
        this.mCountSplit = totalCount == -1;
        Log.d("TP/XmsFileRestoreProgress", "RestoreProgress(): mCountSplit=" + this.mCountSplit);
        Log.d("TP/XmsFileRestoreProgress", "RestoreProgress(): totalCount=" + totalCount + ", smsCount=" + smsCount + ", mmsCount=" + mmsCount);
        if (this.mCountSplit) {
            this.mRestoredSmsCount = 0;
            this.mRestoredMmsCount = 0;
            this.mMessageCount = this.mSmsCount + this.mMmsCount;
        } else {
            this.mRestoredMessageCount = 0;
            this.mMessageCount = this.mTotalCount;
        }
        this.mUpdatedThreadCount = 0;
        this.mTotalThreadCount = 0;
        // With no expected messages no progress is sent, so the timer, which would divide by the
        // zero count, is stopped.
        if (this.mMessageCount <= 0) {
            stopUpdateTimer();
        }
    }

    /**
     * Gives each restore pass a fresh list, so keys from the MMS pass are not reported again with
     * the SMS pass; until this is called, keys are counted but not stored.
     */
    void clearIdList() {
        this.mInsertedIdList = new ArrayList();
    }

    public void callback(String id) {
        if (!(this.mInsertedIdList == null || id == null)) {
            this.mInsertedIdList.add(id);
        }
        // In split mode a key arriving at step 2 is neither counted as SMS nor as MMS; a null key
        // is still counted, though not stored.
        if (this.mCountSplit) {
            if (this.mStep == 1) {
                this.mRestoredSmsCount++;
            } else if (this.mStep == 0) {
                this.mRestoredMmsCount++;
            }
        } else {
            this.mRestoredMessageCount++;
        }
        // No progress is attempted when no messages are expected, matching the constructor, which
        // stops the timer in that case.
        boolean hasMessages = this.mCountSplit ? (this.mSmsCount > 0 || this.mMmsCount > 0) : this.mMessageCount > 0;
        if (hasMessages && sendProgressIntentIfNeed()) {
            printLogRestoreProgress();
        }
    }

    protected int getUpdateProgress() {
        if (this.mStep == 2) {
            return getThreadUpdateProgress();
        }
        return getXmsUpdateProgress();
    }

    // Messages fill the first 65%, an MMS weighing four times an SMS
    private int getXmsUpdateProgress() {
        if (this.mCountSplit) {
            // For 10 SMS and 5 MMS, with 4 SMS and 2 MMS restored: (4 + 2*4) * 65 / (10 + 5*4) =
            // 780 / 30 = 26 percent, using integer division.
            return ((this.mRestoredSmsCount + (this.mRestoredMmsCount * 4)) * 65) / (this.mSmsCount + (this.mMmsCount * 4));
        }
        return (this.mRestoredMessageCount * 65) / this.mMessageCount;
    }

    // Thread updates fill the remaining 35%
    private int getThreadUpdateProgress() {
        // For 3 of 6 threads updated: 3 * 35 / 6 = 17 by integer division, plus 65 gives 82.
        return ((this.mUpdatedThreadCount * 35) / this.mTotalThreadCount) + 65;
    }

    protected String getIntentAction() {
        return "com.samsung.android.intent.action.PROGRESS_RESTORE_MESSAGE";
    }

    private void printLogRestoreProgress() {
        if (this.mCountSplit) {
            Log.d("TP/XmsFileRestoreProgress", "RestoreProgress.callback: Sms=" + this.mRestoredSmsCount + "/" + this.mSmsCount + ", Mms=" + this.mRestoredMmsCount + "/" + this.mMmsCount);
            return;
        }
        Log.d("TP/XmsFileRestoreProgress", "RestoreProgress.callback: Message=" + this.mRestoredMessageCount + "/" + this.mMessageCount);
    }

    /**
     * Must run before threadUpdated, because this count is the divisor of the thread share.
     */
    public void beginUpdate(int threadCount) {
        Log.d("TP/XmsFileRestoreProgress", "beginUpdate(): threadCount=" + threadCount);
        this.mTotalThreadCount = threadCount;
    }

    public void beginThreadUpdate(int count) {
    }

    public void restoreProgressed(int attachedCount) {
    }

    /**
     * The first call moves progress into thread mode for good; progress is sent only if
     * beginUpdate gave a positive thread count and messages were expected.
     */
    public void threadUpdated(long timestamp) {
        this.mStep = 2;
        this.mUpdatedThreadCount++;
        if (this.mTotalThreadCount > 0 && this.mMessageCount > 0 && sendProgressIntentIfNeed()) {
            Log.d("TP/XmsFileRestoreProgress", "RestoreProgress threadUpdated : " + this.mUpdatedThreadCount + "/" + this.mTotalThreadCount);
        }
    }

    public void sendRestoreProgress(int progress) {
        Log.v("TP/XmsFileRestoreProgress", "sendRestoreProgress(): progress=" + progress);
        super.sendRestoreProgress(progress);
    }
}
