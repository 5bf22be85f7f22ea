/*
 * Updates the shared restore and init-sync state held in BnRUtils from broadcast intents, then
 * tells BnRUtils to notify listeners of the change. Each recognised action sets a flag or a
 * status. An unrecognised action changes nothing but still triggers the notification.
 */
package com.android.providers.telephony.backup.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.providers.telephony.backup.utils.BnRUtils;

/**
 * Receives initial sync state and restore message state broadcasts
 * and updates the restore state accordingly.
 */
public class SyncRestoreReceiver extends BroadcastReceiver {

    private static final String TAG = "TP/SyncRestoreReceiver";

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "onReceive(): " + action);

        if ("com.sec.android.mms.INIT_SYNC_STATE".equals(action)) {
            String initSate =
                    intent.getStringExtra("initialSyncState");
            // Without this extra nothing changes and no notification is sent.
            if (null == initSate) {
                return;
            }
            // Values are compared case-insensitively; anything other than start or finish leaves
            // the flag as it was.
            if (initSate.equalsIgnoreCase("start")) {
                BnRUtils.setDoingInitSync(true);
            }
            else if (initSate.equalsIgnoreCase("finish")) {
                BnRUtils.setDoingInitSync(false);
            }
        } else if ("com.samsung.android.intent.action.RESTORE_MESSAGE_STATE".equals(action)) {
            String pkgName = intent.getStringExtra("restorePkg");
            String initSate =
                    intent.getStringExtra("restoreMsgState");
            if (null == pkgName || null == initSate) {
                return;
            }
            Log.d(TAG, " pkgName : " + pkgName + ", initSate : " + initSate);
            // mobile drives the Ssm status and pc the Ssp status. Each goes to READY on start and
            // back to NONE on finish. Other package names are ignored but still trigger the
            // notification.
            if (pkgName.equalsIgnoreCase("mobile")) {
                if (initSate.equalsIgnoreCase("start")) {
                    BnRUtils.setSsmRestoreStatus(RestoreStatus.READY);
                } else if (initSate.equalsIgnoreCase("finish")) {
                    BnRUtils.setSsmRestoreStatus(RestoreStatus.NONE);
                }
            } else if (pkgName.equalsIgnoreCase("pc")) {
                if (initSate.equalsIgnoreCase("start")) {
                    BnRUtils.setSspRestoreStatus(RestoreStatus.READY);
                } else if (initSate.equalsIgnoreCase("finish")) {
                    BnRUtils.setSspRestoreStatus(RestoreStatus.NONE);
                }
            }
        } else if ("com.samsung.android.intent.action.RESTORING_START".equals(action)) {
            BnRUtils.setRestoreStatusRunning();
        } else if ("com.samsung.android.intent.action.RESTORING_COMPLETE".equals(action)) {
            BnRUtils.setRestoreStatusNone();
        }

        // Reached after every branch that did not return early.
        BnRUtils.notifyChangeRestoreState(context);
    }
}
