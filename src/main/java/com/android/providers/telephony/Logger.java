package com.android.providers.telephony;

import android.util.Log;

/**
 * Log of the provider's operations.
 */
public class Logger {
    public static void printFileLogger(String tag, String msg) {
        Log.i(tag, msg);
    }
}
