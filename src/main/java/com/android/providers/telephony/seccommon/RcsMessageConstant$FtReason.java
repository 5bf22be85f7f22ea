package com.android.providers.telephony.seccommon;

/**
 * Reason and result codes for a cancelled file transfer.
 */
public final class RcsMessageConstant$FtReason {
    public static int CANCELED_BY_LOCAL_USER = 1;
    public static int CANCELED_BY_REMOTE = 2;
    public static int RESULT_CODE_CANCEL_BY_USER = 2000;
}
