/*
 * Routes each backup or restore broadcast to a task chosen by its action. BnrTaskFactory builds
 * the task from the context and action, and the task then receives the full intent. A null intent
 * or an action with no matching task is logged and dropped.
 */
package com.android.providers.telephony.backup.smartswitch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.providers.telephony.backup.smartswitch.common.BnrTask;
import com.android.providers.telephony.backup.smartswitch.common.BnrTaskFactory;

public class BnrReceiver extends BroadcastReceiver {

    private static final String TAG = "TP/BnrReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            Log.e(TAG, "intent is null");
            return;
        }

        final String action = intent.getAction();

        Log.d(TAG, "action : " + action);

        // A null result means no task is registered for this action.
        BnrTask bnrTask = BnrTaskFactory.createBnrTask(context, action);
        if (bnrTask != null) {
            bnrTask.doTask(intent);
        } else {
            Log.e(TAG, "can not find bnrTask matched");
        }
    }
}
