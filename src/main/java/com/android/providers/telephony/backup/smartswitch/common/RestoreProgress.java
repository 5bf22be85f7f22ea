/*
 * Restore progress reporter that ticks every 240000 ms and broadcasts each value under
 * RESTORE_SIZE. The value sent is capped at 100, carries the source package when one was given,
 * and goes only to holders of the same permission used for responses.
 */
package com.android.providers.telephony.backup.smartswitch.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class RestoreProgress extends BaseRestoreProgress{

    protected RestoreProgress(Context context, String srcPkgName) {
        super(context, srcPkgName, 240000);
    }

    @Override
    public void sendRestoreProgress(int progress) {
        // For example, 130 is broadcast as 100, while the base class still stores 130 in
        // mProgress.
        progress = Math.min(progress, 100);
        Intent intent = new Intent(getIntentAction());
        intent.putExtra("RESTORE_SIZE", progress);
        if (!TextUtils.isEmpty(mSrcPkgName)) {
            intent.putExtra("SOURCE", mSrcPkgName);
        }
        mContext.sendBroadcast(intent, "com.wssnps.permission.COM_WSSNPS");
    }

}
