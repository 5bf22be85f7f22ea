package com.android.providers.telephony;

import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

/**
 * The provider's operation log: one line per logged operation, written to the system log.
 */
public class Logger {
    public static void printFileLogger(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void printFileLogger(String tag, Uri uri, String selection,
            String[] selectionArgs, int count, String callingPkg) {
        printFileLogger(tag, "uri=" + uri + " selection=" + selection + " args="
                + Arrays.toString(selectionArgs) + " count=" + count + " pkg=" + callingPkg);
    }

    public static void f(String tag, String msg) {
        printFileLogger(tag, msg);
    }
}
