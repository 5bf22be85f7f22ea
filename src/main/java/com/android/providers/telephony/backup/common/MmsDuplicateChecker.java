/*
 * Decides whether an incoming MMS record already exists in the pdu table, and, when carrier server
 * sync is on, whether its m_id appears as an imdn_message_id in the ft table. loadExistingItems
 * must run first. It groups every pdu row id into buckets keyed by a RecordDescription hash,
 * collects the rows' tr_id values and optionally loads the ft ids. isDuplicatedItem then hashes
 * the incoming values and re-reads each candidate row in the matching bucket to compare fields. It
 * falls back to tr_id or ft matches depending on the two flags read from BnRUtils in the
 * constructor.
 */
package com.android.providers.telephony.backup.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.android.providers.telephony.backup.utils.BnRUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class MmsDuplicateChecker {
    /**
     * Columns read for each pdu row; reserved is listed, but only incoming items are checked for
     * it, never the cursor.
     */
    public static final String[] DUPLICATION_CHECK_PROJECTION = new String[] {
            "_id",
            "date",
            "msg_box",
            "tr_id",
            "m_id",
            "reserved"
    };
    private static final String[] DUPLICATION_CHECK_IMDN_PROJECTION = new String[] {
            "imdn_message_id",
    };
    private final static String TAG = "TP/MmsDuplicateChecker";

    /**
     * Static, so each new checker overwrites the value seen by every instance and by
     * RecordDescription's hashing.
     */
    private static boolean mEnableOpBackupSync;

    /**
     * tr_id values of existing rows, with the prefix stripped under op backup sync, searched by
     * findAdditionalDuplicatedItem.
     */
    private HashSet<String> mTrIdList;
    private HashSet<String> mFtImdnIdMap;
    private boolean mEnableCarrierServerSync;
    /**
     * Maps a RecordDescription hash to the pdu row ids that share it; different records can share
     * a hash, so checkDuplication decides each candidate.
     */
    private SparseArray<List<Long>> mItemsArray;
    SQLiteDatabase mDb;

    public MmsDuplicateChecker(SQLiteDatabase db) {
        mDb = db;
        mEnableOpBackupSync = BnRUtils.getEnableOpBackupSync();
        mEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();
        mItemsArray = new SparseArray<>();
        mTrIdList = new HashSet<>();
        mFtImdnIdMap = new HashSet<>();
    }

    public void loadExistingItems() {
        loadExistingMmsItems();
        if (mEnableCarrierServerSync) {
            loadExistingFtImdnIdItems();
        }
    }

    /**
     * The pdu match is tried first; with carrier server sync on, an item with no pdu match is
     * still a duplicate if its m_id is one of the loaded ft ids.
     */
    public boolean isDuplicatedItem(ContentValues item) {
        if (isDuplicatedMmsItem(item)) {
            return true;
        }
        if (mEnableCarrierServerSync) {
            return isDuplicateMmsWithFtItem(item.getAsString("m_id"));
        }
        return false;
    }

    private boolean isDuplicatedMmsItem(ContentValues item) {
        return isDuplicatedItem(new RecordDescription(item, true));
    }

    /**
     * On a miss an empty list is stored under the hash; only loadExistingItem adds ids, so later
     * items with the same hash also find no candidates here.
     */
    private boolean isDuplicatedItem(RecordDescription target) {
        boolean hasHashCodeEntry = (mItemsArray.indexOfKey(target.hashCode()) >= 0);
        boolean rc = false;
        if (hasHashCodeEntry) {
            List<Long> list = mItemsArray.get(target.hashCode());
            if (list != null) {
                for (Long id : list) {
                    if (checkDuplication(id, target)) {
                        rc = true;
                        break;
                    }
                }
            }
        } else {
            // there are no similar items yet, create a new list.
            mItemsArray.put(target.hashCode(), new ArrayList<Long>());
        }

        // Under op backup sync a tr_id match alone counts, even when no row in the bucket matched.
        if (mEnableOpBackupSync && !rc) {
            rc = findAdditionalDuplicatedItem(target.trId);
        }

        return rc;
    }

    private boolean checkDuplication(Long id, RecordDescription target) {
        boolean rc = false;
        String candidateDate = null;
        String candidateBox = null;
        String candidateTrId = null;
        String candidateMid = null;

        // Re-reads the candidate row by id instead of holding its fields in memory; a query error
        // is logged and treated as no duplicate.
        try (Cursor cursor = mDb.query("pdu", DUPLICATION_CHECK_PROJECTION,
                "_id" + "=" + id, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.getCount() == 0) {
                    return false;
                }
                cursor.moveToFirst();

                candidateDate = cursor.getString(cursor.getColumnIndex("date"));
                candidateBox = cursor.getString(cursor.getColumnIndex("msg_box"));
                candidateTrId = cursor.getString(cursor.getColumnIndex("tr_id"));
                candidateMid = cursor.getString(cursor.getColumnIndex("m_id"));
                // m_id must match first; TextUtils.equals treats two nulls as equal.
                if (!TextUtils.equals(candidateMid, target.messageId)) {
                    return rc;
                }

                // Under op backup sync m_id equality alone decides, just as the hash then uses
                // only m_id.
                if (mEnableOpBackupSync) {
                    return true;
                }

                // Otherwise date, msg_box and tr_id must all match as well; for example, the same
                // m_id with a different msg_box gives false.
                if (!TextUtils.equals(candidateDate, target.date)) {
                    return rc;
                }

                if (!TextUtils.equals(candidateBox, target.messageBox)) {
                    return rc;
                }

                if (!TextUtils.equals(candidateTrId, target.trId)) {
                    return rc;
                }

                rc = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "checkDuplication(): error", e);
        }

        return rc;
    }

    private boolean findAdditionalDuplicatedItem(String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        // The id must be longer than 3 characters to be stripped: "abc" stays whole, while
        // "T-1234" becomes "1234". loadExistingMmsItems applies the same rule to stored ids, so
        // both sides compare alike.
        if (mEnableOpBackupSync && target.length() > 3) {
            // Skip the two-character prefix of the transaction id.
            target = target.substring(2);
        }
        String trId;
        if (mTrIdList != null && !TextUtils.isEmpty(target)) {
            Iterator<String> iterator = mTrIdList.iterator();
            while (iterator.hasNext()) {
                trId = iterator.next();
                if (trId.equals(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If loading fails part way, the items read so far stay in place, and the failure is only
     * logged.
     */
    private void loadExistingMmsItems() {
        try (Cursor cursor = mDb.query("pdu", DUPLICATION_CHECK_PROJECTION,
                null, null, null, null, null)) {
            if (cursor == null) {
                return;
            }

            int idIndex = cursor.getColumnIndex("_id");
            int dateIndex = cursor.getColumnIndex("date");
            int msgBoxIndex = cursor.getColumnIndex("msg_box");
            int trIdIndex = cursor.getColumnIndex("tr_id");
            int mIdIndex = cursor.getColumnIndex("m_id");

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                String date = cursor.getString(dateIndex);
                String msgBox = cursor.getString(msgBoxIndex);
                String trId = cursor.getString(trIdIndex);
                String messageId = cursor.getString(mIdIndex);

                loadExistingItem(id, date, msgBox, trId, messageId);

                // Rows with a null or empty tr_id add nothing to the tr_id set.
                if (!TextUtils.isEmpty(trId)) {
                    if (mEnableOpBackupSync && trId.length() > 3) {
                        // Skip the two-character prefix of the transaction id.
                        trId = trId.substring(2);
                    }
                    mTrIdList.add(trId);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "loadExistingItems failed!");
        }
    }


    private void loadExistingItem(long id, String date, String msgBox,
                                          String trId, String mid) {
        // Stored rows are hashed with the fallback off, so a row without m_id always gets the
        // date, box and tr_id key, never a random one.
        RecordDescription desc = new RecordDescription(date, msgBox, trId, mid, false);

        if (mItemsArray.indexOfKey(desc.hashCode()) < 0) {
            mItemsArray.put(desc.hashCode(), new ArrayList<Long>());
        }
        List<Long> list = mItemsArray.get(desc.hashCode());
        if (list != null) {
            list.add(id);
        }
    }

    /**
     * Null ids are never loaded, so an item with a null m_id returns false.
     */
    private boolean isDuplicateMmsWithFtItem(String targetMid) {
        if (mFtImdnIdMap.contains(targetMid)) {
            return true;
        }
        return false;
    }

    private void loadExistingFtImdnIdItems() {
        try (Cursor cursor = mDb.query("ft",
                DUPLICATION_CHECK_IMDN_PROJECTION, null, null, null, null, null)) {

            if (cursor == null) {
                return;
            }

            int imdnIdIndex = cursor.getColumnIndex("imdn_message_id");

            while (cursor.moveToNext()) {
                String imdnMId = cursor.getString(imdnIdIndex);

                if (imdnMId != null) {
                    mFtImdnIdMap.add(imdnMId);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "loadExistingFtImdnIdItems failed!");
        }
    }

    /**
     * Only hashCode is overridden, and it serves only as the bucket key; checkDuplication decides
     * real equality against the database row.
     */
    private static class RecordDescription {
        String date;
        String messageBox;
        String trId;
        String messageId;

        private int mHashCode;

        RecordDescription(ContentValues cv, boolean mIdFallbackEnabled) {
            String date = cv.getAsString("date");
            String msgBox = cv.getAsString("msg_box");
            String trId = cv.getAsString("tr_id");
            String mid = cv.getAsString("m_id");
            int reserve = 0;
            // The random-key fallback applies only to incoming items whose reserved value is
            // missing, null or 0.
            if (cv.containsKey("reserved") && cv.getAsInteger("reserved") != null) {
                reserve = cv.getAsInteger("reserved");
            }

            initialize(date, msgBox, trId, mid,
                    mIdFallbackEnabled && reserve == 0);
        }

        RecordDescription(String date, String msgBox, String trId, String mid,
                          boolean mIdFallbackEnabled) {
            initialize(date, msgBox, trId, mid, mIdFallbackEnabled);
        }

        private void initialize(String date, String msgBox, String trId, String mid,
                                boolean mIdFallbackEnabled) {
            this.date = date;
            messageBox = msgBox;
            this.trId = trId;
            messageId = mid;

            // initialize hashcode
            String id;
            // Concatenation writes a null as the text null; for example, date 100, box 2 and no
            // tr_id give the key 100%%2%%null.
            if (messageId == null) {
                // A random key almost never equals a stored bucket's hash, so such an item is
                // judged by the tr_id check in isDuplicatedItem.
                if (mEnableOpBackupSync && mIdFallbackEnabled) {
                    // Without a message id, every such item is treated as distinct.
                    id = UUID.randomUUID().toString();
                } else {
                    // Without a message id, use date, box and transaction id.
                    id = date + "%%" + msgBox + "%%" + trId;
                }
            } else if (mEnableOpBackupSync) {
                // Only the message id is used for the hashcode.
                id = messageId;
            } else {
                // Combine message id with date, box and transaction id.
                id = messageId + "%%" + date + "%%" + msgBox + "%%" + trId;
            }
            mHashCode = id.hashCode();
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }
    }
}
