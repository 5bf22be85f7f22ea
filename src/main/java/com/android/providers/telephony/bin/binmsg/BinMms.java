package com.android.providers.telephony.bin.binmsg;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.HashMap;
import java.util.HashSet;

/**
 * MMS rows with their parts and addresses between pdu/part/addr and bin_pdu/bin_part/bin_addr.
 * The part files stay where they are; only a delete for good removes them. Selection values are
 * pdu or bin_pdu _ids.
 */
public class BinMms extends BinBaseMsg {
    private static final String TAG = "TP/BinMms";

    public BinMms() {
        mMessageType = "mms";
    }

    /**
     * Copies the selected pdu rows, their parts and addresses into the bin, stamped with the move
     * time and with their live _id as original_pdu_id, and deletes them. A positive newThreadId
     * becomes the thread of the copies.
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
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, "pdu", "bin_pdu", where,
                    threadIds, (cv, id) -> {
                        BinMsgUtil.stampBin(cv, newThreadId, mCreatedTime);
                        cv.put("original_pdu_id", id);
                    });
            oldNewIdMap.forEach((oldId, newId) -> {
                BinMsgUtil.copyRows(db, "part", "bin_part", "mid = " + oldId, null,
                        (cv, id) -> cv.put("mid", newId));
                BinMsgUtil.copyRows(db, "addr", "bin_addr", "msg_id = " + oldId, null,
                        (cv, id) -> {
                            cv.put("msg_id", newId);
                            cv.put("bin_timestamp", mCreatedTime);
                        });
            });
            db.delete("part", SecProviderUtil.getSelectionIdsIn("mid", oldNewIdMap.keySet()), null);
            db.delete("addr", SecProviderUtil.getSelectionIdsIn("msg_id", oldNewIdMap.keySet()), null);
            db.delete("pdu", where, null);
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
     * Puts the selected bin rows back with their parts and addresses. Outbox messages come back
     * as failed, dated now (pdu dates are in seconds). Live messages that duplicate a restored
     * one are deleted with their part files and reported in deleted_id_map.
     */
    @Override
    public Bundle restore(SQLiteDatabase db, Bundle selectionBundle) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        HashSet<Long> threadIds = new HashSet<>();
        String where = BinMsgUtil.getSelection(selectionBundle);
        long now = System.currentTimeMillis() / 1000;
        db.beginTransaction();
        try {
            HashSet<Long> notSent = BinMsgUtil.queryIds(db, "bin_pdu", "_id",
                    where + " AND msg_box = 4");
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, "bin_pdu", "pdu", where,
                    threadIds, (cv, id) -> {
                        cv.remove("bin_timestamp");
                        cv.remove("original_pdu_id");
                        if (notSent.contains(id)) {
                            BinMsgUtil.updateFailIfNotSend(cv, mMessageType, now);
                        }
                    });
            oldNewIdMap.forEach((oldId, newId) -> {
                BinMsgUtil.copyRows(db, "bin_part", "part", "mid = " + oldId, null,
                        (cv, id) -> cv.put("mid", newId));
                BinMsgUtil.copyRows(db, "bin_addr", "addr", "msg_id = " + oldId, null,
                        (cv, id) -> {
                            cv.put("msg_id", newId);
                            cv.remove("bin_timestamp");
                        });
            });
            db.delete("bin_part", SecProviderUtil.getSelectionIdsIn("mid", oldNewIdMap.keySet()), null);
            db.delete("bin_addr", SecProviderUtil.getSelectionIdsIn("msg_id", oldNewIdMap.keySet()), null);
            db.delete("bin_pdu", where, null);
            HashSet<Long> deletedIdSet = BinMsgUtil.findDuplicated(db, "pdu", mMessageType,
                    oldNewIdMap.values());
            String mids = SecProviderUtil.getSelectionIdsIn("mid", deletedIdSet);
            BinMsgUtil.deletePartFile(db, "part", mids, null);
            db.delete("part", mids, null);
            db.delete("addr", SecProviderUtil.getSelectionIdsIn("msg_id", deletedIdSet), null);
            db.delete("pdu", SecProviderUtil.getSelectionIdsIn("_id", deletedIdSet), null);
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

    /** Deletes the selected bin rows, their parts, part files and addresses for good. */
    @Override
    public Bundle delete(SQLiteDatabase db, Bundle selectionBundle) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        String where = BinMsgUtil.getSelection(selectionBundle);
        String mids = "mid IN (SELECT _id FROM bin_pdu WHERE " + where + ")";
        db.beginTransaction();
        try {
            HashSet<Long> threadIds = BinMsgUtil.queryIds(db, "bin_pdu", "thread_id", where);
            BinMsgUtil.deletePartFile(db, "bin_part", mids, null);
            db.delete("bin_part", mids, null);
            db.delete("bin_addr", "msg_id IN (SELECT _id FROM bin_pdu WHERE " + where + ")", null);
            int count = db.delete("bin_pdu", where, null);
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
