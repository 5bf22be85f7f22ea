/*
 * Static helpers shared by the bin message handlers. They copy cursor rows into ContentValues and
 * between tables, and stamp copies for the bin or reset their send fields. They also delete the
 * files behind part and file-transfer rows, build id selections and find duplicates after a
 * restore. The handleOpposite family finds the pdu or bin_pdu rows linked to a set of im or ft
 * rows. It passes their ids to a new BinMms for the same operation, so that operation reaches
 * those rows too.
 */
package com.android.providers.telephony.bin.binmsg;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.android.providers.telephony.secutil.MmsProviderUtil;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

public class BinMsgUtil {

    /**
     * Copies the cursor's current row, keyed by column name. Integers are stored as Long and
     * floats as Double. NULL columns hit the default branch, so they are absent rather than put as
     * null. A null cursor gives empty values.
     */
    public static ContentValues createContentValue(Cursor c) {
        ContentValues cv = new ContentValues();
        if (c != null) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_FLOAT:
                        cv.put(c.getColumnName(i), c.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        cv.put(c.getColumnName(i), c.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        cv.put(c.getColumnName(i), c.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        cv.put(c.getColumnName(i), c.getBlob(i));
                        break;
                    default:
                        break;
                }
            }
        }
        return cv;
    }

    /**
     * Any type gets reserved and date_sent set to 0 and date set to currentTime, then
     * type-specific columns. sms gets type 5, plus group_type 5 when group_id is positive. mms
     * gets msg_box 5, and im gets type and status 4. ft with type 1 gets status 4 only; any other
     * ft type gets type 4 and status 14. An unknown msgType gets only the three common columns.
     */
    public static void updateFailIfNotSend(ContentValues cv, String msgType, long currentTime) {
        cv.put("reserved", 0);
        cv.put("date", currentTime);
        cv.put("date_sent", 0);

        switch(msgType) {
            case "sms":
                cv.put("type", 5);
                // A missing group_id gives null, so group_type is left as it was.
                Long groupSmsId = cv.getAsLong("group_id");
                if (groupSmsId != null && groupSmsId > 0) {
                    cv.put("group_type", 5);
                }
                break;
            case "mms":
                cv.put("msg_box", 5);
                break;
            case "im":
                cv.put("type", 4);
                cv.put("status", 4);
                break;
            case "ft":
                if (cv.getAsInteger("type") == 1) {
                    cv.put("status", 4);
                } else {
                    cv.put("type", 4);
                    cv.put("status", 14);
                }
                break;
            default:
                break;
        }
    }

    public static void deletePartFile(SQLiteDatabase bindb, String tableName, String where, String[] whereArgs) {
        // The file paths are read from the rows themselves, so this must run while those rows
        // still exist, before they are deleted.
        try (Cursor cursor = bindb.query(tableName, new String[] { "_data" }, where, whereArgs, null, null, null)) {
            if (cursor != null && cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    // Per-row try: a failure on one path is logged and the loop goes on to the
                    // next row.
                    try {
                        String filePath = cursor.getString(0);
                        if (filePath != null) {
                            MmsProviderUtil.removeConvertedDcf(filePath);
                            File file = new File(filePath);
                            // The boolean result of delete is ignored, so a file already gone is
                            // not treated as an error.
                            file.delete();
                        }
                    } catch (Exception e) {
                        Log.e("TP/BinMsgUtil", "deletePartFile e : " + e.getMessage());
                    }
                }
            }
        }
    }

    public static void deleteFtFiles(SQLiteDatabase bindb, String tableName,
            String where, String[] whereArgs) {
        // Both the thumbnail and the main file of each matching row are removed; a null path is
        // skipped.
        try (Cursor cursor = bindb.query(tableName, new String[] { "thumbnail_path", "file_path" },
                where, whereArgs, null, null, null)) {
            String thumbnailPath;
            String filePath;
            if (cursor != null && cursor.getCount() != 0) {
                // The outer loop runs once: the inner loop reads every row and the break then
                // leaves.
                while(true) {
                    while(cursor.moveToNext()) {
                        try {
                            thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnail_path"));
                            filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                            if (thumbnailPath != null) {
                                new File(thumbnailPath).delete();
                            }

                            if (filePath != null) {
                                new File(filePath).delete();
                            }
                        } catch (Exception e) {
                            Log.d("TP/BinMsgUtil", "deleteFt e : " + e.getMessage());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Picks the linked table and the type passed to getMmsSelectionFromRcs. A move looks in pdu
     * with im or ft; restore and delete look in bin_pdu with bin_im or bin_ft. A binMsgType other
     * than im or ft returns before any query.
     */
    private static void handleOpposite(BiConsumer<SQLiteDatabase, Bundle> consumer, SQLiteDatabase db,
                                       String selections, String binMsgType, boolean isMove) {
        Log.d("TP/BinMsgUtil", "handleOpposite() binMsgType : " + binMsgType + ", isMove : " + isMove);
        String oppositeProviderMsgType = null;
        String oppositeTableName = null;
        if (isMove) {
            oppositeTableName = "pdu";
            if ("im".equals(binMsgType)) {
                oppositeProviderMsgType = "im";
            } else if ("ft".equals(binMsgType)) {
                oppositeProviderMsgType = "ft";
            } else {
                return;
            }
        } else {
            oppositeTableName = "bin_pdu";
            if ("im".equals(binMsgType)) {
                oppositeProviderMsgType = "bin_im";
            } else if ("ft".equals(binMsgType)) {
                oppositeProviderMsgType = "bin_ft";
            } else {
                return;
            }
        }
        String whereOpposite = MmsProviderUtil
                .getMmsSelectionFromRcs(oppositeProviderMsgType, selections);
        Bundle oppositeBundle = new Bundle();
        try (Cursor cursor = db.query(oppositeTableName, new String[]{"_id"},
                whereOpposite, null, null, null, null)) {
            // The consumer runs only when at least one linked row is found. Each id is both key
            // and value, the same form createBinBundle in BinRcsMultiPart builds.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String msgId = cursor.getString(0);
                    oppositeBundle.putString(msgId, msgId);
                }
                consumer.accept(db, oppositeBundle);
            }
        }
    }

    static void moveOpposite(SQLiteDatabase db, String selections, long threadId, String binMsgType) {
        // A fresh BinMms handles each call, and its move gets the threadId captured here.
        handleOpposite((bindb, bndl) -> new BinMms().move(bindb, bndl, threadId),
                db, selections, binMsgType, true);
    }

    static void restoreOpposite(SQLiteDatabase db, String selections, String binMsgType) {
        handleOpposite((bindb, bndl) -> new BinMms().restore(bindb, bndl),
                db, selections, binMsgType, false);
    }

    static void deleteOpposite(SQLiteDatabase db, String selections, String binMsgType) {
        handleOpposite((bindb, bndl) -> new BinMms().delete(bindb, bndl),
                db, selections, binMsgType, false);
    }

    /**
     * The _id selection of the row ids that the selection's values name. A value that is not a
     * number is skipped.
     */
    static String getSelection(Bundle selectionBundle) {
        HashSet<Long> ids = new HashSet<>();
        for (String key : selectionBundle.keySet()) {
            try {
                ids.add(Long.parseLong(selectionBundle.getString(key)));
            } catch (NumberFormatException e) {
                Log.e("TP/BinMsgUtil", "getSelection skips " + key);
            }
        }
        return SecProviderUtil.getSelectionIdsIn("_id", ids);
    }

    /** The distinct values of a long column over the rows of table that match where. */
    static HashSet<Long> queryIds(SQLiteDatabase db, String table, String column, String where) {
        HashSet<Long> ids = new HashSet<>();
        // distinct is true, so each value is read once; NULL values are skipped below.
        try (Cursor cursor = db.query(true, table, new String[] {column}, where, null,
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    ids.add(cursor.getLong(0));
                }
            }
        }
        return ids;
    }

    /**
     * Copies the rows of from that match where into to, each without its _id and after edit has
     * changed it (edit gets the copy and the old _id). The thread ids of the copied rows are
     * added to threadIds when it is not null. Returns old _id -> new _id.
     */
    static HashMap<Long, Long> copyRows(SQLiteDatabase db, String from, String to, String where,
            Set<Long> threadIds, BiConsumer<ContentValues, Long> edit) {
        HashMap<Long, Long> oldNewIdMap = new HashMap<>();
        // The null projection copies every column of from, so to must accept all of them apart
        // from _id.
        try (Cursor cursor = db.query(from, null, where, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues cv = createContentValue(cursor);
                // _id is removed so that insertOrThrow gives the copy a new id in to.
                long oldId = cv.getAsLong("_id");
                cv.remove("_id");
                // thread_id is read before edit runs, so threadIds gets the source thread, not one
                // set by stampBin. Example: a row in thread 3 copied with newThreadId 8 adds 3.
                if (threadIds != null && cv.getAsLong("thread_id") != null) {
                    threadIds.add(cv.getAsLong("thread_id"));
                }
                edit.accept(cv, oldId);
                // insertOrThrow throws on a failed insert; that ends the copy and the exception
                // reaches the caller with no map returned.
                oldNewIdMap.put(oldId, db.insertOrThrow(to, null, cv));
            }
        }
        return oldNewIdMap;
    }

    /** Marks a copy for the bin: the move time, and newThreadId as its thread when positive. */
    static void stampBin(ContentValues cv, long newThreadId, long binTimestamp) {
        // A row without a thread_id column is not given one, and a newThreadId of 0 or less keeps
        // the row's own thread.
        if (newThreadId > 0 && cv.containsKey("thread_id")) {
            cv.put("thread_id", newThreadId);
        }
        cv.put("bin_timestamp", binTimestamp);
    }

    /**
     * The live rows of table that duplicate the restored rows newIds (the same unique key, type
     * and thread, as DuplicatedBinCheck compares them), the restored rows left out.
     */
    static HashSet<Long> findDuplicated(SQLiteDatabase db, String table, String msgType,
            Collection<Long> newIds) {
        DuplicatedBinCheck check = new DuplicatedBinCheck(db, msgType);
        // These columns and the projection order (_id, type, thread_id, unique key) match
        // DuplicatedBinCheck, whose query reads its cursor by the same indexes.
        String uniqueColumn = ("im".equals(msgType) || "ft".equals(msgType))
                ? "imdn_message_id" : "correlation_tag";
        String typeColumn = "mms".equals(msgType) ? "msg_box" : "type";
        try (Cursor cursor = db.query(table, new String[] {"_id", typeColumn, "thread_id",
                uniqueColumn}, SecProviderUtil.getSelectionIdsIn("_id", newIds),
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                // addCheckItem drops a row whose key is null or empty, so such restored rows are
                // never compared.
                check.addCheckItem(cursor.getString(3), cursor.getLong(0), cursor.getInt(1),
                        cursor.getLong(2));
            }
        }
        return check.findDuplicatedIdSet(table);
    }
}
