/*
 * Holds one conversation thread's addresses plus its mute, pin-to-top and classification values
 * for backup.
 */
package com.android.providers.telephony.backup.common;

import java.util.LinkedHashSet;

/**
 * Holds thread information (addresses, mute, pin to top, classification) for backup.
 */
public class ThreadInfo {
    private final LinkedHashSet<String> address_list = new LinkedHashSet<String>();
    private final int is_mute;
    private final int pin_to_top;
    private final int classification;

    public ThreadInfo(LinkedHashSet<String> address_list,
            int is_mute,
            int pin_to_top,
            int classification) {

        // The given addresses are copied into this object's own insertion-ordered set, so
        // duplicates collapse and first-seen order is kept. A null argument throws
        // NullPointerException.
        this.address_list.addAll(address_list);
        this.is_mute = is_mute;
        this.pin_to_top = pin_to_top;
        this.classification = classification;
    }

    public int getThreadMute() {
        return is_mute;
    }

    public int getThreadPinToTop() {
        return pin_to_top;
    }

    public int getClassification() {
        return classification;
    }

    public LinkedHashSet<String> getAddressList() {
        return address_list;
    }
}
