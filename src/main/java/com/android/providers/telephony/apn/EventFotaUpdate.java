/*
 * After a firmware update, sets the FOTA flag for every slot in the SIM profile preferences and
 * notifies the telephony provider through TELEPHONY_FOTA_UPDATE. On EUR operator builds, it then
 * reruns the profile popup check for each slot with a valid subscription, handling slot 1 before
 * slot 0.
 */
package com.android.providers.telephony.apn;

import android.content.ContentValues;
import android.os.Message;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.internal.telephony.TelephonyFeatures;
import com.android.providers.telephony.apn.util.SharedPreferenceUtil;
import com.android.providers.telephony.apn.util.SimUtil;

/**
 *
 * Handles a FOTA update.
 *
 */

public class EventFotaUpdate extends EventType {
    @Override
    void process(Message msg) {
        preprocess(msg);

        // The FOTA flag is set for each slot below mSimSlotNum before the provider is notified.
        for (int slotId = 0; slotId < mSimSlotNum; slotId++) {
            ApnBroadcastReceiver.log("fota flag on for slotId : " + slotId);
            SharedPreferenceUtil.setSimProfilePreferenceFota(simProfilePreferences, slotId);
        }

        fotaUpdate();

        if ("EUR".equals(TelephonyFeatures.getMainOperatorName(0))) {
            ApnBroadcastReceiver.log("force setprofile. sim2 is followed by sim1");
            int subId;

            // Slot 1 is handled first and only on devices with more than one slot; each slot has
            // its id stored and its preferences loaded before checkPopup.
            if (mSimSlotNum > 1) {
                subId = SimUtil.getSubId(1);
                if (SubscriptionManager.isValidSubscriptionId(subId)) {
                    mSubIds[1] = subId;
                    getPreferences(msg.what, 1);
                    checkPopup(1);
                }
            }

            subId = SimUtil.getSubId(0);
            if (SubscriptionManager.isValidSubscriptionId(subId)) {
                mSubIds[0] = subId;
                getPreferences(msg.what, 0);
                checkPopup(0);
            }
        }
   }

    private void fotaUpdate() {
        Log.d("ApnBroadcastReceiver", "fotaUpdate in ApnBroadcastReceiver");
        ContentValues contentValues = new ContentValues();
        contentValues.put("fota_updated_version", 1);
                mContext.getContentResolver().insert(TELEPHONY_FOTA_UPDATE, contentValues);
    }
}
