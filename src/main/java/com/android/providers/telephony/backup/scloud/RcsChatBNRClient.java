/*
 * Backs up RCS chat rows of the "im" table as JSON records keyed by id, and restores such records
 * as new "im" rows attached to local threads. On backup, isBackupPrepare loads the old thread info
 * into mBnrCache, addKeyAndDate lists a key and timestamp for each eligible row, and backupRecord
 * reads the rows named by those keys and adds thread-level fields to each record. On restore,
 * isRestorePrepare builds RESTORE_COLUMNS and the duplicate-checker state, and restoreRecord
 * validates each record, resolves a thread per session and inserts it. restoreFinished then
 * updates threads once the related restore tasks are done. mOpenHelper, mContext and mBnrCache are
 * shared across these calls, so each prepare step must run before the steps that follow it.
 */
package com.android.providers.telephony.backup.scloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;
import android.util.LongSparseLongArray;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.TelephonyProvider;
import com.android.providers.telephony.backup.common.BnRDuplicateChecker;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.BnRPreferences;
import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.common.ImThreadInfo;
import com.android.providers.telephony.backup.common.RcsType;
import com.android.providers.telephony.backup.common.ThreadInfo;
import com.android.providers.telephony.backup.exception.RecordSkipException;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.backup.utils.PinToTopUtil;
import com.android.providers.telephony.backup.utils.RcsMmsConvertUtil;
import com.android.providers.telephony.seccommon.MessageFeature;
import com.samsung.android.scloud.oem.lib.backup.IBackupClient;
import com.samsung.android.scloud.oem.lib.backup.record.RecordClientHelper;
import com.samsung.android.scloud.oem.lib.backup.record.RecordReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RcsChatBNRClient implements BnrClientCommonInterface {

    /**
     * Prefers the telephony provider's own context over the one passed in; set by initialize and
     * used for notifications, feature checks and MMS conversion.
     */
    private Context mContext = null;
    private static final String TAG = "TP/RcsChatBNRClient";

    /**
     * Stays null until initialize succeeds; getReadableDatabase and getWritableDatabase catch the
     * resulting NullPointerException and initialize lazily.
     */
    private SQLiteOpenHelper mOpenHelper = null;

    /** Used for backup. */
    private static final String[] BACKUP_PROJECTION = null;
    /** Used to retrieve key / date pairs from DB. */
    private static final String[] BACKUP_PREPARE_PROJECTION = {
            "_id", "read", "thread_id", "updated_timestamp", "service_type", "type", "hidden"};

    /**
     * Key of the JSON array of thread recipients; setThreadInfoData writes it on backup and
     * checkValidateRestoreItem requires it on restore.
     */
    private static final String RECIPIENT_ADDRESS = "recipient_address";

    /**
     * Base list of chat columns; loadColumns derives the restorable column set from it.
     */
    public static final String[] CHAT_COLUMNS =
        {"_id", "thread_id", "transaction_id", "address", "date_sent", "date", "read", "status", "type", "body",
        "display_notification_status", "seen", "message_type", "session_id", "content_type", "hidden",
        "locked", "displayed_counter", "reserved", "imdn_message_id", "rcsdb_id", "user_alias", "delivered_timestamp",
        "remote_uri", "service_type", "sim_slot", "sim_imsi", "recipients", "sticker_id", "delivered_count",
        "secret_mode", "timedmsg_expiry", "ext_info", "app_id", "msg_id", "secret_message", "mcloud_filename",
        "favorite", "using_mode", "updated_timestamp", "from_address", "device_name", "safe_message"};
    /**
     * Built once by loadColumns and read by convertRecordToContentValues, which filters record
     * keys against it, so isRestorePrepare must run before any record is restored.
     */
    private static Set<String> RESTORE_COLUMNS = null;

    /**
     * Static and refreshed on every initialize call; switches on the extra SMS duplicate checks in
     * isRestorePrepare and insert.
     */
    private static boolean mEnableCarrierServerSync = false;

    /**
     * Holds old thread info for backup keys and records, plus the restored thread ids, pin and
     * mute values and sessions gathered during restore.
     */
    private final BnrCache mBnrCache = new BnrCache();

    /**
     * Reports error 324 while BnRUtils says an initial sync is running, and success otherwise; it
     * sets up no state, because the private initialize does that later.
     */
    @Override
    public void initialize(Context context, IBackupClient.ResultListener listener) {
        if (BnRUtils.isDoingInitSync()) {
            listener.onError(324);
        } else {
            listener.onSuccess();
        }
    }

    /**
     * Returns false when no context or open helper can be obtained; callers either stop or fall
     * back to a null database in that case.
     */
    private boolean initialize(Context context) {
        mEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();

        if (context != null) {
            // Only the provider access matters here; nothing is read from the cursor before it is
            // closed.
            Uri uri = Uri.parse("content://telephony/carriers");
            Cursor c = context.getContentResolver().query(uri, null, null, null, null);
            if (c != null && ! c.isClosed()) {
                c.close();
            }
        }

        // The provider context wins even when a context is passed, so the argument is used only
        // when the provider has none.
        if (TelephonyProvider.getTelephonyProviderContext() != null) {
            mContext = TelephonyProvider.getTelephonyProviderContext();
        } else {
            mContext = context;
        }
        if (mContext == null) {
            Log.d(TAG, "initialize(): failed, context is null");
            return false;
        }

        mOpenHelper = MmsSmsDatabaseHelper.getInstance(mContext);
        if (mOpenHelper == null) {
            Log.d(TAG, "initialize(): failed, open helper is null");
            return false;
        }

        return true;
    }

    /**
     * A first NullPointerException means mOpenHelper is not set yet, so this initializes and
     * retries once; it returns null instead of throwing, and every caller checks for null.
     */
    private SQLiteDatabase getWritableDatabase(Context context) {
        try {
            return mOpenHelper.getWritableDatabase();
        } catch (NullPointerException e) {
            if (!initialize(context)) {
                Log.d(TAG, "getWritableDatabase(): failed");
                return null;
            }

            try {
                return mOpenHelper.getWritableDatabase();
            } catch (NullPointerException ne) {
                Log.d(TAG, "getWritableDatabase(): failed!");
                return null;
            }
        }
    }

    /**
     * Same lazy-initialize-and-retry path as getWritableDatabase, but for a readable handle.
     */
    private SQLiteDatabase getReadableDatabase(Context context) {
        try {
            return mOpenHelper.getReadableDatabase();
        } catch (NullPointerException e) {
            if (!initialize(context)) {
                Log.d(TAG, "getReadableDatabase(): failed");
                return null;
            }

            try {
                return mOpenHelper.getReadableDatabase();
            } catch (NullPointerException ne) {
                Log.d(TAG, "getReadableDatabase(): failed!");
                return null;
            }
        }
    }

    /**
     * Must run before addKeyAndDate and backupRecord, since both read the old thread info loaded
     * here into mBnrCache.
     */
    @Override
    public boolean isBackupPrepare(Context context){
        Log.v(TAG, "isBackupPrepare()");

        // Marks the chat backup as unfinished; backupFinished sets it back to true, which feeds
        // the all-tasks-finished check.
        BnRPreferences.SCloud.setBackupState(context, BnRPreferences.Type.CHAT, false);

        if (!initialize(context)) {
            return false;
        }
        // initialize has just succeeded, so mOpenHelper is non-null here and the lazy getter is
        // not needed.
        SQLiteDatabase readableDatabase = mOpenHelper.getReadableDatabase();
        mBnrCache.loadOldImThreadInfo(readableDatabase);
        mBnrCache.loadOldThreadInfo(readableDatabase);
        return true;
    }

    /**
     * Emits one key and timestamp per eligible row in _id order; the framework later passes a
     * subset of these keys to backupRecord. It returns true even when canceled partway.
     */
    @Override
    public boolean addKeyAndDate(Context context, RecordClientHelper helper) {
        Log.v(TAG, "addKeyAndDate(): Collect keys");
        int keyCount = 0;

        SQLiteDatabase db = getReadableDatabase(context);
        if (db == null) {
            Log.v(TAG, "addKeyAndDate(): failed!");
            return false;
        }

        // Prefilters in SQL; checkUnwanted repeats the service_type check and adds the type and
        // hidden checks.
        String where = "service_type>0";
        try (Cursor cursor = db.query("im", BACKUP_PREPARE_PROJECTION,
                where, null, null, null, "_id")) {
            // Cancellation is checked before each row, so a cancel leaves the keys already added
            // in place.
            while (cursor.moveToNext() && !helper.isCanceled()) {
                try {
                    int idIdx = cursor.getColumnIndex("_id");
                    int readIdx = cursor.getColumnIndex("read");
                    int threadIdIdx = cursor.getColumnIndex("thread_id");
                    if (idIdx < 0 || readIdx < 0 || threadIdIdx < 0) {
                        continue;
                    }
                    // The key embeds the thread's pin value, so the same row gets a different key
                    // if its pin state changes between backups.
                    String key = getKeyFormId(cursor.getLong(idIdx), cursor.getInt(readIdx), cursor.getLong(threadIdIdx));

                    int dateIdx = cursor.getColumnIndex("updated_timestamp");
                    // A missing updated_timestamp column falls back to the current time, but a
                    // stored value of zero or less skips the row.
                    long timeStamp = (dateIdx < 0) ? System.currentTimeMillis() :
                            cursor.getLong(dateIdx);
                    if (timeStamp <= 0L) {
                        Log.v(TAG, "addKeyAndDate(): Skipped, timestamp is invalid");
                        continue;
                    }
                    timeStamp = BnRUtils.normalTimestamp(timeStamp);

                    // Runs after the key is built so the skip log can name the key.
                    if (checkUnwanted(cursor)) {
                        Log.d(TAG, "addKeyAndDate(): Skipped, " + key + " is unwanted");
                        continue;
                    }

                    helper.addKeyAndDate(key, timeStamp);
                    keyCount++;
                } catch (Exception e) {
                    Log.e(TAG, "addKeyAndDate(): Unknown Exception : " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "addKeyAndDate(): failed!");
            // Failures of the query or cursor itself are rethrown after logging, while errors in a
            // single row only skip that row.
            throw e;
        }

        if (helper.isCanceled()) {
            Log.d(TAG, "addKeyAndDate(): canceled");
        }
        Log.v(TAG, "addKeyAndDate(): " + keyCount + " keys collected");

        return true;
    }

    /**
     * Returns true to exclude a row: missing or non-positive service_type, a type other than 1 or
     * 2, or hidden above zero. Example: type=3 is excluded; type=2, service_type=1 with no hidden
     * column is kept.
     */
    private boolean checkUnwanted(Cursor cursor) {
        int serviceTypeIdx = cursor.getColumnIndex("service_type");
        if (serviceTypeIdx < 0) {
            Log.d(TAG, "checkUnwanted(): service_type not found");
            return true;
        } else {
            int serviceType = cursor.getInt(serviceTypeIdx);
            if (serviceType < 1) {
                Log.d(TAG, "checkUnwanted(): not allowed service_type=" + serviceType);
                return true;
            }
        }

        int typeIdx = cursor.getColumnIndex("type");
        if (typeIdx < 0) {
            Log.d(TAG, "checkUnwanted(): type not found");
            return true;
        } else {
            int type = cursor.getInt(typeIdx);
            // Only inbox (1) and sent (2) messages are allowed
            if (type != 1 && type != 2) {
                Log.d(TAG, "checkUnwanted(): not allowed type=" + type);
                return true;
            }
        }

        // A missing hidden column counts as not hidden, unlike the missing service_type and type
        // columns, which exclude the row.
        int hiddenIdx = cursor.getColumnIndex("hidden");
        if (hiddenIdx < 0) {
            return false;
        } else {
            int hidden = cursor.getInt(hiddenIdx);
            if (hidden > 0) {
                Log.d(TAG, "checkUnwanted(): not allowed hidden=" + hidden);
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds each row named in keyList as a JSON record and adds it under a freshly computed
     * key; an empty list returns true without touching the database.
     */
    @Override
    public boolean backupRecord(Context context, RecordClientHelper helper, ArrayList<String> keyList) {
        if (keyList.size() == 0) {
            Log.d(TAG, "backupRecord(): There's nothing to backup");
            return true;
        }
        Log.d(TAG, "backupRecord(): Start backup " + keyList.size() + " records");
        BnRLogger.printBnRFileLogger("file_parsing", "CHAT", BnRLogger.LoggerMsg.getBackupStart());

        SQLiteDatabase db = getReadableDatabase(context);
        if (db == null) {
            Log.d(TAG, "backupRecord(): failed!");
            return false;
        }

        // Builds a comma-separated id list from the keys, dropping any key whose id part is not
        // all digits.
        StringBuilder sb = new StringBuilder();
        for (String key : keyList) {
            String id = getIdFromKey(key);
            if (id == null || !TextUtils.isDigitsOnly(id)) {
                continue;
            }
            sb.append(id).append(",");
        }
        // Drops the trailing comma; an empty builder stays empty because the length is clamped at
        // zero.
        sb.setLength(Math.max(sb.length() - 1, 0));
        String idIn = "_id IN(" + sb.toString() + ")";

        int idIdx, dateIdx, readIdx, threadIdIdx;

        String record;
        JSONObject json;
        int keyCount = 0;

        // A null projection selects every column, so the record carries all columns of the row
        // except _id.
        try (Cursor cursor = db.query("im", BACKUP_PROJECTION,
                idIn, null, null, null, "_id")) {
            while (cursor.moveToNext() && !helper.isCanceled()) {
                try {
                    idIdx = cursor.getColumnIndex("_id");
                    if (idIdx < 0) {
                        throw new RecordSkipException("No id");
                    }
                    readIdx = cursor.getColumnIndex("read");
                    if (readIdx < 0) {
                        throw new RecordSkipException("No read");
                    }
                    threadIdIdx = cursor.getColumnIndex("thread_id");
                    if (threadIdIdx < 0) {
                        throw new RecordSkipException("No thread_id");
                    }
                    String key = getKeyFormId(cursor.getLong(idIdx), cursor.getInt(readIdx), cursor.getLong(threadIdIdx));

                    dateIdx = cursor.getColumnIndex("updated_timestamp");
                    // Timestamp order is updated_timestamp, then date when that is 0 or missing,
                    // then now when there is no date column. Example: updated_timestamp=0 and
                    // date=5000 give 5000.
                    long timeStamp = (dateIdx >= 0) ? cursor.getLong(dateIdx) : 0;
                    if (timeStamp == 0) {
                        dateIdx = cursor.getColumnIndex("date");
                        timeStamp = (dateIdx >= 0) ? cursor.getLong(dateIdx) : System.currentTimeMillis();
                    }
                    if (timeStamp <= 0L) {
                        throw new RecordSkipException("Timestamp is invalid");
                    }
                    timeStamp = BnRUtils.normalTimestamp(timeStamp);

                    json = buildBackupData(cursor);
                    // dateIdx is reused here to hold the thread_id column index.
                    dateIdx = cursor.getColumnIndex("thread_id");
                    if (dateIdx >= 0) {
                        Long threadId = cursor.getLong(dateIdx);
                        int sessionIdIdx = cursor.getColumnIndex("session_id");
                        String sessionId = sessionIdIdx >= 0 ? cursor.getString(sessionIdIdx) : null;
                        ImThreadInfo imThreadInfo = mBnrCache.mOldImThreadTableInfo.get(threadId);
                        ThreadInfo threadInfo = mBnrCache.mOldThreadTableInfo.get(threadId);
                        // Old im thread info is preferred; otherwise plain thread info is
                        // converted. With neither, the record gets no recipient_address and will
                        // fail checkValidateRestoreItem on restore.
                        if (imThreadInfo != null) {
                            setThreadInfoData(imThreadInfo, sessionId, json);
                        } else if (threadInfo != null) {
                            ImThreadInfo newImThreadInfo = BnRUtils.makeImThreadInfo(threadInfo);
                            setThreadInfoData(newImThreadInfo, sessionId, json);
                        }
                    }

                    // The key was recomputed from the current row, so it can differ from the one
                    // in keyList if read or pin state has changed since addKeyAndDate.
                    record = json.toString();
                    helper.addRecord(key, record, timeStamp);
                    keyCount++;
                    Log.d(TAG, "backupRecord(): key=" + key);
                } catch (RecordSkipException e) {
                    Log.d(TAG, "backupRecord(): Skipped, " + e.getMessage());
                } catch (JSONException e) {
                    Log.d(TAG, "backupRecord(): Json failed, " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "backupRecord(): Unknown Exception, " + e.getMessage());
                }
            }
        }

        if (helper.isCanceled()) {
            Log.d(TAG, "backupRecord(): backup canceled");
        }
        Log.d(TAG, "backupRecord(): " + keyCount + " records are backed up");
        BnRLogger.printBnRFileLogger("file_parsing", "CHAT", BnRLogger.LoggerMsg.getBackupCount(keyCount));

        return true;
    }

    /**
     * Copies thread-level data into the message record so restore can rebuild the thread; the
     * recipients become a JSON array under RECIPIENT_ADDRESS.
     */
    private void setThreadInfoData(ImThreadInfo imThreadInfo, String sessionId, JSONObject json) throws JSONException {
        json.put("im_type", imThreadInfo.mImType);
        json.put("alias", imThreadInfo.mAlias);
        JSONArray jsonArray = new JSONArray();
        for (String addressString : imThreadInfo.mAddressList) {
            jsonArray.put(addressString);
        }
        json.put(RECIPIENT_ADDRESS, jsonArray);
        // These three are stored as strings; on restore, JSONObject.getInt and
        // ContentValues.getAsInteger convert them back to integers.
        json.put("pin_to_top", Integer.toString(imThreadInfo.mPinToTop));
        json.put("is_mute", Integer.toString(imThreadInfo.mIsMute));
        json.put("conversation_type", Integer.toString(imThreadInfo.mConversationType));
        BnRUtils.setRcsConversationInfo(json, imThreadInfo, sessionId);
    }

    @Override
    public void backupCompleted(Context context) {
        backupFinished(context, true);
    }

    @Override
    public void backupFailed(Context context) {
        backupFinished(context, false);
    }

    /**
     * isSucceed only reaches the log; success and failure both mark the chat backup as finished.
     */
    private void backupFinished(Context context, boolean isSucceed) {
        Log.d(TAG, "backupFinished(): isSuccess=" + isSucceed);
        BnRPreferences.SCloud.setBackupState(context, BnRPreferences.Type.CHAT, true);

        // Ensures mContext is set before it is used for the notification, even if this client was
        // never initialized in this process.
        initialize(context);
        boolean isAllTasksFinished = BnRPreferences.SCloud.isAllBackupFinished(context);
        // Holds a count shared with the other backup tasks; it is acted on and reset only once all
        // of them have finished.
        int total = BnRPreferences.SCloud.getMmxCountExceedMaxSize(context);

        Log.d(TAG, "backupFinished(): allTasksFinished=" + isAllTasksFinished + ", sExceedMaxSizeCount=" + total);
        if (isAllTasksFinished && total > 0) {
            BnRUtils.showExceedNotification(mContext, total);
        }

        // Resetting the count to 0 makes the next backup run start from zero.
        if (isAllTasksFinished) {
            String msg = BnRLogger.LoggerMsg.getAllBackupFinished();
            BnRLogger.printBnRFileLogger("file_parsing", msg);
            BnRPreferences.SCloud.setMmxCountExceedMaxSize(context, 0);
        }
    }

    /**
     * Formats as BACKUP_<source>_<read>_<pin>_<id>, with pin set to -1 when the thread has no old
     * im info. Example: read=1, no info, id=42 gives BACKUP_RCS_CHAT_01_-1_0000000042.
     */
    private String getKeyFormId(long id, int read, long threadId) {
        final String backupKey = "BACKUP_" + getSourceKey() + "_%02d_%02d_%010d";
        int pinValue = -1;
        ImThreadInfo info = mBnrCache.mOldImThreadTableInfo.get(threadId);
        if (info != null) {
            pinValue = info.mPinToTop;
        }
        return String.format(Locale.US, backupKey, read, pinValue, id);
    }

    /**
     * Takes the text after the last underscore and strips leading zeros. Example: ..._0000000042
     * gives 42; null or an underscore-free key gives null.
     */
    private String getIdFromKey(String key) {
        if (key == null) return null;
        int idx = key.lastIndexOf("_");
        if (idx == -1) return null;
        // The lookahead keeps the final digit, so 0000000000 becomes 0 rather than an empty
        // string.
        String id = key.substring((idx + 1)).replaceFirst("^0+(?!$)", "");
        return id;
    }

    /**
     * Drops _id so the restored row gets a new local id instead of the backed-up one.
     */
    private JSONObject buildBackupData(Cursor cursor) throws JSONException {
        JSONObject json = BnRUtils.toJSON(cursor);

        json.remove("_id");
        return json;
    }

    /**
     * Resets the chat restore count and state and records the backup process id before any record
     * arrives; returns false only when initialize fails.
     */
    @Override
    public boolean isRestorePrepare(Context context, Bundle metaData) {
        Log.d(TAG, "isRestorePrepare()");

        BnRPreferences.SCloud.putRestoreCount(context, BnRPreferences.Type.CHAT, 0);
        BnRPreferences.SCloud.setRestoreState(context, BnRPreferences.Type.CHAT, false);
        BnRPreferences.SCloud.setPid(context, BnRUtils.getRunningPid(context, "com.samsung.android.scloud"));

        if (!initialize(context)) {
            return false;
        }
        // Must precede restoreRecord, because convertRecordToContentValues reads RESTORE_COLUMNS.
        loadColumns();

        // Only the mute map is cleared here; entries are refilled by insert as records are
        // restored.
        mBnrCache.mIsMuteThreads.clear();
        mBnrCache.loadExistThreadImTableInfo(context);
        mBnrCache.loadRcsImSession(context);

        SQLiteDatabase db = getReadableDatabase(context);
        // With carrier server sync, existing SMS items are loaded too, so insert can match chats
        // against SMS; otherwise only chat items are loaded, with the other flag value.
        BnRDuplicateChecker.initDuplicateChecker(mEnableCarrierServerSync);
        if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.loadExistingSmsItems(db, null, false);
            BnRDuplicateChecker.loadExistingChatItems(db, false);
        } else {
            BnRDuplicateChecker.loadExistingChatItems(db, true);
        }

        if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
            BnRDuplicateChecker.initImSessionIdThreadIdMap();
        }

        // Restored chats are also written as MMS in this mode, so existing MMS items are loaded
        // for duplicate checks.
        if (MessageFeature.isAmPreloaded(context)) {
            BnRDuplicateChecker.loadExistingMmsMidItems(db);
        }

        BnRUtils.notifyChangeRestoreState(context, "com.samsung.android.scloud");

        return true;
    }

    /**
     * Runs only while RESTORE_COLUMNS is null, so the set is built once per process. It drops _id,
     * using_mode and safe_message and adds pin_to_top, is_mute and the re_* fields; thread-level
     * keys such as im_type, alias and recipient_address never reach the im row.
     */
    private static void loadColumns() {
        if (RESTORE_COLUMNS == null) {
            RESTORE_COLUMNS = new ArraySet<>();
            RESTORE_COLUMNS.addAll(Arrays.asList(CHAT_COLUMNS));
            RESTORE_COLUMNS.remove("_id");
            RESTORE_COLUMNS.remove("using_mode");
            RESTORE_COLUMNS.remove("safe_message");
            RESTORE_COLUMNS.add("pin_to_top");
            RESTORE_COLUMNS.add("is_mute");
            RESTORE_COLUMNS.add("re_original_body");
            RESTORE_COLUMNS.add("re_body");
            RESTORE_COLUMNS.add("re_original_key");
            RESTORE_COLUMNS.add("re_recipient_address");
            RESTORE_COLUMNS.add("re_content_uri");
            RESTORE_COLUMNS.add("re_content_type");
            RESTORE_COLUMNS.add("re_file_name");
            RESTORE_COLUMNS.add("re_type");
            RESTORE_COLUMNS.add("re_count_info");
        }
    }

    /**
     * Inserts each record from the reader until it is exhausted or canceled, then saves thread
     * info and the inserted count for restoreFinished. It returns true even when records fail;
     * only a missing database returns false.
     */
    @Override
    public boolean restoreRecord(Context context, RecordReader reader, long fullCount, RecordClientHelper helper) {
        Log.d(TAG, "restoreRecord(): Start restore " + fullCount + " records");
        BnRLogger.printBnRFileLogger("file_parsing", "CHAT", BnRLogger.LoggerMsg.getRestoreStart(null));

        SQLiteDatabase db = getWritableDatabase(context);
        if (db == null) {
            Log.d(TAG, "restoreRecord(): failed!");
            return false;
        }

        JSONObject record;
        int keyCount = 0;

        // The calling identity is cleared for the whole loop and restored in finally, even if the
        // loop throws.
        long originalCallingIdentity = Binder.clearCallingIdentity();
        try {
            // threadIdMap caches session id to thread id for this call, so later records of the
            // same session skip the thread lookup; threadIdsMap is handed to the MMS conversion.
            HashMap<String, Long> threadIdMap = new HashMap<>();
            LongSparseLongArray threadIdsMap = new LongSparseLongArray();

            while (reader.hasNext() && !helper.isCanceled()) {
                String key = null;
                try {
                    record = reader.getJSONObject();
                    checkValidateRestoreItem(record);
                    key = restoreChatItem(db, record, threadIdMap);

                    // The key was set by restoreChatItem, so if restoreAsMms throws, the im row
                    // stays and its key is still reported but not counted.
                    if (MessageFeature.isAmPreloaded(mContext)) {
                        record.put("creator", "com.samsung.android.scloud");
                        RcsMmsConvertUtil.restoreAsMms(mContext, db, record, RcsType.IM,
                                threadIdsMap, mBnrCache.mRestoredThreads);
                    }

                    // Counts only records that got through both insertion and the optional MMS
                    // conversion.
                    keyCount++;
                } catch (RecordSkipException e) {
                    Log.d(TAG, "restoreRecord(): Skipped, " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "restoreRecord(): insertion failed", e);
                } finally {
                    // The key is reported for every record, also for skipped or failed ones
                    helper.addKey(key);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "restoreRecord(): insertion failed", e);
        } finally {
            Binder.restoreCallingIdentity(originalCallingIdentity);
        }

        // Persists mBnrCache, including the pin and mute values gathered in insert, for the thread
        // updates done at restore end.
        BnRPreferences.SCloud.putThreadInfo(context, BnRPreferences.Type.CHAT, mBnrCache);

        if (helper.isCanceled()) {
            Log.d(TAG, "restoreRecord(): restore canceled");
        }

        // restoreFinished reads this count back to decide on thread updates and to log the result.
        BnRPreferences.SCloud.putRestoreCount(context, BnRPreferences.Type.CHAT, keyCount);
        Log.d(TAG, "restoreRecord(): " + keyCount + " records restored");

        return true;
    }

    /**
     * Skips records without session_id or recipient_address, hidden records, and records with a
     * non-empty from_address; only the presence of keys is checked, not their values.
     */
    private void checkValidateRestoreItem(JSONObject cv) throws RecordSkipException, JSONException {
        if (!cv.has("session_id")) {
            throw new RecordSkipException("no session_id");
        }
        if (!cv.has(RECIPIENT_ADDRESS)) {
            throw new RecordSkipException("no " + RECIPIENT_ADDRESS);
        }
        if (cv.has("hidden") && cv.getInt("hidden") > 0) {
            throw new RecordSkipException("hidden");
        }
        // Records from a virtual line, marked by a non-empty from_address, are not restored.
        if (cv.has("from_address")
                && !TextUtils.isEmpty(cv.getString("from_address"))) {
            throw new RecordSkipException("Jansky virtual line message");
        }
    }

    /**
     * Converts the record, resolves its thread by session id, and inserts it into im; returns the
     * new row URI, which becomes the restore key.
     */
    private String restoreChatItem(SQLiteDatabase db, JSONObject record, Map<String, Long> threadIdMap) throws Exception {
        final ContentValues contentValues = convertRecordToContentValues(record);
        final String sessionId = record.getString("session_id");
        Long threadId;

        // A cache hit reuses the thread without rebuilding ImThreadInfo, so only the first record
        // of a session shapes the thread.
        if (threadIdMap.containsKey(sessionId)) {
            threadId = threadIdMap.get(sessionId);
            Log.d(TAG, "getThreadIdMap: " + threadId);
        } else {
            ImThreadInfo imThreadInfo = new ImThreadInfo();
            imThreadInfo.mImType = record.getInt("im_type");
            imThreadInfo.mAlias = record.has("alias") ? record.getString("alias") : "";
            // A missing im_type makes getInt throw JSONException, which restoreRecord logs as a
            // failed insertion.
            imThreadInfo.mConversationType = record.has("conversation_type")
                    ? record.getInt("conversation_type") : 0;
            // The ContentValues are already built, so removing this only changes the record later
            // passed to restoreAsMms.
            record.remove("conversation_type");
            // Defaults a zero conversation type to 2 for im types 2 and 3. Example: im_type=3
            // without conversation_type gives 2.
            if (imThreadInfo.mConversationType == 0 &&
                (imThreadInfo.mImType == 2 || imThreadInfo.mImType == 3)) {
                imThreadInfo.mConversationType = 2;
            }
            if (record.has("sim_imsi")) {
                imThreadInfo.mSimImsi = record.getString("sim_imsi");
            }
            if (record.has("im_conversation_id")) {
                imThreadInfo.mImConversationId = record.getString("im_conversation_id");
            }
            if (record.has("im_contribution_id")) {
                imThreadInfo.mImContributionId = record.getString("im_contribution_id");
            }
            if (record.has("session_uri")) {
                imThreadInfo.mSessionUri = record.getString("session_uri");
            }
            imThreadInfo.mAddressList.clear();
            JSONArray recipientAddressList = record.getJSONArray(RECIPIENT_ADDRESS);
            for (int i = 0; i < recipientAddressList.length(); i++) {
                imThreadInfo.mAddressList.add(recipientAddressList.getString(i));
            }

            try {
                // Falls back to the message's address for non-open-group threads with no
                // recipients. Example: address "a;b" gives recipients a and b.
                if (imThreadInfo.mAddressList.size() == 0 && !BnRUtils.isOpenGroupChat(imThreadInfo.mConversationType)) {
                    String address = record.getString("address");
                    if (!TextUtils.isEmpty(address)) {
                        Log.d(TAG, "restoreChat() RECIPIENT_ADDRESS is empty, use address field in im table, sessionId = " + sessionId);
                        imThreadInfo.mAddressList.addAll(Arrays.asList(address.split(";")));
                    }
                }
            } catch (Exception e) {
                // A missing address makes getString throw, which leaves the recipient list empty.
                imThreadInfo.mAddressList.clear();
                Log.d(TAG, "restoreChat() e = " + e.getMessage());
            }

            // The result is -1 or less when no thread could be found or created; the check below
            // skips such records.
            threadId = getThreadIdBySessionId(db, mContext, sessionId, imThreadInfo);
            Log.d(TAG, "getThreadIdByQuery: " + threadId + ", sessionId:" + sessionId);
            // Empty session ids are not cached, so each such record resolves its thread again.
            if (!TextUtils.isEmpty(sessionId)) {
                threadIdMap.put(sessionId, threadId);
            }
        }

        // Non-positive ids skip the record; restored thread ids are collected for the thread
        // updates at restore end.
        if (threadId != null && threadId <= 0) {
            throw new RecordSkipException("invalid thread id=" + threadId);
        }
        if (threadId != null) {
            mBnrCache.mRestoredThreads.add(threadId);
            Log.d(TAG, "restoreChatItem threadId=" + threadId);
        }

        // Overrides any thread_id from the backup with the local thread resolved here.
        contentValues.put("thread_id", threadId);
        contentValues.put("creator", "com.samsung.android.scloud");
        Uri uri = insert(db, contentValues);
        if (uri == null) {
            throw new Exception("insertion fail");
        }
        return uri.toString();
    }

    /**
     * All four restore callbacks end in restoreFinished; the success flag is only logged, and the
     * listener is passed on to updateRestoredThreads.
     */
    @Override
    public void restoreCompleted(Context context, ArrayList<String> extras) {
        restoreFinished(context, true, null);
    }

    @Override
    public void restoreFailed(Context context, ArrayList<String> extras) {
        restoreFinished(context, false, null);
    }

    @Override
    public void restoreCompleted(Context context, ArrayList<String> extras, ThreadUpdateListener listener) {
        restoreFinished(context, true, listener);
    }

    @Override
    public void restoreFailed(Context context, ArrayList<String> extras, ThreadUpdateListener listener) {
        restoreFinished(context, false, listener);
    }

    /**
     * Called after restoreRecord; it reads the count that restoreRecord stored and closes out the
     * chat restore, with extra work once every restore task is done.
     */
    private void restoreFinished(Context context, boolean isSucceed, ThreadUpdateListener listener) {
        int inserted = BnRPreferences.SCloud.getRestoreCount(context, BnRPreferences.Type.CHAT);
        Log.i(TAG, "restoreFinished(): inserted=" + inserted + ", isSucceed=" + isSucceed);
        BnRLogger.printBnRFileLogger("file_parsing", "CHAT", BnRLogger.LoggerMsg.getRestoreCount(inserted));

        BnRPreferences.SCloud.setRestoreState(context, BnRPreferences.Type.CHAT, true);
        SQLiteDatabase db = getWritableDatabase(context);
        BnRUtils.isCheckedChatCols = false;

        boolean isAllTasksFinished = BnRPreferences.SCloud.isAllRestoreFinished(context);
        int totalRestored = BnRPreferences.SCloud.getTotalRestoreCount(context);
        Log.d(TAG, "restoreFinished(): allTasksFinished=" + isAllTasksFinished + ", totalRestored=" + totalRestored);

        // Thread rebuilding waits until both CHAT and FT restores are marked finished, so
        // whichever of the two finishes second runs it, and only when something was restored.
        boolean isRestored = BnRPreferences.SCloud.isRestoreFinished(context, BnRPreferences.Type.CHAT) &&
                BnRPreferences.SCloud.isRestoreFinished(context, BnRPreferences.Type.FT);
        if (isRestored && totalRestored > 0) {
            if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
                HashMap duplicatedSessionIdMap = BnRDuplicateChecker.getSessionIdThreadIdMap();
                Log.d(TAG, "duplicated session map size : " + duplicatedSessionIdMap.size());
                ArrayList threadIdList = BnRUtils.updateImFtSessions(context, duplicatedSessionIdMap, false);
                Log.d(TAG, "updated rcs threadLis size : " + threadIdList.size());
                BnRPreferences.SCloud.putUpdateSessionThreadList(context, threadIdList);
            }
            BnRUtils.updateRcsThreads(db);
        }

        // Only the last restore task to finish resets shared counters, the pid and duplicate maps,
        // and applies mute, pin and thread updates.
        if (isAllTasksFinished) {
            BnRLogger.printBnRFileLogger("file_parsing", BnRLogger.LoggerMsg.getAllRestoreFinished(totalRestored));
            BnRPreferences.SCloud.putRestoreCount(context, 0);
            BnRPreferences.SCloud.setPid(context, BnRPreferences.INVALID_PID);
            BnRDuplicateChecker.clearAllItemsMap();
            BnRUtils.notifyChangeRestoreState(context, "com.samsung.android.scloud");
            BnRUtils.restoreIsMuteThreads(mContext, db);
            Log.i(TAG, "restoreFinished(): updateRestoredThreads");
            BnRUtils.updateRestoredThreads(context, db, listener);
            Log.i(TAG, "restoreFinished(): updateRestoredThreads finished");
            PinToTopUtil.updatePinToTopThreads(mContext, db);
            BnRUtils.notifyChange(mContext);
            BnRUtils.restoreFinish(mContext, "file_parsing", "com.samsung.android.scloud");
        }
    }

    /**
     * Keeps only keys in RESTORE_COLUMNS. Integer, String, Float, Boolean and Long values are
     * copied; other types, such as nested arrays or JSON null, are logged and dropped.
     */
    private ContentValues convertRecordToContentValues(JSONObject json) throws JSONException {
        ContentValues cv = new ContentValues();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String columnName = (String) keys.next();
            Object value = json.get(columnName);
            // Filtering happens after json.get, so every key is read but only restorable columns
            // are copied.
            if (!RESTORE_COLUMNS.contains(columnName)) {
                continue;
            }
            // Values too large for int arrive as Long and are copied by the Long branch below.
            if (value instanceof Integer) {
                cv.put(columnName, Integer.valueOf(Integer.parseInt(value.toString())));
            } else if (value instanceof String) {
                cv.put(columnName, value.toString());
            } else if (value instanceof Float) {
                cv.put(columnName, (Float) value);
            } else if (value instanceof Boolean) {
                cv.put(columnName, (Boolean) value);
            } else if (value instanceof Long) {
                cv.put(columnName, (Long) value);
            } else {
                Log.i(TAG, "convertRecordToContentValues(): value type is unknown");
            }
        }
        return cv;
    }

    /**
     * Finds or creates the local thread for a session and returns its id, or a value of zero or
     * less on failure. A new or unmatched thread gets its im_threads row updated with session and
     * alias data.
     */
    private Long getThreadIdBySessionId(SQLiteDatabase writableDatabase, Context context,
                                        String sessionId, ImThreadInfo imThreadInfo) {
        Long threadId = -1L;
        int conversationType = imThreadInfo.mConversationType;
        boolean isGroupChat = false;

        // Open group chats without a session id are matched by recipients, type and SIM; when none
        // is found, the thread is created as a group chat.
        if (TextUtils.isEmpty(sessionId) &&
                BnRUtils.isOpenGroupChat(conversationType)) {
            threadId = BnRUtils.queryImThreadIdEmptySessionId(context, imThreadInfo.mAddressList,
                    imThreadInfo.mImType, imThreadInfo.mConversationType, imThreadInfo.mSimImsi);
            if (threadId <= 0) {
                isGroupChat = true;
            }
        } else if (!TextUtils.isEmpty(sessionId)) {
            // An existing im_threads row with this session_id supplies the thread directly, and
            // that row is left unchanged.
            String selection = "session_id=?";
            try (Cursor cursor = writableDatabase.query("im_threads",
                    new String[]{"normal_thread_id"},
                    selection, new String[]{sessionId}, null, null, null)) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndexOrThrow("normal_thread_id");
                    threadId = cursor.getLong(columnIndex);
                }
            } catch (Exception e) {
                // A query error is only logged; threadId stays -1, so a thread is created below.
                Log.i(TAG, "sessionInsert(): im_thread query error");
            }
        }

        if (threadId <= 0) {
            boolean isEmptyAddressSet = false;
            // An open group chat with no recipients gets one empty address so a thread can still
            // be created, and the flag records this.
            if (imThreadInfo.mAddressList.size() < 1 && BnRUtils.isOpenGroupChat(conversationType)) {
                imThreadInfo.mAddressList.add("");
                isEmptyAddressSet = true;
            }

            threadId = BnRUtils.getOrCreateThreadId(context, imThreadInfo.mAddressList,
                    sessionId, imThreadInfo.mSimImsi, imThreadInfo.mImConversationId,
                    imThreadInfo.mImContributionId, "", true, isGroupChat,
                    "im", conversationType, null, isEmptyAddressSet, false);
            // Failures are returned unchanged; restoreChatItem then skips the record because the
            // id is not positive.
            if (threadId <= 0) {
                Log.e(TAG, "getOrCreateThreadId fail, threadId : " + threadId);
                return threadId;
            }
            ContentValues cv = new ContentValues();
            // session_id and sim_imsi are written only to threads that did not exist before the
            // restore, so existing threads keep their own values.
            if (!mBnrCache.isExistImThread(threadId)) {
                cv.put("session_id", sessionId);
                cv.put("sim_imsi", imThreadInfo.mSimImsi);
            }

            BnRUtils.setThreadInfoValue(cv, imThreadInfo.mImType, conversationType,
                    sessionId, imThreadInfo.mImContributionId, imThreadInfo.mSessionUri,
                    isEmptyAddressSet, mBnrCache.mRcsImSession.containsValue(sessionId));
            // From restoreChatItem the alias is never null, since a missing alias becomes an empty
            // string, so it is always written.
            String alias = imThreadInfo.mAlias;
            if (alias != null) {
                cv.put("alias", alias);
            }

            // threadId is a positive long here, so concatenating it into the where clause gives a
            // plain numeric match.
            writableDatabase.update("im_threads", cv,
                    "normal_thread_id=" + threadId, null);
        }
        return threadId;
    }

    /**
     * Normalizes the values, moves pin and mute data into mBnrCache, runs the duplicate checks and
     * inserts the row; it returns null only when the database insert fails.
     */
    private Uri insert(SQLiteDatabase db, ContentValues values) throws RecordSkipException {
        if (!values.containsKey("type")) {
            throw new RecordSkipException("no type");
        }
        Integer type = values.getAsInteger("type");
        // Only inbox (1) and sent (2) types are restored, as on backup.
        if (type != null
                && 1 != type
                && 2 != type) {
            throw new RecordSkipException("No allowed type=" + type);
        }

        // Inbox messages take seen from read; all others are forced to read and seen.
        if (type != null && type == 1) {
            Long readLong = values.getAsLong("read");
            values.put("seen", readLong);
        } else {
            values.put("read", Integer.valueOf(1));
            values.put("seen", Integer.valueOf(1));
        }

        // Missing date, and missing or zero updated_timestamp, become the current time.
        if (!values.containsKey("date")) {
            values.put("date", Long.valueOf(System.currentTimeMillis()));
        }

        Long updatedTimeStamp = values.getAsLong("updated_timestamp");
        if (!values.containsKey("updated_timestamp") ||
                (updatedTimeStamp != null && updatedTimeStamp == 0L)) {
            values.put("updated_timestamp", Long.valueOf(System.currentTimeMillis()));
        }

        long currentTime = System.currentTimeMillis();

        int reserved = 0;
        Integer reservedInteger = values.getAsInteger("reserved");
        if (values.containsKey("reserved") && reservedInteger != null) {
            reserved = reservedInteger.intValue();
        }

        Long dateLong = values.getAsLong("date");
        long date = dateLong != null ? dateLong.longValue() : 0L;
        // A reserved message whose date has already passed is no longer reserved. Example:
        // reserved=1, date=1000 gives reserved 0 and status 3.
        if (reserved > 0 && date <= currentTime) {
            values.put("reserved", Integer.valueOf(0));
            values.put("status", Integer.valueOf(3));
        }

        // pin_to_top and is_mute are thread-level values, so they are stored in mBnrCache by
        // thread id and removed before the im insert.
        if (values.containsKey("thread_id")) {
            Long threadId = values.getAsLong("thread_id");
            // Add for pin-to-top
            Integer pinValue = values.getAsInteger("pin_to_top");
            if (pinValue != null) {
                mBnrCache.mPinToTopThreads.put(threadId, pinValue);
            }
            values.remove("pin_to_top");
            Integer isMuteValue = values.getAsInteger("is_mute");
            if (isMuteValue != null) {
                mBnrCache.mIsMuteThreads.put(threadId, isMuteValue);
            }
            values.remove("is_mute");
        }

        // The candidate SMS map is cleared per item, so the closest-SMS search below only sees
        // candidates from this item's check.
        if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.clearCandidateSmsItemMap();
        }
        // Duplicate checks run after all normalization, so they compare the values that would
        // actually be inserted.
        if (BnRDuplicateChecker.isDuplicatedChatItem(db,
                new BnRDuplicateChecker.ChatItemDescription(values))) {
            throw new RecordSkipException("Duplicated item");
        }

        // With carrier server sync, a chat matching an SMS is not inserted; the SMS timestamp is
        // moved to the chat's instead.
        if (mEnableCarrierServerSync) {
            if (dateLong != null) {
                long timeStamp = dateLong.longValue();
                if (BnRDuplicateChecker.isDuplicatedChatWithSmsItem(db,
                        BnRDuplicateChecker.createSmsItemByChat(values))) {
                    Log.d(TAG, "isDuplicatedSMSItem(): duplicated!");
                    // Check the closest SMS item from the given chat timestamp
                    BnRDuplicateChecker.CandidateItem duplicateSms = BnRDuplicateChecker.findClosestSmsItem(timeStamp);
                    // Update the SMS timestamp to the chat timestamp
                    BnRDuplicateChecker.updateDuplicateMsgTimeStamp(db, duplicateSms, timeStamp);
                    // Remove the updated item from the SMS item map
                    BnRDuplicateChecker.removeDuplicateMsgInMap(duplicateSms);
                    throw new RecordSkipException("Duplicated item with SMS");
                }
            } else {
                Log.d(TAG, "insert() : date is null, skip checking duplication");
            }
        }

        // A row id of zero or less counts as failure; restoreChatItem then throws and the record
        // is logged as failed.
        long rowId = BnRUtils.insertInTransaction(db, "im", "body", values);
        if (rowId <= 0) {
            Log.e(TAG, "insert(): failed!");
            return null;
        }

        // This URI only serves as the restore key; it is built from the row id, not returned by a
        // content provider.
        Uri uri = Uri.parse("content://im/" + rowId);
        Log.d(TAG, "insert(): " + uri + " succeeded");
        return uri;
    }

    /**
     * Embedded in every backup key built by getKeyFormId.
     */
    @Override
    public String getSourceKey() {
        return "RCS_CHAT";
    }

}
