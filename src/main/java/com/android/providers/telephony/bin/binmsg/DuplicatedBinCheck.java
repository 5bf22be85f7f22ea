/*
 * Finds rows in a table that duplicate a set of checked rows, leaving out the checked rows
 * themselves. A duplicate has the same unique key as a checked row: imdn_message_id for im and ft,
 * correlation_tag otherwise. It must also have the same type value (msg_box for mms) and the same
 * thread_id as that checked row. Callers register checked rows with addCheckItem and then call
 * findDuplicatedIdSet.
 */
package com.android.providers.telephony.bin.binmsg;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DuplicatedBinCheck {

    /**
     * The type and thread of one checked row under its unique key; several rows can share one key.
     */
    static class DuplicatedUniqueKeyItem {
        private final int mType;
        private final long mThreadId;

        public DuplicatedUniqueKeyItem(int type, long threadId) {
            mType = type;
            mThreadId = threadId;
        }

        public boolean isDuplicated(int type, long threadId) {
            if (mType != type) {
                return false;
            }
            return (mThreadId == threadId);
        }

    }

    private final String mUniqueColumnName;
    private final String[] mDuplicatedCheckProjection;
    private final SQLiteDatabase mDb;
    /**
     * Ids of the checked rows, excluded in the query so a checked row never matches itself.
     */
    private final Set<Long> mCheckIdSet;
    /**
     * Unique key → the type and thread pairs added under it.
     */
    private final Map<String, List<DuplicatedUniqueKeyItem>> mCheckItemMap;

    public DuplicatedBinCheck(SQLiteDatabase db, String binMsgType) {
        mDb = db;
        // column_name of unique key column.
        if (isRcsType(binMsgType)) {
            mUniqueColumnName = "imdn_message_id";
        } else {
            mUniqueColumnName = "correlation_tag";
        }
        // projection for message_type column name.
        String messageTypeColumnName = "mms".equals(binMsgType) ? "msg_box" : "type";
        // projection for column_names for duplicated check
        mDuplicatedCheckProjection = new String[] {"_id", messageTypeColumnName, "thread_id", mUniqueColumnName};
        mCheckIdSet = new HashSet<>();
        mCheckItemMap = new HashMap<>();
    }

    private boolean isRcsType(String binMsgType) {
        return ("ft".equals(binMsgType)) ||
                ("im".equals(binMsgType));
    }

    public void addCheckItem(String uniqueId, long id, int msgType, long threadId) {
        // A null or empty key is skipped, and then its id is not added to the excluded set either.
        if (TextUtils.isEmpty(uniqueId)) {
            return;
        }
        mCheckIdSet.add(id);
        mCheckItemMap.computeIfAbsent(uniqueId, k -> new ArrayList<>()).add(new DuplicatedUniqueKeyItem(msgType, threadId));
    }

    public HashSet<Long> findDuplicatedIdSet(String tableName) {
        HashSet<Long> duplicatedIdSet = new HashSet<>();
        // if not add check items, just return empty duplicatedIdSet.
        if (mCheckIdSet.size() == 0) {
            // With no items added, no query is made.
            return duplicatedIdSet;
        }
        // query rows with the same unique key, excluding the checked ids.
        String selections = SecProviderUtil.getSelectionStringsIn(
                mUniqueColumnName, mCheckItemMap.keySet()) + " AND " + SecProviderUtil.getSelectionIdsNotIn("_id", mCheckIdSet);
        // Example: checked row 5 has key k, type 2 and thread 9. Row 8 with key k, type 2, thread
        // 9 is returned; row 10 with key k, type 2, thread 3 is not.
        try (Cursor cursor = mDb.query(tableName,  mDuplicatedCheckProjection, selections,
                null, null, null, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // A key not already in the map gets a new empty list, so that row matches
                    // nothing.
                    String uniqueKey = cursor.getString(3);
                    // check value of unique key column.
                    for (DuplicatedUniqueKeyItem item :
                            mCheckItemMap.computeIfAbsent(uniqueKey, k -> new ArrayList<>())) {
                        // check whether type and thread_id are all duplicated or not.
                        if (item.isDuplicated(cursor.getInt(1), cursor.getLong(2))) {
                            // get duplicated id
                            duplicatedIdSet.add(cursor.getLong(0));
                            // One matching item is enough for the row; the remaining items are not
                            // checked.
                            break;
                        }
                   }
                }
            }
        }
        return duplicatedIdSet;
    }
}
