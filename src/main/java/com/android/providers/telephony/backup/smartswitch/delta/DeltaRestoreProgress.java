/*
 * Tracks delta restore progress as a percentage of all restored items and broadcasts it to the
 * source package. setRestoreProgressValue must set the total before any restoreProgressed call.
 * Each such call increments one per-type counter and lets the base class decide, through
 * sendProgressIntentIfNeed, whether to compute and send a new percentage.
 */
package com.android.providers.telephony.backup.smartswitch.delta;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.providers.telephony.backup.smartswitch.common.BaseRestoreProgress;
import com.android.providers.telephony.seccommon.MessageFeature;

public class DeltaRestoreProgress extends BaseRestoreProgress {
    private int mTotalCount;

    private int mRestoredSmsCount = 0;
    private int mRestoredMmsCount = 0;
    private int mRestoredImCount = 0;
    private int mRestoredFtCount = 0;
    private int mRestoredImAsMmsCount = 0;
    private int mRestoredFtAsMmsCount = 0;

    protected DeltaRestoreProgress(Context context, String mSrcPkgName) {
        super(context, mSrcPkgName, 60000);
    }

    @Override
    public void restoreProgressed(int type) {
        // 0: sms, 1: mms, 2: im, 3: ft, 4: im as mms, 5: ft as mms; other types are not counted
        switch (type) {
            case 2:
                mRestoredImCount++;
                break;
            case 3:
                mRestoredFtCount++;
                break;
            case 1:
                mRestoredMmsCount++;
                break;
            case 5:
                mRestoredFtAsMmsCount++;
                break;
            case 4:
                mRestoredImAsMmsCount++;
                break;
            case 0:
                mRestoredSmsCount++;
                break;
        }
        sendProgressIntentIfNeed();
    }

    @Override
    protected int getUpdateProgress() {
        // The sum of all six counters is scaled by 100 before the integer division, so 30 items
        // out of 120 give 3000 / 120 = 25. A total of zero makes the division throw
        // ArithmeticException.
        int percentage = (mRestoredSmsCount + mRestoredMmsCount
                + mRestoredImCount + mRestoredFtCount
                + mRestoredImAsMmsCount + mRestoredFtAsMmsCount) * 100;
        Log.d("TP/DeltaRestoreProgress", "delta progress : " + (percentage / mTotalCount));
        return percentage / mTotalCount;
    }

    @Override
    protected String getIntentAction() { return "com.samsung.android.intent.action.PROGRESS_INSTANT_BNR"; }

    @Override
    public void sendRestoreProgress(int percent) {
        // Values above 100 are clamped. The broadcast is limited to the source package and to
        // receivers holding the given permission.
        percent = Math.min(percent, 100);

        Intent progressIntent = new Intent(getIntentAction());
        progressIntent.setPackage(mSrcPkgName);
        progressIntent.putExtra("PROCESSED_ITEMS", percent);
        progressIntent.putExtra("TOTAL_ITEMS", 100);
        mContext.sendBroadcast(progressIntent, "com.wssnps.permission.COM_WSSNPS");
    }

    /**
     * Does nothing for delta restore.
     */
    @Override
    public void beginThreadUpdate(int thread) {
    }

    void setRestoreProgressValue(int smsCount, int mmsCount, int rcsCount) {
        Log.d("TP/DeltaRestoreProgress", "smsCnt=" + smsCount + ", mmsCnt=" + mmsCount + ", rcsCnt=" + rcsCount);
        mTotalCount = smsCount + mmsCount + rcsCount;
        // With this feature on, RCS items are counted twice: 10 SMS, 5 MMS and 5 RCS give a total
        // of 25 instead of 20.
        if (MessageFeature.isAmPreloaded(mContext)) {
            mTotalCount += rcsCount;
        }
    }
}
