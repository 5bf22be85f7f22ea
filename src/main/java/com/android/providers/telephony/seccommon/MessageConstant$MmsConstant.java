package com.android.providers.telephony.seccommon;

import android.net.Uri;

public final class MessageConstant$MmsConstant {
    /**
     * Parsed once when the class loads, and every caller shares the same instance.
     */
    public static final Uri SPAM_MMS_CONTENT_URI = Uri.parse("content://spammms");

}
