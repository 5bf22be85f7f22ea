/*
 * Stand-in for the phone maker's per-SIM carrier feature store, which no registry serves.
 * The value of a feature for a slot is the system property "carrier.<slot>.<feature>";
 * the carrier id is "carrier.<slot>.id". Unset features take the caller's default.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public class SemCarrierFeature {
    private static final SemCarrierFeature sInstance = new SemCarrierFeature();

    public static SemCarrierFeature getInstance() {
        return sInstance;
    }

    public String getString(int slotId, String key, String defaultValue, boolean unused) {
        return SystemProperties.get("carrier." + slotId + "." + key, defaultValue);
    }

    public boolean getBoolean(int slotId, String key, boolean defaultValue, boolean unused) {
        return SystemProperties.getBoolean("carrier." + slotId + "." + key, defaultValue);
    }

    public int getCarrierId(int slotId, boolean unused) {
        return SystemProperties.getInt("carrier." + slotId + ".id", -1);
    }
}
