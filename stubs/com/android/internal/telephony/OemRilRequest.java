/*
 * Stand-in for the radio's OEM raw request channel, which the phone maker's framework adds to Phone
 * (Phone.invokeOemRilRequestRaw) and android-all lacks. There is no modem here: the request is
 * logged and the response, if any, is sent back with no result.
 */
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Message;
import android.util.Log;

public class OemRilRequest {
    public static void invokeOemRilRequestRaw(int phoneId, byte[] data, Message response) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        Log.i("OemRilRequest", "phone " + phoneId + " OEM raw request " + hex);
        if (response != null) {
            AsyncResult.forMessage(response, null, null);
            response.sendToTarget();
        }
    }
}
