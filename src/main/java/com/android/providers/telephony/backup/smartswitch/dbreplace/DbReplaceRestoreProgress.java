/*
 * Computes restore progress as weighted units. Decrypt, extract and post-extract steps are
 * weighted by file size, each restored row counts one unit (three for FT), and thread updates add
 * 35/65 of the rest. setRestoreProgressValue() must run first, because restoreProgressed() ignores
 * every step while the total is 0. Each step adds its weight to mProgressValue, and
 * getUpdateProgress() turns that plus the share of updated threads into a percentage.
 */
package com.android.providers.telephony.backup.smartswitch.dbreplace;

import android.content.Context;
import android.util.Log;

import com.android.providers.telephony.backup.smartswitch.common.RestoreProgress;

public class DbReplaceRestoreProgress extends RestoreProgress {
    private static final String TAG = "TP/" + DbReplaceRestoreProgress.class.getSimpleName();

    long mProgressValue;
    long mProgressTotal;

    long mDecryptWeight;
    long mExtractWeight;
    long mMessageWeight;
    long mThreadWeight;
    long mExtractAfterWeight;

    int mRestoredSmsCount;
    int mRestoredPduCount;
    int mRestoredAddrCount;
    int mRestoredPartCount;
    int mRestoredImCount;
    int mRestoredFtCount;
    int mUpdatedThreadCount;

    int mTotalSmsCount;
    int mTotalPduCount;
    int mTotalAddrCount;
    int mTotalPartCount;
    int mTotalImCount;
    int mTotalFtCount;
    int mTotalThreadCount;

    public DbReplaceRestoreProgress(final Context context, final String mLogTag) {
        super(context, mLogTag);
    }

    /**
     * Example: a 90 MiB file gives decrypt 20, extract 40 and post-extract 10. Counts of sms 100,
     * pdu 10, addr 20, part 15, im 5 and ft 5 give 165 message units, for a total of 235. Thread
     * weight is 235*35/65 = 126, so the total is 361.
     */
    public void setRestoreProgressValue(final long fileSize, final int smsCount, int pduCount, int addrCount, int partCount, int imCount, int ftCount) {
        // Resets the inherited progress and both counters, so a second call starts over rather
        // than adding to the previous totals.
        mProgress = 0;
        mProgressValue = 0;
        mProgressTotal = 0;

        Log.d(TAG, "RestoreProgress(): fileSize=" + fileSize);
        // Each size-based weight is one MiB-scaled share of the file in ninths (2, 4 and 1); a
        // file under about 4.5 MiB yields 0 here.
        mDecryptWeight = 2 * fileSize / 9 / 1024 / 1024;
        mExtractWeight = 4 * fileSize / 9 / 1024 / 1024;
        mExtractAfterWeight = 1 * fileSize / 9 / 1024 / 1024;

        // A zero weight still counts as 1, matching the Math.max(1, ...) increments in
        // restoreProgressed(), so those steps always move the bar.
        mProgressTotal += Math.max(1, mDecryptWeight);
        mProgressTotal += Math.max(1, mExtractWeight);
        mProgressTotal += Math.max(1, mExtractAfterWeight);
        Log.d(TAG, "RestoreProgress(): smsCount=" + smsCount + ", pduCount=" + pduCount + ", addrCount=" + addrCount + ", partCount=" + partCount + ", imCount=" + imCount + ", ftCount=" + ftCount);
        mRestoredSmsCount = mRestoredPduCount = mRestoredAddrCount = mRestoredPartCount = mRestoredImCount = mRestoredFtCount = 0;
        mTotalSmsCount = smsCount;
        mTotalPduCount = pduCount;
        mTotalAddrCount = addrCount;
        mTotalPartCount = partCount;
        mTotalImCount = imCount;
        mTotalFtCount = ftCount;
        // FT rows count triple, matching the += 3 in case 8.
        mMessageWeight = (smsCount + pduCount + addrCount + partCount + imCount + (ftCount * 3L));
        mProgressTotal += mMessageWeight;

        mUpdatedThreadCount = mTotalThreadCount = 0;
        // Makes thread updates about 35% of the final total, with everything else about 65%.
        mThreadWeight = mProgressTotal * 35 / 65;
        mProgressTotal += mThreadWeight;

        Log.d(TAG, "RestoreProgress(): mProgressTotal=" + mProgressTotal + ", mDecryptWeight=" + mDecryptWeight + ", mExtractWeight="
                + mExtractWeight + ", mExtractAfterWeight=" + mExtractAfterWeight + ", mMessageWeight=" + mMessageWeight + ", mThreadWeight=" + mThreadWeight);
    }


    @Override
    public void beginThreadUpdate(int totalThreadsToUpdate) {
        Log.d(TAG, "beginThreadUpdate(): threadCount=" + totalThreadsToUpdate);
        mTotalThreadCount = totalThreadsToUpdate;
    }

    @Override
    public void restoreProgressed(int progressStep) {
        if (mProgressTotal <= 0)
            return;

        // Step codes 0-2 are the file phases, 3-8 are per-row counts, and 9 is a thread update;
        // any other code changes nothing but still triggers the progress check.
        switch (progressStep) {
            case 0:
                mProgressValue += Math.max(1, mDecryptWeight);
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_DECRYPT");
                break;
            case 1:
                mProgressValue += Math.max(1, mExtractWeight);
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_EXTRACT");
                break;
            case 3:
                mRestoredSmsCount++;
                mProgressValue += 1;
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_SMS, " + mRestoredSmsCount + "/" + mTotalSmsCount);
                break;
            case 4:
                mRestoredPduCount++;
                mProgressValue += 1;
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_MMS_PDU, " + mRestoredPduCount + "/" + mTotalPduCount);
                break;
            case 5:
                mRestoredAddrCount++;
                mProgressValue += 1;
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_MMS_ADDR, " + mRestoredAddrCount + "/" + mTotalAddrCount);
                break;
            case 6:
                mRestoredPartCount++;
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_MMS_PART, " + mRestoredPartCount + "/" + mTotalPartCount);
                mProgressValue += 1;
                break;
            // Thread updates add nothing to mProgressValue; their share is computed proportionally
            // in getUpdateProgress().
            case 9:
                mUpdatedThreadCount++;
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_THREAD_UPDATE, " + mUpdatedThreadCount + "/" + mTotalThreadCount);
                break;
            case 7:
                mRestoredImCount++;
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_IM, " + mRestoredImCount + "/" + mTotalImCount);
                mProgressValue += 1;
                break;
            case 8:
                mRestoredFtCount++;
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_FT, " + mRestoredFtCount + "/" + mTotalFtCount);
                mProgressValue += 3;
                break;
            case 2:
                mProgressValue += Math.max(1, mExtractAfterWeight);
                Log.d(TAG, "restoreProgressed(): PROGRESS_STEP_EXTRACT_AFTER");
                break;
        }
        sendProgressIntentIfNeed();
    }

    @Override
    protected int getUpdateProgress() {
        long progressValue = mProgressValue;

        // Example: with thread weight 126, after 50 of 200 threads this adds 50*126/200 = 31
        // units.
        if ((mUpdatedThreadCount > 0) && (mTotalThreadCount > 0))
            progressValue += mUpdatedThreadCount * mThreadWeight / mTotalThreadCount;

        // Example: 180 units of a 361 total gives 49 percent; a total of 0 gives 0 instead of
        // dividing by zero.
        return (mProgressTotal != 0) ? (int)(progressValue * 100 / mProgressTotal) : 0;
    }

    @Override
    protected String getIntentAction() {
        return "com.samsung.android.intent.action.PROGRESS_RESTORE_MESSAGE_DB";
    }
}
