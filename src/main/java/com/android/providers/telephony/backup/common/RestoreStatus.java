package com.android.providers.telephony.backup.common;

/*
 * this enum represent restore state.
 */
public enum RestoreStatus {
    /**
     * SyncRestoreReceiver sets READY on a "start" state and NONE on "finish".
     */
    NONE,
    READY,
    RUNNING,
}
