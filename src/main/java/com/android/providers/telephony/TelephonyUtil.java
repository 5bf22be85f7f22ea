package com.android.providers.telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Binder;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Static helpers that resolve subscription IDs, SmsManager and TelephonyManager instances from a
 * SIM slot index.
 */
public class TelephonyUtil {

    /**
     * Returns the {@link SmsManager} for the subscription active in the SIM slot given by subId.
     *
     * @param subId SIM slot index whose active subscription is used.
     * @return {@link SmsManager} for that subscription.
     */
    public static SmsManager getSmsManager(Context context, int subId) {
        SmsManager smsManager = null;
        // The result always holds exactly one element. It is INVALID_SUBSCRIPTION_ID when the slot
        // has no active subscription, and that value is still passed on to
        // createForSubscriptionId.
        int[] subIds = getSubscriptionId(context, subId);
        if (subIds != null && subIds.length > 0) {
            smsManager = getSmsManager(context).createForSubscriptionId(subIds[0]);
        } else {
            Log.v("TP/TelephonyUtil", "getSmsManager subscriptionId is null or 0 length");
        }
        return smsManager;
    }

    /**
     * Returns the {@link SmsManager} associated with default subscription ID.
     */
    private static SmsManager getSmsManager(Context context) {
        return context.getSystemService(SmsManager.class);
    }


    /**
     * Returns a one-element array holding the subscription ID active in the SIM slot given by
     * subId, or {@link SubscriptionManager#INVALID_SUBSCRIPTION_ID} if there is none.
     */
    @SuppressLint("MissingPermission")
    public static int[] getSubscriptionId(Context context, int subId) {
        int[] retSubIds;
        SubscriptionManager subscriptionManager = (SubscriptionManager) context
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo subInfo = null;

        // The lookup runs under this process's identity rather than the binder caller's. The
        // finally block restores the caller's identity even if the lookup throws.
        long identity = Binder.clearCallingIdentity();
        try {
            subInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(subId);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }

        retSubIds = new int[1];
        if (subInfo == null) {
            retSubIds[0] = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        } else {
            retSubIds[0] = subInfo.getSubscriptionId();
        }

        return retSubIds;
    }

    /**
     * Only slot 0 is checked. Any other ID, including an invalid one, maps to slot 1, so the
     * result is never -1.
     */
    public static int getSimSlotId(Context context, int subscriptionId) {
        int slot = -1;
        if (getSubscriptionId(context, 0)[0] == subscriptionId) {
            slot = 0;
        } else
            slot = 1;
        return slot;
    }

    @SuppressLint("MissingPermission")
    public static String getImsiFromSubId(Context context, int subId) {
        // The empty string is returned when the lookup throws. This includes a null
        // TelephonyManager, since the resulting exception is caught below.
        String imsi = "";
        try {
            imsi = getTelephonyManager(context, subId).getSubscriberId(subId);
        } catch (Exception ex) {
            Log.e("TP/TelephonyUtil", "Exception:" + ex.getMessage());
        }
        return imsi;
    }

    /**
     * Returns null only when the telephony system service is unavailable.
     */
    private static TelephonyManager getTelephonyManager(Context context, int subId) {
        TelephonyManager defaultTm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (defaultTm != null) {
            if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                // No specific subscription given: use the default instance.
                return defaultTm;
            } else {
                // Make a new instance with the given subId.
                return defaultTm.createForSubscriptionId(subId);
            }
        }
        return null;
    }

}
