/*
 * When a SIM is loaded, checks that the network info database is ready for the slot. It then
 * either sets a test SIM's profile once per sales code or, for other SIMs, runs the profile popup
 * check when a forced set is needed. Readiness depends on both the database file being present and
 * a per-slot update flag in nwkInfoPreferences; a slot that is not ready has its flag cleared and
 * the event stops.
 */
package com.android.providers.telephony.apn;

import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.TelephonyFeatures;
import com.android.providers.telephony.TelephonyProvider;
import com.android.providers.telephony.apn.util.SharedPreferenceUtil;

import java.io.File;

/**
 *
 * Checks whether the SIM profile popup has to be shown for the loaded SIM card.
 * Test SIM cards get their profile set directly instead.
 *
 */

public class EventCheckPopUp extends EventType {
    @Override
    void process(Message msg) {
        ApnBroadcastReceiver.log("EVENT_CHECK_POPUP");

        int slotId = msg.arg1;
        int subId = msg.arg2;
        ApnBroadcastReceiver.log("slotId : " + slotId + ", subscriptionId : " + subId);

        preprocess(msg);

        if (!isCreatedNwkInfoDb(slotId)) {
            return;
        }

        // The subscription id is recorded for the slot before any profile work in this event.
        mSubIds[slotId] = subId;
        String numeric = TelephonyProvider.getSimNumeric(slotId);
        ApnBroadcastReceiver.log("subId : " + subId + ", slotId : " + slotId + ",numeric : " + numeric);

        if (TextUtils.isEmpty(numeric)) {
            return;
        } else if (numeric.contains("00101") || numeric.contains("99999")) {
            final String currentSalesCode = TelephonyFeatures.getSalesCode();
            final String savedSalesCode = SharedPreferenceUtil.getSimProfilePreferenceTest(simProfilePreferences);
            if (currentSalesCode.equals(savedSalesCode)) {
                ApnBroadcastReceiver.log("Current test sim card loaded APNs already. CurrentSalesCode : " + currentSalesCode + ", savedSalesCode : " + savedSalesCode);
            } else {
                setProfileTestSim(currentSalesCode, numeric, slotId);
                SharedPreferenceUtil.setSimProfilePreferenceTest(simProfilePreferences, currentSalesCode);
            }
            return;
        }

        getPreferences(msg.what, slotId);

        if (isNeededToForceSetProfile(slotId)) {
            checkPopup(slotId);
        }
    }

    /**
     * True only when nwk_info.db exists and the slot's update flag is 1. Otherwise the slot is
     * marked not updated, and EventCscShowSimProfile's recovery branch reads that flag.
     */
    private boolean isCreatedNwkInfoDb(int slotId) {

        boolean isCreated = false;
        File nwk_info_db = new File("/data/user_de/0/com.android.providers.telephony/databases/nwk_info.db");
        int updateStatus = SharedPreferenceUtil.getNwkInfoPreferenceUpdate(nwkInfoPreferences, slotId);

        if(nwk_info_db.exists() && updateStatus == 1) {
            isCreated = true;
        } else {
            Log.d("ApnBroadcastReceiver", "nwk_info.db not ready");
            SharedPreferenceUtil.setNwkInfoPreferenceNotUpdate(nwkInfoPreferences, slotId);
        }

        return isCreated;
    }
}
