package com.android.providers.telephony.bin.binmsg;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * SMS rows (and their cmas rows) between sms/cmas and bin_sms/bin_cmas. Outbox and queued messages
 * come back as failed. Selection values are sms or bin_sms _ids.
 */
public class BinSms extends BinTableMsg {

    public BinSms() {
        super("sms", "sms", "TP/BinSms");
        mNotSentWhere = "type IN (4, 6)";
    }

    /** The cmas rows of the copied sms rows go along, stamped as their sms rows are. */
    @Override
    void copyChildren(SQLiteDatabase db, HashMap<Long, Long> oldNewIdMap, boolean toBin,
            long newThreadId) {
        String from = toBin ? "cmas" : "bin_cmas";
        String to = toBin ? "bin_cmas" : "cmas";
        oldNewIdMap.forEach((oldId, newId) -> BinMsgUtil.copyRows(db, from, to,
                "sms_id = " + oldId, null, (cv, id) -> {
                    stamp(cv, toBin, newThreadId);
                    cv.put("sms_id", newId);
                }));
        db.delete(from, SecProviderUtil.getSelectionIdsIn("sms_id", oldNewIdMap.keySet()), null);
    }

    @Override
    void deleteBinChildren(SQLiteDatabase db, String where) {
        db.delete("bin_cmas", "sms_id IN (SELECT _id FROM bin_sms WHERE " + where + ")", null);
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
