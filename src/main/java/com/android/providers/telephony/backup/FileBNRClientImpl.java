/*
 * Backs up and restores rows of the file-transfer table "ft", together with the files under the
 * app's private ft_files directory, for a cloud backup-and-restore client interface. For backup,
 * backupPrepare first loads per-thread recipient, IM type and alias maps from the messaging
 * database. getItemKey then pages row ids with their timestamps, backupItem turns the chosen rows
 * into JSON enriched from those maps, and getFileMeta and getFilePath expose the files. For
 * restore, restorePrepare resets the maps, restoreItem inserts rows and remaps each backup thread
 * id to a local thread through its session id, and restoreComplete either prunes older rows or
 * deletes the rows just inserted. Every call that goes through the telephony provider clears the
 * Binder calling identity and restores it in a finally block.
 */
package com.android.providers.telephony.backup;

import android.content.ContentResolver;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state lives between a prepare call and the item calls that follow it, so one instance serves
 * one backup or one restore pass at a time.
 */
public class FileBNRClientImpl implements ISCloudBNRClient {

    private static final String TAG = "TP/FileBNRClientImpl";
    /**
     * Positions in KEY_PROJECTION: 0 is _id and 1 is updated_timestamp.
     */
    private static final int COLUMN_FT_ID = 0;
    private static final int COLUMN_FT_KEY_TIMESTAMP = 1;

    private static final String[] KEY_PROJECTION = {"_id", "updated_timestamp"};
    /**
     * Every column here goes into the backup JSON through BnRUtils.toJSON; backupItem then drops
     * _id.
     */
    private static final String[] FT_PROJECTION = {
        "_id", "thread_id", "transaction_id", "bytes_transf", "file_name", "file_path",
        "file_size", "thumbnail_path", "cancel_reason", "display_notification_status",
        "session_id", "content_type", "media_id", "read", "type", "address", "date",
        "date_sent", "status", "locked", "message_type", "user_alias", "displayed_counter",
        "reserved", "service_type", "sim_slot", "sim_imsi", "recipients", "delivered_count",
        "updated_timestamp"
        };

    /**
     * Keyed by thread id and holding that thread's recipient addresses in insertion order.
     * backupPrepare fills it from the local database, while restorePrepare seeds it and
     * restoreItem adds the threads it finds in the backup.
     */
    private HashMap<Long, LinkedHashSet<String>> mImThreadInfo;
    /**
     * Thread id to IM type. During restore, the first value seen for a backup thread id is kept.
     */
    private HashMap<Long, Integer> mThreadImType;

    //Map for key is threadId in backup, value is threadId in this device
    private HashMap<Long, Long> mBackupThreadIdMap;

    //Map for key is threadId in backup, value is alias
    private HashMap<Long, String> mThreadAlias;

    /**
     * Reports support when either the backup-enabled setting or the easy-share-only flag is on.
     */
    @Override
    public boolean isSupportBackup(Context context) {
        boolean bIsSupport = false;

        if (BnRUtils.getEnableSupportBackup(context)) {
            bIsSupport = true;
        }

        if (BnRUtils.getEnableEasyShareOnly()) {
            bIsSupport = true;
        }

        return bIsSupport;
    }

    @Override
    public boolean isEnableBackup(Context context) {
        return true;
    }

    @Override
    public String getLabel(Context context) {
        return context.getResources().getString(R.string.file_transfer);
    }

    @Override
    public String getDescription(Context context) {
        return null;
    }

    /**
     * Must run before backupItem, which dereferences all three maps loaded here.
     */
    @Override
    public boolean backupPrepare(Context context) {
        Log.d(TAG, "backupPrepare, starts");
        MmsSmsDatabaseHelper mmsSmsDatabaseHelper = MmsSmsDatabaseHelper.getInstance(context);
        SQLiteDatabase backupDb = mmsSmsDatabaseHelper.getReadableDatabase();
        mImThreadInfo = BnRUtils.getImThreadInfo(context, backupDb);
        mThreadImType = BnRUtils.getThreadImType(context, backupDb);
        mThreadAlias = BnRUtils.getImThreadAlias(context, backupDb);
        return true;
    }

    /**
     * Pages the table in _id order with LIMIT maxCount OFFSET start. For example, start 100 and
     * maxCount 50 returns the 101st to 150th rows, mapped from id string to updated_timestamp. It
     * returns null when the provider context is missing, the page is empty, or the query throws,
     * so null marks the end of paging.
     */
    @Override
    public HashMap<String, Long> getItemKey(Context context, int start, int maxCount) {
        Log.d(TAG, "getItemKey()");

        HashMap<String, Long> result = new HashMap<String, Long>();

        String sortOrder = "_id ASC LIMIT " + maxCount + " OFFSET " + start;

        // Clearing the identity makes the provider query run as this process instead of the binder
        // caller. The finally block puts the caller's identity back even on the early returns.
        final long token = Binder.clearCallingIdentity();
        final Context tPProviderContext =
                TelephonyProvider.getTelephonyProviderContext();
        try {

            if (tPProviderContext != null) {
                ContentResolver mResolver = tPProviderContext.getContentResolver();
                Cursor cursor = SqliteWrapper.query(tPProviderContext,
                        mResolver,
                        FreeMessageProperties.FreeMessageFT.CONTENT_URI,
                        KEY_PROJECTION,
                        null,
                        null,
                        sortOrder);

                if (cursor != null) {
                    try {
                        if (cursor.getCount() == 0) {
                            Log.d(TAG, "cursor is empty, so return null.");
                            return null;
                        }

                        String id = null;
                        while (cursor.moveToNext()) {
                            id = Integer.toString(cursor.getInt(COLUMN_FT_ID));
                            long date = cursor.getLong(COLUMN_FT_KEY_TIMESTAMP);
                            result.put(id, date);
                        }
                    } catch (SQLiteException e) {
                        Log.d(TAG, "getItemKey(), SQLException");
                        return null;
                    } finally {
                        cursor.close();
                    }

                    return result;
                }
            } else {
                Log.e(TAG, "context is null");
            }

        } finally {
            Binder.restoreCallingIdentity(token);
        }

        return null;
    }

    /**
     * start and maxCount index the raw listFiles array. Directories and empty files inside the
     * window are skipped without being replaced, so a page can hold fewer than maxCount entries.
     * For example, start 0 and maxCount 10 with three entries only examines indexes 0 to 2.
     */
    @Override
    public ArrayList<BNRFile> getFileMeta(Context context, int start, int maxCount) {
        Log.d(TAG, "getFileMeta()");

        String FT_FILES_PATH = context.getDir("ft_files", Context.MODE_PRIVATE).getPath();
        ArrayList<BNRFile> result = new ArrayList<BNRFile>();

        File directory = new File(FT_FILES_PATH + "/");
        if (!directory.isDirectory()) {
            return null;
        }
        File[] fileArray = directory.listFiles();
        if (fileArray == null) {
            return null;
        } else if (fileArray.length == 0) {
            return null;
        } else if (start >= fileArray.length) {
            return null;
        }

        for (int i = start; i < start + maxCount; i++) {
            if (i < fileArray.length) {
                if (!fileArray[i].isDirectory() && fileArray[i].isFile() && fileArray[i].length() != 0) {
                    BNRFile backupFile = new BNRFile();
                    // Stores the path relative to ft_files by removing the directory prefix, so
                    // "<dir>/a.jpg" becomes "/a.jpg". getFilePath later appends that value to the
                    // directory again.
                    backupFile.setPath(fileArray[i].getAbsolutePath().replace(FT_FILES_PATH, ""));
                    backupFile.setisExternal(false);
                    backupFile.setTimestamp(fileArray[i].lastModified());
                    backupFile.setSize(fileArray[i].length());

                    Log.d(TAG, "getFileMeta(), path = " + backupFile.getPath());

                    result.add(backupFile);
                }
            }
        }

        return result;
    }

    /**
     * Rebuilds an absolute path from a relative one produced by getFileMeta, for both backup and
     * restore operations. It returns null for an empty path, or for one whose canonical form
     * leaves ft_files, such as "/../x".
     */
    @Override
    public String getFilePath(Context context, String filePath, boolean isExternal, String operation) {
        Log.v(TAG, "getFilePath(), operation = " + operation);

        if (TextUtils.isEmpty(filePath)) {
            Log.d(TAG, "getFilePath(), filePath is empty.");
            return null;
        }

        String FT_FILES_PATH = context.getDir("ft_files", Context.MODE_PRIVATE).getPath();
        File file = new File(FT_FILES_PATH + filePath);

        if (!isInsideDirectory(new File(FT_FILES_PATH), file)) {
            Log.d(TAG, "getFilePath(), filePath is outside of ft_files.");
            return null;
        }

        Log.d(TAG, "file.getAbsolutePath() = " + file.getAbsolutePath());

        return file.getAbsolutePath();
    }

    /**
     * Builds one BNRItem per matching row. The key is the _id string, and the data is the row's
     * JSON without _id, plus recipient_address, im_type and alias when the thread has them in the
     * maps loaded by backupPrepare. A null provider context, an empty ids list or no matching rows
     * gives null, while a null cursor gives an empty list.
     */
    @Override
    public ArrayList<BNRItem> backupItem(Context context, ArrayList<String> localIds) {
        Log.d(TAG, "backupItem()");

        if (localIds == null) {
            Log.d(TAG, "localIds is null, so return null");
            return null;
        } else if (localIds.isEmpty()) {
            Log.d(TAG, "localIds is empty, so return null");
            return null;
        }

        ArrayList<BNRItem> result = new ArrayList<BNRItem>();

        JSONObject jsonObject = new JSONObject();

        final long token = Binder.clearCallingIdentity();
        final Context tPProviderContext =
                TelephonyProvider.getTelephonyProviderContext();
        try {
            if (tPProviderContext != null) {
                ContentResolver mResolver = tPProviderContext.getContentResolver();

                Cursor cursor = SqliteWrapper.query(tPProviderContext,
                        mResolver,
                        FreeMessageProperties.FreeMessageFT.CONTENT_URI,
                        FT_PROJECTION,
                        "_id IN " + BnRUtils.getWhereKey(BnRUtils.toStringArray(localIds)),
                        null,
                        null);

                if (cursor != null) {
                    try {
                        if (cursor.getCount() == 0) {
                            return null;
                        }

                        while (cursor.moveToNext()) {
                            String id = cursor.getString(cursor.getColumnIndex("_id"));
                            long timestamp = cursor.getLong(cursor.getColumnIndex("updated_timestamp"));
                            long iThreadId = cursor.getLong(cursor.getColumnIndex("thread_id"));

                            // Rows never updated carry timestamp 0, so the message date becomes
                            // the item timestamp instead.
                            if (timestamp == 0) {
                                timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                            }

                            jsonObject = BnRUtils.toJSON(cursor);

                            if (mImThreadInfo.containsKey(iThreadId)) {
                                // Addresses are joined with single spaces, and restoreItem splits
                                // them on the same single space.
                                String strRecipients = TextUtils.join(" ", mImThreadInfo.get(iThreadId));
                                jsonObject.put("recipient_address", strRecipients);
                            }
                            if (mThreadImType.containsKey(iThreadId)) {
                                int iImType = mThreadImType.get(iThreadId);
                                jsonObject.put("im_type", iImType);
                            }
                            if (mThreadAlias.containsKey(iThreadId)) {
                                String strAlias = mThreadAlias.get(iThreadId);
                                jsonObject.put("alias", strAlias);
                            }
                            // Dropping _id lets each restored row get a fresh id when it is
                            // inserted.
                            if (jsonObject.has("_id")) {
                                jsonObject.remove("_id");
                            }

                            BNRItem item = new BNRItem(id, jsonObject.toString(), timestamp);
                            result.add(item);
                        }

                    } catch (JSONException e) {
                        // Items collected so far are still returned
                        Log.d(TAG, "backupItem(), JSONException");
                    } finally {
                        cursor.close();
                    }

                }
            } else {
                Log.e(TAG, "context is null");
                return null;
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }

        return result;
    }

    @Override
    public boolean backupComplete(Context context, boolean isSuccess) {
        Log.d(TAG, "backupComplete()");
        return true;
    }

    /**
     * Starts a fresh restore pass. The recipients map is seeded through BnRUtils, and the IM type,
     * alias and thread-id maps start empty, so the mapping from backup thread to local thread
     * lasts only for this pass.
     */
    @Override
    public boolean restorePrepare(Context context) {
        Log.d(TAG, "restorePrepare()");

        mImThreadInfo = BnRUtils.getImThreadInfo(context, null);
        mThreadImType = new HashMap<Long, Integer>();
        mBackupThreadIdMap = new HashMap<Long, Long>();
        mThreadAlias = new HashMap<Long, String>();

        return true;
    }

    /**
     * Turns each item's JSON into ContentValues, rewrites the state flags, resolves a local
     * thread, inserts straight into "ft" and appends the new row id to rowIds. Null items and
     * items without recipient_address are skipped. The first JSONException returns false, but rows
     * inserted before it stay in the table and their ids stay in rowIds.
     */
    @Override
    public boolean restoreItem(Context context, ArrayList<BNRItem> items, ArrayList<String> rowIds) {
        Log.d(TAG, "restoreItem(), rowIds = " + rowIds);

        if (items == null) {
            Log.d(TAG, "restoreItem(), items is null");
            return false;
        } else if (items.size() == 0) {
            Log.d(TAG, "restoreItem(), items is empty");
            return false;
        }

        final long token = Binder.clearCallingIdentity();
        final Context tPProviderContext =
                TelephonyProvider.getTelephonyProviderContext();
        try {
            if (tPProviderContext != null) {

                ContentValues values = new ContentValues();
                JSONObject jsonObject = new JSONObject();
                MmsSmsDatabaseHelper mmsSmsDatabaseHelper = MmsSmsDatabaseHelper.getInstance(tPProviderContext);
                SQLiteDatabase db = mmsSmsDatabaseHelper.getWritableDatabase();

                Log.d(TAG, "restoreItem(), items.size() = " + items.size());

                // values is reassigned from fromJSON for every item, and cleared after each
                // insert, so no field carries over between items.
                values.clear();
                for (BNRItem item : items) {
                    if (item == null) {
                        continue;
                    }
                    String data = item.getData();

                    try {
                        jsonObject = new JSONObject(data);
                        values = BnRUtils.fromJSON(jsonObject);
                        String strAddress = null;
                        String strAlias = null;
                        int iImType = -1;
                        long iThreadId = -1;

                        if (values.containsKey("recipient_address")) {

                            // In easy-share-only mode, only rows whose service_type is 2 are
                            // restored, and every other row is skipped by continue.
                            if (BnRUtils.getEnableEasyShareOnly()) {
                                final long nServiceType = values.getAsLong("service_type");
                                if (nServiceType != 2) continue;
                            }

                            // recipient_address, im_type and alias are copied out and then
                            // removed, because they are backup-only keys that are not inserted as
                            // ft columns.
                            strAddress = values.getAsString("recipient_address");
                            values.remove("recipient_address");

                            if (values.containsKey("im_type")) {
                                iImType = values.getAsInteger("im_type");
                                values.remove("im_type");
                            }

                            if (values.containsKey("alias")) {
                                strAlias = values.getAsString("alias");
                                values.remove("alias");
                            }

                            String strSessionId = values.getAsString("session_id");
                            long iBackupThreadId = values.getAsLong("thread_id");

                            // Type 1 rows keep their read flag as seen. Rows of any other type are
                            // marked both read and seen.
                            if (values.getAsLong("type") == 1) {
                                values.put("seen", values.getAsLong("read"));
                            } else {
                                values.put("read", 1);
                                values.put("seen", 1);
                            }

                            // Every restored row gets status 10, whatever status it had in the
                            // backup.
                            values.put("status", 10);

                            // Type 2 is rewritten to 4, and other types are stored unchanged.
                            if (values.getAsLong("type") == 2) {
                                values.put("type", 4);
                            }

                            // A missing or zero updated_timestamp becomes the current time, so the
                            // item gets a real key for the next backup.
                            if (!values.containsKey("updated_timestamp") ||
                                    values.getAsLong("updated_timestamp") == 0) {
                                values.put("updated_timestamp", System.currentTimeMillis());
                            }

                            // The first item seen for a backup thread fixes its recipients, and
                            // later items of that thread do not overwrite them. The IM type and
                            // alias maps below follow the same rule.
                            if (strAddress != null && !mImThreadInfo.containsKey(iBackupThreadId)) {
                                LinkedHashSet<String> recipientsMap = new LinkedHashSet<String>();
                                String[] addressArray = strAddress.split(" ");
                                for (String strTempAddress : addressArray) {
                                    recipientsMap.add(strTempAddress);
                                }
                                mImThreadInfo.put(iBackupThreadId, recipientsMap);
                            }
                            if (iImType > -1 && !mThreadImType.containsKey(iBackupThreadId)) {
                                mThreadImType.put(iBackupThreadId, iImType);
                            }

                            if (strAlias != null && !mThreadAlias.containsKey(iBackupThreadId)) {
                                mThreadAlias.put(iBackupThreadId, strAlias);
                            }

                            // This call must come after the maps are filled, because it reads them
                            // for this backup thread id when it has to create a thread.
                            iThreadId = getThreadIdBySessionId(tPProviderContext, iBackupThreadId, strSessionId, "im");

                            Log.d(TAG, "restoreItem(), threadId = " + iThreadId);

                            values.put("thread_id", iThreadId);

                            // "body" is passed as the null-column hack. insert returns the new row
                            // id, or -1 if the insert fails.
                            long newRow = db.insert("ft", "body", values);
                            rowIds.add(Long.toString(newRow));
                            values.clear();
                        } else {
                            //ft should have a address, otherwise import failed.
                            continue;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "restoreItem(), JSONException");
                        return false;
                    }
                }

                // Observers are notified once for the whole batch rather than once per row.
                BnRUtils.notifyChange(tPProviderContext);
                return true;
            } else {
                Log.e(TAG, "context is null");
                return false;
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * An empty insertedIds with isSuccess means the backup held no rows, so every existing ft row
     * is deleted. An empty insertedIds without isSuccess changes nothing, and both cases return
     * true.
     */
    @Override
    public boolean restoreComplete(Context context, String[] insertedIds, boolean isSuccess) {

        Log.d(TAG, "restoreComplete() - start");

        if (insertedIds == null) {
            Log.e(TAG, "insertedIds null!");
            return false;
        }

        Log.d(TAG, "restoreComplete(), insertedIds.length = " + insertedIds.length + ", isSuccess = " + isSuccess);

        if (insertedIds.length == 0) {
            Log.e(TAG, "insertedIds empty!");

            if (isSuccess) {
                Log.d(TAG, "restoreComplete(), needs to delete all previously stored data.");

                int deleted = BnRUtils.deleteAll(context, "ft");
                Log.d(TAG, "restoreComplete(), deleted = " + deleted);
            }

            return true;
        }

        boolean result = true;
        int deleted = 0;

        MmsSmsDatabaseHelper mmsSmsDatabaseHelper = MmsSmsDatabaseHelper.getInstance(context);
        SQLiteDatabase db = mmsSmsDatabaseHelper.getWritableDatabase();

        // On success, rows with an _id below the first inserted id count as the old data and are
        // deleted. For example, with existing ids 1 to 5 and inserted ids 6 to 9, five rows are
        // counted, five are deleted, and result stays true.
        if (isSuccess) {
            String strFirstId = insertedIds[0];
            int cursorCount = 0;

            Cursor cursor = db.query("ft", new String[] {"_id"}, "_id < ?",
                    new String[] {strFirstId}, null, null, null);

            if (cursor != null) {
                cursorCount = cursor.getCount();
                cursor.close();
                Log.d(TAG, "cursor count  = " + cursorCount);
            }

            deleted = db.delete("ft", "_id < ?", new String[] {strFirstId});

            if (deleted != cursorCount) {
                result = false;
            }

            // To update im chat thread type as im_group.
            BnRUtils.requestAsyncEndChat(context);
            // Runs after the deletion, so only the threads that remain are considered.
            BnRUtils.updateGroupChatType(context);

            // Mark im_type 3 threads that have no im or ft message left as im_type 9.
            ContentValues values = new ContentValues(1);
            values.put("im_type", 9);
            // The subquery collects every thread_id still used by an im or ft row, and only
            // im_type 3 threads outside that set change.
            int iCount = db.update("im_threads", values,
                    "im_type = 3 AND normal_thread_id NOT IN (SELECT DISTINCT thread_id FROM im "
                    + "where thread_id NOT NULL UNION SELECT DISTINCT thread_id FROM ft "
                    + "where thread_id NOT NULL)", null);
            Log.d(TAG, "restoreComplete(), update rows = " + iCount);
        } else {
            // On failure, exactly the rows this pass inserted are removed. result becomes false if
            // fewer or more rows are deleted than ids were given.
            deleted = db.delete("ft",
                        "_id IN " + BnRUtils.getWhereKey(insertedIds), null);
            if (insertedIds.length != deleted) {
                 result = false;
            }
        }

        Log.d(TAG, "restoreComplete(), deleted = " + deleted);

        // Both branches recompute thread data after their deletions, and then send the restore
        // notification.
        MmsSmsDatabaseHelper.updateAllThreads(db, null, null);
        BnRUtils.notifyRestore(context);

        Log.d(TAG, "restoreComplete() - end");

        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator stops a sibling such as "ft_files2" from matching "ft_files". Any IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps a backup thread id to a local thread id, caching the result per backup id for the
     * restore pass. It first asks the provider for the thread that owns the session id, and
     * otherwise gets or creates a thread from the recipients recorded for that backup thread. It
     * returns -1 when neither step yields a positive id.
     */
    private long getThreadIdBySessionId(Context context , long iBackupThreadId,
            String strSessionId, String type) {
        Log.d(TAG, "getThreadIdBySessionId(), backupThreadId = " + iBackupThreadId);

        long iThreadId = -1;
        // A cache hit returns at once, so the im_threads update below happens once per backup
        // thread in each pass.
        if (mBackupThreadIdMap.containsKey(iBackupThreadId)) {
            Log.v(TAG, "has in the map, so return mBackupThreadIdMap.get(backupThreadId) = " + mBackupThreadIdMap.get(iBackupThreadId));
            return mBackupThreadIdMap.get(iBackupThreadId);

        } else {
            Uri uri = Uri.parse("content://mms-sms/im-info-by-sessionid/");
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("session_id", strSessionId);
            uri = builder.build();

            Cursor cursor = context.getContentResolver().query(
                    uri,
                    null, null, null, null);

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        iThreadId = cursor.getLong(cursor.getColumnIndex("normal_thread_id"));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getThreadIdBySessionId() : " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            Integer iImType = null;
            String strAlias = null;
            iImType = mThreadImType.get(iBackupThreadId);
            strAlias = mThreadAlias.get(iBackupThreadId);

            if (iThreadId <= 0) {
                LinkedHashSet<String> recipientsMap = mImThreadInfo.get(iBackupThreadId);
                // For IM type 3 or 2 with at most one recipient, an empty-string entry is added to
                // the set before the thread lookup.
                if (iImType != null) {
                    if ((iImType == 3 || iImType == 2)
                            && recipientsMap.size() <= 1) {
                        recipientsMap.add("");
                    }
                }

                //Get or create a thread for the recipients
                iThreadId = BnRUtils.getOrCreateThreadId(context, recipientsMap, strSessionId, "", true, false, type);

                Log.d(TAG, "getOrCreateThreadId(), threadId = " + iThreadId);
            }

            // Only positive ids are cached, so a failed lookup is retried for the next item of the
            // same backup thread.
            if (iThreadId > 0) {
                mBackupThreadIdMap.put(iBackupThreadId, iThreadId);

                ContentValues values = new ContentValues();
                if (iImType != null) {
                    values.put("im_type", iImType);
                }
                if (strAlias != null) {
                    values.put("alias", strAlias);
                }

                // im_threads is updated only when an IM type or an alias was recorded for this
                // backup thread.
                if (values.size() > 0) {
                    MmsSmsDatabaseHelper mmsSmsDatabaseHelper = MmsSmsDatabaseHelper.getInstance(context);
                    SQLiteDatabase db = mmsSmsDatabaseHelper.getWritableDatabase();
                    db.update("im_threads", values, "normal_thread_id=" + iThreadId, null);
                }
            }
        }

        return iThreadId;
    }
}
