package com.android.providers.telephony.backup.common;

/**
 * Define the table to search records in telephony.sms & telephony.mms provider.
 *
 * SMS: telephony.sms
 * MMS: telephony.pdu
 */
public enum XmsType {
    SMS,
    MMS;

    /**
     * SMS maps to "sms", and every other value maps to "pdu".
     */
    public String getTable() {
        if (this == SMS) {
            return "sms";
        }
        return "pdu";
    }

    /**
     * Both tables use the same date column.
     */
    public String getDateColumn() {
        return "date";
    }
}
