/*
 * Returns flag values through static getters; the first call initializes FeatureFlagsImpl, which
 * reads storage once.
 */
package com.android.providers.telephony.flags;

public abstract class Flags {

    public static boolean clearBackupAgentCaches() {
        return FeatureFlagsImpl.clearBackupAgentCaches;
    }

    public static boolean protectMmsPartTypeFromAnonymousCallers() {
        return FeatureFlagsImpl.protectMmsPartTypeFromAnonymousCallers;
    }
}
