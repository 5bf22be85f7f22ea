/*
 * Stand-in for the cloud app's previous backup SDK, which no registry serves: the description of a
 * file that a client backs up beside its items.
 */
package com.samsung.android.scloud.oem.lib.bnr;

public class BNRFile {
    private String mPath;
    private boolean mIsExternal;
    private long mTimestamp;
    private long mSize;

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setisExternal(boolean isExternal) {
        mIsExternal = isExternal;
    }

    public boolean isExternal() {
        return mIsExternal;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setSize(long size) {
        mSize = size;
    }
}
