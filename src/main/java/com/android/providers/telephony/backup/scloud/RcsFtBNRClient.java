/*
 * Backs up and restores the rows of the message database's "ft" table for a cloud backup service,
 * one JSON record per row. Backup runs isBackupPrepare, addKeyAndDate and backupRecord: rows are
 * keyed by read flag, pin state and id, and each record gets the thread's IM details and a Base64
 * copy of its thumbnail file. Restore runs isRestorePrepare, restoreRecord and restoreFinished:
 * each record is validated, matched or given a thread by its chat session, has its thumbnail
 * written back to private storage and is inserted after duplicate checks. The BnrCache instance
 * carries thread details between these calls, and shared preferences track per-type state so the
 * last finishing client does the final thread updates.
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
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the common backup/restore client interface; the cloud service calls its prepare,
 * collect, record and finish hooks in order, and each group of calls relies on initialize(Context)
 * having set mContext and mOpenHelper first.
 */
public class RcsFtBNRClient implements BnrClientCommonInterface {
    // BnR Client to backup/restore RCS FT messages

    private static final String TAG = "TP/RcsFtBNRClient";

    /**
     * Only the columns needed to build a key and to run checkUnwanted, so key collection stays
     * cheap compared with the full-row query in backupRecord.
     */
    private static final String[] BACKUP_PREPARE_PROJECTION = new String[] {
            "_id", "read", "thread_id", "status",
            "updated_timestamp", "service_type", "type",
            "hidden", "sef_type" };

    /**
     * JSON field holding the thread's address list; it is written on backup and is required by
     * validateRestoreItem on restore.
     */
    private static final String RECIPIENT_ADDRESS = "recipient_address";

    /**
     * Thumbnail file name and its Base64 content travel inside the record under these two fields
     * and are removed again before column mapping on restore.
     */
    private static final String THUMBNAIL_NAME = "thumbnail_name";
    private static final String THUMBNAIL_DATA = "thumbnail_data";

    /**
     * A null projection makes the backup query return every column of the "ft" table, and
     * BnRUtils.toJSON turns all of them into the record.
     */
    private static final String[] BACKUP_PROJECTION = null;

    /**
     * Known "ft" columns; loadColumns derives the restore allow-list from this array, so a column
     * missing here is dropped by convertRecordRestoreValues.
     */
    public static final String[] FT_COLUMNS = {"_id", "thread_id", "transaction_id", "bytes_transf", "file_name",
            "file_path", "file_size", "thumbnail_path", "cancel_reason", "display_notification_status", "session_id",
            "content_type", "media_id", "seen", "read", "type", "address", "date", "date_sent", "status", "hidden",
            "locked", "reject_reason", "chat_session_id", "rcsdb_id", "delivered_timestamp", "remote_uri",
            "message_type", "user_alias", "displayed_counter", "reserved", "service_type", "sim_slot", "sim_imsi",
            "recipients", "delivered_count", "timedmsg_expiry", "secret_mode", "ext_info", "app_id", "msg_id",
            "secret_message", "favorite", "time_len", "using_mode", "updated_timestamp", "from_address", "device_name",
            "safe_message", "imdn_message_id", "sef_type"};

    // list of columns to be restored
    private static Set<String> RESTORE_COLUMNS = null;

    /**
     * Read from BnRUtils each time initialize runs; it turns on the extra MMS duplicate loading
     * and checks during restore.
     */
    private boolean mEnableCarrierServerSync = false;
    /**
     * Prefers the telephony provider's context over the one passed in, so later calls use that
     * context even when the caller's differs.
     */
    private Context mContext = null;
    private SQLiteOpenHelper mOpenHelper = null;
    /**
     * Holds old thread info from backup preparation and restored thread, pin and mute data
     * collected during restore; it lives as long as this client object.
     */
    private final BnrCache mBnrCache = new BnrCache();

    /**
     * Answers the service's init request: error code 324 while BnRUtils reports an init sync in
     * progress, success otherwise; no state is set up here.
     */
    @Override
    public void initialize(Context context, IBackupClient.ResultListener resultListener) {
        if (BnRUtils.isDoingInitSync()) {
            resultListener.onError(324);
        } else {
            resultListener.onSuccess();
        }
    }

    /**
     * Sets mContext and mOpenHelper, returning false when neither a provider context nor the given
     * context exists or the helper cannot be obtained; the carrier cursor is only opened and
     * closed, its rows are never read.
     */
    private boolean initialize(Context context) {
        mEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();
        if (context != null) {
            final Uri carrierUri = Uri.parse("content://telephony/carriers");
            Cursor cursor = context.getContentResolver().query(carrierUri, null, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (TelephonyProvider.getTelephonyProviderContext() != null) {
            mContext = TelephonyProvider.getTelephonyProviderContext();
        } else {
            mContext = context;
        }
        if (mContext == null) {
            Log.d(TAG, "initialize(): failed, context is null");
            return false;
        }

        // The same database helper as the message provider, so reads and writes here hit the live
        // message database.
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(mContext);
        if (mOpenHelper == null) {
            Log.d(TAG, "initialize(): failed, open helper is null");
            return false;
        }
        return true;
    }

    /**
     * mOpenHelper stays null until initialize succeeds, so the first call can throw
     * NullPointerException; that triggers initialize and one retry, and null is returned if either
     * step still fails.
     */
    private SQLiteDatabase getWritableDatabase(Context context) {
        try {
            return mOpenHelper.getWritableDatabase();
        } catch (NullPointerException e) {
            if (initialize(context) == false) {
                Log.d(TAG, "getWritableDatabase(): failed");
                return null;
            }
        }

        try {
            return mOpenHelper.getWritableDatabase();
        } catch (NullPointerException e) {
            Log.d(TAG, "getWritableDatabase(): failed!");
            return null;
        }
    }

    /**
     * Same lazy-initialize-then-retry pattern as getWritableDatabase, but for a readable handle.
     */
    private SQLiteDatabase getReadableDatabase(Context context) {
        try {
            return mOpenHelper.getReadableDatabase();
        } catch (NullPointerException e) {
            if (initialize(context) == false) {
                Log.d(TAG, "getReadableDatabase(): failed");
                return null;
            }
        }

        try {
            return mOpenHelper.getReadableDatabase();
        } catch (NullPointerException e) {
            Log.d(TAG, "getReadableDatabase(): failed!");
            return null;
        }
    }

    //------------------------------------------------------------------------
    // Backup methods
    //------------------------------------------------------------------------

    @Override
    public boolean isBackupPrepare(Context context) {
        // Marks the FT backup as unfinished, then loads the old IM and normal thread tables into
        // the cache; backupRecord and getKeyFormId read these maps, so this must run before them.
        Log.v(TAG, "isBackupPrepare()");
        BnRPreferences.SCloud.setBackupState(context, BnRPreferences.Type.FT, false);

        if (initialize(context) == false) {
            return false;
        }

        // Safe to use mOpenHelper directly because initialize just returned true.
        SQLiteDatabase database = mOpenHelper.getReadableDatabase();
        mBnrCache.loadOldImThreadInfo(database);
        mBnrCache.loadOldThreadInfo(database);

        return true;
    }

    /**
     * Gives the service a key and a timestamp for every eligible row so it can decide which
     * records to request; stops early when the helper reports cancellation, still returning true.
     */
    @SuppressWarnings("resource")
    @Override
    public boolean addKeyAndDate(Context context, RecordClientHelper recordClientHelper) {
        Log.v(TAG, "addKeyAndDate(): Collect keys");
        SQLiteDatabase database = getReadableDatabase(context);
        if (database == null) {
            Log.v(TAG, "addKeyAndDate(): failed!");
            return false;
        }

        int keyCount = 0;
        // service_type>0 is filtered in SQL as well as in checkUnwanted; ordering by _id makes key
        // order follow row order.
        try (Cursor cursor = database.query("ft", BACKUP_PREPARE_PROJECTION,
                "service_type>0", null, null, null, "_id")) {
            // Cancellation is checked before each row, so a cancel leaves the keys collected so
            // far in place.
            while (cursor.moveToNext() && !recordClientHelper.isCanceled()) {
                try {
                    int index;
                    index = cursor.getColumnIndex("_id");
                    // A missing column skips only this row; the loop goes on with the next one.
                    if (index < 0) {
                        continue;
                    }
                    long id = cursor.getLong(index);
                    index = cursor.getColumnIndex("read");
                    if (index < 0) {
                        continue;
                    }
                    int read = cursor.getInt(index);
                    index = cursor.getColumnIndex("thread_id");
                    if (index < 0) {
                        continue;
                    }
                    long threadId = cursor.getLong(index);
                    // The key depends on read state and pin state, so a row whose read flag or
                    // thread pin changes gets a new key and is seen by the service as a different
                    // record.
                    String key = getKeyFormId(id, read, threadId);

                    index = cursor.getColumnIndex("updated_timestamp");
                    // With no updated_timestamp column the current time is used; a stored value of
                    // 0 or less skips the row instead.
                    long date = (index < 0) ? System.currentTimeMillis() : cursor.getLong(index);
                    if (date <= 0) {
                        Log.v(TAG, "addKeyAndDate(): Skipped, timestamp is invalid");
                        continue;
                    }
                    date = BnRUtils.normalTimestamp(date);

                    if (checkUnwanted(cursor)) {
                        Log.d(TAG, "addKeyAndDate(): Skipped, " + key + " is unwanted");
                        continue;
                    }

                    recordClientHelper.addKeyAndDate(key, date);
                    keyCount++;
                } catch (Exception e) {
                    Log.e(TAG, "addKeyAndDate(): Unknown Exception : " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "addKeyAndDate(): failed!");
            throw e;
        }
        if (recordClientHelper.isCanceled()) {
            Log.d(TAG, "addKeyAndDate(): canceled");
        }
        Log.v(TAG, "addKeyAndDate(): " + keyCount + " keys collected");
        return true;
    }

    /**
     * Returns true for rows that must not be backed up: missing columns, service_type below 1,
     * status other than 3 or 10, or hidden above 0. A missing hidden column counts as visible,
     * unlike the other two columns.
     */
    private boolean checkUnwanted(Cursor cursor) {
        int index = cursor.getColumnIndex("service_type");
        if (index < 0) {
            Log.d(TAG, "checkUnwanted(): service_type not found");
            return true;
        }
        int serviceType = cursor.getInt(index);
        if (serviceType < 1) {
            Log.d(TAG, "checkUnwanted(): not allowed service_type=" + serviceType);
            return true;
        }

        index = cursor.getColumnIndex("status");
        if (index < 0) {
            Log.d(TAG, "checkUnwanted(): status not found");
            return true;
        }
        int status = cursor.getInt(index);
        if (status != 3
                && status != 10) {
            Log.d(TAG, "checkUnwanted(): not allowed status=" + status);
            return true;
        }

        index = cursor.getColumnIndex("hidden");
        if (index < 0) {
            return false;
        }
        int hidden = cursor.getInt(index);
        if (hidden > 0) {
            Log.d(TAG, "checkUnwanted(): not allowed hidden=" + hidden);
            return true;
        }
        return false;
    }

    /**
     * Loads the rows named by the requested keys and adds one JSON record per row; individual row
     * failures are logged and skipped, and the method returns true unless no database is
     * available.
     */
    @SuppressWarnings("resource")
    @Override
    public boolean backupRecord(Context context, RecordClientHelper recordClientHelper,
            ArrayList<String> keys) {
        // An empty key list ends the call at once with success, before any database access.
        if (keys.size() == 0) {
            Log.d(TAG, "backupRecord(): There's nothing to backup");
            return true;
        }
        Log.d(TAG, "backupRecord(): Start backup " + keys.size() + " records");
        BnRLogger.printBnRFileLogger("file_parsing",
                "FT", BnRLogger.LoggerMsg.getBackupStart());

        SQLiteDatabase database = getReadableDatabase(context);
        if (database == null) {
            Log.d(TAG, "backupRecord(): failed!");
            return false;
        }

        StringBuilder id = new StringBuilder();
        // Example: key "BACKUP_RCS_FT_01_-1_0000000042" gives "42"; keys whose tail is not all
        // digits are left out so only numbers reach the SQL text.
        for (String key : keys) {
            String rowId = getIdFromKey(key);
            // only numeric ids go into the selection
            if (rowId == null || !TextUtils.isDigitsOnly(rowId)) {
                continue;
            }
            id.append(rowId + ",");
        }
        // Drops the trailing comma; the max guard keeps the length at 0 when no id was added.
        id.setLength(Math.max(id.length() - 1, 0));
        String selection = "_id IN(" + id.toString() + ")";

        int recordCount = 0;
        // The cursor is opened outside the try-with-resources header and then handed to it, so it
        // is still closed when the loop exits or throws.
        Cursor cursor = database.query("ft", BACKUP_PROJECTION, selection, null, null, null,
                "_id");
        try (cursor) {
            while (cursor.moveToNext() && !recordClientHelper.isCanceled()) {
                try {
                    int index;
                    index = cursor.getColumnIndex("_id");
                    if (index < 0) {
                        throw new RecordSkipException("No id");
                    }
                    long messageId = cursor.getLong(index);
                    index = cursor.getColumnIndex("read");
                    if (index < 0) {
                        throw new RecordSkipException("No read");
                    }
                    int read = cursor.getInt(index);
                    index = cursor.getColumnIndex("thread_id");
                    if (index < 0) {
                        throw new RecordSkipException("No thread_id");
                    }
                    long threadId = cursor.getLong(index);
                    // Rebuilt with the same method used in addKeyAndDate, so the key matches the
                    // one the service asked for as long as read and pin state are unchanged.
                    String key = getKeyFormId(messageId, read, threadId);

                    index = cursor.getColumnIndex("updated_timestamp");
                    // Falls back from updated_timestamp to date and then to the current time; a
                    // non-positive result skips the record.
                    long date = (index < 0) ? 0 : cursor.getLong(index);
                    if (date == 0) {
                        index = cursor.getColumnIndex("date");
                        date = (index < 0) ? System.currentTimeMillis() : cursor.getLong(index);
                    }
                    if (date <= 0) {
                        throw new RecordSkipException("Timestamp is invalid");
                    }
                    date = BnRUtils.normalTimestamp(date);

                    // Full row as JSON, with the thumbnail file embedded when the row has a
                    // thumbnail_path column.
                    JSONObject jsonObj = buildBackupData(cursor);

                    index = cursor.getColumnIndex("thread_id");
                    if (index >= 0) {
                        long oldThreadId = cursor.getLong(index);
                        index = cursor.getColumnIndex("chat_session_id");
                        String sessionId = (index < 0) ? null : cursor.getString(index);

                        // IM thread info is preferred; a normal thread entry is converted to IM
                        // form first, and a thread in neither map leaves the record without thread
                        // fields.
                        ImThreadInfo imInfo = mBnrCache.mOldImThreadTableInfo.get(oldThreadId);
                        ThreadInfo info = mBnrCache.mOldThreadTableInfo.get(oldThreadId);
                        if (imInfo != null) {
                            setThreadInfoData(imInfo, sessionId, jsonObj);
                        } else if (info != null) {
                            ImThreadInfo tmpImInfo = BnRUtils.makeImThreadInfo(info);
                            setThreadInfoData(tmpImInfo, sessionId, jsonObj);
                        }
                    }
                    String data = jsonObj.toString();

                    recordClientHelper.addRecord(key, data, date);
                    recordCount++;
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
        if (recordClientHelper.isCanceled()) {
            Log.d(TAG, "backupRecord(): backup canceled");
        }
        Log.d(TAG, "backupRecord(): " + recordCount + " records are backed up");
        BnRLogger.printBnRFileLogger("file_parsing",
                "FT", BnRLogger.LoggerMsg.getBackupCount(recordCount));
        return true;
    }

    /**
     * Adds the thread-level fields restore needs to rebuild or find the thread: IM type, alias,
     * address list, pin, mute and conversation type; the last three are stored as strings.
     */
    private void setThreadInfoData(ImThreadInfo imInfo, String chatSessionId, JSONObject jsonObj)
            throws JSONException {
        jsonObj.put("im_type", imInfo.mImType);
        jsonObj.put("alias", imInfo.mAlias);

        JSONArray jsonAddress = new JSONArray();
        Iterator<String> iterator = imInfo.mAddressList.iterator();
        while (iterator.hasNext()) {
            jsonAddress.put(iterator.next());
        }
        jsonObj.put(RECIPIENT_ADDRESS, jsonAddress);
        jsonObj.put("pin_to_top", Integer.toString(imInfo.mPinToTop));
        jsonObj.put("is_mute", Integer.toString(imInfo.mIsMute));
        jsonObj.put("conversation_type", Integer.toString(imInfo.mConversationType));

        // BnRUtils adds further conversation fields tied to the chat session id, which may be null
        // when the row has no chat_session_id column.
        BnRUtils.setRcsConversationInfo(jsonObj, imInfo, chatSessionId);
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
     * Marks FT backup as finished whatever the outcome; when every backup type is done, a
     * notification is shown if some items exceeded the maximum size and that counter is reset to
     * 0.
     */
    private void backupFinished(Context context, boolean success) {
        Log.d(TAG, "backupFinished(): isSuccess=" + success);
        BnRPreferences.SCloud.setBackupState(context, BnRPreferences.Type.FT, true);

        // Ensures mContext is set, since the notification needs it even if this object was not
        // prepared for backup.
        initialize(context);

        boolean allTasksFinished = BnRPreferences.SCloud.isAllBackupFinished(context);
        int exceedMaxSizeCount = BnRPreferences.SCloud.getMmxCountExceedMaxSize(context);
        Log.d(TAG, "backupFinished(): allTasksFinished=" + allTasksFinished
                + ", sExceedMaxSizeCount=" + exceedMaxSizeCount);
        if (allTasksFinished && exceedMaxSizeCount > 0) {
            BnRUtils.showExceedNotification(mContext, exceedMaxSizeCount);
        }

        if (allTasksFinished) {
            BnRLogger.printBnRFileLogger("file_parsing",
                    BnRLogger.LoggerMsg.getAllBackupFinished());
            BnRPreferences.SCloud.setMmxCountExceedMaxSize(context, 0);
        }
    }

    /**
     * Builds "BACKUP_RCS_FT_<read>_<pin>_<id>"; for read=1, no IM thread in the cache (pin -1) and
     * id 42 it gives "BACKUP_RCS_FT_01_-1_0000000042". Locale.US keeps the digits ASCII.
     */
    private String getKeyFormId(long messageId, int read, long threadId) {
        String key = "BACKUP_" + getSourceKey() + "_%02d_%02d_%010d";
        ImThreadInfo imInfo = mBnrCache.mOldImThreadTableInfo.get(threadId);
        int pinToTop = (imInfo != null) ? imInfo.mPinToTop : -1;
        key = String.format(Locale.US, key, read, pinToTop, messageId);
        return key;
    }

    /**
     * Takes the text after the last underscore and strips leading zeros; the lookahead keeps one
     * digit, so "0000000000" becomes "0" and not an empty string. Null or a key without an
     * underscore yields null.
     */
    private String getIdFromKey(String key) {
        if (key == null) {
            return null;
        }
        final String KEY_SEPARATOR = "_";
        int index = key.lastIndexOf(KEY_SEPARATOR);
        if (index == -1) {
            return null;
        }
        String id = key.substring(index + KEY_SEPARATOR.length());
        id = id.replaceFirst("^0+(?!$)", ""); // leading zeros are removed
        return id;
    }

    /**
     * Converts the row and removes _id so a restore cannot reuse the old row id; ftId is kept only
     * for logging.
     */
    private JSONObject buildBackupData(Cursor cursor) throws RecordSkipException, JSONException {
        // build record data
        int index = cursor.getColumnIndex("_id");
        if (index < 0) {
            throw new RecordSkipException("No id");
        }
        Long ftId = cursor.getLong(index);
        JSONObject jsonObj = BnRUtils.toJSON(cursor);
        jsonObj.remove("_id"); // remove useless ones

        // The device path is removed from the record and replaced by the file's name and content,
        // since the path has no meaning on the target device.
        if (jsonObj.has("thumbnail_path")) {
            String thumbnailPath = jsonObj.getString("thumbnail_path");
            jsonObj.remove("thumbnail_path");

            // build attached file data (thumbnail)
            buildThumbnailBackupData(ftId, thumbnailPath, jsonObj);
        }
        return jsonObj;
    }

    /**
     * Reads the whole file in 1024-byte chunks into memory and stores it Base64-encoded; on a read
     * or JSON error only a log is written, so the record goes out without thumbnail fields.
     */
    private void buildThumbnailBackupData(Long ftId, String path, JSONObject jsonObj) {
        // build thumbnail data
        String fileName;
        int index = path.lastIndexOf("/");
        // Example: "/data/x/ft_files/a.jpg" gives "a.jpg"; a path without a slash is used whole.
        fileName = (index < 0) ? path : path.substring(index + 1);

        try (InputStream inputStream = new FileInputStream(new File(path))) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            byte[] data = new byte[1024];
            int length = inputStream.read(data);
            while (length >= 0) {
                buffer.write(data, 0, length);
                length = inputStream.read(data);
            }
            buffer.flush();
            String encodedData = Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT);
            jsonObj.put(THUMBNAIL_NAME, fileName);
            jsonObj.put(THUMBNAIL_DATA, encodedData);
        } catch (IOException | JSONException e) {
            Log.d(TAG, "buildThumbnailBackupData(): Write file error, ftId=" + ftId
                    + ", thumbnailPath=" + path);
        }
    }

    //------------------------------------------------------------------------
    // Restore methods
    //------------------------------------------------------------------------

    @Override
    public boolean isRestorePrepare(Context context, Bundle bundle) {
        // Resets the FT restore count and state, records the backup service's process id, then
        // loads the allow-list and the caches that duplicate checks and thread matching rely on in
        // restoreRecord.
        Log.d(TAG, "isRestorePrepare()");
        final BnRPreferences.Type type = BnRPreferences.Type.FT;

        BnRPreferences.SCloud.putRestoreCount(context, type, 0);
        BnRPreferences.SCloud.setRestoreState(context, type, false);
        BnRPreferences.SCloud.setPid(context, BnRUtils.getRunningPid(context, "com.samsung.android.scloud"));

        if (!initialize(context)) {
            return false;
        }

        loadColumns();
        SQLiteDatabase database = getReadableDatabase(context);
        BnRDuplicateChecker.initDuplicateChecker(mEnableCarrierServerSync);
        // Existing rows are loaded up front so isDuplicatedFtItem can detect records that are
        // already on the device.
        BnRDuplicateChecker.loadExistingFtItems(database);
        // Mute values from an earlier restore are dropped so only this run's values are applied at
        // the end.
        mBnrCache.mIsMuteThreads.clear();
        mBnrCache.loadExistThreadImTableInfo(context);
        mBnrCache.loadRcsImSession(context);
        // MMS ids are only needed when restored items can clash with MMS, either through carrier
        // server sync or the restoreAsMms path.
        if (mEnableCarrierServerSync || MessageFeature.isAmPreloaded(context)) {
            // load Mmx table also
            BnRDuplicateChecker.loadExistingMmsMidItems(database);
        }
        if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
            // load local sessions map
            BnRDuplicateChecker.initFtSessionIdThreadIdMap();
        }
        BnRUtils.notifyChangeRestoreState(context, "com.samsung.android.scloud");
        return true;
    }

    /**
     * Lazily fills RESTORE_COLUMNS: all FT columns except _id, using_mode and safe_message, plus
     * thread and extra fields. pin_to_top and is_mute are included only so insert can move them
     * into the cache and remove them.
     */
    private static void loadColumns() {
        if (RESTORE_COLUMNS == null) {
            RESTORE_COLUMNS = new ArraySet<String>();
            RESTORE_COLUMNS.addAll(Arrays.asList(FT_COLUMNS));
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
            RESTORE_COLUMNS.add("collage_ref_id");
            RESTORE_COLUMNS.add("collage_total_num");
            RESTORE_COLUMNS.add("collage_seq_num");
            RESTORE_COLUMNS.add("collage_bundle_status");
            RESTORE_COLUMNS.add("collage_msg_status");
        }
    }

    /**
     * Reads records until the reader is exhausted or cancelled, adding the new row's URI as the
     * key on success and null on a skip or failure so the service can match results to records.
     */
    @Override
    public boolean restoreRecord(Context context, RecordReader recordReader, long fileLength,
            RecordClientHelper recordClientHelper) {
        Log.d(TAG, "restoreRecord(): Start restore " + fileLength + " records");
        BnRLogger.printBnRFileLogger("file_parsing",
                "FT", BnRLogger.LoggerMsg.getRestoreStart(null));

        SQLiteDatabase database = getWritableDatabase(context);
        if (database == null) {
            Log.d(TAG, "restoreRecord(): failed!");
            return false;
        }

        int restoreCount = 0;
        // Maps chat session id to thread id for this call only, so records of one session resolve
        // their thread once.
        HashMap<String, Long> restoredSessionHashMap = new HashMap<>();
        // Calling identity is cleared for the inserts and thread work and restored in finally,
        // even when an exception escapes the loop.
        long origToken = Binder.clearCallingIdentity();
        try {
            LongSparseLongArray restoredAsMmsMap = new LongSparseLongArray();
            while (recordReader.hasNext() && !recordClientHelper.isCanceled()) {
                try {
                    JSONObject jsonObj = recordReader.getJSONObject();
                    validateRestoreItem(jsonObj);

                    // Validation runs first, so skipped records never touch the database or the
                    // caches.
                    String key = restoreFtItem(database, mContext, jsonObj, restoredSessionHashMap);
                    recordClientHelper.addKey(key);

                    // The record is also stored as MMS; restoredAsMmsMap is shared across records
                    // of this call.
                    if (MessageFeature.isAmPreloaded(mContext)) {
                        jsonObj.put("creator", "com.samsung.android.scloud");
                        RcsMmsConvertUtil.restoreAsMms(mContext, database, jsonObj, RcsType.FT,
                                restoredAsMmsMap, mBnrCache.mRestoredThreads);
                    }
                    restoreCount++;
                } catch (RecordSkipException e) {
                    Log.d(TAG, "restoreRecord(): Skipped, " + e.getMessage());
                    recordClientHelper.addKey(null);
                } catch (Exception ex) {
                    Log.e(TAG, "restoreRecord(): insertion failed", ex);
                    recordClientHelper.addKey(null);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "restoreRecord(): insertion failed", ex);
            throw ex;
        } finally {
            Binder.restoreCallingIdentity(origToken);
        }

        // Saves the collected thread data for the FT type, so it is kept even when this call was
        // cancelled.
        BnRPreferences.SCloud.putThreadInfo(context, BnRPreferences.Type.FT, mBnrCache);

        if (recordClientHelper.isCanceled()) {
            Log.d(TAG, "restoreRecord(): restore canceled");
        }
        final BnRPreferences.Type type = BnRPreferences.Type.FT;
        // The count is stored, not returned; restoreFinished reads it back to log and report.
        BnRPreferences.SCloud.putRestoreCount(context, type, restoreCount);
        Log.d(TAG, "restoreRecord(): " + restoreCount + " records restored");
        return true;
    }

    @Override
    public void restoreCompleted(Context context, ArrayList<String> keys) {
        restoreFinished(context, true, null);
    }

    @Override
    public void restoreFailed(Context context, ArrayList<String> keys) {
        restoreFinished(context, false, null);
    }

    @Override
    public void restoreCompleted(Context context, ArrayList<String> keys,
                                 ThreadUpdateListener listener) {
        restoreFinished(context, true, listener);
    }

    @Override
    public void restoreFailed(Context context, ArrayList<String> keys,
                              ThreadUpdateListener listener) {
        restoreFinished(context, false, listener);
    }

    /**
     * Marks FT restore done and runs the follow-up work: IM/FT session and thread updates once
     * both chat and FT restores are finished and something was restored, then global cleanup and
     * thread updates once every restore type has finished.
     */
    private void restoreFinished(Context context, boolean success,
                                 final ThreadUpdateListener listener) {
        final BnRPreferences.Type type = BnRPreferences.Type.FT;
        int inserted = BnRPreferences.SCloud.getRestoreCount(context, type);
        Log.i(TAG, "restoreFinished(): inserted=" + inserted + ", isSucceed=" + success);
        BnRLogger.printBnRFileLogger("file_parsing",
                "FT", BnRLogger.LoggerMsg.getRestoreCount(inserted));

        BnRPreferences.SCloud.setRestoreState(context, type, true);
        // Runs on every finish, success or failure, using mContext from the last initialize.
        BnRUtils.updateCollageTotalNum(mContext);
        SQLiteDatabase db = getWritableDatabase(context);

        // Resets a flag in BnRUtils so its FT column check runs again on the next restore.
        BnRUtils.isCheckedFTCols = false;

        boolean allTasksFinished = BnRPreferences.SCloud.isAllRestoreFinished(context);
        int totalRestoreCount = BnRPreferences.SCloud.getTotalRestoreCount(context);
        Log.d(TAG, "restoreFinished(): allTasksFinished=" + allTasksFinished
                + ", totalRestored=" + totalRestoreCount);

        // IM and FT threads depend on each other, so their update waits until both types report
        // finished.
        boolean doImFtUpdate =
                BnRPreferences.SCloud.isRestoreFinished(context, BnRPreferences.Type.CHAT) &&
                BnRPreferences.SCloud.isRestoreFinished(context, type);
        if (doImFtUpdate && (totalRestoreCount > 0)) {
            // Threads whose session id matches an existing local session are merged, and the
            // affected thread ids are saved for later processing.
            if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
                // update local group counterpart for duplicated sessionId
                Map<Pair<String, Long>, Pair<String, Long>> sessionIdThreadIdMap =
                        BnRDuplicateChecker.getSessionIdThreadIdMap();
                Log.d(TAG, "duplicated session map size : " + sessionIdThreadIdMap.size());
                ArrayList<Long> tmpThreadIdList =
                        BnRUtils.updateImFtSessions(context, sessionIdThreadIdMap, false);
                Log.d(TAG, "updated rcs threadLis size : " + tmpThreadIdList.size());
                BnRPreferences.SCloud.putUpdateSessionThreadList(context, tmpThreadIdList);
            }

            BnRUtils.updateRcsThreads(db);
        }

        // Only the last client to finish clears shared counters, the pid and the duplicate maps,
        // so clients still running keep their data.
        if (allTasksFinished) {
            BnRLogger.printBnRFileLogger("file_parsing",
                    BnRLogger.LoggerMsg.getAllRestoreFinished(totalRestoreCount));

            BnRPreferences.SCloud.putRestoreCount(context, 0);
            BnRPreferences.SCloud.setPid(context, BnRPreferences.INVALID_PID);
            BnRDuplicateChecker.clearAllItemsMap();
            BnRUtils.notifyChangeRestoreState(context, "com.samsung.android.scloud");

            // once all clients have finished restoring, update the restored threads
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
     * Skips records that cannot be placed or are not wanted: no chat_session_id or
     * recipient_address, hidden above 0, a non-empty from_address, or a status other than 3 or 10.
     */
    private void validateRestoreItem(JSONObject jsonObj) throws Exception {
        if (jsonObj.has("chat_session_id") == false) {
            throw new RecordSkipException("no chat_session_id");
        }
        if (jsonObj.has(RECIPIENT_ADDRESS) == false) {
            throw new RecordSkipException("no recipient_address");
        }
        if (jsonObj.has("hidden") && jsonObj.getInt("hidden") > 0) {
            throw new RecordSkipException("hidden");
        }
        if (jsonObj.has("from_address")) {
            String fromAddr = jsonObj.getString("from_address");
            if (!TextUtils.isEmpty(fromAddr)) {
                throw new RecordSkipException("Jansky virtual line message");
            }
        }
        if (jsonObj.has("status") == false) {
            throw new RecordSkipException("no status");
        }
        int status = jsonObj.getInt("status");
        if (3 != status && 10 != status) {
            throw new RecordSkipException("No allowed status=" + status);
        }
    }

    /**
     * Finds or creates the record's thread, writes back its thumbnail, and inserts the row,
     * returning the new row URI; a non-positive thread id skips the record.
     */
    private String restoreFtItem(SQLiteDatabase database, Context context,
            JSONObject jsonObject, Map<String, Long> restoredSessionHashMap) throws Exception {
        // Column mapping happens before restoreFtFile, so the file_name and thumbnail_path it
        // writes back into the JSON do not reach these values; thumbnail_path is set directly
        // below.
        ContentValues values = convertRecordRestoreValues(jsonObject);
        String chatSessionId = jsonObject.getString("chat_session_id");
        Long threadId;

        if (restoredSessionHashMap.containsKey(chatSessionId)) {
            threadId = restoredSessionHashMap.get(chatSessionId);
        } else {
            ImThreadInfo imThreadInfo = new ImThreadInfo();

            // im_type is required; getInt throws for a record without it, and restoreRecord counts
            // that as a failed record.
            imThreadInfo.mImType = jsonObject.getInt("im_type");

            if (jsonObject.has("alias")) {
                imThreadInfo.mAlias = jsonObject.getString("alias");
            } else {
                imThreadInfo.mAlias = "";
            }

            if (jsonObject.has("conversation_type")) {
                imThreadInfo.mConversationType = jsonObject.getInt("conversation_type");
            } else {
                imThreadInfo.mConversationType = 0;
            }
            // A conversation type of 0 with IM type 2 or 3 is treated as type 2.
            if (imThreadInfo.mConversationType == 0 &&
                    (imThreadInfo.mImType == 2 ||
                    imThreadInfo.mImType == 3)) {
                imThreadInfo.mConversationType = 2;
            }
            imThreadInfo.mAddressList.clear();

            JSONArray jsonAddr = jsonObject.getJSONArray(RECIPIENT_ADDRESS);
            for (int i = 0; i < jsonAddr.length(); i++) {
                imThreadInfo.mAddressList.add(jsonAddr.getString(i));
            }

            try {
                // When the stored address list is empty and the chat is not an open group, the
                // row's "address" field is split on ';', e.g. "a;b" becomes two recipients.
                if ((imThreadInfo.mAddressList.size() == 0)
                        && !BnRUtils.isOpenGroupChat(imThreadInfo.mConversationType)) {
                    String addr = jsonObject.getString("address");
                    if (!TextUtils.isEmpty(addr)) {
                        Log.d(TAG, "restoreFtItem() RECIPIENT_ADDRESS is empty, use " +
                                "address field in ft table, sessionId = " + chatSessionId);
                        List<String> recipients2 = Arrays.asList(addr.split(";"));
                        imThreadInfo.mAddressList.addAll(recipients2);
                    }
                }
            } catch (Exception e) {
                // Any failure here leaves the address list empty instead of half-filled.
                imThreadInfo.mAddressList.clear();
                Log.d(TAG, "restoreFtItem() e = " + e.getMessage());
            }

            if (jsonObject.has("sim_imsi")) {
                imThreadInfo.mSimImsi = jsonObject.getString("sim_imsi");
            }
            if (jsonObject.has("im_conversation_id")) {
                imThreadInfo.mImConversationId =
                        jsonObject.getString("im_conversation_id");
            }
            if (jsonObject.has("im_contribution_id")) {
                imThreadInfo.mImContributionId = jsonObject.getString("im_contribution_id");
            }
            if (jsonObject.has("session_uri")) {
                imThreadInfo.mSessionUri = jsonObject.getString("session_uri");
            }

            threadId = getThreadIdBySessionId(database, context, chatSessionId, imThreadInfo);
            // An empty session id is not cached, so each such record looks up its thread again.
            if (!TextUtils.isEmpty(chatSessionId)) {
                restoredSessionHashMap.put(chatSessionId, threadId);
            }
        }
        if (threadId != null && threadId <= 0) {
            throw new RecordSkipException("invalid thread id=" + threadId);
        }
        if (threadId != null) {
            // Every thread that received a record is remembered for the final thread update in
            // restoreFinished.
            mBnrCache.mRestoredThreads.add(threadId);
            Log.d(TAG, "restoreFtItem(): threadId=" + threadId);
        }
        values.put("thread_id", threadId);
        // Null when the record has no thumbnail or its name would leave the private directory.
        values.put("thumbnail_path", restoreFtFile(context, jsonObject));
        values.put("creator", "com.samsung.android.scloud");
        Uri uri = insert(database, values);

        if (uri == null) {
            throw new Exception("insertion fail");
        }
        return uri.toString();
    }

    /**
     * Copies only allow-listed keys, keeping Integer, String, Float, Boolean and Long values;
     * other value types, such as arrays or doubles, are logged and dropped.
     */
    private ContentValues convertRecordRestoreValues(JSONObject jsonObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            // source_id is skipped as well as _id so a restored row gets a fresh local id.
            if (key.equals("_id") || key.equals("source_id")) {
                // don't restore id
                continue;
            }
            if (RESTORE_COLUMNS.contains(key)) {
                if (value instanceof Integer) {
                    contentValues.put(key, Integer.parseInt(value.toString()));
                } else if (value instanceof String) {
                    contentValues.put(key, value.toString());
                } else if (value instanceof Float) {
                    contentValues.put(key, (Float) value);
                } else if (value instanceof Boolean) {
                    contentValues.put(key, (Boolean) value);
                } else if (value instanceof Long) {
                    contentValues.put(key, (Long) value);
                } else {
                    Log.i(TAG, "convertDataToContentValues(): value type is unknown");
                }
            }
        }
        return contentValues;
    }

    /**
     * Returns an existing or new thread id for the session. Open group chats without a session id
     * are matched by address, others by session_id in im_threads; if neither finds a thread one is
     * created and its IM row is updated. Returns -1 or less on failure.
     */
    private long getThreadIdBySessionId(SQLiteDatabase db, Context context, String chatSessionId,
            ImThreadInfo imThreadInfo) {
        boolean isNewThread = false;
        long threadId = -1;
        int conversationType = imThreadInfo.mConversationType;

        if (BnRUtils.isOpenGroupChat(conversationType) && TextUtils.isEmpty(chatSessionId)) {
            threadId = BnRUtils.queryImThreadIdEmptySessionId(context,
                    imThreadInfo.mAddressList, imThreadInfo.mImType,
                    imThreadInfo.mConversationType, imThreadInfo.mSimImsi);
            // No thread for these addresses is the case passed on to getOrCreateThreadId as a new
            // thread.
            if (threadId <= 0) {
                isNewThread = true;
            }
        } else if (!TextUtils.isEmpty(chatSessionId)) {
            String sessionIdWhereClause = "session_id=?";
            try (Cursor cursor = db.query("im_threads", new String[]{ "normal_thread_id" },
                    sessionIdWhereClause, new String[]{ chatSessionId }, null, null, null)) {
                // Only the first matching im_threads row is used when several share a session id.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int column = cursor.getColumnIndexOrThrow("normal_thread_id");
                    threadId = cursor.getLong(column);
                }
            } catch (Exception e) {
                Log.i(TAG, "sessionInsert(): im_thread query error");
            }
        }
        if (threadId <= 0) {
            boolean isAdded = false;
            // An open group with no addresses gets one empty-string placeholder, and isAdded tells
            // the helpers it is not a real recipient.
            if ((imThreadInfo.mAddressList.size() < 1) &&
                    BnRUtils.isOpenGroupChat(conversationType)) {
                imThreadInfo.mAddressList.add("");
                isAdded = true;
            }

            threadId = BnRUtils.getOrCreateThreadId(context, imThreadInfo.mAddressList,
                    chatSessionId, imThreadInfo.mSimImsi, imThreadInfo.mImConversationId,
                    imThreadInfo.mImContributionId, "", true, isNewThread, "im",
                    conversationType, null, isAdded, false);

            // A non-positive id is returned unchanged, and the caller skips the record.
            if (threadId <= 0) {
                Log.e(TAG, "getOrCreateThreadId fail, threadId : " + threadId);
                return threadId;
            }
            ContentValues values = new ContentValues();
            // session_id and sim_imsi are written only for threads not already known from before
            // the restore, so existing threads keep their own values.
            if (!mBnrCache.isExistImThread(threadId)) {
                values.put("session_id", chatSessionId);
                values.put("sim_imsi", imThreadInfo.mSimImsi);
            }
            BnRUtils.setThreadInfoValue(values, imThreadInfo.mImType,
                    conversationType, chatSessionId,
                    imThreadInfo.mImContributionId, imThreadInfo.mSessionUri, isAdded,
                    mBnrCache.mRcsImSession.containsValue(chatSessionId));

            String alias = imThreadInfo.mAlias;
            if (alias != null) {
                values.put("alias", alias);
            }
            // threadId is a long from getOrCreateThreadId, so it is concatenated straight into the
            // where clause.
            db.update("im_threads", values,
                    "normal_thread_id=" + threadId, null);
        }
        return threadId;
    }

    /**
     * Writes the decoded thumbnail into the app-private "ft_files" directory and returns its path;
     * the thumbnail fields are removed from the JSON so they are not carried further.
     */
    private String restoreFtFile(Context context, JSONObject jsonObject) throws Exception {
        if (jsonObject.has(THUMBNAIL_NAME) && jsonObject.has(THUMBNAIL_DATA)) {
            String fileName = jsonObject.getString(THUMBNAIL_NAME);
            String data = jsonObject.getString(THUMBNAIL_DATA);
            Log.d(TAG, "restoreFtFile(): fileName=" + fileName + ", encodedData.length()="
                    + data.length());
            jsonObject.remove(THUMBNAIL_NAME);
            jsonObject.remove(THUMBNAIL_DATA);

            File ftDir = context.getDir("ft_files", Context.MODE_PRIVATE);
            String path = ftDir.getPath() + "/" + fileName;
            Log.d(TAG, "restoreFtFile(): destPath=" + path);

            File destFile = new File(path);
            // Rejects names that resolve outside ftDir, such as "../x", before any file is opened.
            if (!isInsideDirectory(ftDir, destFile)) {
                Log.d(TAG, "restoreFtFile(): skipped, file name is not allowed");
                return null;
            }

            // A write or decode failure is only logged; the path is still returned and stored.
            try (OutputStream outputStream = new FileOutputStream(destFile)) {
                byte[] decodedData = Base64.decode(data, Base64.DEFAULT);
                outputStream.write(decodedData);
            } catch (Exception e) {
                Log.e(TAG, "restoreFtFile(): failed", e);
            }
            jsonObject.put("file_name", fileName);
            jsonObject.put("thumbnail_path", path);
            return path;
        }
        Log.d(TAG, "restoreFtFile(): skipped, unknown ft file");
        return null;
    }

    /**
     * The separator appended to the base path stops a sibling such as ".../ft_files2/x" from
     * matching ".../ft_files"; both sides are canonical, so ".." and links are resolved first.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Normalizes values before the row goes in: read/seen rules, status 10, default timestamps and
     * reserved state. Moves pin and mute into the cache, and throws RecordSkipException for
     * duplicates; returns null when the insert yields no row.
     */
    private Uri insert(SQLiteDatabase db, ContentValues values) throws RecordSkipException {
        Long type = values.getAsLong("type");
        // For type 1, seen follows the restored read value; every other type is stored as read and
        // seen.
        if (type != null && type == 1L) {
            values.put("seen", values.getAsLong("read"));
        } else {
            values.put("read", 1); // set read
            values.put("seen", 1); // set seen
        }
        values.put("status", 10);

        if (!values.containsKey("date")) { // if date is missing, then put System time
            values.put("date", System.currentTimeMillis());
        }
        Long timestamp = values.getAsLong("updated_timestamp");
        // Covers both a missing key and a stored 0; other values, even negative ones, are kept.
        if (!values.containsKey("updated_timestamp") ||
                (timestamp != null && timestamp == 0)) {
            // if updated_timestamp is missing or 0, then put System time
            values.put("updated_timestamp", System.currentTimeMillis());
        }

        long currentTime = System.currentTimeMillis();
        Integer reserved = values.getAsInteger("reserved");
        int reservedValue = reserved != null ? reserved : 0;
        Long sendTime = values.getAsLong("date");
        long sendTimeValue = sendTime != null ? sendTime : 0;

        // Example: reserved=1 with a date already in the past becomes reserved=0, so a scheduled
        // message whose time has passed is stored as sent.
        if (reservedValue > 0 && sendTimeValue <= currentTime) {
            values.put("reserved", 0); // change schedule reserved message to sent message
        }

        Long threadId = null;
        if (values.containsKey("thread_id")) {
            threadId = values.getAsLong("thread_id");
            Integer pinToTop = values.getAsInteger("pin_to_top");
            if (pinToTop != null) {
                mBnrCache.mPinToTopThreads.put(threadId, pinToTop);
            }
            // pin_to_top and is_mute are thread-level values; they are removed so the insert does
            // not see columns the "ft" table lacks, and are applied to threads in restoreFinished.
            values.remove("pin_to_top");

            Integer isMute = values.getAsInteger("is_mute");
            if (isMute != null) {
                mBnrCache.mIsMuteThreads.put(threadId, isMute);
            }
            values.remove("is_mute");
        }

        // Built after all normalization so duplicate matching uses the same values that would be
        // inserted.
        BnRDuplicateChecker.FtItemDescription item = new BnRDuplicateChecker.FtItemDescription(values);
        if (BnRDuplicateChecker.isDuplicatedFtItem(db, item)) {
            throw new RecordSkipException("Duplicated item");
        }

        if (mEnableCarrierServerSync && BnRDuplicateChecker.isDuplicateRcsWithMmsItem(db,
                values.containsKey("imdn_message_id") ?
                        values.getAsString("imdn_message_id") : "")) {
            throw new RecordSkipException("Duplicated item with MMS");
        }

        // "body" is passed as the null-column-hack name used when values are empty.
        long rowId = BnRUtils.insertInTransaction(db, "ft", "body", values);
        if (rowId <= 0) {
            Log.e(TAG, "insert(): failed!");
            return null;
        }

        Uri uri = Uri.parse("content://ft/" + rowId);
        Log.d(TAG, "insert(): " + uri + " succeeded");
        return uri;
    }

    @Override
    public String getSourceKey() {
        return "RCS_FT";
    }
}
