/*
 * Moves, restores and deletes RCS messages made of several parts. The caller selects im or ft rows
 * by content URI, and every im and ft row that shares an rcsdb_id with a selected row is handled
 * together through BinIm and BinFt. Each operation runs in one transaction. Move drops the im/ft
 * delete triggers around it, and restore drops the bin im/ft status insert triggers; both recreate
 * them in finally. Move and restore return a map from each caller key to the URI of that row's new
 * copy.
 */
package com.android.providers.telephony.bin.binmsg;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.bin.BinCommonDbUtil;
import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BinRcsMultiPart extends BinBaseMsg {

    /**
     * The prefix matched in updateOldIdMapFromBundle tells im values from ft values. The chat
     * prefix is matched on move and the bin_im prefix on restore and delete; the other side's
     * prefixes build the returned URIs.
     */
    private final String IM_CONTENT_URI_PREFIX = "content://im/chat/";
    private final String FT_CONTENT_URI_PREFIX = "content://im/ft/";
    private final String BIN_IM_CONTENT_URI_PREFIX = "content://bin_im/";
    private final String BIN_FT_CONTENT_URI_PREFIX = "content://bin_ft/";

    public BinRcsMultiPart() {
        mMessageType = "rcs_multipart";
    }

    @Override
    public Bundle move(SQLiteDatabase db, Bundle selectionBundle, long newThreadId) {
        // A null or empty selection returns null, not an empty Bundle.
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Log.d("TP/BinRcsMultiPart", "move(" + selectionBundle.keySet().size() + ") = " + selectionBundle.toString());

        db.beginTransaction();
        Bundle resultBundle = new Bundle();
        try {
            // Drop the delete triggers on im/ft.
            MmsSmsDatabaseHelper.dropTriggersDeleteOnImFt(db);

            HashMap<Long, Long> oldNewImIdMap = new HashMap<>();
            HashMap<Long, Long> oldNewFtIdMap = new HashMap<>();
            updateOldIdMapFromBundle(selectionBundle, IM_CONTENT_URI_PREFIX, oldNewImIdMap, oldNewFtIdMap);
            // Select rows by rcsdb_id of the chosen im and ft rows.
            String selection = "rcsdb_id IN (" + TextUtils.join(",", getRcsDbIdSetFromBundle(db, oldNewImIdMap.keySet(),
                    oldNewFtIdMap.keySet(), false)) + ")";

            // createBinBundle lists every im row with one of those rcsdb ids, so unselected rows
            // sharing an rcsdb_id are moved too.
            BinIm im = new BinIm();
            Bundle imRet = im.move(db, createBinBundle(db, "im", selection), newThreadId);
            HashMap<String, String> imResultIdMap = new HashMap<>();
            HashSet<Long> deletedImIdSet = new HashSet<>();
            // A null result leaves empty maps, so this table adds nothing to the result.
            if (imRet != null) {
                imResultIdMap = (HashMap<String, String>) imRet.getSerializable("result_id_map");
                deletedImIdSet = (HashSet<Long>) imRet.getSerializable("deleted_id_map");
            }

            BinFt ft = new BinFt();
            Bundle ftRet = ft.move(db, createBinBundle(db, "ft", selection), newThreadId);
            HashMap<String, String> ftResultIdMap = new HashMap<>();
            HashSet<Long> deletedFtIdSet = new HashSet<>();
            if (ftRet != null) {
                ftResultIdMap = (HashMap<String, String>) ftRet.getSerializable("result_id_map");
                deletedFtIdSet = (HashSet<Long>) ftRet.getSerializable("deleted_id_map");
            }

            // The old-id maps hold only the caller's selected rows, so moved sibling rows get no
            // entry in result_id_map.
            resultBundle = updateResultBundle(oldNewImIdMap, imResultIdMap, oldNewFtIdMap,
                    ftResultIdMap, BIN_IM_CONTENT_URI_PREFIX, BIN_FT_CONTENT_URI_PREFIX,
                    deletedImIdSet, deletedFtIdSet);

            // Reached only when nothing above threw. On an exception the catch logs it,
            // endTransaction rolls the work back and an empty Bundle is returned.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TP/BinRcsMultiPart", e.getMessage());
        } finally {
            db.endTransaction();
            // Create the delete triggers on im/ft again.
            MmsSmsDatabaseHelper.createTriggersDeleteOnImFt(db);
        }
        return resultBundle;
    }

    @Override
    public Bundle restore(SQLiteDatabase db, Bundle selectionBundle) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Log.d("TP/BinRcsMultiPart", "restore(" + selectionBundle.keySet().size() + ") = " + selectionBundle.toString());

        // Drop trigger message status sqls.
        BinCommonDbUtil.dropBinStatusTriggerInsertIm(db);
        BinCommonDbUtil.dropBinStatusTriggerInsertFt(db);

        // The triggers are dropped before the transaction begins and recreated after it ends,
        // whether or not it succeeded.
        db.beginTransaction();
        Bundle resultBundle = new Bundle();
        try {
            HashMap<Long, Long> oldNewImIdMap = new HashMap<>();
            HashMap<Long, Long> oldNewFtIdMap = new HashMap<>();
            // Values under the bin_im prefix go to the im map; any other value, such as a bin_ft
            // URI, goes to the ft map.
            updateOldIdMapFromBundle(selectionBundle, BIN_IM_CONTENT_URI_PREFIX, oldNewImIdMap, oldNewFtIdMap);
            // Select rows by rcsdb_id of the chosen im and ft rows.
            String selection = "rcsdb_id IN (" + TextUtils.join(",", getRcsDbIdSetFromBundle(db, oldNewImIdMap.keySet(), oldNewFtIdMap.keySet(), true)) + ")";

            BinIm im = new BinIm();
            Bundle imRet = im.restore(db, createBinBundle(db, "bin_im", selection));
            HashMap<String, String> imResultIdMap = new HashMap<>();
            HashSet<Long> deletedImIdSet = new HashSet<>();
            if (imRet != null) {
                imResultIdMap = (HashMap<String, String>) imRet.getSerializable("result_id_map");
                deletedImIdSet = (HashSet<Long>) imRet.getSerializable("deleted_id_map");
            }

            BinFt ft = new BinFt();
            Bundle ftRet = ft.restore(db, createBinBundle(db, "bin_ft", selection));
            HashMap<String, String> ftResultIdMap = new HashMap<>();
            HashSet<Long> deletedFtIdSet = new HashSet<>();
            if (ftRet != null) {
                ftResultIdMap = (HashMap<String, String>) ftRet.getSerializable("result_id_map");
                deletedFtIdSet = (HashSet<Long>) ftRet.getSerializable("deleted_id_map");
            }

            resultBundle = updateResultBundle(oldNewImIdMap, imResultIdMap, oldNewFtIdMap,
                    ftResultIdMap, IM_CONTENT_URI_PREFIX, FT_CONTENT_URI_PREFIX,
                    deletedImIdSet, deletedFtIdSet);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TP/BinRcsMultiPart", e.getMessage());
        } finally {
            db.endTransaction();
            // Create back trigger message status sqls.
            BinCommonDbUtil.createBinStatusTriggerInsertIm(db);
            BinCommonDbUtil.createBinStatusTriggerInsertFt(db);
        }
        return resultBundle;
    }

    /**
     * For each old id k with caller key v, if the handler returned a new id for k, v maps to the
     * prefix plus that new id; old ids with no new id are left out. Deleted ids stay split under
     * deleted_im_id_map and deleted_ft_id_map, not under the base class's deleted_id_map.
     */
    private Bundle updateResultBundle(HashMap<Long, Long> oldNewImIdMap, HashMap<String, String> imDest,
                                      HashMap<Long, Long> oldNewFtIdMap, HashMap<String, String> ftDest,
                                      String imPrefix, String ftPrefix,
                                      HashSet<Long> deletedImIdSet, HashSet<Long> deletedFtIdSet) {
        Bundle resultBundle = new Bundle();
        HashMap<String, String> resultIdMap = new HashMap<>();
        oldNewImIdMap.forEach((k, v) -> {
            String oldId = String.valueOf(k);
            if (imDest.containsKey(oldId)) {
                resultIdMap.put(String.valueOf(v), imPrefix + imDest.get(oldId));
            }
        });

        oldNewFtIdMap.forEach((k, v) -> {
            String oldId = String.valueOf(k);
            if (ftDest.containsKey(oldId)) {
                resultIdMap.put(String.valueOf(v), ftPrefix + ftDest.get(oldId));
            }
        });

        Log.i("TP/BinRcsMultiPart", "updateResultBundle() Id Bundle size : " + resultIdMap.size());
        resultBundle.putSerializable("result_id_map", resultIdMap);
        resultBundle.putSerializable("deleted_im_id_map", deletedImIdSet);
        resultBundle.putSerializable("deleted_ft_id_map", deletedFtIdSet);
        return resultBundle;
    }

    /**
     * Deletes every bin_im and bin_ft row that shares an rcsdb_id with a selected row. It returns
     * the sum of the result_count values from BinIm and BinFt, and touches no triggers.
     */
    @Override
    public Bundle delete(SQLiteDatabase db, Bundle selectionBundle) {
        if (selectionBundle == null || selectionBundle.keySet().size() == 0) {
            return null;
        }
        Log.d("TP/BinRcsMultiPart", "delete(" + selectionBundle.keySet().size() + ") = " + selectionBundle.toString());

        db.beginTransaction();
        Bundle resultBundle = new Bundle();
        try {
            HashMap<Long, Long> oldNewImIdMap = new HashMap<>();
            HashMap<Long, Long> oldNewFtIdMap = new HashMap<>();
            updateOldIdMapFromBundle(selectionBundle, BIN_IM_CONTENT_URI_PREFIX, oldNewImIdMap, oldNewFtIdMap);
            // Select rows by rcsdb_id of the chosen im and ft rows.
            String selection = "rcsdb_id IN (" + TextUtils.join(",", getRcsDbIdSetFromBundle(db, oldNewImIdMap.keySet(),
                    oldNewFtIdMap.keySet(), true)) + ")";

            BinIm im = new BinIm();
            Bundle imRet = im.delete(db, createBinBundle(db, "bin_im", selection));
            // A handler that returns null or has no result_count adds 0.
            int deletedRows = 0;
            if (imRet != null) {
                deletedRows += imRet.getInt("result_count", 0);
            }

            BinFt ft = new BinFt();
            Bundle ftRet = ft.delete(db, createBinBundle(db, "bin_ft", selection));
            if (ftRet != null) {
                deletedRows += ftRet.getInt("result_count", 0);
            }

            resultBundle.putInt("result_count", deletedRows);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TP/BinRcsMultiPart", e.getMessage());
        } finally {
            db.endTransaction();
        }
        return resultBundle;
    }

    /**
     * Both maps go from row id to caller key. A value with no last path segment is skipped. A key
     * or segment that is not a number throws NumberFormatException to the caller, whose catch ends
     * the operation.
     */
    private void updateOldIdMapFromBundle(Bundle selectionBundle, String prefix,
                                          HashMap<Long, Long> oldNewImIdMap,
                                          HashMap<Long, Long> oldNewFtIdMap) {
        Iterator<String> iterator = selectionBundle.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = selectionBundle.getString(key);
            if (value != null) {
                Uri uri = Uri.parse(value);
                String dbId = uri.getLastPathSegment();
                if (dbId != null) {
                    if (value.contains(prefix)) {
                        oldNewImIdMap.put(Long.parseLong(dbId), Long.parseLong(key));
                    } else {
                        oldNewFtIdMap.put(Long.parseLong(dbId), Long.parseLong(key));
                    }
                }
            }
        }
    }

    /**
     * Reads the rcsdb_id of each chosen row from im and ft, or from bin_im and bin_ft when isBin,
     * into one set. The set is then applied to both tables alike.
     */
    private Set<Long> getRcsDbIdSetFromBundle(SQLiteDatabase db, Iterable<?> oldNewImIdSet,
                                              Iterable<?> oldNewFtIdSet, boolean isBin) {
        String tableIm = isBin ? "bin_im" : "im";
        String tableFt = isBin ? "bin_ft" : "ft";

        Set<Long> rcsDbIdSet = new HashSet<>();
        String imSelection = SecProviderUtil.getSelectionIdsIn("_id", oldNewImIdSet);
        String ftSelection = SecProviderUtil.getSelectionIdsIn("_id", oldNewFtIdSet);
        // The null projection reads all columns, but only rcsdb_id is used.
        try (Cursor cursor = db.query(tableIm, null, imSelection, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    rcsDbIdSet.add(cursor.getLong(cursor.getColumnIndex("rcsdb_id")));
                }
            }
        }

        try (Cursor cursor = db.query(tableFt, null, ftSelection, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    rcsDbIdSet.add(cursor.getLong(cursor.getColumnIndex("rcsdb_id")));
                }
            }
        }
        return rcsDbIdSet;
    }

    /**
     * Each matching _id is put as both key and value, the form passed here to BinIm and BinFt as
     * their selection.
     */
    private Bundle createBinBundle(SQLiteDatabase db, String tableName, String selection) {
        Bundle selectionBundle = new Bundle();
        try (Cursor cursor = db.query(tableName, new String[]{"_id"}, selection, null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = String.valueOf(cursor.getLong(0));
                    selectionBundle.putString(id, id);
                }
            }
        }
        return selectionBundle;
    }
}
