/*
 * Checked exception that carries a message about a record being skipped.
 */
package com.android.providers.telephony.backup.exception;

public class RecordSkipException extends Exception {
    public RecordSkipException(String message) {
        super(message);
    }
}
