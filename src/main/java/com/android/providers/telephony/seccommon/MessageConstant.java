/*
 * Holds shared constants: a content Uri for spam MMS and an empty String array.
 */
package com.android.providers.telephony.seccommon;

import android.net.Uri;

public final class MessageConstant {
    public static final class MmsConstant {
        public static final Uri SPAM_MMS_CONTENT_URI = Uri.parse("content://spammms");

    }

    public static final class MmsSmsConstant {
        public static final String[] EMPTY_STRING_ARRAY = new String[0];
    }
}
