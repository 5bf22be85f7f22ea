/*
 * Backs up rows of the "im" chat table as JSON items through the backup client interface, and
 * restores them into the same table. backupPrepare loads each thread's recipients, IM type and
 * alias into maps. getItemKey pages row ids with their timestamps, and backupItem adds the map
 * data to each row's JSON. restorePrepare empties the maps. restoreItem refills them from the
 * items, resolves or creates a local thread for each backup thread id, and inserts the rows.
 * restoreComplete then deletes either the older rows or the newly inserted ones, so each phase's
 * prepare call must come before its item calls.
 */
package com.android.providers.telephony.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.R;
import com.android.providers.telephony.TelephonyProvider;
import com.samsung.android.scloud.oem.lib.bnr.BNRFile;
import com.samsung.android.scloud.oem.lib.bnr.BNRItem;
import com.samsung.android.scloud.oem.lib.bnr.ISCloudBNRClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-phase state in instance maps, so one instance serves one backup or restore run at a
 * time; the prepare methods replace the maps wholesale.
 */
public class ChatBNRClientImpl implements ISCloudBNRClient {

    private static final String TAG = "TP/ChatBNRClientImpl";
    /**
     * Projection order must match COLUMN_IM_ID (0) and COLUMN_IM_KEY_TIMESTAMP (1), which
     * getItemKey reads by position.
     */
    private static final String KEY[] = { "_id", "updated_timestamp" };
    private static final int COLUMN_IM_ID = 0;
    private static final int COLUMN_IM_KEY_TIMESTAMP = 1;

    /**
     * Columns copied into each backup item by BnRUtils.toJSON; "_id" is stripped afterwards, and
     * "thread_id", "date" and "updated_timestamp" are also read by name to build the item.
     */
    private static final String[] IM_PROJECTION = { "_id", "thread_id",
            "transaction_id", "address", "date_sent", "date",
            "read", "status", "type", "body",
            "display_notification_status", "message_type", "session_id",
            "content_type", "locked", "displayed_counter",
            "reserved", "service_type", "sim_slot", "sim_imsi",
            "recipients", "sticker_id", "delivered_count",
            "timedmsg_expiry", "updated_timestamp" };

    /**
     * Keyed by thread id. During backup these are the device's threads; during restore
     * mImThreadInfo starts empty, and backup thread ids are added only where not already present.
     */
    private HashMap<Long, LinkedHashSet<String>> mImThreadInfo;
    /**
     * IM type per thread id, filled from the database during backup and, during restore, from the
     * first item of each backup thread that carries "im_type".
     */
    private HashMap<Long, Integer> mThreadImType;
    /**
     * Alias per thread id, filled the same way as mThreadImType.
     */
    private HashMap<Long, String> mThreadAlias;
    /**
     * Maps a backup thread id to the local thread id it resolved to; allocated only in
     * restorePrepare, and only positive ids are stored, so later items of the same thread skip the
     * session lookup.
     */
    private HashMap<Long, Long> mBackupThreadIdMap;

    @Override
    public boolean isSupportBackup(Context context) {
        // Supported only when backup is enabled and the easy-share-only mode is off; the second
        // check overrides the first.
        boolean bIsSupport = BnRUtils.getEnableSupportBackup(context) ? true : false;
        bIsSupport = BnRUtils.getEnableEasyShareOnly() ? false : bIsSupport;
        return bIsSupport;
    }

    @Override
    public boolean isEnableBackup(Context context) {
        return true;
    }

    @Override
    public String getLabel(Context context) {
        return context.getResources().getString(R.string.chat);
    }

    @Override
    public String getDescription(Context context) {
        return null;
    }

    @Override
    public boolean backupPrepare(Context context) {
        Log.d(TAG, "backupPrepare, starts");
        SQLiteDatabase backupDb = null;
        // The readable database is only used to load the three thread maps, which replace any left
        // from an earlier run and are read later by backupItem.
        backupDb = MmsSmsDatabaseHelper.getInstance(context).getReadableDatabase();
        mImThreadInfo = BnRUtils.getImThreadInfo(context, backupDb);
        mThreadImType = BnRUtils.getThreadImType(context, backupDb);
        mThreadAlias = BnRUtils.getImThreadAlias(context, backupDb);
        return true;
    }

    @Override
    public HashMap<String, Long> getItemKey(Context context, int startIndex, int size) {
        Log.d(TAG, "getItemKey()");
        Context telephonyProviderContext = null;
        HashMap<String, Long> itemList = new HashMap<String, Long>();
        // Pages in id order so consecutive calls see disjoint, stable slices; for example
        // startIndex 200 and size 100 give "_id ASC LIMIT 100 OFFSET 200", the 201st to 300th
        // rows.
        final String sortOrder = "_id ASC LIMIT " + size + " OFFSET " + startIndex;
        long oldIdentity = -1;

        try {
            // get oldIdentity and clear the calling identity
            oldIdentity = Binder.clearCallingIdentity();
            telephonyProviderContext = TelephonyProvider.getTelephonyProviderContext();
            if (telephonyProviderContext == null) {
                Log.e(TAG, "context is null");
                return null;
            }

            Uri imUri = FreeMessageProperties.FreeMessageChat.CONTENT_URI;
            Cursor smsCursor = SqliteWrapper.query(telephonyProviderContext,
                    telephonyProviderContext.getContentResolver(), imUri,
                    KEY, null, null, sortOrder);

            if (smsCursor != null) {
                try {
                    // An empty page yields null rather than an empty map, the same value returned
                    // when the query fails or yields no cursor.
                    if (smsCursor.getCount() == 0) {
                        Log.d(TAG, "cursor is empty, so return null.");
                        return null;
                    }
                    long id;
                    long date;
                    while (smsCursor.moveToNext()) {
                        id = smsCursor.getInt(COLUMN_IM_ID);
                        date = smsCursor.getLong(COLUMN_IM_KEY_TIMESTAMP);
                        // Key is the row id as a decimal string and value is its updated
                        // timestamp; the backup side compares these to pick which ids to pass to
                        // backupItem.
                        itemList.put(Integer.toString((int) id), date);
                    }
                } catch (SQLiteException e) {
                    Log.d(TAG, "getItemKey(), SQLException");
                    return null;
                } finally {
                    /* close the cursor */
                    smsCursor.close();
                }
            } else {
                return null;
            }
        } finally {
            // restore the calling identity
            Binder.restoreCallingIdentity(oldIdentity);
        }
        return itemList;
    }

    @Override
    public ArrayList<BNRFile> getFileMeta(Context context, int startIndex, int size) {
        // Chat rows carry no attachment files here, so no file metadata is reported.
        return null;
    }

    @Override
    public String getFilePath(Context context, String charId, boolean thumbnail, String operation) {
        return null;
    }

    @Override
    public ArrayList<BNRItem> backupItem(Context context, ArrayList<String> itemKeyList) {
        Log.d(TAG, "backupItem()");

        // A null or empty key list returns null before any query.
        if (itemKeyList == null) {
            Log.d(TAG, "localIds is null, so return null");
            return null;
        } else if (itemKeyList.isEmpty()) {
            Log.d(TAG, "localIds is empty, so return null");
            return null;
        }

        Context telephonyProviderContext = null;
        long oldIdentity = -1;
        ArrayList<BNRItem> backupItems = new ArrayList<BNRItem>();

        BNRItem itemReceived;
        JSONObject obj = new JSONObject();

        /* Below supports incremental update and full backup */
        long timeStamp;

        try {
            // get oldIdentity and clear the calling identity
            oldIdentity = Binder.clearCallingIdentity();
            telephonyProviderContext = TelephonyProvider.getTelephonyProviderContext();
            if (telephonyProviderContext == null) {
                Log.e(TAG, "context is null");
                return null;
            }

            Uri imUri = FreeMessageProperties.FreeMessageChat.CONTENT_URI;
            // The keys become an "_id IN (...)" selection via BnRUtils.getWhereKey; keys with no
            // matching row simply produce no item.
            Cursor smsCursor = SqliteWrapper.query(telephonyProviderContext,
                    telephonyProviderContext.getContentResolver(), imUri,
                    IM_PROJECTION, "_id IN " + BnRUtils.getWhereKey(BnRUtils
                        .toStringArray(itemKeyList)), null, null);

            if (smsCursor != null) {
                String id = null;
                try {
                    if (smsCursor.getCount() == 0) {
                        return null;
                    }
                    long backupThreadId = -1;
                    while (smsCursor.moveToNext()) {
                        id = smsCursor.getString(smsCursor.getColumnIndex("_id"));

                        /* Below supports incremental update and full backup */
                        timeStamp = smsCursor.getLong(smsCursor
                                .getColumnIndex("updated_timestamp"));
                        backupThreadId = smsCursor.getLong(smsCursor
                                .getColumnIndex("thread_id"));
                        // A row never stamped falls back to its "date"; for example
                        // updated_timestamp 0 and date 5000 give the item timestamp 5000.
                        if (timeStamp == 0) {
                            timeStamp = smsCursor.getLong(smsCursor
                                    .getColumnIndex("date"));
                        }

                        // The thread lookups below read maps filled by backupPrepare, so
                        // backupItem depends on that call having run first.
                        obj = BnRUtils.toJSON(smsCursor);
                        if (mImThreadInfo.containsKey(backupThreadId)) {
                            // Recipients are joined with single spaces; restoreItem splits on a
                            // single space to rebuild the set in the same order.
                            String recipients = TextUtils.join(" ", mImThreadInfo
                                    .get(backupThreadId));
                            obj.put("recipient_address", recipients);
                        }
                        if (mThreadImType.containsKey(backupThreadId)) {
                            int imType = mThreadImType.get(backupThreadId);
                            obj.put("im_type", imType);
                        }
                        if (mThreadAlias.containsKey(backupThreadId)) {
                            String alias = mThreadAlias.get(backupThreadId);
                            obj.put("alias", alias);
                        }

                        // remove the item that is not needed for the data DB
                        if (obj.has("_id"))
                            obj.remove("_id");

                        // Each item pairs the original row id with the JSON string and the chosen
                        // timestamp.
                        itemReceived = new BNRItem(id, obj.toString(), timeStamp);
                        backupItems.add(itemReceived);
                    }
                } catch (JSONException e) {
                    // items collected so far are still returned
                    Log.d(TAG, "backupItem(), JSONException");
                } finally {
                    /* close the cursor */
                    smsCursor.close();
                }
            }
        } finally {
            // restore the calling identity
            Binder.restoreCallingIdentity(oldIdentity);
        }
        return backupItems;
    }

    @Override
    public boolean backupComplete(Context context, boolean state) {
        Log.d(TAG, "backupComplete()");
        // Nothing is held open after backup, so completion always reports success.
        return true;
    }

    @Override
    public boolean restorePrepare(Context context) {
        Log.d(TAG, "restorePrepare()");
        // Starts empty, so only the recipient sets carried in backup items are keyed by backup
        // thread id.
        mImThreadInfo = new HashMap<Long, LinkedHashSet<String>>();
        // Cleared along with the other maps, so backup-to-local thread mappings never carry over
        // between restore runs.
        mThreadImType = new HashMap<Long, Integer>();
        mBackupThreadIdMap = new HashMap<Long, Long>();
        mThreadAlias = new HashMap<Long, String>();
        return true;
    }

    @Override
    public boolean restoreItem(Context context, ArrayList<BNRItem> items,
            ArrayList<String> insertedIds) {
        Log.d(TAG, "restoreItem(), rowIds = " + insertedIds);

        // A null or empty batch reports failure without touching the database.
        if (items == null) {
            Log.d(TAG, "restoreItem(), items is null");
            return false;
        } else if (items.size() == 0) {
            Log.d(TAG, "restoreItem(), items is empty");
            return false;
        }

        Context telephonyProviderContext = null;
        long oldIdentity = -1;
        long rowId = 0;
        ContentValues values = new ContentValues();
        JSONObject itemInfo = new JSONObject();

        try {
            // get oldIdentity and clear the calling identity
            oldIdentity = Binder.clearCallingIdentity();
            telephonyProviderContext = TelephonyProvider.getTelephonyProviderContext();
            if (telephonyProviderContext == null) {
                Log.e(TAG, "context is null");
                return false;
            }
            SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(telephonyProviderContext)
                    .getWritableDatabase();
            Log.d(TAG, "restoreItem(), items.size() = " + items.size());
            values.clear();
            for (BNRItem bnrItem : items) {
                if (bnrItem != null) {
                    String jsonStr = bnrItem.getData();
                    try {
                        itemInfo = new JSONObject(jsonStr);
                        // The JSON becomes ContentValues; "recipient_address", "im_type" and
                        // "alias" are not im columns, so each is pulled out and removed before the
                        // insert.
                        values = BnRUtils.fromJSON(itemInfo);
                        String recipientAddress = null;
                        int imType = -1;
                        String alias = null;

                        if (values.containsKey("recipient_address")) {
                            //get the recipient_address
                            recipientAddress = values
                                .getAsString("recipient_address");
                            values.remove("recipient_address");
                        } else {
                            // An item without recipients is skipped entirely: nothing is inserted
                            // and no id is added to insertedIds.
                            continue;
                        }

                        if (values.containsKey("im_type")) {
                            imType = values.getAsInteger("im_type");
                            values.remove("im_type");
                        }

                        if (values.containsKey("alias")) {
                            alias = values.getAsString("alias");
                            values.remove("alias");
                        }

                        String sessionID = values.getAsString("session_id");
                        long backupThreadId = values.getAsLong("thread_id");
                        // Rows of type 1 keep their read state as "seen"; every other type is
                        // stored as both read and seen.
                        if (values.getAsLong("type") == 1) {
                            values.put("seen", values.getAsLong("read"));
                        } else {
                            values.put("read", 1);
                            values.put("seen", 1);
                        }
                        // A missing or zero updated timestamp is replaced with the current time,
                        // so restored rows always carry a non-zero value.
                        if (!values.containsKey("updated_timestamp")
                                || values.getAsLong("updated_timestamp") == 0) {
                            values.put("updated_timestamp", System.currentTimeMillis());
                        }

                        // Only the first item of a backup thread sets its recipients, type and
                        // alias; for example "a b" becomes the ordered set {a, b}, and later items
                        // of that thread leave it unchanged.
                        if (recipientAddress != null
                                && !mImThreadInfo.containsKey(backupThreadId)) {
                            LinkedHashSet<String> recipients = new LinkedHashSet<String>();
                            String[] addresses = recipientAddress.split(" ");
                            for (String address : addresses) {
                                recipients.add(address);
                            }
                            mImThreadInfo.put(backupThreadId, recipients);
                        }
                        if (imType > -1
                                && !mThreadImType.containsKey(backupThreadId)) {
                            mThreadImType.put(backupThreadId, imType);
                        }
                        if (alias != null
                                && !mThreadAlias.containsKey(backupThreadId)) {
                            mThreadAlias.put(backupThreadId, alias);
                        }

                        // The backup thread id is swapped for a local one found by session id or
                        // created, using the maps just filled.
                        long threadId = getThreadIdBySessionId(telephonyProviderContext,
                                backupThreadId, sessionID, "im");
                        Log.d(TAG, "restoreItem(), threadId = " + threadId);
                        values.put("thread_id", threadId);
                        // "body" is the null-column hack for insert; each returned row id is
                        // appended in item order, and restoreComplete treats the first one as the
                        // boundary of this restore.
                        rowId = db.insert("im", "body", values);
                        insertedIds.add(Long.toString(rowId));
                        values.clear();
                    } catch (JSONException e) {
                        Log.e(TAG, "restoreItem(), JSONException");
                        // A parse failure aborts the rest of the batch; rows inserted earlier in
                        // the batch stay in the table and in insertedIds, and the change
                        // notification is skipped.
                        return false;
                    }
                }
            }

            // Observers are notified once per batch rather than per row.
            BnRUtils.notifyChange(telephonyProviderContext);
        } finally {
            // restore the calling identity
            Binder.restoreCallingIdentity(oldIdentity);
        }
        return true;
    }

    @Override
    public boolean restoreComplete(Context context, String[] insertedIds, boolean isSuccess) {
        Log.d(TAG, "restoreComplete() - start");

        if (insertedIds == null) {
            Log.e(TAG, "insertedIds null!");
            return false;
        }
        Log.d(TAG, "restoreComplete(), insertedIds.length = " + insertedIds.length
                + ", isSuccess = " + isSuccess);
        // With no inserted ids, a failed restore has nothing to undo, while a successful one
        // deletes every existing im row.
        if (insertedIds.length == 0) {
            Log.e(TAG, "insertedIds empty!");
            if (!isSuccess) {
                return true;
            }
            Log.d(TAG, "restoreComplete(), needs to delete all previously stored data.");
            int deleted = BnRUtils.deleteAll(context, "im");
            Log.d(TAG, "restoreComplete(), deleted = " + deleted);
            return true;
        }

        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();

        int deleted = 0;
        boolean needAllDeleted = true;

        // On success, rows with ids below the first inserted id are treated as pre-restore data
        // and removed; for example inserted ids 51 to 80 delete rows 1 to 50. This relies on the
        // first inserted id being the smallest. The count taken first lets the delete result be
        // checked.
        if (isSuccess) {
            int count = 0;
            String firstInsertedId = insertedIds[0];
            Cursor cursor = null;
            cursor = db.query("im",
                    new String[] {
                        "_id"
                    }, "_id < ?", new String[] { firstInsertedId }, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
                Log.d(TAG, "cursor count  = " + count);
            }
            deleted = db.delete("im", "_id < ?", new String[] { firstInsertedId });
            if (deleted != count) {
                needAllDeleted = false;
            }

            // Chat sessions are ended asynchronously and group chat types recomputed only after
            // the old rows are gone.
            BnRUtils.requestAsyncEndChat(context);

            BnRUtils.updateGroupChatType(context);

            // group threads left without any message become normal threads
            ContentValues updateValues = new ContentValues(1);
            updateValues.put("im_type", 9);
            // Thread ids from both the im and ft tables count as messages, so a group thread
            // holding only file transfers keeps its type.
            String updateWhere = "im_type = 3 AND normal_thread_id"
                    + " NOT IN (SELECT DISTINCT thread_id FROM im where thread_id NOT NULL UNION SELECT DISTINCT thread_id FROM ft where thread_id NOT NULL)";
            int rows = db.update("im_threads", updateValues, updateWhere,
                    null);
            Log.d(TAG, "restoreComplete(), update rows = " + rows);
        } else {
            // On failure, only the rows inserted by this restore are removed; a count differing
            // from insertedIds.length makes the result false.
            deleted = db.delete("im", "_id IN "
                    + BnRUtils.getWhereKey(insertedIds), null);
            if (insertedIds.length != deleted) {
                needAllDeleted = false;
            }
        }
        Log.d(TAG, "restoreComplete(), deleted = " + deleted);

        // Thread summaries are recomputed on both paths, since rows were deleted either way.
        MmsSmsDatabaseHelper.updateAllThreads(db, null, null);

        BnRUtils.notifyRestore(context);
        Log.d(TAG, "restoreComplete() - end");

        // True only when the number of deleted rows matched the number expected.
        return needAllDeleted;
    }

    /**
     * Resolves a local thread id for a backup thread, first from mBackupThreadIdMap, then by
     * session id, then by creating one from the stored recipients. It relies on restoreItem having
     * filled the three thread maps for backupThreadId first.
     */
    private long getThreadIdBySessionId(Context context, long backupThreadId, String sessionID,
            String protocol) {
        Log.d(TAG, "getThreadIdBySessionId(), backupThreadId = " + backupThreadId);
        long threadId = -1;
        if (mBackupThreadIdMap.containsKey(backupThreadId)) {
            Log.v(TAG, "has in the map, so return mBackupThreadIdMap.get(backupThreadId) = "
                    + mBackupThreadIdMap.get(backupThreadId));
            threadId = mBackupThreadIdMap.get(backupThreadId);
        } else {
            // Looks for an existing thread with this session id and takes its "normal_thread_id";
            // any exception is logged, and threadId stays -1 so the creation path runs.
            Uri.Builder builder = Uri.parse("content://mms-sms/im-info-by-sessionid/").buildUpon();
            builder.appendQueryParameter("session_id", sessionID);
            Uri uri = builder.build();
            Cursor threadCursor =
                    context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (threadCursor != null && threadCursor.getCount() > 0) {
                    if (threadCursor.moveToFirst()) {
                        threadId = threadCursor.getLong(threadCursor
                                .getColumnIndex("normal_thread_id"));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getThreadIdBySessionId() : " + e);
            } finally {
                if (threadCursor != null) {
                    threadCursor.close();
                }
            }

            Integer type = mThreadImType.get(backupThreadId);
            String alias = mThreadAlias.get(backupThreadId);

            // When no thread was found, types 2 and 3 with at most one recipient get an extra
            // empty-string recipient before creation; this changes the set stored in mImThreadInfo
            // as well.
            if (threadId <= 0) {
                LinkedHashSet<String> recipients = mImThreadInfo.get(backupThreadId);
                if (type != null && (type == 3 || type == 2) &&
                        recipients.size() <= 1) {
                    recipients.add("");
                }
                threadId = BnRUtils.getOrCreateThreadId(context, recipients, sessionID,
                        "", true, false, protocol);
                Log.d(TAG, "getOrCreateThreadId(), threadId = " + threadId);
            }
            // Only a positive id is cached and has its type and alias written to im_threads, so a
            // failed resolution is retried by the next item of that thread.
            if (threadId > 0) {
                mBackupThreadIdMap.put(backupThreadId, threadId);
                ContentValues values = new ContentValues();
                if (type != null) {
                    values.put("im_type", type);
                }
                if (alias != null) {
                    values.put("alias", alias);
                }
                // im_threads is updated only when there is a type or alias to write.
                if (values.size() > 0) {
                    SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context)
                            .getWritableDatabase();
                    db.update("im_threads", values,
                            "normal_thread_id=" + threadId, null);
                }
            }
        }
        return threadId;
    }

}
