/*
 * Helpers for the RCS message tables: deleting one chat or file-transfer row, marking a normal
 * thread's im_threads entry once no RCS messages remain, and subscription checks made on behalf of
 * a calling package. The two delete methods share one sequence. They read the row's thread ID,
 * pass the same selection to MmsProviderUtil, and delete the row. If a thread was found, they then
 * optionally mark it and refresh it. markImThreadToDelete relies on hasRcsMessage, which scans
 * four tables.
 */
package com.android.providers.telephony.secutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.UserHandle;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.internal.telephony.TelephonyPermissions;
import com.android.internal.telephony.util.TelephonyUtils;
import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.MmsSmsProvider;
import com.android.providers.telephony.ProviderUtil;
import com.android.providers.telephony.seccommon.MessageFeature;

public class ImProviderUtil {
    public static int deleteOneIm(SQLiteDatabase db, int msgId) {
        int threadId = -1;

        // The thread ID must be read before the delete, because it cannot be looked up once the
        // row is gone; it stays -1 when no row matches.
        String[] projection = new String[] {"thread_id"};
        String SQL_MSG_ID = "_id=" + msgId;
        Cursor cursor = db.query("im", projection, SQL_MSG_ID, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        MmsProviderUtil.deleteMmsWithRcsSelection(db, "im", SQL_MSG_ID, null);
        // Returns the number of rows removed. When msgId matches nothing this is 0, and no thread
        // work follows.
        int countRow = db.delete("im", SQL_MSG_ID, null);

        if (threadId > 0) {
            if (MessageFeature.SEC_TP_ENABLE_CPM) {
                // With CPM disabled, only the thread refresh below runs.
                markImThreadToDelete(db, Integer.toString(threadId));
            }
            MmsSmsDatabaseHelper.updateThread(db, threadId);
        }
        return countRow;
    }

    public static int deleteOneFt(SQLiteDatabase db, int msgId) {
        int threadId = -1;

        String[] projection = new String[] {"thread_id"};
        String SQL_MSG_ID = "_id=" + msgId;
        // Same sequence as deleteOneIm, applied to the ft table.
        Cursor cursor = db.query("ft", projection, SQL_MSG_ID, null, null, null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        MmsProviderUtil.deleteMmsWithRcsSelection(db, "ft", SQL_MSG_ID, null);
        int countRow = db.delete("ft", SQL_MSG_ID, null);

        if (threadId > 0) {
            if (MessageFeature.SEC_TP_ENABLE_CPM) {
                markImThreadToDelete(db, Integer.toString(threadId));
            }
            MmsSmsDatabaseHelper.updateThread(db, threadId);
        }
        return countRow;
    }

    public static int markImThreadToDelete(SQLiteDatabase db, String threadId) {
        Log.d("TP/ImProviderUtil", "markImThreadToDelete threadId: " + threadId);

        // Group chat thread must not delete normal thread
        if (MmsSmsProvider.getEnableTmbPhase2()) {
            // A thread is left unmarked, and 0 is returned, when an im_threads row links to it
            // with conversation_type 2.
            try (Cursor checkCursor = db.rawQuery(
                    "SELECT _id FROM im_threads WHERE normal_thread_id=? AND conversation_type=?",
                    new String[] {threadId, String.valueOf(2)})) {
                if (null != checkCursor && checkCursor.getCount() > 0) {
                    return 0;
                }
            }
        }

        // Marking happens only once the thread has no rows left in any of the four RCS tables. The
        // result is the number of im_threads rows updated, which may be 0.
        if (!hasRcsMessage(db, threadId)) {
            String where = "normal_thread_id = ?";
            ContentValues values = new ContentValues(1);
            values.put("im_type", 9);
            return db.update("im_threads", values, where, new String[] {threadId});
        }
        return 0;
    }

    private static boolean hasRcsMessage(SQLiteDatabase db, String threadId) {
        // Each SELECT tags its rows with the source table, so equal IDs from different tables stay
        // distinct through UNION. Any row at all means the thread still has RCS content.
        try (Cursor checkCursor = db.rawQuery("SELECT _id, \"im\" as im_type  FROM im where thread_id=?"
                + " UNION SELECT _id, \"ft\" as im_type FROM ft where thread_id=?"
                + " UNION SELECT _id, \"bin_im\" as im_type FROM bin_im where thread_id=?"
                + " UNION SELECT _id, \"bin_ft\" as im_type FROM bin_ft where thread_id=?",
                new String[] {threadId, threadId, threadId, threadId})) {
            return (null != checkCursor && checkCursor.getCount() > 0);
        }
    }

    public static String getSubIdFilter(Context context, UserHandle callingPkgUserHandle) {
        // Clears the caller's identity so the lookup runs with this process's own permissions, and
        // restores it in finally even if the lookup throws.
        long token = Binder.clearCallingIdentity();
        try {
            return ProviderUtil
                    .getSelectionBySubIds(context, callingPkgUserHandle);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    public static boolean isSubIdAssociatedWithUser(Context context, ContentValues values,
                                                    UserHandle callingPkgUserHandle, int callingUid, String callingPkg) {
        int subId;
        if (values.containsKey("sub_id")) {
            subId = values.getAsInteger("sub_id");
        } else {
            // Without a sub_id, the default SMS subscription is used. When that ID is valid, it is
            // also written back into the caller's values; an invalid default is still checked
            // below but not stored.
            subId = SmsManager.getDefaultSmsSubscriptionId();
            if (SubscriptionManager.isValidSubscriptionId(subId)) {
                values.put("sub_id", subId);
            }
        }

        // On a mismatch, the user may be shown a prompt to switch to a managed profile, and false
        // is returned.
        if (!TelephonyPermissions.checkSubscriptionAssociatedWithUser(context, subId, callingPkgUserHandle)) {
            Log.i("TP/ImProviderUtil", "checkSubscriptionWithUser false subId : " + subId);
            TelephonyUtils.showSwitchToManagedProfileDialogIfAppropriate(context, subId,
                    callingUid, callingPkg);
            return false;
        }
        return true;
    }
}
