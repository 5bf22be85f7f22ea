/*
 * Stand-in for the cloud app's client SDK logger, which no registry serves: writes to android.util.Log.
 */
package com.samsung.android.scloud.oem.lib;

import android.util.Log;

public class LOG {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
