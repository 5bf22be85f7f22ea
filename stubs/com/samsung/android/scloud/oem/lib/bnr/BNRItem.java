/*
 * Stand-in for the cloud app's previous backup SDK, which no registry serves: one backed-up item,
 * its key, its JSON data and its timestamp.
 */
package com.samsung.android.scloud.oem.lib.bnr;

public class BNRItem {
    private final String mKey;
    private final String mData;
    private final long mTimestamp;

    public BNRItem(String key, String data, long timestamp) {
        mKey = key;
        mData = data;
        mTimestamp = timestamp;
    }

    public String getKey() {
        return mKey;
    }

    public String getData() {
        return mData;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
