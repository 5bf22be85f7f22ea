/*
 * One flag per APN type that a carrier enables. All flags start false, and package code sets them
 * directly because there are no accessors.
 */
package com.android.providers.telephony.apn;

public class CarrierTypes {
    boolean isEnableDefault = false;
    boolean isEnableMms = false;
    boolean isEnableSUPL = false;
    boolean isEnableDun = false;
    boolean isEnableHIPRI = false;
    boolean isEnableCbs = false;
    boolean isEnableFOTA = false;
    boolean isEnableIms = false;
    boolean isEnableXcap = false;
    boolean isEnableIa = false;
    boolean isEnableEmergencyIMSCall = false;
    boolean isEnableEmail = false;
    boolean isEnableMcx = false;
    boolean isEnableRcs = false;
    boolean isEnableBip = false;
}
