package com.android.providers.telephony.bin.binmsg;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * The move, restore and delete of a kind whose rows go between a live table and its bin twin
 * "bin_" + table. Selection values are _ids of the table the job reads. A null or empty selection
 * gives null; a failure is logged, rolled back and gives an empty Bundle. Each kind sets its table
 * and overrides the steps that its child rows, files and unsent rows need.
 */
abstract class BinTableMsg extends BinBaseMsg {
    private final String mTag;
    private final String mTable;
    private final String mBinTable;
    /** The bin rows that come back as failed (BinMsgUtil.updateFailIfNotSend); null for none. */
    String mNotSentWhere;
    /** Whether each row has a secret-mode MMS twin (BinMsgUtil's opposite handling), done first. */
    boolean mHasMmsTwin;

    BinTableMsg(String messageType, String table, String tag) {
        mMessageType = messageType;
        mTable = table;
        mBinTable = "bin_" + table;
        mTag = tag;
    }

    /**
     * Copies the selected rows into the bin, stamped with the move time, and deletes them. A
     * positive newThreadId becomes the thread of the copies.
     */
    @Override
    public Bundle move(SQLiteDatabase db, Bundle selectionBundle, long newThreadId) {
        return inTransaction(db, selectionBundle, "move", where -> {
            HashSet<Long> threadIds = new HashSet<>();
            if (mHasMmsTwin) {
                BinMsgUtil.moveOpposite(db, where, newThreadId, mMessageType);
            }
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, mTable, mBinTable, where,
                    threadIds, (cv, id) -> {
                        stamp(cv, true, newThreadId);
                        editRow(cv, id, true);
                    });
            copyChildren(db, oldNewIdMap, true, newThreadId);
            db.delete(mTable, where, null);
            if (newThreadId > 0) {
                threadIds.add(newThreadId);
            }
            MmsSmsDatabaseHelper.updateThreads(db, threadIds);
            return updateResultBundle(selectionBundle, oldNewIdMap, new HashSet<>());
        });
    }

    /**
     * Puts the selected bin rows back; those of mNotSentWhere come back as failed, dated now. Live
     * rows that duplicate a restored one are deleted and reported in deleted_id_map.
     */
    @Override
    public Bundle restore(SQLiteDatabase db, Bundle selectionBundle) {
        return inTransaction(db, selectionBundle, "restore", where -> {
            HashSet<Long> threadIds = new HashSet<>();
            long now = failedDate();
            if (mHasMmsTwin) {
                BinMsgUtil.restoreOpposite(db, where, mMessageType);
            }
            HashSet<Long> notSent = mNotSentWhere == null ? new HashSet<>()
                    : BinMsgUtil.queryIds(db, mBinTable, "_id", where + " AND " + mNotSentWhere);
            HashMap<Long, Long> oldNewIdMap = BinMsgUtil.copyRows(db, mBinTable, mTable, where,
                    threadIds, (cv, id) -> {
                        stamp(cv, false, 0);
                        editRow(cv, id, false);
                        if (notSent.contains(id)) {
                            BinMsgUtil.updateFailIfNotSend(cv, mMessageType, now);
                        }
                    });
            copyChildren(db, oldNewIdMap, false, 0);
            db.delete(mBinTable, where, null);
            HashSet<Long> deletedIdSet = BinMsgUtil.findDuplicated(db, mTable, mMessageType,
                    oldNewIdMap.values());
            deleteLiveRows(db, deletedIdSet);
            MmsSmsDatabaseHelper.updateThreads(db, threadIds);
            return updateResultBundle(selectionBundle, oldNewIdMap, deletedIdSet);
        });
    }

    /** Deletes the selected bin rows, with their child rows and files, for good. */
    @Override
    public Bundle delete(SQLiteDatabase db, Bundle selectionBundle) {
        return inTransaction(db, selectionBundle, "delete", where -> {
            if (mHasMmsTwin) {
                BinMsgUtil.deleteOpposite(db, where, mMessageType);
            }
            HashSet<Long> threadIds = BinMsgUtil.queryIds(db, mBinTable, "thread_id", where);
            deleteBinChildren(db, where);
            int count = db.delete(mBinTable, where, null);
            MmsSmsDatabaseHelper.updateThreads(db, threadIds);
            Bundle resultBundle = new Bundle();
            resultBundle.putInt("result_count", count);
            return resultBundle;
        });
    }

    /** Changes a copied row beyond the bin stamp; toBin tells a move from a restore. */
    void editRow(ContentValues cv, long oldId, boolean toBin) {
    }

    /**
     * Copies the child rows of the copied rows (oldNewIdMap: old _id -> new _id) the same way,
     * pointed at the new _id, and deletes the originals.
     */
    void copyChildren(SQLiteDatabase db, HashMap<Long, Long> oldNewIdMap, boolean toBin,
            long newThreadId) {
    }

    /** Deletes the live rows ids, which duplicate restored ones. */
    void deleteLiveRows(SQLiteDatabase db, Set<Long> ids) {
        db.delete(mTable, SecProviderUtil.getSelectionIdsIn("_id", ids), null);
    }

    /** Deletes what belongs to the bin rows matching where, before the rows themselves go. */
    void deleteBinChildren(SQLiteDatabase db, String where) {
    }

    /** The date that a restored unsent row gets: now, in milliseconds. */
    long failedDate() {
        return System.currentTimeMillis();
    }

    /** A copy going into the bin is stamped (BinMsgUtil.stampBin); one coming back is unstamped. */
    void stamp(ContentValues cv, boolean toBin, long newThreadId) {
        if (toBin) {
            BinMsgUtil.stampBin(cv, newThreadId, mCreatedTime);
        } else {
            cv.remove("bin_timestamp");
        }
    }

    private Bundle inTransaction(SQLiteDatabase db, Bundle selectionBundle, String job,
            Function<String, Bundle> body) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Bundle resultBundle = new Bundle();
        String where = BinMsgUtil.getSelection(selectionBundle);
        db.beginTransaction();
        try {
            resultBundle = body.apply(where);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(mTag, job + " failed", e);
        } finally {
            db.endTransaction();
        }
        return resultBundle;
    }
}
