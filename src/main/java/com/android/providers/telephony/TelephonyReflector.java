/*
 * Looks up telephony classes, methods and constant column names at runtime through
 * MethodReflector. Each result is cached in a static field after its first lookup.
 * getEnableLollipopMr1Patch, true above SDK 21, chooses between the int subscription-id API and
 * the older long sub-id API. getSubIdString and getSmsManager both branch on it: one returns the
 * matching column name or default value, the other returns an SmsManager for a SIM slot.
 */
package com.android.providers.telephony;

import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;

import java.lang.reflect.Method;

public class TelephonyReflector {
    /**
     * A null cache entry makes the lookup run again on the next call.
     */
    private static Class<?> mSubscriptionManager = null;
    private static Class<?> mSmsManager = null;
    private static Class<?> mMultiSimManager = null;

    private static Object TelephonyObject = null;
    private static Method getSubId = null;
    private static Method getSubscriptionId = null;
    private static Method setDefaultSmsSubId = null;
    private static Method getSmsManagerForSubscriptionId = null;

    private static String SmsSubscriptionId = null;
    private static String SmsSubId = null;
    private static String MmsSubscriptionId = null;
    private static String MmsSubId = null;
    private static String PendingMessageSubscriptionId = null;
    private static String PendingMessageSubId = null;
    private static String InvalidSubscriptionId = null;

    public static Class<?> getSubscriptionManagerReflectorClass() {
        if (mSubscriptionManager == null) {
            mSubscriptionManager = MethodReflector.getClass("android.telephony.SubscriptionManager");
        }
        return mSubscriptionManager;
    }

    public static Class<?> getSmsManagerReflectorClass() {
        if (mSmsManager == null) {
            mSmsManager = MethodReflector.getClass("android.telephony.SmsManager");
        }
        return mSmsManager;
    }

    public static Class<?> getMultiSimManagerReflectorClass() {
        if (mMultiSimManager == null) {
            mMultiSimManager = MethodReflector.getClass("com.samsung.android.telephony.MultiSimManager");
        }
        return mMultiSimManager;
    }

    /**
     * Invokes the static getSubId(int) of the multi-SIM manager class and casts the result to the
     * long[] of sub ids for the slot.
     */
    public static long[] getSubId(int simSlot) {
        if (getSubId == null) {
            getSubId = MethodReflector.getMethod(getMultiSimManagerReflectorClass(),
                    "getSubId", int.class);
        }
        return (long[]) (long[]) MethodReflector.invokeStatic(getSubId, simSlot);
    }

    /**
     * Does the same as getSubId, but through getSubscriptionId, which yields int ids.
     */
    public static int[] getSubscriptionId(int simSlot) {
        if (getSubscriptionId == null) {
            getSubscriptionId = MethodReflector.getMethod(getMultiSimManagerReflectorClass(),
                    "getSubscriptionId", int.class);
        }
        return (int[]) MethodReflector.invokeStatic(getSubscriptionId, simSlot);
    }

    public static void setDefaultSmsSubId(long subId) {
        if(setDefaultSmsSubId == null) {
            setDefaultSmsSubId = MethodReflector.getMethod(getSubscriptionManagerReflectorClass(),
                    "setDefaultSmsSubId", long.class);
        }
        // Changes the system default SMS subscription, not just a local setting.
        MethodReflector.invokeStatic(setDefaultSmsSubId, subId);
    }

    public static String getSmsSubscriptionId() {
        if (SmsSubscriptionId == null) {
            // The "$" names a nested class in its binary form, and the null target reads a static
            // field.
            SmsSubscriptionId = (String) MethodReflector.getFieldValue("android.provider.Telephony$Sms",
                    null, "SUBSCRIPTION_ID");
        }
        return SmsSubscriptionId;
    }

    public static String getSmsSubId() {
        if (SmsSubId == null) {
            SmsSubId = (String) MethodReflector.getFieldValue("android.provider.Telephony$Sms",
                    null, "SUB_ID");
        }
        return SmsSubId;
    }

    public static String getMmsSubscriptionId() {
        if (MmsSubscriptionId == null) {
            MmsSubscriptionId = (String) MethodReflector.getFieldValue("android.provider.Telephony$Mms",
                    null, "SUBSCRIPTION_ID");
        }
        return MmsSubscriptionId;
    }

    public static String getMmsSubId() {
        if (MmsSubId == null) {
            MmsSubId = (String) MethodReflector.getFieldValue("android.provider.Telephony$Mms",
                    null, "SUB_ID");
        }
        return MmsSubId;
    }

    public static String getPendingMessageSubscriptionId() {
        if (PendingMessageSubscriptionId == null) {
            PendingMessageSubscriptionId = (String) MethodReflector.getFieldValue("android.provider.Telephony$MmsSms$PendingMessages",
                    null, "SUBSCRIPTION_ID");
        }
        return PendingMessageSubscriptionId;
    }

    public static String getPendingMessageSubId() {
        if (PendingMessageSubId == null) {
            PendingMessageSubId = (String) MethodReflector.getFieldValue("android.provider.Telephony$MmsSms$PendingMessages",
                    null, "SUB_ID");
        }
        return PendingMessageSubId;
    }

    public static String getInvalidSubscriptionId() {
        if (InvalidSubscriptionId == null) {
            // Converts the int constant to a String so callers can use it the same way as the
            // column names.
            InvalidSubscriptionId = MethodReflector.getInt("android.telephony.SubscriptionManager",
                    null, "INVALID_SUBSCRIPTION_ID").toString();
        }
        return InvalidSubscriptionId;
    }

    /**
     * For example, "sms" yields the value of Sms.SUBSCRIPTION_ID at SDK 22 or later and Sms.SUB_ID
     * at SDK 21 or lower. On older versions "default0" yields "0" and "default" yields "-1". Any
     * unknown type yields the literal "sub_id".
     */
    public static String getSubIdString(String type) {
        String result = "";
        if ("sms".equals(type)) {
            if (getEnableLollipopMr1Patch()) {
                result = getSmsSubscriptionId();
            } else {
                result = getSmsSubId();
            }
        } else if ("mms".equals(type)) {
            if (getEnableLollipopMr1Patch()) {
                result = getMmsSubscriptionId();
            } else {
                result = getMmsSubId();
            }
        } else if ("pending".equals(type)) {
            if (getEnableLollipopMr1Patch()) {
                result = getPendingMessageSubscriptionId();
            } else {
                result = getPendingMessageSubId();
            }
        } else if ("default".equals(type) || "default0".equals(type)) {
            if (getEnableLollipopMr1Patch()) {
                result = getInvalidSubscriptionId();
            } else if ("default0".equals(type)) {
                result = "0";
            } else {
                result = "-1";
            }
        } else {
            result = "sub_id";
        }
        return result;
    }

    public static SmsManager getSmsManagerForSubscriptionId(int simSlot) {
        if (getSmsManagerForSubscriptionId == null) {
            getSmsManagerForSubscriptionId = MethodReflector.getMethod(getSmsManagerReflectorClass(),
                    "getSmsManagerForSubscriptionId", int.class);
        }
        // The argument is passed through unchanged. getSmsManager passes a subscription id here,
        // not a slot number.
        return (SmsManager) MethodReflector.invokeStatic(getSmsManagerForSubscriptionId, simSlot);
    }

    public static SmsManager getSmsManager(int simSlot) {
        SmsManager smsMgr;
        if (getEnableLollipopMr1Patch()) {
            // Only the first subscription id of the slot is used. With none, the default manager
            // is returned.
            int[] mSubscriptionId = getSubscriptionId(simSlot);
            if (mSubscriptionId != null && mSubscriptionId.length > 0) {
                smsMgr = getSmsManagerForSubscriptionId(mSubscriptionId[0]);
            } else {
                smsMgr = SmsManager.getDefault();
                Log.v("TelephonyReflector","getSmsManager mSubscriptionId is null or 0 length");
            }
        } else {
            // The default manager is returned here, and the default SMS subscription is switched
            // to the slot's first sub id as a side effect, which alters global state on each call.
            smsMgr = SmsManager.getDefault();
            long[] mSubID = getSubId(simSlot);
            if (mSubID != null && mSubID.length > 0) {
                setDefaultSmsSubId(mSubID[0]);
            } else {
                Log.v("TelephonyReflector","getSmsManager mSubID is null or 0 length");
            }
        }
        return smsMgr;
    }

    public static boolean getEnableLollipopMr1Patch() {
        int LOLLIPOP = 21;
        // SDK 22 and above return true; SDK 21 and below return false.
        if (Build.VERSION.SDK_INT > LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }
}
