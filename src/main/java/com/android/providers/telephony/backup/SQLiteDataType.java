/*
 * Pairs SQLite value kinds with fixed int codes, and uses UNKNOWN (-1) for anything else.
 */
package com.android.providers.telephony.backup;

public enum SQLiteDataType {
    INTEGER(1), TEXT(3), BLOB(4), UNKNOWN(-1);

    private final int mColumnType;

    SQLiteDataType(int columnType) {
        mColumnType = columnType;
    }

    public int getColumnType() {
        return mColumnType;
    }
}
