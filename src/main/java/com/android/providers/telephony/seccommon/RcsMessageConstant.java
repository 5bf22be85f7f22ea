/*
 * Reason codes for file transfers canceled locally or remotely, and a result code for a user
 * cancel.
 */
package com.android.providers.telephony.seccommon;

public final class RcsMessageConstant {
    public static final class FtReason {
        public static int CANCELED_BY_LOCAL_USER = 1;
        public static int CANCELED_BY_REMOTE = 2;
        public static int RESULT_CODE_CANCEL_BY_USER = 2000;
    }
}
