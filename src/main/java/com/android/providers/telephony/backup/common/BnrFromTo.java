/*
 * Holds an inclusive from–to range and renders it as an SQL condition, e.g. column date, 1 to 5
 * gives "date >= 1 AND date <= 5".
 */
package com.android.providers.telephony.backup.common;

public class BnrFromTo {

    public long from;
    public long to;

    public BnrFromTo() {
        from = 0L;
        to = 9223372036854775L;
    }

    public BnrFromTo(long from, long to) {
        this.from = from;
        this.to = to;
    }

    public String getSelectionFromTo(String column) {
        return column + " >= " + from + " AND " + column + " <= " + to;
    }
}
