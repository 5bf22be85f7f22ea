package com.android.providers.telephony.bin.binmsg;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.HashMap;
import java.util.HashSet;

/**
 * WAP push rows between wpm and bin_wpm. Push messages are only received, so none comes back as
 * failed. Selection values are wpm or bin_wpm _ids.
 */
public class BinWpm extends BinBaseMsg {
    private static final String TAG = "TP/BinWpm";

    public BinWpm() {
        mMessageType = "wpm";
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
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, "wpm", "bin_wpm", where,
                    threadIds, (cv, id) -> BinMsgUtil.stampBin(cv, newThreadId, mCreatedTime));
            db.delete("wpm", where, null);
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
     * Puts the selected bin rows back. Live rows that duplicate a restored one are deleted and
     * reported in deleted_id_map.
     */
    @Override
    public Bundle restore(SQLiteDatabase db, Bundle selectionBundle) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        HashSet<Long> threadIds = new HashSet<>();
        String where = BinMsgUtil.getSelection(selectionBundle);
        db.beginTransaction();
        try {
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, "bin_wpm", "wpm", where,
                    threadIds, (cv, id) -> cv.remove("bin_timestamp"));
            db.delete("bin_wpm", where, null);
            HashSet<Long> deletedIdSet = BinMsgUtil.findDuplicated(db, "wpm", mMessageType,
                    oldNewIdMap.values());
            db.delete("wpm", SecProviderUtil.getSelectionIdsIn("_id", deletedIdSet), null);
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

    /** Deletes the selected bin rows for good. */
    @Override
    public Bundle delete(SQLiteDatabase db, Bundle selectionBundle) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        String where = BinMsgUtil.getSelection(selectionBundle);
        db.beginTransaction();
        try {
            HashSet<Long> threadIds = BinMsgUtil.queryIds(db, "bin_wpm", "thread_id", where);
            int count = db.delete("bin_wpm", where, null);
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
