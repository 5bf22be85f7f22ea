/*
 * Shared backup and restore logic for the message tables. initialize reads feature flags and loads
 * state for the chosen action; getKeyMap scans a table into backup keys with timestamps; getData
 * turns the chosen rows into data sets; restore records are mapped back into ContentValues.
 * Subclasses supply the column names, key prefix, exclusion rules, declared column types and the
 * conversion of each row. getKeyMap must run before getData, because getData only emits rows whose
 * id the last getKeyMap cached in mKeyTimestampArray. restoreFinished and backupFinished do their
 * cleanup only when the preferences report that all tasks are finished.
 */
package com.android.providers.telephony.backup.scloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.LongSparseLongArray;
import android.widget.Toast;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.R;
import com.android.providers.telephony.backup.BnrDuplicateChecker;
import com.android.providers.telephony.backup.BnrHelper;
import com.android.providers.telephony.backup.BnrPreferences;
import com.android.providers.telephony.backup.BnrUtils;
import com.android.providers.telephony.backup.ThreadInfo;
import com.android.providers.telephony.secutil.SecProviderUtil;
import com.samsung.android.feature.SemCscFeature;
import com.samsung.android.scloud.lib.storage.data.MultipleDataSet;
import com.samsung.android.scloud.oem.lib.LOG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class of the SCloud backup and restore clients.
 */
abstract class BaseBnrClient {
    /**
     * Built from the runtime class, so logs show the concrete subclass name.
     */
    protected final String TAG = "TP/" + this.getClass().getSimpleName();

    protected boolean mEnableOMA13NameEncoding = false;
    protected boolean mEnableMmsTransactionCustomize4Korea = false;
    protected boolean mEnableUnknownAddressToNullDB = false;
    protected boolean mEnableSmsServerTime = false;

    protected BnrHelper mBnrHelper;

    protected MmsSmsDatabaseHelper mOpenHelper = null;

    protected int mExceedMaxSizeCount = 0;

    protected final ArrayList<Long> mPinToTopThreads = new ArrayList<>();
    protected final ArrayList<Long> mRestoredThreads = new ArrayList<>();

    private final String mIdColumnName = "_id";
    private final String mReadColumnName;
    private final String mThreadColumnName;
    private final String mDateColumnName;
    private final String mBackupKeyPrefix;
    /**
     * Maps row _id to its key and timestamp; cleared and refilled by each getKeyMap, then read by
     * getData to pick rows and reuse their key and timestamp.
     */
    protected final LongSparseArray<KeyTimestamp> mKeyTimestampArray = new LongSparseArray<>();
    /**
     * Cleared each time initialize runs for a restore.
     */
    protected final LongSparseLongArray mBackupThreadMap = new LongSparseLongArray();

    /**
     * Column names and key prefix are resolved once here, so all later queries in this instance
     * use the same values.
     */
    protected BaseBnrClient() {
        mReadColumnName = getReadColumnName();
        mThreadColumnName = getThreadIdColumnName();
        mDateColumnName = getDateColumnName();
        mBackupKeyPrefix = getBackupKeyPrefix();
    }

    /**
     * Returns 1 on success, and 0 if initialize throws or the action is neither "backup" nor
     * "restore" (compared ignoring case).
     */
    public int prepare(Context context, String action, BnrPreferences.Type type) {
        try {
            initialize(context, action);
        } catch (Exception e) {
            return 0;
        }
        return prepareInner(context, action, type);
    }

    /**
     * Feature flags are read for every action; database and exclusion state is loaded only for
     * "backup" or "restore", and any other action loads nothing more.
     */
    public void initialize(Context context, String action) {
        mBnrHelper = BnrHelper.getInstance();
        Log.d(TAG, "initialize");
        SemCscFeature cscFeature = SemCscFeature.getInstance();
        mEnableOMA13NameEncoding = cscFeature.getBoolean("CscFeature_Message_EnableOMA13NameEncoding", false);
        mEnableMmsTransactionCustomize4Korea =
                cscFeature.getBoolean("CscFeature_Message_EnableMmsTransactionCustomize4Korea");
        mEnableUnknownAddressToNullDB = cscFeature.getBoolean("CscFeature_Message_CreateNullDB4EmptyOriginator");

        String displaySmsTimeAs = cscFeature.getString("CscFeature_Message_DisplaySmsTimeAs");
        // When the setting selects both phone and server time, the flag is not touched and keeps
        // its earlier value.
        if (!BnrUtils.isPhoneAndServerTime(displaySmsTimeAs, false)) {
            mEnableSmsServerTime = BnrUtils.isServerTime(displaySmsTimeAs, false);
        }

        mOpenHelper = MmsSmsDatabaseHelper.getInstanceForCe(context);
        if ("backup".equalsIgnoreCase(action)) {
            // Backup needs column types, the exclusion list and thread info in place before
            // getKeyMap and cursorToRecord run.
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            loadColumnTypes(db);
            loadBackupExcluded();
            mBnrHelper.loadBackupThreadInfo(db);
        } else if ("restore".equalsIgnoreCase(action)) {
            // The duplicate checker is initialized with the server-time flag, so it must come
            // after the feature flags are read.
            BnrDuplicateChecker.initDuplicateChecker(mEnableSmsServerTime);
            BnrUtils.notifyChangeRestoreState(context, "com.samsung.android.scloud");
            loadRestoreExcluded();
            // reset thread map
            mBackupThreadMap.clear();
        }
    }

    /**
     * Returns key to timestamp for every accepted row. Each key is built from the prefix, id, read
     * flag and the thread info of the row, and the same entry is cached by id for getData. Rows
     * that throw are logged and skipped; a failed query is logged and rethrown.
     */
    public HashMap<String, Long> getKeyMap(String table, String[] fields, String sort) {
        HashMap<String, Long> keymap = new HashMap<>();
        mKeyTimestampArray.clear();

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        try (Cursor cursor = db.query(table, fields, null, null, null, null, sort)) {
            if (cursor == null) {
                return keymap;
            }

            // getColumnIndex gives -1 for a column not in the projection; reading it then throws
            // inside the per-row try, so that row is skipped. A missing date column is handled
            // below instead.
            int idColumnIndex = cursor.getColumnIndex(mIdColumnName);
            int readColumnIndex = cursor.getColumnIndex(mReadColumnName);
            int threadColumnIndex = cursor.getColumnIndex(mThreadColumnName);
            int dateColumnIndex = cursor.getColumnIndex(mDateColumnName);
            while (cursor.moveToNext()) {
                try {
                    long id = cursor.getLong(idColumnIndex);
                    int read = cursor.getInt(readColumnIndex);
                    long threadId = cursor.getLong(threadColumnIndex);
                    ThreadInfo threadInfo = mBnrHelper.getBackupThreadInfo(threadId);

                    String key = BnrUtils.getKeyFormId(mBackupKeyPrefix, id, read, threadInfo);
                    // Rows without a date column are stamped with the current time before
                    // normalizing.
                    long timeStamp = (dateColumnIndex < 0) ? System.currentTimeMillis() : cursor.getLong(dateColumnIndex);
                    timeStamp = BnrUtils.normalTimestamp(timeStamp);
                    // A row whose normalized timestamp is zero or negative, or which the subclass
                    // rejects, gets neither a key nor a cache entry.
                    if ((timeStamp <= 0) || (checkUnwanted(cursor))) {
                        Log.v(TAG, "getKeyMap(): Skipped, " + key + " is unwanted");
                        continue;
                    }

                    keymap.put(key, timeStamp);
                    mKeyTimestampArray.put(id, new KeyTimestamp(id, key, timeStamp));
                } catch (Exception e) {
                    Log.e(TAG, "getKeyMap(): Unknown Exception : " + e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getKeyMap(): failed!", e);
            throw e;
        }

        Log.v(TAG, "getKeyMap(): " + keymap.size() + " keys collected");
        return keymap;
    }

    /**
     * Ids are parsed back from the keys, deduplicated in a set and turned into one id IN selection
     * over all columns. A row is converted only if getKeyMap cached its id, so results can be
     * fewer than the keys.
     */
    public ArrayList<MultipleDataSet> getData(List<String> keys, String table) {
        ArrayList<MultipleDataSet> records = new ArrayList<>();
        String selection = SecProviderUtil.getSelectionIdsIn(mIdColumnName,
                keys.stream().map(BnrUtils::getIdFromKey).collect(Collectors.toSet()));

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        try (Cursor cursor = db.query(table, null, selection, null, null, null, null)) {
            if (cursor == null) {
                return records;
            }

            int idColumnIndex = cursor.getColumnIndex(mIdColumnName);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumnIndex);

                KeyTimestamp keyTimestamp = mKeyTimestampArray.get(id);
                if (keyTimestamp != null) {
                    try {
                        records.add(createBackupDataSet(cursor, keyTimestamp));
                    } catch (RecordSkipException | JSONException ex) {
                        Log.e(TAG, "Record skipped : " + ex.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "backup fail / id : " + id);
                        e.printStackTrace();
                    }
                }
            }
        }

        return records;
    }

    /**
     * Copies each record field into ContentValues under the same name, leaving out columns the
     * subclass excludes for this table.
     */
    public ContentValues recordToContentValues(JSONObject record, String table) throws JSONException {
        ContentValues values = new ContentValues();

        for (Iterator<String> it = record.keys(); it.hasNext(); ) {
            String columns = it.next();
            Object columnValue = record.get(columns);
            if (isRestoreExcluded(table, columns)) {
                continue;
            }

            putObject(values, columns, columnValue);
        }

        return values;
    }

    /**
     * Only Integer, String, Float, Boolean and Long values are stored; any other type, such as
     * JSONObject.NULL or a Double, is logged and left out.
     */
    private void putObject(ContentValues values, String columns, Object columnValue) {
        if (columnValue instanceof Integer) {
            values.put(columns, (Integer) columnValue);
        } else if (columnValue instanceof String) {
            values.put(columns, columnValue.toString());
        } else if (columnValue instanceof Float) {
            values.put(columns, (Float) columnValue);
        } else if (columnValue instanceof Boolean) {
            values.put(columns, (Boolean) columnValue);
        } else if (columnValue instanceof Long) {
            values.put(columns, (Long) columnValue);
        } else {
            LOG.i(TAG, "convertRecordToContentValues(): value type is unknown");
        }
    }

    /**
     * Builds a record from the current cursor row, skipping excluded columns. A column that fails
     * to serialize is printed and dropped, and the rest of the row is still written.
     */
    JSONObject cursorToRecord(Cursor cursor, String table) {
        String[] columns = cursor.getColumnNames();
        JSONObject jsonObject = new JSONObject();
        for (String columnName : columns) {
            int index = cursor.getColumnIndex(columnName);
            if (index >= 0) {
                if (isBackupExcluded(table, columnName)) {
                    continue;
                }

                int typeCursor = cursor.getType(index);
                // The subclass chooses the type to serialize as, given the type the cursor reports
                // for this value.
                int declaredType = getDeclaredType(table, columnName, typeCursor);

                try {
                    putObject(jsonObject, declaredType, cursor, columnName, index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonObject;
    }

    /**
     * Blobs are stored as Base64 text, integers as long and strings as text; for example a 3-byte
     * blob becomes a 4-character Base64 string plus the line break that DEFAULT adds.
     */
    private void putObject(JSONObject jsonObject, int declaredType, Cursor cursor, String columnName, int index) throws JSONException {
        switch (declaredType) {
            case Cursor.FIELD_TYPE_BLOB:
                byte[] array = cursor.getBlob(index);
                String encoded = Base64.encodeToString(array, Base64.DEFAULT);
                jsonObject.put(columnName, encoded);
                break;
            case Cursor.FIELD_TYPE_INTEGER:
                jsonObject.put(columnName, cursor.getLong(index));
                break;
            case Cursor.FIELD_TYPE_STRING:
                jsonObject.put(columnName, cursor.getString(index));
                break;
            case Cursor.FIELD_TYPE_NULL:
            // Null and float values are left out of the record, so on restore those columns are
            // absent from the ContentValues.
            case Cursor.FIELD_TYPE_FLOAT:
                // not written to the record
                break;
            default:
                Log.e(TAG, "No such column : " + columnName);
        }
    }

    /**
     * Runs global restore cleanup once all tasks are finished: it resets the restore count, clears
     * the duplicate map and notifies the restore state. Thread updates and the change notification
     * run only if the count is above zero.
     */
    protected void restoreFinished(Context context) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        boolean allTasksFinished = BnrPreferences.SCloud.isAllRestoreFinished(context);
        int count = BnrPreferences.SCloud.getTotalRestoreCount(context);
        Log.d(TAG, "restoreFinished(): allTasksFinished=" + allTasksFinished + ", totalRestored=" + count);

        if (allTasksFinished) {
            BnrUtils.printBnrFileLogger(BnrUtils.BnrOption.FILE, BnrUtils.LoggerMsg.getAllRestoreFinished(count));
            BnrPreferences.SCloud.putRestoreCount(context, 0);
            BnrDuplicateChecker.clearAllItemsMap();
            BnrUtils.notifyChangeRestoreState(context, "com.samsung.android.scloud");

            if (count > 0) {
                BnrUtils.updatePinToTopThreads(context, db);

                Log.i(TAG, "restoreFinished(): updateRestoredThreads");
                BnrUtils.updateRestoredThreads(context, db);
                Log.i(TAG, "restoreFinished(): updateRestoredThreads finished");

                BnrUtils.notifyChange(context);
                BnrUtils.restoreFinish(context, BnrUtils.BnrOption.FILE);
            }
        }
    }

    /**
     * Once all backup tasks are finished, this shows a toast if any MMS exceeded the size limit,
     * clears the backup thread info and resets the exceed count to 0.
     */
    protected void backupFinished(Context context) {
        Log.d(TAG, "backupFinished()");
        boolean allTasksFinished = BnrPreferences.SCloud.isAllBackupFinished(context);
        int count = BnrPreferences.SCloud.getMmxCountExceedMaxSize(context);
        Log.d(TAG, "backupFinished(): allTasksFinished=" + allTasksFinished + ", sExceedMaxSizeCount=" + count);

        if (allTasksFinished) {
            if (count > 0) {
                Log.d(TAG, "showExceedNotification(): count=" + count + ", maxSize=100");
                // Plural quantity is the count; the first format argument is 100 when the count is
                // 1, else the count, and the second is 100, the size logged above.
                Toast.makeText(context, context.getResources().getQuantityString(R.plurals.mms_file_over_max_backup_size, count
                        , count == 1 ? 100 : count, 100)
                        , Toast.LENGTH_LONG).show();
            }

            mBnrHelper.clearBackupThreadInfo();
            BnrUtils.printBnrFileLogger(BnrUtils.BnrOption.FILE, BnrUtils.LoggerMsg.getAllBackupFinished());
            BnrPreferences.SCloud.setMmxCountExceedMaxSize(context, 0);
        }
    }

    /**
     * Resets the per-type state of the action to not finished; restore also zeroes its per-type
     * count and runs the subclass restore preparation.
     */
    private int prepareInner(Context context, String action, BnrPreferences.Type type) {
        if ("backup".equalsIgnoreCase(action)) {
            BnrPreferences.SCloud.setBackupState(context, type, false);
        } else if ("restore".equalsIgnoreCase(action)) {
            BnrPreferences.SCloud.setRestoreState(context, type, false);
            BnrPreferences.SCloud.putRestoreCount(context, type, 0);
            prepareRestore(context);
        } else {
            return 0;
        }

        return 1;
    }

    abstract String getThreadIdColumnName();

    abstract String getReadColumnName();

    /**
     * Returning true makes getKeyMap skip the row.
     */
    abstract boolean checkUnwanted(Cursor cursor);

    abstract int getDeclaredType(String table, String columnName, int typeCursor);

    abstract boolean isBackupExcluded(String table, String columnName);

    abstract boolean isRestoreExcluded(String table, String columnName);

    abstract void prepareRestore(Context context);

    abstract String getDateColumnName();

    abstract void loadRestoreExcluded();

    abstract void loadBackupExcluded();

    abstract void loadColumnTypes(SQLiteDatabase db);

    /**
     * May throw RecordSkipException or JSONException to drop a single record in getData.
     */
    abstract MultipleDataSet createBackupDataSet(Cursor cursor, KeyTimestamp keyTimestamp) throws Exception;

    abstract String getBackupKeyPrefix();

    /**
     * Thrown to drop one record; getData logs its message and continues.
     */
    static class RecordSkipException extends Exception {
        RecordSkipException(String s) {
            super(s);
        }
    }

    /**
     * Immutable id, key and timestamp of one row, as collected by getKeyMap.
     */
    protected static class KeyTimestamp {
        private final String key;
        private final long timestamp;
        private final long id;

        protected KeyTimestamp(long id, String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
            this.id = id;
        }

        protected long getId() {
            return id;
        }

        protected String getKey() {
            return key;
        }

        protected long getTimestamp() {
            return timestamp;
        }
    }
}
