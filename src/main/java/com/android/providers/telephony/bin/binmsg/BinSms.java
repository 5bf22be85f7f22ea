package com.android.providers.telephony.bin.binmsg;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * SMS rows (and their cmas rows) between sms/cmas and bin_sms/bin_cmas. Selection values are sms
 * or bin_sms _ids.
 */
public class BinSms extends BinBaseMsg {
    private static final String TAG = "TP/BinSms";

    public BinSms() {
        mMessageType = "sms";
    }

    /**
     * Copies the selected rows into the bin, stamped with the move time, and deletes them. A
     * positive newThreadId becomes the thread of the copies.
     */
    @Override
    public Bundle move(SQLiteDatabase db, Bundle selectionBundle, long newThreadId) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        HashSet<Long> threadIds = new HashSet<>();
        String where = BinMsgUtil.getSelection(selectionBundle);
        db.beginTransaction();
        try {
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, "sms", "bin_sms", where,
                    threadIds, (cv, id) -> BinMsgUtil.stampBin(cv, newThreadId, mCreatedTime));
            oldNewIdMap.forEach((oldId, newId) -> BinMsgUtil.copyRows(db, "cmas", "bin_cmas",
                    "sms_id = " + oldId, null, (cv, id) -> {
                        BinMsgUtil.stampBin(cv, newThreadId, mCreatedTime);
                        cv.put("sms_id", newId);
                    }));
            db.delete("cmas", SecProviderUtil.getSelectionIdsIn("sms_id", oldNewIdMap.keySet()), null);
            db.delete("sms", where, null);
            if (newThreadId > 0) {
                threadIds.add(newThreadId);
            }
            MmsSmsDatabaseHelper.updateThreads(db, threadIds);
            resultBundle = updateResultBundle(selectionBundle, oldNewIdMap, new HashSet<>());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "move failed", e);
        } finally {
            db.endTransaction();
        }
        return resultBundle;
    }

    /**
     * Puts the selected bin rows back. Outbox and queued messages come back as failed, dated now.
     * Live rows that duplicate a restored one are deleted and reported in deleted_id_map.
     */
    @Override
    public Bundle restore(SQLiteDatabase db, Bundle selectionBundle) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        HashSet<Long> threadIds = new HashSet<>();
        String where = BinMsgUtil.getSelection(selectionBundle);
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            HashSet<Long> notSent = BinMsgUtil.queryIds(db, "bin_sms", "_id",
                    where + " AND type IN (4, 6)");
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, "bin_sms", "sms", where,
                    threadIds, (cv, id) -> {
                        cv.remove("bin_timestamp");
                        if (notSent.contains(id)) {
                            BinMsgUtil.updateFailIfNotSend(cv, mMessageType, now);
                        }
                    });
            oldNewIdMap.forEach((oldId, newId) -> BinMsgUtil.copyRows(db, "bin_cmas", "cmas",
                    "sms_id = " + oldId, null, (cv, id) -> {
                        cv.remove("bin_timestamp");
                        cv.put("sms_id", newId);
                    }));
            db.delete("bin_cmas", SecProviderUtil.getSelectionIdsIn("sms_id", oldNewIdMap.keySet()), null);
            db.delete("bin_sms", where, null);
            HashSet<Long> deletedIdSet = BinMsgUtil.findDuplicated(db, "sms", mMessageType,
                    oldNewIdMap.values());
            db.delete("sms", SecProviderUtil.getSelectionIdsIn("_id", deletedIdSet), null);
            MmsSmsDatabaseHelper.updateThreads(db, threadIds);
            resultBundle = updateResultBundle(selectionBundle, oldNewIdMap, deletedIdSet);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "restore failed", e);
        } finally {
            db.endTransaction();
        }
        return resultBundle;
    }

    /** Deletes the selected bin rows and their bin_cmas rows for good. */
    @Override
    public Bundle delete(SQLiteDatabase db, Bundle selectionBundle) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        String where = BinMsgUtil.getSelection(selectionBundle);
        db.beginTransaction();
        try {
            HashSet<Long> threadIds = BinMsgUtil.queryIds(db, "bin_sms", "thread_id", where);
            db.delete("bin_cmas", "sms_id IN (SELECT _id FROM bin_sms WHERE " + where + ")", null);
            int count = db.delete("bin_sms", where, null);
            MmsSmsDatabaseHelper.updateThreads(db, threadIds);
            resultBundle.putInt("result_count", count);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "delete failed", e);
        } finally {
            db.endTransaction();
        }
        return resultBundle;
    }

    /**
     * Gives the rows listed under each group id of groups that group_id, and moves those rows
     * from each old thread id of threads to the new one it maps to. Returns the number of rows
     * whose group_id was set.
     */
    public int updateGroupIds(SQLiteDatabase db, String table, HashMap<Long, Long> threads,
            HashMap<Long, ArrayList<Long>> groups) {
        if (groups == null || groups.isEmpty()) {
            return 0;
        }
        int count = 0;
        HashSet<Long> rowIds = new HashSet<>();
        HashSet<Long> threadIds = new HashSet<>();
        db.beginTransaction();
        try {
            for (Map.Entry<Long, ArrayList<Long>> group : groups.entrySet()) {
                ContentValues cv = new ContentValues();
                cv.put("group_id", group.getKey());
                count += db.update(table, cv,
                        SecProviderUtil.getSelectionIdsIn("_id", group.getValue()), null);
                rowIds.addAll(group.getValue());
            }
            if (threads != null) {
                for (Map.Entry<Long, Long> thread : threads.entrySet()) {
                    ContentValues cv = new ContentValues();
                    cv.put("thread_id", thread.getValue());
                    db.update(table, cv, "thread_id = " + thread.getKey() + " AND "
                            + SecProviderUtil.getSelectionIdsIn("_id", rowIds), null);
                    threadIds.add(thread.getKey());
                    threadIds.add(thread.getValue());
                }
            }
            MmsSmsDatabaseHelper.updateThreads(db, threadIds);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }
}
