/*
 * Answers messaging feature questions from device configuration. Country and sales codes are read
 * once from system properties at class load, and the public flags are computed from them and from
 * the SemCarrierFeature and SemCscFeature lookups during the same static initialization. Field
 * order matters, since each static initializer only sees correct values for fields declared above
 * it. The one dynamic answer, whether a given package is a preloaded system app, is looked up on
 * the first request and then cached for the life of the process.
 */
package com.android.providers.telephony.seccommon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import com.samsung.android.feature.SemCarrierFeature;
import com.samsung.android.feature.SemCscFeature;

public class MessageFeature {

    private static final String sSalesCode = SystemProperties.get("ro.csc.sales_code");
    private static final String sCountryIso =
            SystemProperties.get("ro.csc.countryiso_code");

    public static final boolean SEC_TP_TRANSACTION_CUSTOMIZE_KOREA = isKor();
    public static final boolean SEC_TP_ENABLE_OMA13_NAME_ENCODING = isKor() || isChn();

    public static final String SEC_TP_MESSAGE_CONFIG_OP_GROUPMSG =
            SemCarrierFeature.getInstance().getString(0, "CarrierFeature_Message_ConfigOpGroupMsg", "", false);

    public static final boolean SEC_TP_ENABLE_CPM = SemCscFeature.getInstance().getBoolean("CscFeature_Message_EnableCpm");
    /**
     * Depends on SEC_TP_ENABLE_CPM being initialized first; moved above it, this would read the
     * default false.
     */
    public static final boolean SEC_TP_ENABLE_CMCC_RCS = getEnableCmccRcs();

    public static boolean getEnableNGMGroupMessage() {
        // Compares case-sensitively, so only the exact uppercase values match.
        return "VZW".equals(SEC_TP_MESSAGE_CONFIG_OP_GROUPMSG) ||
                "VPP".equals(SEC_TP_MESSAGE_CONFIG_OP_GROUPMSG);
    }

    public static String getSalesCode() {
        return sSalesCode;
    }

    private static boolean getEnableCmccRcs() {
        return isChnRcs() && SEC_TP_ENABLE_CPM;
    }

    private static boolean isChnRcs() {
        return isChn();
    }

    /**
     * Country Code
     */
    private static boolean isKor() {
        // Country checks ignore case, so "kr" and "KR" both match, unlike the case-sensitive
        // sales-code checks below.
        return "KR".equalsIgnoreCase(sCountryIso);
    }

    public static boolean isChn() {
        return "CN".equalsIgnoreCase(sCountryIso);
    }

    /**
     * Sales Code
     */
    public static boolean isBra() {
        return is(sSalesCode, "ZTO", "ZTA", "ZTM", "ZTR", "ZVV");
    }

    public static boolean isVzw() {
        return is(sSalesCode, "VZW", "VPP");
    }

    public static boolean isAtt() {
        return is(sSalesCode, "ATT", "APP");
    }

    /**
     * Returns true only on an exact, case-sensitive match against one of codes; a null targetCode
     * matches nothing, and null or empty codes give false.
     */
    private static boolean is(String targetCode, String... codes) {
        if (codes != null && codes.length > 0) {
            for (String code : codes) {
                if (code.equals(targetCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Preload
     */
    private static Boolean AM_PRELOADED = null;

    private static boolean getAmPreloaded(Context context) {
        boolean found = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                            "com.google.android.apps.messaging",
                            0);
            // Counts only when the package carries the system flag; an installed non-system copy
            // gives false, as does a package that is not found.
            found = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return found;
    }

    public static boolean isAmPreloaded(Context context) {
        // The first call's result, true or false, is kept, and later calls ignore their context.
        if (AM_PRELOADED == null) {
            AM_PRELOADED = getAmPreloaded(context);
        }
        return AM_PRELOADED.booleanValue();
    }
}
