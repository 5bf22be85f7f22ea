/*
 * Stand-in for the cloud app's previous backup SDK, which no registry serves: the contract through
 * which the cloud app drove a client (item keys by page, items, their files, restore, completion).
 */
package com.samsung.android.scloud.oem.lib.bnr;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public interface ISCloudBNRClient {
    boolean isSupportBackup(Context context);

    boolean isEnableBackup(Context context);

    String getLabel(Context context);

    String getDescription(Context context);

    boolean backupPrepare(Context context);

    HashMap<String, Long> getItemKey(Context context, int start, int maxCount);

    ArrayList<BNRFile> getFileMeta(Context context, int start, int maxCount);

    String getFilePath(Context context, String path, boolean isExternal, String operation);

    ArrayList<BNRItem> backupItem(Context context, ArrayList<String> keys);

    boolean backupComplete(Context context, boolean isSuccess);

    boolean restorePrepare(Context context);

    boolean restoreItem(Context context, ArrayList<BNRItem> items, ArrayList<String> insertedIds);

    boolean restoreComplete(Context context, String[] insertedIds, boolean isSuccess);
}
