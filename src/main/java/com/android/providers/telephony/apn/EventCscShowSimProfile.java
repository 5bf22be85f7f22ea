/*
 * Handles a CSC show-profile event in two modes chosen by msg.arg1. With 1, it restores or
 * rebuilds APNs through the telephony content provider, depending on single-SKU, region and
 * operator checks. It then clears each slot's preferences and posts a what-1 message to a new
 * EventHandler for every slot that has a valid subscription. With any other value, it reads the
 * update flags of slots 0 and 1 and, unless both are 1, marks both updated and broadcasts the APN
 * selection popup for each slot whose flag was 0.
 */
package com.android.providers.telephony.apn;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.internal.telephony.TelephonyFeatures;
import com.android.providers.telephony.TelephonyProvider;
import com.android.providers.telephony.apn.util.FeatureUtil;
import com.android.providers.telephony.apn.util.SharedPreferenceUtil;
import com.android.providers.telephony.apn.util.SimUtil;

/**
 *
 * Restores APNs and resends the SIM profile popup after a CSC update,
 * or recovers the APN selection popup when nwk_info.db was not updated.
 *
 */

public class EventCscShowSimProfile extends EventType {
    @Override
    void process(Message msg) {
        // Only arg1 == 1 means restore now; any other value, including 0, takes the recovery
        // branch.
        boolean isRestoreApnNow = (msg.arg1 == 1) ? true : false;

        preprocess(msg);

        if (isRestoreApnNow) {
            if (FeatureUtil.getBooleanSingleSku()) {
                ApnBroadcastReceiver.log("It's TSS originated");
                // On a single-SKU EUR build, the first activation seen triggers a rebuild through
                // update_db; later events only mark the OMC update.
                if ("EUR".equals(TelephonyFeatures.getMainOperatorName(0))) {
                    if (isFirstNwChangedOnTss()) {
                        ApnBroadcastReceiver.log("make TP do work once again for TSS.");
                        Uri uri = Uri.parse("content://telephony/carriers/update_db");
                        mContext.getContentResolver().delete(uri, null, null);
                    } else {
                        Log.d("ApnBroadcastReceiver", "OMC update for EUR TSS");
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("is_eur_omc_updated", 1);
                        mContext.getContentResolver().insert(TELEPHONY_FOTA_UPDATE, contentValues);
                    }
                } else {
                    ApnBroadcastReceiver.log("Restore apn for TSS.");
                    Uri uri = Uri.parse("content://telephony/carriers/restore");
                    mContext.getContentResolver().delete(uri, null, null);
                }
            } else if ("USA".equals(TelephonyFeatures.getCountryName(0))
                        && !"SPR".equals(TelephonyFeatures.getMainOperatorName(0))) {
                // Either flag being 1 is enough. Before setup finishes, the restore is skipped,
                // but the per-slot messages below are still sent.
                if (Settings.Global.getInt(mContext.getContentResolver(),
                        Settings.Global.DEVICE_PROVISIONED, 0) == 1
                        || Settings.Secure.getInt(mContext.getContentResolver(),
                                Settings.Secure.USER_SETUP_COMPLETE, 0) == 1) {
                    TelephonyProvider.mNeedByodReset = true;
                    Uri uri = Uri.parse("content://telephony/carriers/restore");
                    mContext.getContentResolver().delete(uri, null, null);
                    ApnBroadcastReceiver.log("Restore apn for byod. USA model");
                } else {
                    ApnBroadcastReceiver.log("Setup Wizard is not finished. Do not restore apn for byod.");
                }
            } else if ("EUR".equals(TelephonyFeatures.getCountryName(0))) {
                Log.d("ApnBroadcastReceiver", "OMC update for EUR");
                ContentValues contentValues = new ContentValues();
                contentValues.put("is_eur_omc_updated", 1);
                mContext.getContentResolver().insert(TELEPHONY_FOTA_UPDATE, contentValues);
            }

            // Slots are walked from highest to lowest, so on two slots, slot 1's message is queued
            // before slot 0's.
            int slotmax = mSimSlotNum - 1;
            // A Handler built with no looper binds to the calling thread's looper; its
            // handleMessage wraps each message in an Event and processes it.
            Handler mHandler = new EventHandler();

            for (int slotId = slotmax ; slotId >= 0; slotId--) {
                // Preferences are cleared for every slot, including slots skipped below because
                // their subscription id is invalid.
                Message m = mHandler.obtainMessage(1);
                clearPreferences(slotId);
                int subscriptionId = SimUtil.getSubId(slotId);
                if (SubscriptionManager.isValidSubscriptionId(subscriptionId) == false) {
                    Log.d("ApnBroadcastReceiver", "Do not send sim profile popup because of invalid sub id = "
                                    + slotId);
                    continue;
                }
                m.obj = mContext;
                m.arg1 = slotId;
                m.arg2 = subscriptionId;

                mHandler.sendMessage(m);
                Log.d("ApnBroadcastReceiver", "sent sim profile popup for omc update in force. sim slot = " + slotId);
            }
        } else {
            // The preferences are fetched explicitly here, and the flags for slots 0 and 1 are
            // read whatever mSimSlotNum is.
            nwkInfoPreferences = SharedPreferenceUtil.getNwkInfoSharedPreference(mContext);
            int updateStatus1 = SharedPreferenceUtil.getNwkInfoPreferenceUpdate(nwkInfoPreferences, 0);
            int updateStatus2 = SharedPreferenceUtil.getNwkInfoPreferenceUpdate(nwkInfoPreferences, 1);

            ApnBroadcastReceiver.log("updateStatus1 = " + updateStatus1 + ", updateStatus2 = " + updateStatus2);

            if (updateStatus1 == 1 && updateStatus2 == 1) {
                ApnBroadcastReceiver.log("do not recoveryShowPopup");
            } else {
                ApnBroadcastReceiver.log("recoveryShowPopup,nwkinfo.db update");
                // Both flags are set before the broadcasts. For example, flags 1 and 0 send the
                // popup only for slot 1, and a flag other than 0 or 1 is only reset, without a
                // popup.
                SharedPreferenceUtil.setNwkInfoPreferenceUpdate(nwkInfoPreferences, 0);
                SharedPreferenceUtil.setNwkInfoPreferenceUpdate(nwkInfoPreferences, 1);

                if (updateStatus1 == 0) {
                    sendShowSelectApnPopupIntent(0);
                }
                if (updateStatus2 == 0) {
                    sendShowSelectApnPopupIntent(1);
                }
            }
        }
    }

    /**
     * The broadcast reaches background receivers and stopped packages, and carries subId and
     * slotId as int extras.
     */
    private void sendShowSelectApnPopupIntent(int slotId) {
        Intent intent = new Intent("com.samsung.android.intent.action.SHOW_SELECT_APN_POPUP");
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Bundle bundle = new Bundle();
        int subId = SimUtil.getSubId(slotId);
        bundle.putInt("subId", subId);
        bundle.putInt("slotId", slotId);
        intent.putExtras(bundle);
        mContext.sendBroadcast(intent);
        ApnBroadcastReceiver.log("send intent SHOW_SELECT_APN_POPUP");
    }

    /**
     * Returns true only when the saved state is not activated and the current state is activated,
     * and then saves the new state so this happens once; a change back to not activated is never
     * saved.
     */
    private boolean isFirstNwChangedOnTss() {
        boolean isFirstNwChanged = false;

        boolean currentStatus = FeatureUtil.getBooleanActivation();
        boolean prevStatus = SharedPreferenceUtil.getSimProfilePreferenceTssActivation(simProfilePreferences);

        ApnBroadcastReceiver.log("prevStatus : " + prevStatus + ", currentStatus : " + currentStatus);

        if (!prevStatus && currentStatus) {
            isFirstNwChanged = true;
            SharedPreferenceUtil.setSimProfilePreferenceTssActivation(simProfilePreferences, currentStatus);
        }

        return isFirstNwChanged;
    }
}
