package com.android.providers.telephony.bin.binmsg;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.HashMap;
import java.util.HashSet;

/**
 * File transfers between ft and bin_ft, each with its secret-mode MMS twin (BinMsgUtil's
 * opposite handling). The files stay where they are; only a delete for good removes them.
 * Selection values are ft or bin_ft _ids.
 */
public class BinFt extends BinBaseMsg {
    private static final String TAG = "TP/BinFt";

    public BinFt() {
        mMessageType = "ft";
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
            BinMsgUtil.moveOpposite(db, where, newThreadId, mMessageType);
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, "ft", "bin_ft", where,
                    threadIds, (cv, id) -> BinMsgUtil.stampBin(cv, newThreadId, mCreatedTime));
            db.delete("ft", where, null);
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
     * Puts the selected bin rows back. Transfers still queued, sending or receiving come back as
     * failed, dated now.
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
            BinMsgUtil.restoreOpposite(db, where, mMessageType);
            HashSet<Long> notSent = BinMsgUtil.queryIds(db, "bin_ft", "_id",
                    where + " AND ((type = 1 AND status IN (1, 2))"
                    + " OR (type = 4 AND status NOT IN (4, 12)) OR type = 6)");
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, "bin_ft", "ft", where,
                    threadIds, (cv, id) -> {
                        cv.remove("bin_timestamp");
                        if (notSent.contains(id)) {
                            BinMsgUtil.updateFailIfNotSend(cv, mMessageType, now);
                        }
                    });
            db.delete("bin_ft", where, null);
            HashSet<Long> deletedIdSet = BinMsgUtil.findDuplicated(db, "ft", mMessageType,
                    oldNewIdMap.values());
            db.delete("ft", SecProviderUtil.getSelectionIdsIn("_id", deletedIdSet), null);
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

    /** Deletes the selected bin rows, their files and their MMS twins in the bin for good. */
    @Override
    public Bundle delete(SQLiteDatabase db, Bundle selectionBundle) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        String where = BinMsgUtil.getSelection(selectionBundle);
        db.beginTransaction();
        try {
            BinMsgUtil.deleteOpposite(db, where, mMessageType);
            HashSet<Long> threadIds = BinMsgUtil.queryIds(db, "bin_ft", "thread_id", where);
            BinMsgUtil.deleteFtFiles(db, "bin_ft", where, null);
            int count = db.delete("bin_ft", where, null);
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
}
