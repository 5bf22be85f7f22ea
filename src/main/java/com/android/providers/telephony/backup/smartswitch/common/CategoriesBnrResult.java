package com.android.providers.telephony.backup.smartswitch.common;

public class CategoriesBnrResult {
    public int restoreResult;
    // count of categories successfully restored.
    public int restoredCategoryCnt;
    // count of thread categories successfully restored.
    public int restoredThreadCategories;

    /**
     * Starts in the failed state with both counts at 0, until a restore updates them.
     */
    public CategoriesBnrResult(int failCode) {
        restoreResult = failCode;
        restoredCategoryCnt = 0;
        restoredThreadCategories = 0;
    }
}
