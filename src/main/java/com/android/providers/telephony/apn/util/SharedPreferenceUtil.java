/*
 * Keeps per-SIM-slot profile data, network-info update flags and an APN-info marker in three
 * private SharedPreferences files. The three opener methods below open these files, and callers
 * pass the result to the setters, getters and clearers. Setters write through an Editor and
 * apply(), which updates the in-memory map at once and writes to disk in the background, so a
 * getter called right after sees the new value. Key naming depends on the group. Simprof keys
 * leave slot 0 bare and add "_<slot>" for other slots. Nwkinfo keys add the 1-based slot with no
 * underscore. A few keys are shared by all slots.
 */
package com.android.providers.telephony.apn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * setting string and integer to persistent storage like sharedpreference
 */

public class SharedPreferenceUtil {
    /**
     * Every accessor below accepts a null SharedPreferences: setters then do nothing and getters
     * return the same default as a missing key.
     */
    public static SharedPreferences getSimProfileSharedPreference(Context context) {
        // Each opener uses its own file name, so a key written through one of the three
        // SharedPreferences objects is never visible through the other two.
        return context.getSharedPreferences("simprof.preferences_name", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNwkInfoSharedPreference(Context context) {
        return context.getSharedPreferences("nwkinfo", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getApnInfoSharedPreference(Context context) {
        return context.getSharedPreferences("apninfo", Context.MODE_PRIVATE);
    }

    public static void setSimProfilePreferenceNetworkName(SharedPreferences sharedPreferences,
                                                          int intSlotId, String currentNetworkName) {
        if (sharedPreferences != null) {
            // A null name is stored as "", so getSimProfilePreferenceNetworkName returns "" both
            // for this and for a missing key.
            if (currentNetworkName == null) {
                currentNetworkName = "";
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Slot 0 writes "simprof.key.nwkname" and slot 1 writes "simprof.key.nwkname_1"; the
            // index is used as given, not 1-based.
            editor.putString(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.nwkname", intSlotId),
                    currentNetworkName);
            editor.apply();
        }
    }

    public static void setSimProfilePreferenceNumeric(SharedPreferences sharedPreferences,
                                                      int intSlotId, String currentMccmnc) {
        if (sharedPreferences != null) {
            // Same null-to-empty rule as the network name, so the stored MCCMNC is never null.
            if (currentMccmnc == null) {
                currentMccmnc = "";
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(
                    CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.mccmnc", intSlotId), currentMccmnc);
            editor.apply();
        }
    }

    public static void setSimProfilePreferenceImsi(SharedPreferences sharedPreferences,
                                            int intSlotId, String currentImsi) {
        if (sharedPreferences != null) {
            // There is no null check here: putString with a null value removes the key, and the
            // getter then reports "".
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.imsi", intSlotId), currentImsi);
            editor.apply();
        }
    }

    public static void setSimProfilePreferenceLastImsi(SharedPreferences sharedPreferences,
                                                       int intSlotId, String currentImsi) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Kept under a separate key from "simprof.key.imsi", so clearing the current IMSI
            // leaves the last IMSI in place.
            editor.putString(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.last_imsi", intSlotId),
                    currentImsi);
            editor.apply();
        }
    }

    public static void setSimProfilePreferenceGid(SharedPreferences sharedPreferences,
                                                  int intSlotId, String currentGid) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.gid", intSlotId), currentGid);
            editor.apply();
        }
    }

    public static void setSimProfilePreferenceCid(SharedPreferences sharedPreferences,
                                                  int intSlotId, int intCid) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Read back by getSimProfilePreferenceCid, whose -1 default marks a slot that was
            // never written.
            editor.putInt(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.cid", intSlotId), intCid);
            editor.apply();
        }
    }

    public static void setSimProfilePreferenceFota(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The flag is the string "1", not a boolean; the getter returns "" when it is unset,
            // and clearSimProfilePreferenceFota removes it.
            editor.putString(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.fota_flag", intSlotId), "1");
            editor.apply();
        }
    }

    public static void setSimProfilePreferenceTest(SharedPreferences sharedPreferences, String testImsi) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Not per slot: one test IMSI is shared by all slots, and each call replaces it.
            editor.putString("simprof.key.imsi.testsim", testImsi);
            editor.apply();
        }
    }

    public static void setSimProfilePreferenceTssActivation(SharedPreferences sharedPreferences, boolean tssActivation) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Also not per slot, so a later call overwrites the value for every slot.
            editor.putBoolean("simprof.key.tss_activated_flag", tssActivation);
            editor.apply();
        }
    }

    public static void setNwkInfoPreferenceNotUpdate(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Slot 0 writes "nwkinfo_update_slot1" and slot 1 writes "nwkinfo_update_slot2". This
            // setter stores 0 and setNwkInfoPreferenceUpdate stores 1 under the same key, so the
            // two setters overwrite each other.
            editor.putInt(CommonUtil.appendSimslotStringWithout_("nwkinfo_update_slot", intSlotId + 1), 0);
            editor.apply();
        }
    }

    public static void setNwkInfoPreferenceUpdate(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(CommonUtil.appendSimslotStringWithout_("nwkinfo_update_slot", intSlotId + 1), 1);
            editor.apply();
        }
    }

    public static void setApnInfoPreferenceExist(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Both values go in one apply, so they land together. The keys carry no slot suffix,
            // so only the slot from the latest call is kept.
            editor.putInt("apninfo_exist", 0);
            editor.putInt("apninfo_slot", intSlotId);
            editor.apply();
        }
    }

    public static int getSimProfilePreferenceCid(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            // Key naming matches setSimProfilePreferenceCid; -1 is returned for a missing key and
            // for a null SharedPreferences alike.
            return sharedPreferences.getInt(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.cid", intSlotId), -1);
        }
        return -1;
    }

    public static String getSimProfilePreferenceNetworkName(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.nwkname", intSlotId),
                    "");
        }
        return "";
    }

    public static String getSimProfilePreferenceNumeric(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.mccmnc", intSlotId),
                    "");
        }
        return "";
    }

    public static String getSimProfilePreferenceImsi(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            // Returns "" both when the key was never written and when a null IMSI removed it.
            return sharedPreferences.getString(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.imsi", intSlotId), "");
        }
        return "";
    }

    public static String getSimProfilePreferenceFota(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.fota_flag",
                    intSlotId), "");
        }
        return "";
    }

    public static String getSimProfilePreferenceTest(SharedPreferences sharedPreferences) {
        if (sharedPreferences != null) {
            return sharedPreferences.getString("simprof.key.imsi.testsim", "");
        }
        return "";
    }

    public static boolean getSimProfilePreferenceTssActivation(SharedPreferences sharedPreferences) {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean("simprof.key.tss_activated_flag", false);
        }
        return false;
    }

    public static int getNwkInfoPreferenceUpdate(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            // Returns 1 or 0 as written by the two nwkinfo setters, or -1 when this slot's key was
            // never set.
            return sharedPreferences.getInt(CommonUtil.appendSimslotStringWithout_("nwkinfo_update_slot", intSlotId + 1), -1);
        }
        return -1;
    }

    public static boolean clearSimProfilePreferenceImsi(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Returns true whether or not the key existed, so true only means the
            // SharedPreferences was non-null.
            edit.remove(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.imsi", intSlotId));
            edit.apply();
            return true;
        }
        return false;
    }

    public static boolean clearSimProfilePreferenceNetworkName(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.nwkname", intSlotId));
            edit.apply();
            return true;
        }
        return false;
    }

    public static boolean clearSimProfilePreferenceNumeric(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.mccmnc", intSlotId));
            edit.apply();
            return true;
        }
        return false;
    }

    public static boolean clearSimProfilePreferenceGid(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.gid", intSlotId));
            edit.apply();
            return true;
        }
        return false;
    }

    public static boolean clearSimProfilePreferenceLastImsi(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.last_imsi", intSlotId));
            edit.apply();
            return true;
        }
        return false;
    }

    public static boolean clearSimProfilePreferenceFota(SharedPreferences sharedPreferences, int intSlotId) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.remove(CommonUtil.appendSimslotStringExceptSim1With_("simprof.key.fota_flag", intSlotId));
            edit.apply();
            return true;
        }
        return false;
    }
}
