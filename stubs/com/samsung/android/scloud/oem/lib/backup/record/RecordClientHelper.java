/*
 * Stand-in for the cloud app's record SDK helper, which no registry serves: it stores the keys with
 * their dates and the records that a client adds during backup, and the keys that a restore reports,
 * one per record read; isCanceled answers from the flag handed in (null: never canceled).
 */
package com.samsung.android.scloud.oem.lib.backup.record;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordClientHelper {
    public final LinkedHashMap<String, Long> keys = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> records = new LinkedHashMap<>();
    public final ArrayList<String> restoredKeys = new ArrayList<>();
    private final AtomicBoolean mCanceled;

    public RecordClientHelper(Context context, String packageName, AtomicBoolean canceled) {
        mCanceled = canceled;
    }

    public void addKeyAndDate(String key, long date) {
        keys.put(key, date);
    }

    public void addRecord(String key, String record, long date) {
        records.put(key, record);
    }

    public void addKey(String key) {
        restoredKeys.add(key);
    }

    public boolean isCanceled() {
        return mCanceled != null && mCanceled.get();
    }
}
