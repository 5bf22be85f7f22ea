/*
 * Reads flag values once, at class initialization, from the package's flag storage into static
 * fields; on any failure it logs the error and the fields keep their false defaults.
 */
package com.android.providers.telephony.flags;

import android.os.flagging.PlatformAconfigPackageInternal;
import android.util.Log;

abstract class FeatureFlagsImpl {

    // Flag Default Values.
    static boolean clearBackupAgentCaches = false;
    static boolean protectMmsPartTypeFromAnonymousCallers = false;

    static {
        try {
            // Flag values are read by their index in the package's flag storage.
            PlatformAconfigPackageInternal reader = PlatformAconfigPackageInternal.load("com.android.providers.telephony.flags", -5821727019561500952L);
            clearBackupAgentCaches = reader.getBooleanFlagValue(0);
            protectMmsPartTypeFromAnonymousCallers = reader.getBooleanFlagValue(2);
        } catch (Throwable e) {
            // Logging is guarded too, so no throw escapes the initializer.
            try {
                Log.e("FeatureFlagsImpl", e.toString());
            } catch (Throwable ignored) {}
        }
    }
}
