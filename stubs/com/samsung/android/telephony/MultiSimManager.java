/*
 * Stand-in for the phone maker's MultiSimManager, which no registry serves: its one called member
 * hands on to the framework's per-slot telephony property.
 */
package com.samsung.android.telephony;

import android.telephony.TelephonyManager;

public class MultiSimManager {
    public static String getTelephonyProperty(String property, int slotId, String defValue) {
        return TelephonyManager.getTelephonyProperty(slotId, property, defValue);
    }
}
