/*
 * Stand-in for the phone maker's TelephonyFeatures, which no registry serves.
 * Sales code, operator and country names come from system properties and are never null.
 */
package com.android.internal.telephony;

import android.os.SystemProperties;

public class TelephonyFeatures {
    /** A ship (production) build is a "user" build. */
    public static final boolean SHIP_BUILD = "user".equals(android.os.Build.TYPE);

    public static String getSalesCode() {
        return SystemProperties.get("ro.csc.sales_code", "");
    }

    public static String getMainOperatorName(int slotId) {
        return SystemProperties.get("ro.csc.main_operator", "");
    }

    public static String getSubOperatorName(int slotId) {
        return SystemProperties.get("ro.csc.sub_operator", "");
    }

    public static String getCountryName(int slotId) {
        return SystemProperties.get("ro.csc.country_code", "");
    }

    public static boolean isLatinSubOperator(int slotId) {
        return SystemProperties.getBoolean("ro.csc.latin_sub_operator", false);
    }
}
