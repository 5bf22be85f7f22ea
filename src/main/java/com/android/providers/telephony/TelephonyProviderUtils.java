/*
 * Decides whether phone numbers may be shown in plain form, based on build and debug properties.
 * encryptPhoneNumIfNecessary asks hideUserInfo, which in turn uses isATTSku, and masks the address
 * whenever hideUserInfo returns true.
 */
package com.android.providers.telephony;

import android.os.SystemProperties;
import android.text.TextUtils;

public class TelephonyProviderUtils {

    /**
     * True when the product name starts with att_ in any letter case; if the property is unset,
     * the empty default gives false.
     */
    public static boolean isATTSku() {

        boolean isATT = false;
        String sku = SystemProperties.get("ro.product.name","");
        if (sku != null) {
            isATT = sku.toLowerCase().startsWith("att_");
        }
        return isATT;

    }

/**
 * Writes one mask per semicolon-separated part, joined by semicolons, so a;b;c becomes
 * xxxxxx;xxxxxx;xxxxxx.
 */
public static final String encryptPhoneNumIfNecessary(String address){

    if(hideUserInfo()) {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < (address.split(";").length -1); i++){
            builder.append("xxxxxx");
            builder.append(";");
        }
        builder.append("xxxxxx");
        address = builder.toString();
    }
    return address;
}

/**
 * Hiding is the default: it returns true unless one of the two properties is exactly 1, and unset
 * or empty properties count as off.
 */
public static boolean hideUserInfo() {
        boolean apshowDebug = false;
        String apDebugMode = SystemProperties.get("persist.telproviders.debug");
        if (!TextUtils.isEmpty(apDebugMode)) {
            apshowDebug = "1".equals(apDebugMode);
        }
        boolean logToolShowDebug = false;
        String asusLogTool = SystemProperties.get("persist.asus.startlog");
        if(!TextUtils.isEmpty(asusLogTool)) {
           logToolShowDebug = "1".equals(asusLogTool);
        }
        // The log tool only reveals user info on non-ATT builds; the debug property always does
        boolean showDebug = (logToolShowDebug && !TelephonyProviderUtils.isATTSku()) || apshowDebug;
        return !showDebug;
   }
}
