/*
 * Collects, from an opened backup copy of the message database, the threads that have at least one
 * category link and hands them to CategoriesBnR.restoreCategories. restoreCategories first reads
 * the distinct linked thread ids. getThreadInfo then loads each of those threads, IM or regular,
 * and fills in its recipient addresses and category rows with further queries on the same
 * database. Recipient addresses are memoized in mAddressArray for the object's lifetime, so an id
 * shared by several threads is looked up once. All queries run on mSrcDb, which the caller opens
 * and closes.
 */
package com.android.providers.telephony.backup.smartswitch.delta;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.android.providers.telephony.backup.smartswitch.CategoriesBnR;
import com.android.providers.telephony.backup.smartswitch.common.CategoriesBnrResult;

import java.util.ArrayList;

public class CategoriesDeltaRestore {
    Context mContext;
    SQLiteDatabase mSrcDb;
    /**
     * Cache from canonical_addresses id to address; an id with no matching row is cached as an
     * empty string, so it is not queried again.
     */
    LongSparseArray<String> mAddressArray;

    CategoriesDeltaRestore(Context context, SQLiteDatabase db) {
        this.mContext = context;
        this.mSrcDb = db;
        mAddressArray = new LongSparseArray<>();
    }

    CategoriesBnrResult restoreCategories() {
        ArrayList<CategoriesBnR.ThreadInfo> threadInfoList;

        Log.i("TP/CategoriesDeltaRestore", "restoreCategories");

        // Thread ids come only from thread_categories, so threads without a category link are
        // never passed on.
        threadInfoList = getThreadInfo(getCategoriesThreadIds());
        CategoriesBnrResult result = CategoriesBnR.restoreCategories(mContext, threadInfoList);
        Log.i("TP/CategoriesDeltaRestore", "result : " + result.restoreResult
                + ", categories : " + result.restoredCategoryCnt
                + ", threadCategories : " + result.restoredThreadCategories);

        return result;
    }

    private ArrayList<CategoriesBnR.ThreadInfo> getThreadInfo(ArrayList<Long> threadIdList) {
        ArrayList<CategoriesBnR.ThreadInfo> infoList = new ArrayList<>();

        // Both halves use the same id list. IM rows map normal_thread_id onto _id, and regular
        // thread rows fill the IM-only columns with null or 0, so one cursor yields uniform
        // ThreadInfo rows. Only rows with using_mode = 0 are taken, and the ordering puts every
        // 'im' row before the 'xms' rows, each sorted by id.
        String query = String.format("SELECT _id, thread_type, recipient_ids, session_id, "
                        + "session_id2, im_type, conversation_type FROM ("
                        + " SELECT normal_thread_id as _id, recipient_ids, session_id, session_id2, "
                        + "im_type, conversation_type, 'im' as thread_type "
                        + "FROM im_threads WHERE using_mode = 0 AND normal_thread_id IN (%s)"
                        + " UNION SELECT _id, recipient_ids, null as session_id, "
                        + "null as session_id2, 0 as im_type, 0 as conversation_type, 'xms' as thread_type "
                        + "FROM threads WHERE using_mode = 0 AND _id IN (%s)) "
                        + "ORDER BY thread_type, _id",
                TextUtils.join(",", threadIdList), TextUtils.join(",", threadIdList));
        try (Cursor cursor = mSrcDb.rawQuery(query, null)) {
            if (cursor != null) {
                int id_idx = cursor.getColumnIndex("_id");
                int type_idx = cursor.getColumnIndex("thread_type");
                int recipients_idx = cursor.getColumnIndex("recipient_ids");
                int session_idx = cursor.getColumnIndex("session_id");
                int session2_idx = cursor.getColumnIndex("session_id2");
                int im_type_idx = cursor.getColumnIndex("im_type");
                int conversation_type_idx = cursor.getColumnIndex("conversation_type");

                while (cursor.moveToNext()) {
                    CategoriesBnR.ThreadInfo info = new CategoriesBnR.ThreadInfo();
                    long threadId = cursor.getLong(id_idx);
                    info.setThreadId(threadId);
                    info.setThreadType(cursor.getString(type_idx));
                    info.setSessionId(cursor.getString(session_idx));
                    info.setSessionId2(cursor.getString(session2_idx));
                    info.setImType(cursor.getInt(im_type_idx));
                    info.setConversationType(cursor.getInt(conversation_type_idx));
                    String recipientIds = cursor.getString(recipients_idx);
                    String recipients = "";
                    // A null recipient_ids column yields an empty recipients string.
                    if (recipientIds != null) {
                        recipients = getRecipients(recipientIds);
                    }
                    info.setRecipients(recipients);
                    // One extra query per thread; for IM rows the id used is their
                    // normal_thread_id.
                    info.setCategoriesInfo(getCategoryInfoByThreadId(threadId));
                    infoList.add(info);
                }
            }
        }

        return infoList;
    }

    /**
     * Turns a list of canonical_addresses ids separated by single spaces into addresses. With more
     * than one id, every address is followed by ';', so ids "3 7" give "addr3;addr7;". A single id
     * gives the bare address, and a blank string gives "".
     */
    private String getRecipients(String recipientIds) {
        StringBuilder recipients = new StringBuilder();

        if (!TextUtils.isEmpty(recipientIds.trim())) {
            String[] recipientIdStrs = recipientIds.trim().split(" ");
            for (String recipientIdStr : recipientIdStrs) {
                Long id = Long.valueOf(recipientIdStr);
                if (id != null) {
                    // Only the first lookup for a given id reaches the database.
                    if (mAddressArray.get(id) == null) {
                        String address = getAddressByRecipientId(id);
                        mAddressArray.put(id, address);
                    }
                    recipients.append(mAddressArray.get(id));
                    if (recipientIdStrs.length > 1) {
                        recipients.append(";");
                    }
                }
            }
        }
        return recipients.toString();
    }

    /**
     * Returns the address of one canonical_addresses row, or an empty string when no row matches.
     */
    private String getAddressByRecipientId(long id) {
        String addressQry = "SELECT address FROM canonical_addresses WHERE _id=" + id;
        try (Cursor cursor = mSrcDb.rawQuery(addressQry, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }

        return "";
    }

    /**
     * Joins categories with this thread's thread_categories links, giving one CategoryInfo per
     * linked category; a thread with no links yields an empty list.
     */
    private ArrayList<CategoriesBnR.CategoryInfo> getCategoryInfoByThreadId(long threadId) {
        String query = "SELECT _id, name, is_enable, order_num "
                + "from categories JOIN (SELECT category_id "
                + "FROM thread_categories WHERE thread_id="
                + threadId + ") AS thread_categories "
                + "ON categories._id = thread_categories.category_id";

        ArrayList<CategoriesBnR.CategoryInfo> categories = new ArrayList<>();

        try (Cursor cursor = mSrcDb.rawQuery(query, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    categories.add(new CategoriesBnR.CategoryInfo(
                            cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("is_enable")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("order_num"))));
                }
            }
        }

        return categories;
    }

    private ArrayList<Long> getCategoriesThreadIds() {
        // Ids of 0 or below are excluded, and DISTINCT keeps a thread linked to several categories
        // from appearing twice.
        String query = "SELECT DISTINCT thread_id FROM thread_categories WHERE thread_id> 0";

        ArrayList<Long> threadIds = new ArrayList<>();

        try (Cursor cursor = mSrcDb.rawQuery(query, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    threadIds.add(cursor.getLong(0));
                }
            }
        }

        return threadIds;
    }
}
