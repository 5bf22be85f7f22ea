/*
 * Package-private constants: the SCloud protocol content URI and the MMS columns read while
 * preparing a backup.
 */
package com.android.providers.telephony.backup.scloud;

import android.net.Uri;

class SCloudBnRContract {

    static final Uri URI = Uri.parse("content://com.samsung.android.scloud.protocol");

    static final String[] BACKUP_PREPARE_PROJECTION_MMS = new String[]{"_id", "read", "thread_id", "date", "msg_box", "m_type", "using_mode"};

}
