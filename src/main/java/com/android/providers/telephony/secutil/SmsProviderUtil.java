/*
 * Static helpers behind SMS provider operations. They read SIM type and six-mode system properties
 * to gate CDMA-specific behaviour, insert into the cmas and spam_sms tables, delete messages in
 * bulk or by group, write the SMSC address to the SIM and check that a subscription belongs to the
 * calling user. The delete methods first query thread or group ids from the rows matching the
 * selection, because those rows are gone after the delete and MmsSmsDatabaseHelper.updateThread
 * needs the thread ids. Apart from the constant tag and URIs, no state is shared.
 */
package com.android.providers.telephony.secutil;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.TelephonyPermissions;
import com.android.internal.telephony.util.TelephonyUtils;
import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.TelephonyUtil;
import com.android.providers.telephony.seccommon.MessageFeature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmsProviderUtil {
    private static final String TAG = "TP/SmsProvider";
    /**
     * updateSmsCenterFromSim notifies SMSC_URI for slot 0 and SMSC_URI2 for any other slot.
     */
    private static final Uri SMSC_URI = Uri.parse("content://sms/smsc");
    private static final Uri SMSC_URI2 = Uri.parse("content://sms/smsc2");

    public static String getMessageClass(SmsMessage sms) {
        SmsMessage.MessageClass mMessageClass = null;
        // A NullPointerException from getMessageClass is logged and treated like a null class.
        // Either way the result is reported as the UNKNOWN enum name.
        try {
            mMessageClass = sms.getMessageClass();
        } catch (NullPointerException e) {
            Log.d(TAG, "getMessageClass() fail");
        }
        if (mMessageClass == null) {
            return String.valueOf(SmsMessage.MessageClass.UNKNOWN);
        } else {
            return String.valueOf(mMessageClass);
        }
    }

    public static int getIccType(int subId) {
        // Only 0 and 1 map to a property; any other value returns 0. The property text is parsed
        // with parseInt, which defaults to "0" when unset and throws NumberFormatException if the
        // value is not numeric.
        if (subId == 0) {
            return Integer.parseInt(SystemProperties.get("ril.ICC_TYPE0", "0"));
        } else if (subId == 1) {
            return Integer.parseInt(SystemProperties.get("ril.ICC_TYPE1", "0"));
        } else {
            return 0;
        }
    }

    public static boolean isSixModeOrDual(int slotId) {
        String salesCode = MessageFeature.getSalesCode();
        // Any sales code other than the three listed ends the check with false. For those three,
        // the result is true when the slot's ICC type is 4 or the six-mode property reports CDMA
        // for that slot.
        if (!"CHC".equals(salesCode) && !"TGY".equals(salesCode) && !"CBK".equals(salesCode)) {
            return false;
        }
        if (getIccType(slotId) == 4) {
            return true;
        }
        if (isRegisterCdmaOnSixMode(slotId)) {
            return true;
        }
        return false;
    }

    public static boolean isSupportCdmaSimCard() {
        String salesCode = MessageFeature.getSalesCode();
        if ("CTC".equals(salesCode) || "CHM".equals(salesCode) || "CBK".equals(salesCode)) {
            return true;
        }
        return false;
    }

    public static boolean readDeactivedSmsFile(int slotId, boolean isSimFull) {
        // True only when the slot's ICC type is 4 and the SIM is not full.
        if (getIccType(slotId) != 4 || isSimFull) {
            return false;
        }
        return true;
    }

    private static boolean isRegisterCdmaOnSixMode(int slotId) {
        // The property is a comma-separated list indexed by slot. "GSM,CDMA" with slot 1 gives
        // true. A single entry "CDMA" applies to every slot. A multi-entry list with a slot other
        // than 0 or 1 gives false. An unset property splits to one empty entry, which gives false.
        String sixModeState = SystemProperties.get("gsm.sim.sixmode", "");
        String[] sixModeStates = sixModeState.split(",");
        if (sixModeStates != null && sixModeStates.length > 1 && (slotId == 0 || slotId == 1)) {
            return "CDMA".equals(sixModeStates[slotId]);
        }
        if (sixModeStates == null || sixModeStates.length != 1) {
            return false;
        }
        return "CDMA".equals(sixModeStates[0]);
    }

    public static Uri insertCmasMessage(SQLiteDatabase db, ContentValues values) {
        // "service_category" is the null-column hack for an empty row. insert returns -1 on
        // failure, so only a positive id builds the URI.
        long id = db.insert("cmas", "service_category", values);
        if (id > 0) {
            Uri uri = Uri.parse("content://sms/cmas/" + id);
            Log.d(TAG, "insert " + uri + " succeeded");
            return uri;
        }
        Log.e(TAG, "insertCmasMessage: failed! " + values.toString());
        return null;
    }

    public static Uri insertSpamSms(Context context, SQLiteDatabase db, ContentValues values) {
        // Works on a copy so the caller's values are left untouched, with "type" forced to 1
        // before the insert.
        ContentValues temp = new ContentValues(values);
        temp.put("type", Integer.valueOf(1));
        long rowID = db.insert("spam_sms", "body", temp);
        if (rowID > 0) {
            Uri uri = Uri.parse("content://spamsms/" + rowID);
            Log.d(TAG, "insert " + uri + " succeeded");
            notifySpamFilterChange(context, uri);
            return uri;
        }
        Log.e(TAG, "insertSpamSms: failed! " + temp.toString());
        return null;
    }

    public static void notifySpamFilterChange(Context context, Uri uri) {
        // A null context skips notification silently. Otherwise observers of both the new row's
        // URI and the spam-messages URI are notified.
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            cr.notifyChange(uri, null);
            cr.notifyChange(Uri.parse("content://mms-sms/spam-messages/"), null);
        }
    }

    /**
     * Without exchange, thread ids are collected with a GROUP BY query and the rows are deleted
     * with a plain delete that fires the sms delete triggers. With exchange, distinct thread ids
     * are collected, the triggers are dropped and deleteSmsMessages removes the rows along with
     * their cmas and words rows. Afterwards the affected threads are updated.
     */
    public static int deleteSmsAll(boolean exchange, SQLiteDatabase db, String selection,
                                   String[] selectionArgs) {
        int cnt = 0;
        List<Long> threadIdList = new ArrayList();
        long time1 = System.currentTimeMillis();
        Set<Long> threadIdSet = new HashSet();
        if (!exchange) {
            Cursor cursor = db.query("sms", new String[]{"thread_id"}, selection,
                    selectionArgs, "thread_id", null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        threadIdSet.add(Long.valueOf(cursor.getLong(0)));
                    }
                } finally {
                    cursor.close();
                }
            }
            cnt = db.delete("sms", selection, selectionArgs);
        } else {
            // A failure here is only logged; threadIdList may then be empty, and the thread update
            // falls back to updateAllThreads.
            try {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("sms");
                qb.setDistinct(true);
                qb.setStrict(true);
                Cursor cursor = qb.query(db, new String[]{"thread_id"}, selection, selectionArgs,
                        null, null, null);
                try {
                    while (cursor != null && cursor.moveToNext()) {
                        threadIdList.add(Long.valueOf(cursor.getLong(0)));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "delete SMS_ALL e : " + ex.getMessage());
            }
            try {
                // The triggers are recreated in finally so they come back even when the delete
                // throws. Without that, later sms deletes would skip the trigger work.
                MmsSmsDatabaseHelper.dropSmsTableDeleteTriggers(db);
                cnt = deleteSmsMessages(db, selection, selectionArgs);
            } catch (Exception ex2) {
                Log.e(TAG, "deleteInner() SMS_ALL", ex2);
            } finally {
                MmsSmsDatabaseHelper.createSmsTableDeleteTriggers(db);
            }
        }
        long time2 = System.currentTimeMillis();
        Log.d(TAG, "deleteInner timeDuration = " + (time2 - time1) + "ms");
        // When no row was deleted, the thread updates are skipped.
        if (cnt != 0) {
            int updatedCount = 0;
            // threadIdList is filled only in the exchange branch and threadIdSet only in the
            // other, so at most one of these loops runs.
            if (threadIdList.size() > 0) {
                for (Long threadId : threadIdList) {
                    updatedCount += MmsSmsDatabaseHelper.updateThread(db, threadId.longValue());
                }
                Log.d(TAG, "deleteInner updateThread cnt : " + updatedCount);
            } else if (threadIdSet.size() > 0) {
                for (Long threadId2 : threadIdSet) {
                    MmsSmsDatabaseHelper.updateThread(db, threadId2.longValue());
                }
            } else {
                // With no collected thread ids, threads are updated using the original selection.
                MmsSmsDatabaseHelper.updateAllThreads(db, selection, selectionArgs);
            }
        }
        return cnt;
    }

    /**
     * Collects the matching _ids first, then applies one IN list to sms (_id), cmas (sms_id) and
     * words (source_id, with table_to_use=1). Ids [4,9] give "_id IN (4,9)". Exceptions are
     * logged. The returned count is the sms rows removed before any failure, or 0 if the failure
     * came earlier.
     */
    private static int deleteSmsMessages(SQLiteDatabase db, String selectionSms,
                                         String[] selectionArgs) {
        Log.d(TAG, "deleteSmsMessages(), selectionSms = " + selectionSms);
        int affectedRowsSms = 0;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("sms");
        qb.setStrict(true);
        try (Cursor cursor = qb.query(db, new String[]{"_id"}, selectionSms, selectionArgs,
                null, null, null)) {
            List<Long> ids = new ArrayList();
            while (cursor != null && cursor.moveToNext()) {
                ids.add(Long.valueOf(cursor.getLong(0)));
            }
            String selectionIds = " IN (" + TextUtils.join(",", ids) + ")";
            affectedRowsSms = db.delete("sms", "_id" + selectionIds, null);
            int deleteCmasRow = db.delete("cmas", "sms_id" + selectionIds, null);
            int deleteWordsRow = db.delete("words", "table_to_use=1 AND source_id" + selectionIds, null);
            Log.d(TAG, "deleteInner() affectedRowsSms = " + affectedRowsSms + ", deleteCmasRow = " + deleteCmasRow + ", deleteWordsRow = " + deleteWordsRow);
        } catch (Exception ex) {
            Log.e(TAG, "deleteSmsMessages(): delete failed", ex);
        }
        return affectedRowsSms;
    }

    public static int deleteGroupSms(SQLiteDatabase db, String selection, String[] selectionArgs) {
        int deleteCount = 0;

        // First, query thread id in order to update a thread related to this group sms.
        int threadId = -1;
        // Only the first matching row's thread id is kept, and it is read as an int.
        Cursor threadIdCursor = db.query("sms", new String[]{"thread_id"},
                selection, selectionArgs, null, null, null);
        if (threadIdCursor != null) {
            try {
                if (threadIdCursor.moveToFirst()) {
                    threadId = threadIdCursor.getInt(0);
                }
            } finally {
                if (threadIdCursor != null) {
                    threadIdCursor.close();
                }
            }
        }

        // Second, query distinct group id lists in order to delete group's body at once.
        Set<Long> groupIdSet = new HashSet<Long>();
        // This is a distinct query, so each group id appears once in the set.
        Cursor groupIdCursor = db.query(true, "sms", new String[]{"group_id"},
                selection, selectionArgs, null, null, null, null);
        if (groupIdCursor != null) {
            try {
                while (groupIdCursor.moveToNext()) {
                    groupIdSet.add(groupIdCursor.getLong(0));
                }
            } finally {
                if (groupIdCursor != null) {
                    groupIdCursor.close();
                }
            }
        }

        // Third, delete multiple sms(body) of group message.
        if (!groupIdSet.isEmpty()) {
            String selectionMsg = "group_id IN (" + TextUtils.join(",", groupIdSet) + ")";
            // This deletes every row sharing a group id with the matched rows, which can be more
            // rows than the selection itself matches.
            deleteCount = db.delete("sms", selectionMsg, null);
        }

        // Fourth, update related thread.
        if (threadId > 0)
            MmsSmsDatabaseHelper.updateThread(db, threadId);

        return deleteCount;
    }

    public static int deleteOneGroupSms(SQLiteDatabase db, Uri uri, String selection) {
        // The last URI segment is parsed as an int, and a non-numeric segment throws
        // NumberFormatException. A URI ending in "12" with selection "read=0" becomes
        // "(group_id=12) AND (read=0)"; an empty selection leaves "group_id=12".
        String newSelection = DatabaseUtils.concatenateWhere(
                "group_id" + "=" + Integer.parseInt(uri.getLastPathSegment()), selection);

        // First, query thread id in order to update a thread related to this group sms.
        int threadId = -1;
        Cursor threadIdCursor = db.query("sms", new String[]{"thread_id"},
                newSelection, null, null, null, null);
        if (threadIdCursor != null) {
            try {
                if (threadIdCursor.moveToFirst()) {
                    threadId = threadIdCursor.getInt(0);
                }
            } finally {
                if (threadIdCursor != null) {
                    threadIdCursor.close();
                }
            }
        }

        // Second, remove multiple sms(body) of group message.
        int count = db.delete("sms", newSelection, null);
        // The thread is refreshed only when a thread was found and rows were actually removed.
        if (threadId > 0 && count > 0) {
            MmsSmsDatabaseHelper.updateThread(db, threadId);
        }
        return count;
    }

    /**
     * Returns 1 when the SIM accepted the address and 0 otherwise, including when no SmsManager
     * exists for the slot. On success, a broadcast to the messaging package carries the slot and
     * the address, and receivers must hold RECEIVE_SMS.
     */
    public static int updateSmsCenterFromSim(Context context, ContentValues values, int slotId) {
        SmsManager smsManager = TelephonyUtil.getSmsManager(context, slotId);
        if (smsManager == null) {
            Log.v(TAG, "updateSmsCenterFromSim smsManager null");
            return 0;
        }
        // The address goes into a one-element array because the broadcast's "smsc" extra is sent
        // as a String[].
        String[] smsc = new String[1];
        smsc[0] = values.getAsString("smsc");
        Log.v(TAG, "updateSmsCenterFromSim smsc: " + smsc[0]);
        try {
            boolean success = smsManager.setSmscAddress(smsc[0]);
            if (success) {
                Intent intent = new Intent("com.samsung.provider.Telephony.GET_SMSC");
                intent.setPackage("com.samsung.android.messaging");
                intent.putExtra("phone", slotId);
                intent.putExtra("smsc", smsc);
                context.sendBroadcast(intent, "android.permission.RECEIVE_SMS");
            }
            return success ? 1 : 0;
        } catch (NumberFormatException e) {
            // A NumberFormatException from setSmscAddress is rethrown as IllegalArgumentException.
            throw new IllegalArgumentException("Bad SMSC SIM");
        } finally {
            // Once an SmsManager exists, the slot's SMSC URI is notified on every path: success,
            // failure or exception.
            ContentResolver cv = context.getContentResolver();
            if (slotId == 0) {
                cv.notifyChange(SMSC_URI, null);
            } else {
                cv.notifyChange(SMSC_URI2, null);
            }
        }
    }

    /**
     * Checks whether subscription id is associated with user.
     * Sets subscription id to default if not already set
     */
    public static boolean isSubIdAssociatedWithUser(Context context, ContentValues values,
            UserHandle callingUser, int callingUid, String callingPackage) {
        int subId;
        // When sub_id is absent, the default SMS subscription is used, and it is written back only
        // if valid. The association check still runs with an invalid id.
        if (values.containsKey("sub_id")) {
            subId = values.getAsInteger("sub_id");
        } else {
            subId = SmsManager.getDefaultSmsSubscriptionId();
            if (SubscriptionManager.isValidSubscriptionId(subId)) {
                values.put("sub_id", Integer.valueOf(subId));
            }
        }

        // The address is passed when present, otherwise "". On failure the managed-profile dialog
        // may be shown and false is returned.
        if (!TelephonyPermissions.checkSubscriptionAssociatedWithUser(context, subId, callingUser,
                values.containsKey("address") ?
                        values.getAsString("address") :
                        "")) {
            TelephonyUtils.showSwitchToManagedProfileDialogIfAppropriate(
                    context, subId, callingUid, callingPackage);
            return false;
        }
        return true;
    }
}
