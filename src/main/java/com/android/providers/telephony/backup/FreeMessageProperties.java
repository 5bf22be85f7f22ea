/*
 * Constant content URIs for file-transfer and chat data under the im authority, grouped by nested
 * interface.
 */
package com.android.providers.telephony.backup;

import android.net.Uri;

public interface FreeMessageProperties {

    /**
     * Base URI for file-transfer records, plus separate file and thumbnail URIs.
     */
    interface FreeMessageFT {
        Uri CONTENT_URI = Uri.parse("content://im/ft/");
        Uri URI_FILE = Uri.parse("content://im/ft_file");
        Uri URI_THUMBNAIL = Uri.parse("content://im/ft_thumbnail");
    }

    interface FreeMessageChat {
        Uri CONTENT_URI = Uri.parse("content://im/chat/");
        Uri URI_SCHEDULED_IM = Uri.parse("content://im/scheduled_chat");
    }
}
