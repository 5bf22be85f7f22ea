/*
 * Handles the APN test event. After preprocess, it checks six fixed numeric and APN pairs against
 * the carriers table and writes SUCCESS or FAIL for each to the receiver's file log.
 */
package com.android.providers.telephony.apn;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Message;
import android.provider.Telephony;
import android.util.Log;

public class EventApnTest extends EventType {
    @Override
    void process(Message msg) {
        preprocess(msg);
        apnTest("45005", "lte.sktelecom.com");
        apnTest("45008", "lte.ktfwing.com");
        apnTest("311480", "VZWINTERNET");
        apnTest("310380", "nxtgenphone");
        apnTest("52501", "e-ideas");
        apnTest("46000", "cmnet");
    }

    /**
     * Queries carriers rows where both numeric and apn match: one or more rows logs SUCCESS, none
     * logs FAIL. A null cursor logs nothing, a SQLiteException is logged instead of thrown, and
     * the cursor is closed in every case. Relies on the inherited mContext being set.
     */
    public void apnTest(String numeric, String expectedApn) {
        Cursor cursor = null;
        Log.d("ApnBroadcastReceiver", "ApnTest start (" + numeric + "," + expectedApn + ")");
        String where = "numeric = ? and apn = ?";
        try {
            cursor = mContext.getContentResolver().query(
                            Telephony.Carriers.CONTENT_URI, null,
                            where, new String[] {numeric, expectedApn}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ApnBroadcastReceiver.log("[SUCCESS] Numeric = " + numeric + " expectedApn= " + expectedApn);
                } else {
                    ApnBroadcastReceiver.log("[FAIL] Numeric = " + numeric + " expectedApn= " + expectedApn);
                }
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.log("Exception caught during query: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
