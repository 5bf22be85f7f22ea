/*
 * Holds one thread's pin-to-top, mute and classification values together with its set of
 * addresses.
 */
package com.android.providers.telephony.backup.common;

import java.util.Set;

public class BackupThreadInfo {
    public int mPinToTop;
    public int mIsMute;
    public int mClassification;
    public Set<String> mAddressSet;
}
