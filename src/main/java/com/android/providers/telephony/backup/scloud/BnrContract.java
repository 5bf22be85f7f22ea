/*
 * Column projections for the MMS and SMS tables: each lists the id, read, thread id and date
 * columns that BaseBnrClient.getKeyMap reads by name, plus type columns and, for SMS, the address.
 */
package com.android.providers.telephony.backup.scloud;

import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

class BnrContract {
    static final String[] BACKUP_PREPARE_PROJECTION_MMS = {
            Mms._ID,
            Mms.READ,
            Mms.THREAD_ID,
            Mms.DATE,
            Mms.MESSAGE_BOX,
            Mms.MESSAGE_TYPE
    };

    static final String[] BACKUP_PREPARE_PROJECTION_SMS = {
            Sms._ID,
            Sms.READ,
            Sms.THREAD_ID,
            Sms.DATE,
            Sms.TYPE,
            Sms.ADDRESS
    };

}
