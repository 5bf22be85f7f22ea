/*
 * Sends a bin operation to a handler picked by a token string. For move and restore, it lists that
 * handler in BinServiceStatus for the length of the call, so isRunning reports true meanwhile.
 * delete runs without being listed, and updateGroupIds always uses a new BinSms and picks the
 * table from its own token. An unknown token yields null or 0 and leaves the database untouched.
 */
package com.android.providers.telephony.bin;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.android.providers.telephony.bin.binmsg.BinBaseMsg;
import com.android.providers.telephony.bin.binmsg.BinFt;
import com.android.providers.telephony.bin.binmsg.BinIm;
import com.android.providers.telephony.bin.binmsg.BinMms;
import com.android.providers.telephony.bin.binmsg.BinRcsMultiPart;
import com.android.providers.telephony.bin.binmsg.BinSms;
import com.android.providers.telephony.bin.binmsg.BinWpm;

import java.util.ArrayList;
import java.util.HashMap;

public class BinMsgController {
    private static final String TAG = "TP/BinMsgController";

    public static Bundle move(SQLiteDatabase db, String token, Bundle bundle, long newThreadId) {
        BinBaseMsg binBaseMsg = getBinInstance(token);
        Bundle ret = null;

        if (binBaseMsg == null) return null;

        // The finally removes the handler even if move throws, so a failed move does not stay
        // listed until the five-minute limit in isRunning drops it.
        try {
            BinServiceStatus.getInstance().addRunning(binBaseMsg);
            ret = binBaseMsg.move(db, bundle, newThreadId);
        } finally {
            BinServiceStatus.getInstance().removeRunning(binBaseMsg);
        }

        return ret;
    }

    public static Bundle restore(SQLiteDatabase db, String token, Bundle bundle) {
        BinBaseMsg binBaseMsg = getBinInstance(token);
        Bundle ret = null;

        if (binBaseMsg == null) return null;

        try {
            BinServiceStatus.getInstance().addRunning(binBaseMsg);
            ret = binBaseMsg.restore(db, bundle);
        } finally {
            BinServiceStatus.getInstance().removeRunning(binBaseMsg);
        }

        return ret;
    }

    public static Bundle delete(SQLiteDatabase db, String token, Bundle bundle) {
        BinBaseMsg binBaseMsg = getBinInstance(token);

        if (binBaseMsg == null) return null;

        // delete is never added to BinServiceStatus, so isRunning does not count it.
        return binBaseMsg.delete(db, bundle);
    }

    public static int updateGroupIds(
            SQLiteDatabase db, String token, HashMap<Long, Long> threads,
            HashMap<Long, ArrayList<Long>> groups) {
        BinSms binSms = new BinSms();
        int ret = 0;

        // "bin" targets bin_sms and "restore" targets sms; any other token skips the update and
        // returns 0.
        if ("bin".equals(token)) {
            ret = binSms.updateGroupIds(db, "bin_sms", threads, groups);
        } else if ("restore".equals(token)) {
            ret = binSms.updateGroupIds(db, "sms", threads, groups);
        }

        return ret;
    }

    private static BinBaseMsg getBinInstance(String token) {
        // A new handler is built on each call. A null token makes the string switch throw
        // NullPointerException.
        switch (token) {
            case "sms":
                return new BinSms();
            case "mms":
                return new BinMms();
            case "wpm":
                return new BinWpm();
            case "ft":
                return new BinFt();
            case "im":
                return new BinIm();
            case "rcs_multipart":
                return new BinRcsMultiPart();
            default:
                Log.e(TAG, "Unspoorted MSG type!! : " + token);
                break;
        }

        return null;
    }
}
