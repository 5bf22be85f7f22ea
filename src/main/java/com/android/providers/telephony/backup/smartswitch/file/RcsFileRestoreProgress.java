package com.android.providers.telephony.backup.smartswitch.file;

import android.content.Context;
import android.util.Log;

import com.android.providers.telephony.backup.smartswitch.common.RestoreProgress;
import com.android.providers.telephony.seccommon.MessageFeature;

/**
 * Folds the RCS file restore into one percentage, as DbReplaceRestoreProgress does: decrypt,
 * extract and cache loading scale with the size of the .edb files, each chat or file-transfer row
 * counts 1, and thread updates take 35% of the total.
 */
public class RcsFileRestoreProgress extends RestoreProgress {
    private static final String TAG = "TP/RcsFileRestoreProgress";

    private long mProgressValue;
    private long mProgressTotal;

    private long mDecryptWeight;
    private long mExtractWeight;
    private long mExtractAfterWeight;
    private long mThreadWeight;

    private int mUpdatedThreadCount;
    private int mTotalThreadCount;

    public RcsFileRestoreProgress(Context context, String srcPkgName) {
        super(context, srcPkgName);
    }

    /**
     * A count of -1 is absent: the chat and file-transfer counts are used when both are given,
     * else the RCS total.
     */
    public void setRestoreProgressValue(Context context, long fileSize, int imCount, int ftCount,
            int rcsCount) {
        mDecryptWeight = Math.max(1, 2 * fileSize / 9 / 1024 / 1024);
        mExtractWeight = Math.max(1, 4 * fileSize / 9 / 1024 / 1024);
        mExtractAfterWeight = Math.max(1, fileSize / 9 / 1024 / 1024);

        long messageWeight = Math.max(0, imCount >= 0 && ftCount >= 0 ? imCount + ftCount : rcsCount);
        // Where AM is preloaded, each row is restored a second time as MMS.
        if (MessageFeature.isAmPreloaded(context)) {
            messageWeight *= 2;
        }
        mProgressTotal = mDecryptWeight + mExtractWeight + mExtractAfterWeight + messageWeight;
        mThreadWeight = mProgressTotal * 35 / 65;
        mProgressTotal += mThreadWeight;
        Log.d(TAG, "setRestoreProgressValue(): fileSize=" + fileSize + ", imCount=" + imCount
                + ", ftCount=" + ftCount + ", rcsCount=" + rcsCount + ", total=" + mProgressTotal);
    }

    @Override
    public void beginThreadUpdate(int totalThreadsToUpdate) {
        mTotalThreadCount = totalThreadsToUpdate;
    }

    /**
     * 0 decrypt, 1 extract, 2 caches loaded, 7 chat row, 8 file-transfer row, 9 thread updated.
     */
    @Override
    public void restoreProgressed(int progressStep) {
        if (mProgressTotal <= 0) {
            return;
        }
        switch (progressStep) {
            case 0:
                mProgressValue += mDecryptWeight;
                break;
            case 1:
                mProgressValue += mExtractWeight;
                break;
            case 2:
                mProgressValue += mExtractAfterWeight;
                break;
            case 7:
            case 8:
                mProgressValue++;
                break;
            case 9:
                mUpdatedThreadCount++;
                break;
        }
        sendProgressIntentIfNeed();
    }

    @Override
    protected int getUpdateProgress() {
        long progressValue = mProgressValue;
        if (mUpdatedThreadCount > 0 && mTotalThreadCount > 0) {
            progressValue += mUpdatedThreadCount * mThreadWeight / mTotalThreadCount;
        }
        return mProgressTotal > 0 ? (int) (progressValue * 100 / mProgressTotal) : 0;
    }

    @Override
    protected String getIntentAction() {
        return "com.samsung.android.intent.action.PROGRESS_RESTORE_MESSAGE";
    }
}
