/*
 * Base for restore runnables that adds two things to the shared request fields: the carrier server
 * sync setting, read once at construction, and a new BnrCache owned by each runnable.
 */
package com.android.providers.telephony.backup.smartswitch.common;

import android.content.Context;
import android.content.Intent;

import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.utils.BnRUtils;

public abstract class RestoreRunnable extends BnrRunnable {
    protected final boolean mEnableCarrierServerSync;
    protected final BnrCache mBnrCache;

    public RestoreRunnable(Context context, Intent intent) {
        super(context, intent);
        mEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();
        mBnrCache = new BnrCache();
    }
}
