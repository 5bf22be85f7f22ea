/*
 * Reads the device settings that the APN code uses from three sources: system properties, per-slot
 * carrier feature values and CSC feature flags. It also writes one per-slot system property. Every
 * method is a single stateless call, so there is no shared state and no call order to keep.
 * Per-slot property names come from the CommonUtil suffix helpers, and each method picks its own
 * slot numbering.
 */
package com.android.providers.telephony.apn.util;

import android.os.SemSystemProperties;
import android.os.SystemProperties;

import com.samsung.android.feature.SemCarrierFeature;
import com.samsung.android.feature.SemCscFeature;

/**
 * fetch system or carrier or chip feature flag
 */

public class FeatureUtil {
    /**
     * True only when both properties are set to true; either one missing counts as false.
     */
    public static boolean getBooleanTss2() {
        return SemSystemProperties.getBoolean("mdc.singlesku", false) &&
                SemSystemProperties.getBoolean("mdc.unified", false);
    }

    public static String getStringConfigNetworkTypeCapability() {
        return SemCarrierFeature.getInstance().
                getString(0, "CarrierFeature_RIL_ConfigNetworkTypeCapability", "",
                        false);
    }

    public static String getStringFastDormancyInfo(int intSlotId) {
        return SemCarrierFeature.getInstance().
                getString(intSlotId, "CarrierFeature_RIL_FastDormancyInfo", "", false);
    }

    public static String getStringApnProfiles(int intSlotId) {
        return SemCarrierFeature.getInstance().
                getString(intSlotId, "CarrierFeature_RIL_ApnProfiles", "", false);
    }

    public static boolean getBooleanSupportPreferApnByImsi(int intSlotId) {
        return SemCarrierFeature.getInstance().
                getBoolean(intSlotId, "CarrierFeature_RIL_SupportPreferApnByImsi", false, false);
    }

    public static boolean getBooleanAllowDuplicatedApnName() {
        return SemCscFeature.getInstance().
                getBoolean("CscFeature_RIL_AllowDuplicatedApnName");
    }

    public static boolean getBooleanActivation() {
        return SystemProperties.getBoolean("mdc.singlesku.activated", false);
    }

    public static int getIntCarrierId(int intSlotId) {
        return SemCarrierFeature.getInstance().getCarrierId(intSlotId, false);
    }

    public static int getIntFirstApiLevel() {
        return SystemProperties.getInt("ro.product.first_api_level", 0);
    }

    public static int getIntRilImsEutranParam() {
        return SystemProperties.getInt("persist.ril.ims.eutranParam", 0);
    }

    public static int getIntRadioImsEutranParam() {
        return SystemProperties.getInt("persist.radio.ims.eutranParam", 0);
    }

    /**
     * Defaults to 1, so a device without the property is handled as having one slot.
     */
    public static int getIntSimSlotCount() {
        return SystemProperties.getInt("ro.multisim.simslotcount", 1);
    }

    /**
     * The slot index is doubled before the suffix is added, so slot 0 reads "persist.sys.sec_cid",
     * slot 1 reads "persist.sys.sec_cid2" and slot 2 reads "persist.sys.sec_cid4". The result is
     * -1 when the property is unset or not an integer.
     */
    public static int getIntCid(int intSlotId) {
        return SystemProperties.getInt(
                CommonUtil.appendSimslotStringExceptSim1Without_("persist.sys.sec_cid", intSlotId * 2), -1);
    }

    /**
     * Uses the same doubled numbering as getIntCid, giving "persist.sys.sec_pcid" for slot 0 and
     * "persist.sys.sec_pcid2" for slot 1.
     */
    public static int getIntPcid(int intSlotId) {
        return SystemProperties.getInt(
                CommonUtil.appendSimslotStringExceptSim1Without_("persist.sys.sec_pcid", intSlotId * 2), -1);
    }

    public static String getStringCharacteristics() {
        return SystemProperties.get("ro.build.characteristics");
    }

    public static boolean getBooleanSingleSku() {
        return SystemProperties.getBoolean("mdc.singlesku", false);
    }

    /**
     * Unlike the getters, this key is 1-based with an underscore: slot 0 writes
     * "persist.radio.ss.voiceclass_1" and slot 1 writes "persist.radio.ss.voiceclass_2".
     */
    public static void setBooleanVoiceClass(int intSlotId, String voiceClassString) {
        SystemProperties.set(CommonUtil.appendSimslotStringWith_("persist.radio.ss.voiceclass", intSlotId + 1), voiceClassString);
    }
}
