/*
 * Handles a message whose arg1 is a SIM slot and arg2 a subscription id. After preprocess, it
 * finds the slot whose subscription id matches, loads that slot's preferences, and then calls
 * updateDB or checkPopup depending on enableTss2. It then passes the sales code and the message
 * slot's SIM numeric to setProfileTestSim, and finally calls sendCompleteIntent.
 */
package com.android.providers.telephony.apn;

import android.os.Message;

import com.android.internal.telephony.TelephonyFeatures;
import com.android.providers.telephony.TelephonyProvider;
import com.android.providers.telephony.apn.util.FeatureUtil;
import com.android.providers.telephony.apn.util.SimUtil;

public class EventShowSelectApnPopUp extends EventType {

    @Override
    void process(Message msg) {
        ApnBroadcastReceiver.log("EVENT_SHOW_SELECT_APN");
        int slotID = msg.arg1;
        int subID = msg.arg2;

        preprocess(msg);

        ApnBroadcastReceiver.log("slotId : " + slotID + ", subId : " + subID);

        // With more than one slot, the ids for slots 0 and 1 are read fresh from SimUtil before
        // matching, so earlier contents of mSubIds are not used.
        if (mSimSlotNum > 1) {
            int subId0 = SimUtil.getSubId(0);
            int subId1 = SimUtil.getSubId(1);

            mSubIds[0] = subId0;
            mSubIds[1] = subId1;

            // Every slot whose id equals arg2 is handled, not just the first. The updateDB branch
            // takes the message's slotID, while getPreferences and checkPopup take the matched
            // index i.
            for (int i = mSimSlotNum - 1; i >= 0; --i) {
                if (subID == mSubIds[i]) {
                    ApnBroadcastReceiver.log("Check pop up when subid is matched.");
                    getPreferences(msg.what, i);
                    if (enableTss2) {
                        updateDB(slotID, checkParentIdAvailable(slotID));
                    } else {
                        checkPopup(i);
                    }
                }
            }
        } else {
            // With a single slot, arg2 is stored as slot 0's id without a lookup.
            mSubIds[0] = subID;
            getPreferences(msg.what, 0);
            if (enableTss2) {
                updateDB(0, FeatureUtil.getIntCarrierId(0));
            } else {
                checkPopup(0);
            }
        }

        String mcc_mnc = TelephonyProvider.getSimNumeric(slotID);

        setProfileTestSim(TelephonyFeatures.getSalesCode(), mcc_mnc, slotID);
        sendCompleteIntent();
    }
}
