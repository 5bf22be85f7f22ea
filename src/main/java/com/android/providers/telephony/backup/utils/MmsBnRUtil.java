/*
 * Holds column-name lists for MMS address, part and PDU rows, plus small helpers that read values
 * from a ContentValues row.
 */
package com.android.providers.telephony.backup.utils;

import android.content.ContentValues;
import android.util.ArraySet;

import com.android.providers.telephony.MmsSmsProvider;

import java.util.Set;

public class MmsBnRUtil {
    public static final String[] ADDR_COLUMNS = new String[] {
        "address",
        "type",
        "charset"
    };

    public static final String[] PART_COLUMNS = new String[] {
        "seq",
        "ct",
        "name",
        "chset",
        "cid",
        "cl",
        "text",
        "_data",
        "sef_type"
    };

    /**
     * Starts from the provider's MMS columns, adds "seen" and the "re_" columns, then drops
     * "safe_message". Because it is a set, a name already present is kept once, and a new set is
     * built on each call.
     */
    public static Set<String> getRestorePduColumns() {
        Set<String> columnsSet = new ArraySet<>();
        columnsSet.addAll(MmsSmsProvider.MMS_COLUMNS);
        columnsSet.add("seen");
        columnsSet.add("re_original_body");
        columnsSet.add("re_body");
        columnsSet.add("re_original_key");
        columnsSet.add("re_recipient_address");
        columnsSet.add("re_content_uri");
        columnsSet.add("re_content_type");
        columnsSet.add("re_file_name");
        columnsSet.add("re_type");
        columnsSet.add("re_count_info");
        columnsSet.remove("safe_message");
        return columnsSet;
    }

    /**
     * Needs an exact, case-sensitive match, so a missing "ct" value gives false.
     */
    public static boolean isPlainText(ContentValues cv) {
        return "text/plain".equals(cv.getAsString("ct"));
    }

    /**
     * A missing date falls back to the current time in whole seconds by integer division, e.g.
     * 5,123 ms gives 5.
     */
    public static long getDate(ContentValues cv) {
        Long date = cv.getAsLong("date");
        return date == null ? System.currentTimeMillis()/1000 : date;
    }
}
