/*
 * Gathers SIM and subscription data for the APN code, and converts between IMSI subsets and MVNO
 * match data. The data covers subscription and ICC ids, a GID1-based SP code, the service provider
 * name, IMSI, IMPI and MCCMNC. Most lookups go through TelephonyManager, SubscriptionManager or
 * PhoneFactory, turn null or missing results into "" or -1, and log through ApnBroadcastReceiver.
 * getSubsetCode strips the operator code from an IMSI and convertSubsetCode prepends it again.
 * Both read the same carrier feature string on each call, and their "CAN" and "45502" branches
 * mirror each other.
 */
package com.android.providers.telephony.apn.util;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.uicc.IccRecords;
import com.android.providers.telephony.apn.ApnBroadcastReceiver;

/**
 * make object from system service (like TelephonyManager) and transact direct with sim card
 */
public class SimUtil {
    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static SubscriptionManager getSubscriptionManager(Context context) {
        return (SubscriptionManager) context.getSystemService(SubscriptionManager.class);
    }

    public static int getSubId(int phoneId) {
        // Only the first subscription id for the phone is used; a null or empty array gives -1.
        int[] subIds = SubscriptionManager.getSubId(phoneId);
        if (subIds == null || subIds.length == 0) {
            ApnBroadcastReceiver.log("getSubId: subIds is null");
            return -1;
        }
        return subIds[0];
    }

    public static String getIccId(SubscriptionManager subscriptionManager, int slotIndex) {
        // subscriptionManager must be non-null; an empty slot or a null ICC id yields "".
        SubscriptionInfo subInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
        String iccId = subInfo != null ? subInfo.getIccId() : null;
        if (iccId == null) {
            ApnBroadcastReceiver.log("getIccId: iccId is null");
            iccId = "";
        }
        return iccId;
    }

    public static String getSPCode(TelephonyManager telephonyManager, int subId) {
        // GID1 arrives as hex, and only its first byte is kept and returned in decimal. For
        // example, "0AFF" parses "0A" to 10 and returns "10", while "FF01" parses to 255 and
        // returns "".
        String hexCode = getSPCodeAsHex(telephonyManager, subId);
        if (!TextUtils.isEmpty(hexCode) && hexCode.length() >= 2) {
            try {
                int firstByte = Integer.parseInt(hexCode.substring(0, 2), 16);
                if (firstByte == 255) {
                    hexCode = "";
                } else {
                    hexCode = Integer.toString(firstByte);
                }
            } catch (NumberFormatException e) {
                // On a non-hex prefix the raw hex string is returned unchanged, and so is any
                // string shorter than two characters.
                e.printStackTrace();
            }
        }
        ApnBroadcastReceiver.log("getSPCode: " + hexCode);
        return hexCode;
    }

    public static String getSPCodeAsHex(TelephonyManager telephonyManager, int subId) {
        // The argument is resolved with SubscriptionManager.getSubId, the same call getSubId makes
        // with a phone id, and only the first result is queried.
        int[] subIds = SubscriptionManager.getSubId(subId);
        String spCodeHex = "";
        if (subIds == null || subIds.length == 0) {
            ApnBroadcastReceiver.log("getSPCodeAsHex: subId is null");
            return "";
        }
        if (telephonyManager == null) {
            ApnBroadcastReceiver.log("getSPCodeAsHex: mTelephonyManager is null");
            return "";
        }
        String groupIdLevel1 = telephonyManager.getGroupIdLevel1(subIds[0]);
        if (groupIdLevel1 != null) {
            spCodeHex = groupIdLevel1;
        }
        ApnBroadcastReceiver.log("get spcode as hex : " + spCodeHex);
        return spCodeHex;
    }

    public static String getSPName(int phoneId) {
        Phone phone = null;
        try {
            // getPhone can throw IllegalStateException; catching it here lets the method fall back
            // to "" instead of failing.
            phone = PhoneFactory.getPhone(phoneId);
        } catch (IllegalStateException e) {
            ApnBroadcastReceiver.log("It's transferred from PhoneFactory. Phone is not created");
        }
        if (phone == null) {
            ApnBroadcastReceiver.log("phone is null");
            return "";
        }
        IccRecords iccRecords = phone.getIccRecords();
        if (iccRecords == null) {
            return "";
        }
        String spName = iccRecords.getServiceProviderName();
        if (spName == null) {
            spName = "";
        }
        ApnBroadcastReceiver.log("getSPName: " + spName + ", simSlot: " + phoneId);
        return spName;
    }

    public static String getIMSI(TelephonyManager telephonyManager, int subId) {
        // Resolved the same way as in getSPCodeAsHex; a missing subscription, a null manager or a
        // null subscriber id all give "".
        int[] subIds = SubscriptionManager.getSubId(subId);
        if (subIds == null || subIds.length == 0) {
            ApnBroadcastReceiver.log("getIMSI: subId is null");
            return "";
        }
        if (telephonyManager == null) {
            ApnBroadcastReceiver.log("getIMSI: mTelephonyManager is null");
            return "";
        }
        String imsi = telephonyManager.getSubscriberId(subIds[0]);
        if (imsi == null) {
            ApnBroadcastReceiver.log("getIMSI: getSubscriberId is null");
            return "";
        }

        return imsi;
    }

    public static String getIMPI(TelephonyManager telephonyManager, int subId) {
        // Unlike getIMSI, this needs a non-null telephonyManager and returns a null IMPI as is.
        String impi = telephonyManager.createForSubscriptionId(subId).getIsimImpi();
        return impi;
    }

    public static String getNumeric(TelephonyManager telephonyManager, int subId){
        return telephonyManager.getSimOperatorNumericForPhone(subId);
    }

    /**
     * Subset code string: the part of the IMSI that follows the MCCMNC.
     *
     * @param imsi          IMSI string
     * @param simOperatorCode MCCMNC string
     * @return Subset String
     */
    public static String getSubsetCode(String imsi, String simOperatorCode) {
        String summedSubset;
        String carrierFeature = FeatureUtil.getStringConfigNetworkTypeCapability();
        // An IMSI that is no longer than the operator code has no subset, so the result is "".
        if (TextUtils.isEmpty(imsi) || TextUtils.isEmpty(simOperatorCode) ||
                imsi.length() <= simOperatorCode.length()) {
            summedSubset = "";
        } else {
            ApnBroadcastReceiver.log("apnInfo.numeric : " + simOperatorCode);
            // Checked before the operator code, so a carrier feature ending in "CAN" takes
            // precedence even for "45502". Take IMSI "12345678901" with operator code "12345": the
            // plain branch gives "678901", and the CAN branch skips one more digit and gives
            // "78901". For "45502" the whole IMSI is kept.
            if (carrierFeature != null && carrierFeature.endsWith("CAN")) {
                summedSubset = imsi.substring(simOperatorCode.length() + 1);
            } else if (!"45502".equals(simOperatorCode)) {
                summedSubset = imsi.substring(simOperatorCode.length());
            } else {
                summedSubset = imsi;
            }

        }
        return summedSubset;
    }

    /**
     * Convert to hex string.
     * @param spCode SP Code string. E.g. "1", "255"
     * @return SP Code String as hexadecimal. E.g. "01", "ff"
     */
    public static String convertSPCodeAsHex(String spCode) {
        String result = "";
        try {
            // For example, "1" becomes "1" and is padded to "01", and "255" becomes "ff". An
            // unparseable code leaves "", which is not padded.
            result = Integer.toHexString(Integer.parseInt(spCode));
        } catch (NumberFormatException e) {
            // After a parse failure the method goes on with the empty result, so the caller gets
            // "" rather than an exception.
            e.printStackTrace();
        }
        if (result.length() == 1) {
            result = "0" + result;
        }
        return result;
    }

    // make mvno_match_data from the subset code and the MCCMNC
    public static String convertSubsetCode(String subset, String simOperatorCode) {
        String result = subset;
        String carrierFeature = FeatureUtil.getStringConfigNetworkTypeCapability();
        // A subset that already starts with the operator code is returned unchanged, as is any
        // subset when the operator code is empty (indexOf gives 0). Both arguments must be
        // non-null.
        if (subset.indexOf(simOperatorCode) == 0) {
            // Do nothing.
        } else {
            if (carrierFeature != null && carrierFeature.endsWith("CAN")) {
                // Mirrors getSubsetCode: with operator code "12345", the subset "78901" becomes
                // "12345x78901" here, and the plain branch turns "678901" back into "12345678901".
                result = simOperatorCode + 'x' + subset;
            } else if ("45502".equals(simOperatorCode)) {
                ApnBroadcastReceiver.log("mvno_match_data is subsetcode only for 45502");
            } else {
                result = simOperatorCode + subset;
            }
            ApnBroadcastReceiver.log("mvno_match_data: = " + result);
        }
        return result;
    }
}
