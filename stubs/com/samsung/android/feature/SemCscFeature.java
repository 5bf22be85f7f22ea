/*
 * Stand-in for the phone maker's CSC feature store, which no registry serves.
 * A feature's value is the system property of the same name; unset features take the caller's default.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public class SemCscFeature {
    private static final SemCscFeature sInstance = new SemCscFeature();

    public static SemCscFeature getInstance() {
        return sInstance;
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return SystemProperties.getBoolean(key, defaultValue);
    }

    public int getInteger(String key) {
        return SystemProperties.getInt(key, -1);
    }
}
