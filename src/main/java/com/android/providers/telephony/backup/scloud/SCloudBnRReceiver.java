/*
 * Hands every broadcast it receives to SCloudMmsBnRService, without doing any work in the receiver
 * itself.
 */
package com.android.providers.telephony.backup.scloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SCloudBnRReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the target component is changed, so the service receives the original action and
        // extras.
        intent.setClass(context, SCloudMmsBnRService.class);
        context.startService(intent);
    }
}
