/*
 * Purges MMS data for messages flagged as deleted. Parts listed as deleted in thread_parts are
 * collected in batches, and their files, part rows and related words rows are removed. Each pdu
 * whose remaining parts are all in the batch or are smil parts is then deleted, together with its
 * pending_msgs, addr and report rows. onHandleIntent repeats cleanupParts until a batch deletes
 * fewer than the limit, collecting the affected thread ids in a set that updateThreads passes to
 * MmsSmsDatabaseHelper. cleanupPdus runs the same doCleanup for pdus chosen by a caller's where
 * clause.
 */
package com.android.providers.telephony;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Telephony;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Background service which removes the parts of deleted messages, together
 * with their files, and then the pdus that are left without parts.
 */
public class BackgroundDeleteService extends IntentService {
    private static final String TAG = "BackgroundDeleteService";

    // Limit the number of parts that are handled in any one batch.
    private static final int DELETE_ORPHAN_SIZE = 100;

    /**
     * Shared database helper, set in onCreate before any intent is handled.
     */
    private MmsSmsDatabaseHelper mOpenHelper;

    public BackgroundDeleteService() {
        super(BackgroundDeleteService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Start " + intent.toString());

        intent.getExtras();
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // The TreeSet drops duplicate ids, so a thread touched by many parts is updated only once.
        Set<Long> threads = new TreeSet<Long>();
        while(cleanupParts(db, threads) == DELETE_ORPHAN_SIZE);

        // The loop above ends when a batch deletes fewer than DELETE_ORPHAN_SIZE parts. For
        // example, 250 parts run as 100, 100 and 50, and 200 parts run as 100, 100 and 0. The
        // threads are updated only once, after the last batch.
        updateThreads(db, threads);

        getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_URI, null);
        Log.i(TAG, "Finished " + intent.toString());
    }

    static void updateThreads(SQLiteDatabase db, Set<Long> threads) {
        MmsSmsDatabaseHelper.updateThreads(db, threads);
        threads.clear();
    }

    /**
     * Reads at most DELETE_ORPHAN_SIZE deleted rows from thread_parts, joining part only for
     * message_type 1 to get the owning pdu id. It returns the number of part rows that doCleanup
     * deleted, or 0 when the query fails or finds nothing, which ends the caller's loop.
     */
    private int cleanupParts(final SQLiteDatabase db, final Set<Long> threads) {
        // The parts of deleted messages are gathered and removed in batches.
        int deletedCount = 0;
        Cursor orphanCursor = db.rawQuery(
                "SELECT  tp.thread_id as tid,   part.mid as mid,   tp.part_id as pid" +
                    " FROM thread_parts as tp" +
                    " LEFT JOIN part ON tp.message_type = 1" +
                    "  AND part._id = tp.part_id" +
                    " WHERE tp.deleted = 1" +
                    " LIMIT " + DELETE_ORPHAN_SIZE + ";", null);

        if (orphanCursor == null) {
            Log.e(TAG, "Query failed");
            return deletedCount;
        }

        Set<Long> pdus = new TreeSet<Long>();
        Set<Long> allParts = new TreeSet<Long>();
        try {
            if (orphanCursor.getCount() == 0) {
                Log.i(TAG, "Select returned no more parts to delete");
                return deletedCount;
            }

            while (orphanCursor.moveToNext()) {
                threads.add(orphanCursor.getLong(0));
                pdus.add(orphanCursor.getLong(1));
                allParts.add(orphanCursor.getLong(2));
            }
        } finally {
            orphanCursor.close();
        }

        // With comparePdus false, doCleanup counts deleted parts, which is what the caller's loop
        // compares against the batch size.
        deletedCount = doCleanup(db, pdus, allParts, false);
        return deletedCount;
    }

    /**
     * Selects the pdus matching the where clause, with one row per part. The outer join gives a
     * pdu without parts a single row with a null part id, so column 2 is null-checked. It returns
     * the number of pdus deleted and leaves their thread ids in the caller's set for a later
     * updateThreads.
     */
    static int cleanupPdus(final SQLiteDatabase db, final Set<Long> threads, final String where,
            final String[] whereArgs) {

        int deletedCount = 0;

        // Gather the pdus matching the selection together with their parts.
        Cursor cursor = db.rawQuery(
                "SELECT  pdu.thread_id as tid,   pdu._id as mid,   part._id as pid" +
                    " FROM pdu" +
                    " LEFT OUTER JOIN part ON part.mid = pdu._id" +
                    " WHERE " + where, whereArgs);

        if (cursor == null) {
            Log.e(TAG, "Query failed");
            return deletedCount;
        }

        Set<Long> pdus = new TreeSet<Long>();
        Set<Long> allParts = new TreeSet<Long>();
        try {
            if (cursor.getCount() == 0) {
                Log.i(TAG, "Select returned no more parts to delete");
                return deletedCount;
            }

            while (cursor.moveToNext()) {
                threads.add(cursor.getLong(0));
                pdus.add(cursor.getLong(1));
                if (!cursor.isNull(2)) {
                    allParts.add(cursor.getLong(2));
                }
            }
        } finally {
            cursor.close();
        }

        // With comparePdus true, doCleanup counts deleted pdus instead of parts.
        deletedCount = doCleanup(db, pdus, allParts, true);
        return deletedCount;
    }

    /** NOTE - the pdus set will be modified. */
    private static int doCleanup(SQLiteDatabase db, Set<Long> pdus, Set<Long> allParts,
            boolean comparePdus) {
        // The parts being removed are rendered once as a literal IN list and reused by every
        // statement below that targets them.
        String inClause = buildInClause(allParts);

        // Keep the pdus which still have other parts besides the ones
        // being deleted.
        Cursor cursor = db.rawQuery(
                "SELECT DISTINCT mid" +
                    " FROM part" +
                    " WHERE mid " + buildInClause(pdus) +
                    "  AND _id NOT " + inClause +
                    "   AND ct != 'application/smil'", null);

        // Returns before anything is deleted. In cleanupParts this 0 also ends the batch loop.
        if (cursor == null) {
            Log.e(TAG, "Query failed");
            return 0; //query failed, so abort this operation without deleting anything
        }

        try {
            while (cursor.moveToNext()) {
                // A pdu that still owns a non-smil part outside this batch must survive. For
                // example, pdu 7 has parts 10 and 11 and a smil part 12. A batch holding only part
                // 10 finds part 11, so pdu 7 is kept; a batch holding 10 and 11 finds nothing, so
                // pdu 7 is deleted.
                pdus.remove(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }

        // delete the files of the parts being deleted
        deleteFiles(db, "_id" + inClause, null);

        int numDeleted = 0;
        try {
            // All row deletions of the batch share one transaction, which is committed only when
            // setTransactionSuccessful is reached.
            db.beginTransactionNonExclusive();

            db.delete("words", "table_to_use = 2 AND source_id" + inClause, null);
            int delCnt = db.delete("part", "_id" + inClause, null);
            if (!comparePdus) {
                // Return the number of deleted parts.
                numDeleted += delCnt;
            }
            // When every pdu still owns other parts, only the part and words rows go.
            if (pdus.size() > 0) {
                String inPduToDeleteIds = buildInClause(pdus);
                db.delete("pending_msgs", "msg_id" + inPduToDeleteIds, null);
                // The rows keyed by msg_id are removed before their pdus.
                db.delete("addr", "msg_id" + inPduToDeleteIds, null);

                // delete the delivery and read reports of the pdus being deleted
                db.delete("pdu",
                        "      (m_type = 134" +
                        "    OR m_type = 136)" +
                        "   AND m_id IN (" +
                        "    SELECT m_id FROM pdu" +
                        "     WHERE _id " + inPduToDeleteIds +
                        "      AND m_type = 128) ",
                        null);

                // remove any application/smil parts belonging to each pdu to be deleted
                db.delete("part", "mid" + inPduToDeleteIds +
                        " AND ct = 'application/smil'", null);

                // Verify that each pdu being deleted only has parts left which we are
                // going to delete.  If we leave around any parts, then they will be orphaned
                // since we just deleted their associated pdu.
                Cursor c = db.query("part", new String[] {"count(1)"},
                        "mid" + inPduToDeleteIds, null, null, null, null);
                try {
                    // Throwing here skips setTransactionSuccessful, so endTransaction rolls back
                    // every row deletion of this batch.
                    if (c != null && c.moveToFirst()) {
                        long partCount = c.getLong(0);
                        if (partCount > 0) {
                            throw new RuntimeException("There are still " + partCount +
                                    " parts " + inPduToDeleteIds);
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                // Reached only after the part check above has passed.
                delCnt = db.delete("pdu", "_id" + inPduToDeleteIds, null);
                if (comparePdus) {
                    // Return the number of deleted pdus.
                    numDeleted += delCnt;
                }
            } else {
                Log.i(TAG, "No PDUs to delete");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return numDeleted;
    }

    /**
     * Looks up the non-null _data paths of the part rows matching the selection and deletes each
     * file. A failure on one file is logged and the loop continues. It returns how many files were
     * removed, a count doCleanup does not use.
     */
    private static int deleteFiles(SQLiteDatabase db,
            String selection, String[] selectionArgs) {
        int deletedCount = 0;
        // For example, the selection "_id IN (3,5)" becomes "_data IS NOT NULL AND _id IN (3,5)".
        selection = (selection == null) ? "_data IS NOT NULL"
                : "_data IS NOT NULL AND " + selection;
        Cursor cursor = db.query("part", new String[] { "_data" }, selection,
                selectionArgs, null, null, null);
        if (cursor == null) {
            return deletedCount;
        }
        try {
            if (cursor.getCount() == 0) {
                return deletedCount;
            }
            while (cursor.moveToNext()) {
                try {
                    String path = cursor.getString(0);
                    if (path != null) {
                        if (new File(path).delete()) {
                            deletedCount += 1;
                        }
                    }
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        } finally {
            cursor.close();
        }
        return deletedCount;
    }

    /**
     * Renders the set as a SQL IN list with a leading space, for example {4, 9, 12} gives " IN
     * (4,9,12)". Callers prepend a column name, as in "_id" + clause, and TreeSet inputs come out
     * in ascending order.
     */
    private static String buildInClause(Set<?> values) {
        StringBuilder sb = new StringBuilder();
        sb.append(" IN (");
        Iterator<?> iterator = values.iterator();
        if (iterator.hasNext()) {
            sb.append(iterator.next());
        }
        while (iterator.hasNext()) {
            sb.append(',').append(iterator.next());
        }
        sb.append(')');
        return sb.toString();
    }

}
