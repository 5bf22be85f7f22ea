/*
 * Stand-in for the phone maker's older CSC feature store, which no registry serves:
 * it reads the same settings as SemCscFeature.
 */
package com.sec.android.app;

import com.samsung.android.feature.SemCscFeature;

public class CscFeature {
    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public String getString(String key, String defaultValue) {
        return SemCscFeature.getInstance().getString(key, defaultValue);
    }
}
