package com.android.providers.telephony.seccommon;

public final class MessageConstant$MmsSmsConstant {
    /**
     * Shared zero-length array that callers can reuse instead of allocating a new one.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
}
