/*
 * Holds the addresses and pin-to-top value collected for one thread. A pin value of -1 means it
 * was never set.
 */
package com.android.providers.telephony.backup;

import java.util.HashSet;

public class ThreadInfo {
    private final HashSet<String> mAddress;
    private int mPinToTop;

    public ThreadInfo() {
        mAddress = new HashSet<>();
        mPinToTop = -1;
    }

    /**
     * Adds to the existing set instead of replacing it, so repeated calls accumulate addresses. A
     * null argument throws.
     */
    public void setAddress(HashSet<String> address) {
        mAddress.addAll(address);
    }

    public void setPinToTop(int pinToTop) {
        mPinToTop = pinToTop;
    }

    /**
     * Returns the internal set itself, so changes made by callers alter this object.
     */
    public HashSet<String> getAddress() {
        return mAddress;
    }

    public int getPinToTop() {
        return mPinToTop;
    }
}
