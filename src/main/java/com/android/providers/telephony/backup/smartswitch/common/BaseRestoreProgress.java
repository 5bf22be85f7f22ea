/*
 * Reports restore progress as a percentage along two paths. A fixed-rate Timer started by the
 * constructor pushes getUpdateProgress() on every tick. Callers may also poll
 * sendProgressIntentIfNeed(), which checks at most once per two seconds and sends only when
 * progress rose. Both paths end in sendProgressIntent, which stores the value in mProgress and
 * hands it to the subclass's sendRestoreProgress. A value of exactly 100 cancels the timer.
 */
package com.android.providers.telephony.backup.smartswitch.common;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseRestoreProgress {
    protected final Context mContext;
    protected final String mSrcPkgName;
    protected Timer mUpdateTimer;
    protected int mProgress;
    private long mLastIntentSent;

    protected BaseRestoreProgress(Context context, String srcPkgName, int updateRateMs) {
        mContext = context;
        mSrcPkgName = srcPkgName;
        startUpdateTimer(updateRateMs);
    }

    protected abstract int getUpdateProgress();

    protected abstract String getIntentAction();

    protected boolean sendProgressIntentIfNeed() {
        long currentTimeMillis = System.currentTimeMillis();

        // The timestamp starts at 0, so the first call always passes; a call within 2000 ms of the
        // last accepted check returns false without asking for progress.
        if (currentTimeMillis - mLastIntentSent < 2000) {
            return false;
        }

        // The timestamp is updated before the comparison, so a check that finds no gain still
        // starts a new two-second wait.
        mLastIntentSent = currentTimeMillis;
        int progress = getUpdateProgress();

        // Only a strictly larger value is sent: after 40, another 40 sends nothing and 55 is sent.
        // The timer path calls sendProgressIntent directly and skips this comparison.
        if (progress > mProgress) {
            sendProgressIntent(progress);
            return true;
        }

        return false;
    }

    public void sendProgressIntent(int progress) {
        // Only exactly 100 stops the timer; any other value is stored and sent while the timer
        // keeps running.
        if (progress == 100) {
            stopUpdateTimer();
        }

        mProgress = progress;
        sendRestoreProgress(progress);
    }

    public abstract void sendRestoreProgress(int progress);

    public abstract void restoreProgressed(int progress);

    private void startUpdateTimer(int updateRateMs) {
        // The null check keeps a second call from starting another timer; the first tick comes
        // after one full updateRateMs, then one every updateRateMs.
        if (mUpdateTimer == null) {
            mUpdateTimer = new Timer();
            mUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    sendProgressIntent(getUpdateProgress());
                }
            }, updateRateMs, updateRateMs);
        }
    }

    protected void stopUpdateTimer() {
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
    }

    public abstract void beginThreadUpdate(int thread);
}
