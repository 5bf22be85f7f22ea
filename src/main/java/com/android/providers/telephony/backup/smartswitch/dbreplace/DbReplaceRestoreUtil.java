/*
 * Applies fixes after a restore to the telephony database from MmsSmsDatabaseHelper.
 * updateConversationType rewrites im_threads rows in two passes and returns the combined number of
 * rows changed. updateSubId loads the IMSI to subscription map into the cache and rewrites sub_id
 * on every sms and pdu row from it.
 */
package com.android.providers.telephony.backup.smartswitch.dbreplace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.utils.BnRUtils;

import java.util.ArrayList;
import java.util.List;

public class DbReplaceRestoreUtil {
    private static final String TAG = "TP/" + DbReplaceRestoreUtil.class.getSimpleName();

    /**
     * The first update runs before the query, so rows it moves to conversation_type 4 no longer
     * match the query's conversation_type 0 branch.
     */
    static int updateConversationType(Context context, BnrCache cache) {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        int cnt = 0;
        String[] whereArgs = {
                String.valueOf(3),
                String.valueOf(0),
        };
        ContentValues temp = new ContentValues();
        temp.put("conversation_type", 4);
        // Only rows whose normal_thread_id exists in threads, with im_type 3 and conversation_type
        // 0, become conversation_type 4.
        cnt += db.update("im_threads", temp, "normal_thread_id" + " IN (SELECT " + "_id" +
                " FROM " + "threads" + ") AND " + "im_type" + " = ? AND " + "conversation_type" + " = ?", whereArgs);

        Log.d(TAG, "updateConversationType 1) cnt : " + cnt);
        List<Long> list = new ArrayList<>();
        // Selects rows with conversation_type 2 or 5, or with conversation_type 0 and im_type 2 or
        // 3.
        final Cursor c = db.rawQuery("SELECT normal_thread_id,recipient_ids,session_id,im_contribution_id,session_uri,session_id2,im_contribution_id2,session_uri2 FROM im_threads WHERE conversation_type IN (?,?) OR (conversation_type = ? AND im_type IN (?,?))",
                new String[]{
                        String.valueOf(2),
                        String.valueOf(5),
                        String.valueOf(0),
                        String.valueOf(2),
                        String.valueOf(3),
                });
        try (c) {
            if (c != null) {
                int normalThreadId = c.getColumnIndex("normal_thread_id");
                int recipientIdsIndex = c.getColumnIndex("recipient_ids");
                int sessionIdIndex = c.getColumnIndex("session_id");
                int contributionIdIndex = c.getColumnIndex("im_contribution_id");
                int sessionUriIndex = c.getColumnIndex("session_uri");
                int sessionId2Index = c.getColumnIndex("session_id2");
                int contributionId2Index = c.getColumnIndex("im_contribution_id2");
                int sessionUri2Index = c.getColumnIndex("session_uri2");

                while (c.moveToNext()) {
                    long nId = c.getLong(normalThreadId);
                    String recipientIds = c.getString(recipientIdsIndex);
                    String sessionId = c.getString(sessionIdIndex);
                    String contributionId = c.getString(contributionIdIndex);
                    String sessionUri = c.getString(sessionUriIndex);
                    String sessionId2 = c.getString(sessionId2Index);
                    String contributionId2 = c.getString(contributionId2Index);
                    String sessionUri2 = c.getString(sessionUri2Index);

                    // A row whose session_id is one of the cached session values is left
                    // unchanged.
                    if (cache.mRcsImSession.containsValue(sessionId)) {
                        // skip sessions already held in the cache
                    } else {
                        // Rows with no recipients are always collected. With recipients, when OGC
                        // is active and either contribution id/session uri pair is fully set, the
                        // row is left unchanged. Otherwise it is collected only if session_id or
                        // session_id2 is non-empty.
                        if (TextUtils.isEmpty(recipientIds)) {
                            list.add(nId);
                        } else {
                            //for OGC
                            if (BnRUtils.isSupportOgcActive() && !TextUtils.isEmpty(contributionId) && !TextUtils.isEmpty(sessionUri)) {

                            } else if (BnRUtils.isSupportOgcActive() && !TextUtils.isEmpty(contributionId2) && !TextUtils.isEmpty(sessionUri2)) {

                            } else if (!TextUtils.isEmpty(sessionId) || !TextUtils.isEmpty(sessionId2)) {
                                //exist history
                                list.add(nId);
                            }
                        }
                    }
                }
            }
        }
        // Example: ids 4 and 9 give "normal_thread_id IN (4,9)".
        String where = "normal_thread_id" + " IN (" + TextUtils.join(",", list) + ")";
        // The same ContentValues is reused; put() replaces conversation_type 4 from the first
        // update with 3.
        temp.put("im_type", 2);
        temp.put("conversation_type", 3);
        // Adds to the first update's count, so the return value covers both passes.
        cnt += db.update("im_threads", temp, where, null);
        Log.d(TAG, "updateConversationType 2) cnt : " + cnt);
        return cnt;
    }

    static void updateSubId(Context context, BnrCache cache) {
        // Fills cache.mImsiSubIdMap before it is read below.
        cache.loadSubscriberIdMap(context);
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        StringBuilder smsUpdate = new StringBuilder("UPDATE sms SET sub_id = CASE ");
        StringBuilder pduUpdate = new StringBuilder("UPDATE pdu SET sub_id = CASE");
        // imsi and sub id are bound as arguments, in the same order for both statements
        List<Object> bindArgs = new ArrayList<>();
        // Each map entry adds one WHEN pair. Example: two entries give "CASE WHEN sim_imsi = ?
        // THEN ? WHEN sim_imsi = ? THEN ? ELSE -1 END" with args imsi1, sub1, imsi2, sub2.
        cache.mImsiSubIdMap.forEach((imsi, subId) -> {
            smsUpdate.append(" WHEN ").append("sim_imsi").append(" = ? THEN ?");
            pduUpdate.append(" WHEN ").append("sim_imsi").append(" = ? THEN ?");
            bindArgs.add(imsi);
            bindArgs.add(subId);
        });
        // Rows whose sim_imsi matches no entry get sub_id -1.
        smsUpdate.append(" ELSE -1 END");
        pduUpdate.append(" ELSE -1 END");
        // Neither statement has a WHERE clause, so every row in sms and pdu is rewritten; one
        // argument list fits both because the placeholders are in the same order.
        db.execSQL(smsUpdate.toString(), bindArgs.toArray());
        db.execSQL(pduUpdate.toString(), bindArgs.toArray());
    }
}
