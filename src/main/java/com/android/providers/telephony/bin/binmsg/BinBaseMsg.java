/*
 * Base for the bin message handlers. Each subclass moves rows into the bin, restores them and
 * deletes them. Each operation takes a database and a Bundle whose values name row ids, and
 * returns a result Bundle. The shared helpers build the result id map from an old-to-new id map.
 * They also find rows that share a unique-column value with a given set, leaving out given ids.
 */
package com.android.providers.telephony.bin.binmsg;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public abstract class BinBaseMsg {

    protected String mMessageType = "";
    /**
     * Taken when the handler object is constructed, not when an operation runs.
     */
    protected long mCreatedTime = System.currentTimeMillis();

    public abstract Bundle move(SQLiteDatabase db, Bundle selectionBundle, long newThreadId);
    public abstract Bundle restore(SQLiteDatabase db, Bundle selectionBundle);
    public abstract Bundle delete(SQLiteDatabase db, Bundle selectionBundle);

    /**
     * Keeps the caller's keys and swaps each value for the id it maps to. Example: selection
     * {"a":"12"} with oldNewIdMap {12→30} gives result_id_map {"a":"30"}. A value that is not a
     * number is logged and skipped. A number absent from the map is dropped. The deleted id set
     * goes in unchanged under deleted_id_map.
     */
    Bundle updateResultBundle(Bundle selectionBundle, HashMap<Long, Long> oldNewIdMap, HashSet<Long> deletedIdSet) {
        Bundle resultBundle = new Bundle();
        HashMap<String, String> resultIdMap = new HashMap<>();
        Iterator<String> iterator = selectionBundle.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                long oldId = Long.parseLong(selectionBundle.getString(key));
                if (oldNewIdMap.containsKey(oldId)) {
                    resultIdMap.put(key, String.valueOf(oldNewIdMap.get(oldId)));
                }
            } catch (NumberFormatException e) {
                Log.e("TP/BinBaseMsg", e.getMessage());
            }
        }

        Log.i("TP/BinBaseMsg", "updateResultBundle() Id Bundle size : " + resultIdMap.size());
        resultBundle.putSerializable("result_id_map", resultIdMap);
        Log.i("TP/BinBaseMsg", "updateResultBundle() DeletedId Bundle size : " + deletedIdSet.size());
        resultBundle.putSerializable("deleted_id_map", deletedIdSet);

        return resultBundle;
    }

    HashSet<Long> getDuplicatedMessageIdSet(SQLiteDatabase db, Iterable<?> uniqueIdSet, Iterable<?> ExceptIdSet,
                                                   String tableName, String columnName) {
        HashSet<Long> duplicatedIdSet = new HashSet<>();
        // An empty set returns at once, so no query is built with an empty IN list.
        if (!uniqueIdSet.iterator().hasNext()) {
            return duplicatedIdSet;
        }

        // Matches rows whose columnName value is one of the unique values, except rows whose _id
        // is in ExceptIdSet.
        String selections = SecProviderUtil.getSelectionStringsIn(
                columnName, uniqueIdSet) + " AND " + SecProviderUtil.getSelectionIdsNotIn("_id", ExceptIdSet);
        // Only _id is read, and a null cursor gives the empty set.
        try (Cursor cursor = db.query(tableName,  new String[] {"_id"}, selections,
                null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    duplicatedIdSet.add(cursor.getLong(0));
                }
            }
        }
        return duplicatedIdSet;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }
}
