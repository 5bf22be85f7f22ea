/*
 * Chooses the stored form of an unknown message address from a feature flag read once: an empty
 * string when the flag is on, "Unknown address" when it is off.
 */
package com.android.providers.telephony.backup.utils;

import com.android.providers.telephony.seccommon.MessageFeature;

public class AddressUtil {
    private static boolean mEnableUnknownAddressToNullDB = MessageFeature.SEC_TP_TRANSACTION_CUSTOMIZE_KOREA;

    /**
     * True only for the form the flag does not use: with the flag on, "Unknown address" gives true
     * and "" gives false; null never gives true.
     */
    public static boolean isNeedUpdateUnknownAddress(String address) {
        return isNeedUpdateToEmpty(address) || isNeedUpdateToUnknownAddress(address);
    }

    private static boolean isNeedUpdateToEmpty(String address) {
        return mEnableUnknownAddressToNullDB && "Unknown address".equals(address);
    }

    private static boolean isNeedUpdateToUnknownAddress(String address) {
        return !mEnableUnknownAddressToNullDB && "".equals(address);
    }

    public static String getUnknownAddress() {
        return mEnableUnknownAddressToNullDB ? "" : "Unknown address";
    }
}
