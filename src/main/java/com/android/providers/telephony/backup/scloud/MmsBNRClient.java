/*
 * Backs up MMS messages from the telephony database as JSON records and restores such records into
 * the pdu, addr, part and words tables. Backup runs isBackupPrepare, addKeyAndDate, backupRecord
 * and then backupCompleted or backupFailed. Each record holds a pdu row, its addr rows, its part
 * rows, the thread's group addresses and each part file's bytes in Base64, stored under the file's
 * PART_ name. Restore runs isRestorePrepare, restoreRecord and then restoreCompleted or
 * restoreFailed. It maps each backed-up thread to a local one, inserts the pdu row and then its
 * addresses and parts, and writes attachment bytes back through the new part's content URI.
 * Restore uses fields that only isRestorePrepare fills (restore columns, existing-item index,
 * transaction ids, period), so that call must come first.
 */
package com.android.providers.telephony.backup.scloud;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.FileUtils;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.providers.telephony.MmsProvider;
import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.MmsSmsProvider;
import com.android.providers.telephony.TelephonyProvider;
import com.android.providers.telephony.backup.common.BackupThreadInfo;
import com.android.providers.telephony.backup.common.BnRDuplicateChecker;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.BnRPreferences;
import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.exception.RecordSkipException;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.backup.utils.MmsBnRUtil;
import com.android.providers.telephony.backup.utils.PinToTopUtil;
import com.android.providers.telephony.seccommon.MessageFeature;
import com.google.android.mms.ContentType;
import com.google.android.mms.util.DownloadDrmHelper;
import com.samsung.android.scloud.oem.lib.LOG;
import com.samsung.android.scloud.oem.lib.backup.IBackupClient;
import com.samsung.android.scloud.oem.lib.backup.record.IRecordClient;
import com.samsung.android.scloud.oem.lib.backup.record.RecordClientHelper;
import com.samsung.android.scloud.oem.lib.backup.record.RecordReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mime4j.decoder.DecoderUtil;

/**
 * Backup and restore share one instance's fields, such as mCallerPkg, mContext, mOpenHelper and
 * mBnrCache. Each prepare call resets or reloads the fields its direction needs before the record
 * calls read them.
 */
public class MmsBNRClient implements IRecordClient, BnrClientCommonInterface {
    /**
     * Holds only what key building and checkUnwanted read, so key collection does not load whole
     * pdu rows; backupRecord loads whole rows with BACKUP_PROJECTION.
     */
    private static final String[] BACKUP_PREPARE_PROJECTION;
    private static final String[] BACKUP_PROJECTION;
    /**
     * Holds the columns that feed RecordDescription, both when loadExistingItems indexes existing
     * rows and when checkDuplication rereads one candidate row.
     */
    private static final String[] DUPLICATION_CHECK_PROJECTION;
    private static final String TAG = "TP/MmsBNRClient";
    /**
     * These flags are copied from feature settings each time initialize(Context) runs. They are
     * static because the static nested RecordDescription reads mEnableOpBackupSync to choose its
     * key format.
     */
    private static boolean mEnableCarrierServerSync = false;
    private static boolean mEnableMmsTransactionCustomize4Korea = false;
    private static boolean mEnableOMA13NameEncoding = false;
    private static boolean mEnableOpBackupSync = false;
    /**
     * During backup it supplies per-thread info (pin-to-top, classification, mute, group
     * addresses). During restore it maps backed-up thread ids to local ones and collects the
     * thread sets that restoreFinished applies.
     */
    private final BnrCache mBnrCache;
    private String mCallerPkg;
    private Context mContext;
    /**
     * Counts records dropped for size or serialization failure in buildBackupData. It is reset in
     * isBackupPrepare and written to preferences at the end of every backupRecord call, even when
     * that call throws.
     */
    private int mExceedMaxSizeCount;
    /**
     * Groups existing pdu row ids by RecordDescription hash. Different rows can share a hash, so
     * isDuplicatedItem rechecks each id in a bucket with checkDuplication before it calls a record
     * a duplicate.
     */
    private Map<Integer, List<Long>> mItemsMap;
    /**
     * Holds an inclusive [from, to] window on the restored date column, or null, which restores
     * every date.
     */
    private long[] mMsgPeriod;
    private SQLiteOpenHelper mOpenHelper;
    private Set<String> mRestoreColumns;
    private String mSavePath;
    /**
     * Holds the transaction ids of existing rows, trimmed the same way
     * findAdditionalDuplicatedItem trims the incoming one, so both sides compare the same form.
     */
    private List<String> mTransactionIdList;

    /**
     * Turns a message's date, box, transaction id and message id into an int hash used as the
     * mItemsMap key. The raw fields are kept so checkDuplication can compare them one by one after
     * a hash match.
     */
    private static class RecordDescription {
        public String date;
        private int mHashCode;
        public String messageBox;
        public String messageId;
        public String transactionId;

        /**
         * A missing reserved value counts as 0. A new random key is allowed only when the caller
         * asks for one and reserved is 0, so a row with reserved above 0 always gets the
         * deterministic key.
         */
        RecordDescription(ContentValues cv, boolean regenerateId) {
            String date = cv.getAsString("date");
            String msgBox = cv.getAsString("msg_box");
            String trId = cv.getAsString("tr_id");
            String mId = cv.getAsString("m_id");
            Integer reserved = cv.getAsInteger("reserved");
            if (reserved == null) {
                reserved = 0;
            }
            initialize(date, msgBox, trId, mId, regenerateId && reserved == 0);
        }

        RecordDescription(String date, String msgBox, String trId, String mId, boolean regenerateId) {
            initialize(date, msgBox, trId, mId, regenerateId);
        }

        /**
         * The hash comes from a joined string. For example, date "1500", box "2", trId "T1" and no
         * m_id give "1500%%2%%T1". With m_id "M9" and operator sync on, the string is just "M9";
         * with operator sync off it is "M9%%1500%%2%%T1". A null field is appended as the text
         * "null". With no m_id, operator sync on and regeneration asked for, a random UUID is
         * used, so no existing bucket can match.
         */
        private void initialize(String date, String msgBox, String trId, String mId, boolean regenerateId) {
            this.date = date;
            this.messageBox = msgBox;
            this.transactionId = trId;
            this.messageId = mId;
            StringBuilder str = new StringBuilder();
            if (mId == null) {
                if (!MmsBNRClient.mEnableOpBackupSync || !regenerateId) {
                    str.append(date);
                    str.append("%%");
                    str.append(msgBox);
                    str.append("%%");
                    str.append(trId);
                } else {
                    str.append(UUID.randomUUID().toString());
                }
            } else if (MmsBNRClient.mEnableOpBackupSync) {
                str.append(mId);
            } else {
                str.append(mId);
                str.append("%%");
                str.append(date);
                str.append("%%");
                str.append(msgBox);
                str.append("%%");
                str.append(trId);
            }
            this.mHashCode = str.toString().hashCode();
        }

        /**
         * Only this int is used, as the map key; instances themselves are never put in a
         * collection.
         */
        public int hashCode() {
            return this.mHashCode;
        }
    }

    static {
        String[] strArr = new String[7];
        strArr[0] = "_id";
        strArr[1] = "read";
        strArr[2] = Telephony.BaseMmsColumns.THREAD_ID;
        strArr[3] = Telephony.TextBasedSmsColumns.DATE;
        strArr[4] = Telephony.BaseMmsColumns.MESSAGE_BOX;
        strArr[5] = Telephony.BaseMmsColumns.MESSAGE_TYPE;
        strArr[6] = "using_mode";
        BACKUP_PREPARE_PROJECTION = strArr;
        // null selects all columns
        BACKUP_PROJECTION = null;
        strArr = new String[6];
        strArr[0] = "_id";
        strArr[1] = Telephony.TextBasedSmsColumns.DATE;
        strArr[2] = Telephony.BaseMmsColumns.MESSAGE_BOX;
        strArr[3] = "tr_id";
        strArr[4] = Telephony.Mms.MESSAGE_ID;
        strArr[5] = "reserved";
        DUPLICATION_CHECK_PROJECTION = strArr;
    }

    /**
     * All context, helper and restore state stay null until initialize(Context) and the prepare
     * calls fill them; only the cache is built here.
     */
    public MmsBNRClient() {
        this.mRestoreColumns = null;
        this.mExceedMaxSizeCount = 0;
        this.mContext = null;
        this.mOpenHelper = null;
        this.mItemsMap = null;
        this.mSavePath = null;
        this.mCallerPkg = null;
        this.mMsgPeriod = null;
        this.mTransactionIdList = null;
        this.mBnrCache = new BnrCache();
    }

    /**
     * Only reports readiness: it sends error 324 while BnRUtils reports an initial sync in
     * progress, and success otherwise. The database helper is loaded later by the prepare calls.
     */
    public void initialize(Context context, IBackupClient.ResultListener listener) {
        if (BnRUtils.isDoingInitSync()) {
            listener.onError(324);
        } else {
            listener.onSuccess();
        }
    }

    /**
     * Reloads the feature flags, then picks a context: the telephony provider's context when it
     * has one, otherwise the given one. It returns true only when a context and a database helper
     * are both present, and the database getters use it as their retry step.
     */
    private boolean initialize(Context context) {
        mEnableOMA13NameEncoding = MessageFeature.SEC_TP_ENABLE_OMA13_NAME_ENCODING;
        mEnableMmsTransactionCustomize4Korea = MessageFeature.SEC_TP_TRANSACTION_CUSTOMIZE_KOREA;
        mEnableOpBackupSync = BnRUtils.getEnableOpBackupSync();
        mEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();
        if (context != null) {
            // The carriers query result is never read; the cursor is only closed.
            Uri uri = Uri.parse("content://telephony/carriers");
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (TelephonyProvider.getTelephonyProviderContext() != null) {
            this.mContext = TelephonyProvider.getTelephonyProviderContext();
        } else {
            this.mContext = context;
        }
        if (this.mContext == null) {
            Log.d(TAG, "initialize(): failed, context is null");
            return false;
        }
        this.mOpenHelper = MmsSmsDatabaseHelper.getInstance(this.mContext);
        if (this.mOpenHelper != null) {
            return true;
        }
        Log.d(TAG, "initialize(): failed, open helper is null");
        return false;
    }

    /**
     * A NullPointerException here means mOpenHelper is not set yet. Initialization is tried once
     * and the helper asked again. Callers must handle null, which is returned when either step
     * fails.
     */
    private SQLiteDatabase getWritableDatabase(Context context) {
        try {
            return this.mOpenHelper.getWritableDatabase();
        } catch (NullPointerException e) {
            if (!initialize(context)) {
                Log.d(TAG, "getWritableDatabase(): failed");
                return null;
            }
            try {
                return this.mOpenHelper.getWritableDatabase();
            } catch (NullPointerException e2) {
                Log.d(TAG, "getWritableDatabase(): failed!");
                return null;
            }
        }
    }

    /**
     * Follows the same lazy-initialize-and-retry steps as getWritableDatabase, but for a readable
     * handle.
     */
    private SQLiteDatabase getReadableDatabase(Context context) {
        try {
            return this.mOpenHelper.getReadableDatabase();
        } catch (NullPointerException e) {
            if (!initialize(context)) {
                Log.d(TAG, "getReadableDatabase(): failed");
                return null;
            }
            try {
                return this.mOpenHelper.getReadableDatabase();
            } catch (NullPointerException e2) {
                Log.d(TAG, "getReadableDatabase(): failed!");
                return null;
            }
        }
    }

    /**
     * Marks MMS backup as not finished, clears the oversize counter and loads thread info that
     * getKeyFormId and the JSON builders read. It fixes the caller package to the default cloud
     * value, which turns on the size limits in buildBackupData and buildPartAttachBackupData.
     */
    public boolean isBackupPrepare(Context context) {
        Log.v(TAG, "isBackupPrepare()");
        BnRPreferences.SCloud.setBackupState(context, BnRPreferences.Type.MMS, false);
        this.mExceedMaxSizeCount = 0;
        if (!initialize(context)) {
            return false;
        }
        this.mBnrCache.loadBackupThreads(getReadableDatabase(context));
        this.mCallerPkg = "com.samsung.android.scloud";
        return true;
    }

    /**
     * Lists a key and a normalized timestamp for each eligible row without building any payload. A
     * failure on one row is logged and the loop moves on; a failure of the query itself is logged
     * and rethrown. It returns true even when the run is canceled part way.
     */
    public boolean addKeyAndDate(Context context, RecordClientHelper helper) {
        Log.v(TAG, "addKeyAndDate(): Collect keys");
        SQLiteDatabase db = getReadableDatabase(context);
        int backupCount = 0;
        if (db == null) {
            Log.v(TAG, "addKeyAndDate(): failed!");
            return false;
        }
        // In SQL, a NULL secret_mode makes "secret_mode!=1" unknown, so such rows are left out
        // along with secret rows. Ordering by _id keeps key order stable.
        try (Cursor c = db.query("pdu", BACKUP_PREPARE_PROJECTION, "secret_mode!=1", null, null, null, "_id")) {
            while (c.moveToNext()) {
                if (helper.isCanceled()) {
                    break;
                }
                try {
                    int backupId = c.getColumnIndexOrThrow("_id");
                    int backupRead = c.getColumnIndexOrThrow("read");
                    int backupThid = c.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID);
                    if (backupId >= 0 && backupRead >= 0 && backupThid >= 0) {
                        String key = getKeyFormId(c.getLong(backupId), c.getInt(backupRead), c.getLong(backupThid));
                        int backupDate = c.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.DATE);
                        // A zero or negative date skips the row instead of being normalized.
                        long timestamp = backupDate < 0 ? System.currentTimeMillis() : c.getLong(backupDate);
                        if (timestamp > 0) {
                            timestamp = BnRUtils.normalTimestamp(timestamp);
                            // Filtered rows never get a key, so backupRecord is never asked for
                            // them; buildMmsBackupData still repeats the box and type checks for
                            // each row it builds.
                            if (checkUnwanted(c)) {
                                Log.d(TAG, "addKeyAndDate(): Skipped, " + key + " is unwanted");
                            } else {
                                helper.addKeyAndDate(key, timestamp);
                                backupCount++;
                            }
                        } else {
                            Log.v(TAG, "addKeyAndDate(): Skipped, timestamp is invalid");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "addKeyAndDate(): Unknown Exception : " + e.getMessage());
                }
            }
        } catch (Exception e2) {
            Log.d(TAG, "addKeyAndDate(): failed!");
            throw e2;
        }
        if (helper.isCanceled()) {
            Log.d(TAG, "addKeyAndDate(): canceled");
        }
        Log.v(TAG, "addKeyAndDate(): " + backupCount + " keys collected");
        return true;
    }

    /**
     * Returns true when a row must not be backed up. That covers an empty id, a message box other
     * than inbox (1) or sent (2), m_type 130 or 135, and, when two-phone backup is not supported,
     * a using_mode of 10.
     */
    private boolean checkUnwanted(Cursor c) {
        int backupId = c.getColumnIndexOrThrow("_id");
        if (backupId < 0) {
            Log.v(TAG, "checkUnwanted(): id not found");
            return true;
        } else if (TextUtils.isEmpty(c.getString(backupId))) {
            Log.v(TAG, "checkUnwanted(): Mms id is empty");
            return true;
        } else {
            backupId = c.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_BOX);
            if (backupId < 0) {
                Log.v(TAG, "checkUnwanted(): msg_box not found");
                return true;
            } else if (1 == c.getInt(backupId) || 2 == c.getInt(backupId)) {
                int backupType = c.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_TYPE);
                if (backupType < 0) {
                    Log.v(TAG, "checkUnwanted(): m_type not found");
                    return true;
                } else if (130 == c.getInt(backupType) || 135 == c.getInt(backupType)) {
                    Log.v(TAG, "checkUnwanted(): Not allowed m_type=" + c.getInt(backupType));
                    return true;
                } else if (BnRUtils.isSupportTwoPhoneBnR()) {
                    return false;
                } else {
                    backupType = c.getColumnIndexOrThrow("using_mode");
                    if (backupType < 0 || c.getInt(backupType) != 10) {
                        return false;
                    }
                    Log.d(TAG, "checkUnwanted(): TwoPhone messages are not allowed");
                    return true;
                }
            } else {
                Log.v(TAG, "checkUnwanted(): Not allowed msg_box=" + c.getInt(backupId));
                return true;
            }
        }
    }

    /**
     * Turns the requested keys back into pdu ids, loads those rows in one query and adds one JSON
     * record per row. The record's key is rebuilt with getKeyFormId, so it uses the same format as
     * the keys from addKeyAndDate. An empty key list returns true without opening the database.
     */
    public boolean backupRecord(Context context, RecordClientHelper helper, ArrayList<String> backupKeys) {
        if (backupKeys.size() == 0) {
            Log.d(TAG, "backupRecord(): There's nothing to backup");
            return true;
        }
        Log.d(TAG, "backupRecord(): Start backup " + backupKeys.size() + " records");
        BnRLogger.printBnRFileLogger("file_parsing", "MMS", BnRLogger.LoggerMsg.getBackupStart());
        SQLiteDatabase db = getReadableDatabase(context);
        if (db == null) {
            Log.d(TAG, "backupRecord(): failed!");
            return false;
        }
        // For example, the keys "BACKUP_MMS_01_-1_0000000042" and "BACKUP_MMS_00_01_0000000043"
        // yield "42,43,". Keys whose tail is not all digits are left out, so only numbers reach
        // the IN clause.
        StringBuilder backupIdBuilder = new StringBuilder();
        for (String key : backupKeys) {
            String id = getIdFromKey(key);
            // only numeric ids go into the IN clause
            if (id != null && TextUtils.isDigitsOnly(id)) {
                backupIdBuilder.append(id);
                backupIdBuilder.append(",");
            }
        }
        // Drops the trailing comma; Math.max keeps the length at 0 when nothing was appended.
        backupIdBuilder.setLength(Math.max(backupIdBuilder.length() - 1, 0));
        int backupCount = 0;
        // The secret_mode filter is applied again here, so a row that became secret after key
        // collection returns no data.
        try (Cursor c = db.query("pdu", BACKUP_PROJECTION, "secret_mode!=1 AND _id IN(" + backupIdBuilder.toString() + ")", null, null, null, "_id")) {
            while (c.moveToNext()) {
                if (helper.isCanceled()) {
                    break;
                }
                try {
                    int backupId = c.getColumnIndexOrThrow("_id");
                    if (backupId < 0) {
                        throw new RecordSkipException("No id");
                    }
                    int backupRead = c.getColumnIndexOrThrow("read");
                    if (backupRead < 0) {
                        throw new RecordSkipException("No read");
                    }
                    int backupThid = c.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID);
                    if (backupThid < 0) {
                        throw new RecordSkipException("No thread_id");
                    }
                    // The key is built from the row as it is now, so a change to read or pin state
                    // since addKeyAndDate gives a different key string.
                    String key = getKeyFormId(c.getLong(backupId), c.getInt(backupRead), c.getLong(backupThid));
                    int backupDate = c.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.DATE);
                    long timestamp = backupDate < 0 ? System.currentTimeMillis() : c.getLong(backupDate);
                    if (timestamp > 0) {
                        long normalTimestamp = BnRUtils.normalTimestamp(timestamp);
                        helper.addRecord(key, buildBackupData(db, c), normalTimestamp);
                        backupCount++;
                        Log.d(TAG, "backupRecord(): key=" + key);
                    } else {
                        throw new RecordSkipException("Timestamp is invalid");
                    }
                } catch (RecordSkipException e) {
                    Log.d(TAG, "backupRecord(): Skipped, " + e.getMessage());
                } catch (JSONException e2) {
                    Log.d(TAG, "backupRecord(): Json failed, " + e2.getMessage());
                } catch (Exception e3) {
                    Log.e(TAG, "backupRecord(): Unknown Exception, " + e3.getMessage());
                }
            }
        } catch (Exception e4) {
            Log.e(TAG, "backupRecord(): failed!", e4);
            throw e4;
        } finally {
            BnRPreferences.SCloud.setMmxCountExceedMaxSize(context, this.mExceedMaxSizeCount);
        }
        if (helper.isCanceled()) {
            Log.d(TAG, "backupRecord(): backup canceled");
        }
        Log.d(TAG, "backupRecord(): " + backupCount + " records are backed up");
        BnRLogger.printBnRFileLogger("file_parsing", "MMS", BnRLogger.LoggerMsg.getBackupCount(backupCount));
        return true;
    }

    public void backupCompleted(Context context) {
        backupFinished(context, true);
    }

    public void backupFailed(Context context) {
        backupFinished(context, false);
    }

    /**
     * Marks MMS backup as finished whether it succeeded or not, and calls initialize again so
     * mContext is set for the notification. The oversize notification and the counter reset to 0
     * happen only once BnRPreferences reports that all backup tasks are finished.
     */
    private void backupFinished(Context context, boolean isSucceed) {
        Log.d(TAG, "backupFinished(): isSuccess=" + isSucceed);
        BnRPreferences.SCloud.setBackupState(context, BnRPreferences.Type.MMS, true);
        initialize(context);
        boolean isAllTasksFinished = BnRPreferences.SCloud.isAllBackupFinished(context);
        int sExceedMaxSizeCount = BnRPreferences.SCloud.getMmxCountExceedMaxSize(context);
        Log.d(TAG, "backupFinished(): allTasksFinished=" + isAllTasksFinished + ", sExceedMaxSizeCount=" + sExceedMaxSizeCount);
        if (isAllTasksFinished && sExceedMaxSizeCount > 0) {
            BnRUtils.showExceedNotification(this.mContext, sExceedMaxSizeCount);
        }
        if (isAllTasksFinished) {
            BnRLogger.printBnRFileLogger("file_parsing", BnRLogger.LoggerMsg.getAllBackupFinished());
            BnRPreferences.SCloud.setMmxCountExceedMaxSize(context, 0);
        }
    }

    /**
     * For example, read 1, a thread with no cached info and id 42 give
     * "BACKUP_MMS_01_-1_0000000042": the pin value falls back to -1, and %02d prints it as "-1".
     * Read and pin state are part of the key, so getIdFromKey uses only the text after the last
     * underscore.
     */
    private String getKeyFormId(long backupId, int backupRead, long backupThid) {
        String keyFormat = "BACKUP_" + getSourceKey() + "_%02d_%02d_%010d";
        BackupThreadInfo threadInfo = this.mBnrCache.mBackupThreadInfoMap.get(backupThid);
        return String.format(Locale.US, keyFormat, new Object[]{Integer.valueOf(backupRead), Integer.valueOf(threadInfo != null ? threadInfo.mPinToTop : -1), Long.valueOf(backupId)});
    }

    /**
     * Takes the text after the last underscore and strips leading zeros. The lookahead keeps one
     * zero, so "0000000042" becomes "42" and "0000000000" becomes "0". It returns null for a null
     * key or a key with no underscore.
     */
    private String getIdFromKey(String key) {
        if (key == null) {
            return null;
        }
        int start = key.lastIndexOf("_");
        if (start == -1) {
            return null;
        }
        return key.substring(start + 1).replaceFirst("^0+(?!$)", "");
    }

    /**
     * The order matters: buildMmsBackupData checks the row and returns its id, which the addr and
     * part queries then use. Each size or serialization failure adds one to mExceedMaxSizeCount
     * before the record is skipped. The length limit of 20971520 counts characters of the JSON
     * text and applies only when the caller is the default cloud package.
     */
    private String buildBackupData(SQLiteDatabase db, Cursor mm) throws RecordSkipException, JSONException {
        JSONObject data = new JSONObject();
        String mmsId = buildMmsBackupData(mm, data);
        buildAddrBackupData(db, mmsId, data);
        buildGroupBackData(mm, data);
        if (!buildPartBackupData(db, mmsId, data)) {
            this.mExceedMaxSizeCount++;
            throw new RecordSkipException("buildBackupData(): failed!");
        }
        String msg;
        try {
            msg = data.toString();
        } catch (Exception | Error e) {
            this.mExceedMaxSizeCount++;
            Log.e(TAG, "buildBackupData(): data.toString failed! : " + e.getMessage());
            throw new RecordSkipException("buildBackupData(): failed!");
        }
        if ("com.samsung.android.scloud".equals(this.mCallerPkg) && msg.length() > 20971520) {
            this.mExceedMaxSizeCount++;
            throw new RecordSkipException("Mms data exceed max size, size=" + msg.length() + ", max=20971520");
        }
        return msg;
    }

    /**
     * Checks the row again (non-empty id, box 1 or 2, m_type not 130 or 135), then copies every
     * column with BnRUtils.toJSON. It adds the thread's classification, pin-to-top and mute values
     * as strings, the original id as source_id, and transaction_id 0, and returns the id for the
     * addr and part queries.
     */
    private String buildMmsBackupData(Cursor mm, JSONObject data) throws RecordSkipException, JSONException {
        int backupId = mm.getColumnIndexOrThrow("_id");
        if (backupId >= 0) {
            String id = mm.getString(backupId);
            if (TextUtils.isEmpty(id)) {
                throw new RecordSkipException("Mms id is empty");
            }
            int backupBox = mm.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_BOX);
            if (backupBox >= 0) {
                if (1 != mm.getInt(backupBox) && 2 != mm.getInt(backupBox)) {
                    throw new RecordSkipException("Not allowed msg_box=" + mm.getInt(backupBox));
                }
                int backupType = mm.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_TYPE);
                if (backupType >= 0) {
                    if (130 == mm.getInt(backupType) || 135 == mm.getInt(backupType)) {
                        throw new RecordSkipException("Not allowed m_type=" + mm.getInt(backupType));
                    }
                    JSONObject mmsObj = BnRUtils.toJSON(mm);
                    // Without a thread_id column there is no thread to look up, so the record is
                    // skipped instead of being saved without thread extras.
                    if (mm.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID) < 0) {
                        throw new RecordSkipException("No thread_id");
                    }
                    BackupThreadInfo threadInfo = this.mBnrCache.mBackupThreadInfoMap.get(Long.valueOf(mm.getLong(mm.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID))));
                    // With no cached thread info, the three thread keys are left out; on restore,
                    // insertMms then records no classification, pin or mute value for that thread.
                    if (threadInfo != null) {
                        mmsObj.put("thread_classification", Integer.toString(threadInfo.mClassification));
                        mmsObj.put("pin_to_top", Integer.toString(threadInfo.mPinToTop));
                        mmsObj.put("is_mute", Integer.toString(threadInfo.mIsMute));
                    }
                    mmsObj.put("source_id", id);
                    mmsObj.put("transaction_id", 0);
                    data.put("MMS", mmsObj);
                    return id;
                }
                throw new RecordSkipException("Mms m_type index not found");
            }
            throw new RecordSkipException("Mms msg_box index not found");
        }
        throw new RecordSkipException("Mms id index not found");
    }

    /**
     * Saves every addr row of the message as an ADDRESS array entry with transaction_id 0 added.
     * Rows that convert to an empty object are dropped, and an empty array is still written when
     * the message has no addresses.
     */
    private void buildAddrBackupData(SQLiteDatabase db, String mmsId, JSONObject data) throws JSONException {
        JSONArray addrs = new JSONArray();
        try (Cursor addr = db.query("addr", null, "msg_id=" + mmsId, null, null, null, null)) {
            while (addr.moveToNext()) {
                JSONObject object = BnRUtils.toJSON(addr);
                if (object.length() > 0) {
                    object.put("transaction_id", 0);
                    addrs.put(object);
                }
            }
            data.put("ADDRESS", addrs);
        } catch (Exception e) {
            Log.e(TAG, "buildAddrBackupData(): failed!");
            throw e;
        }
    }

    /**
     * Every non-empty part row goes into PART, even when its file is skipped. DataValue gets only
     * the attachment objects that were read. It returns false only when a part file is over the
     * size limit; query or JSON failures are logged and rethrown.
     */
    private boolean buildPartBackupData(SQLiteDatabase db, String mmsId, JSONObject data) throws JSONException {
        JSONArray parts = new JSONArray();
        JSONArray dataValues = new JSONArray();
        try (Cursor part = db.query("part", null, "mid=" + mmsId, null, null, null, null)) {
            while (part.moveToNext()) {
                JSONObject object = BnRUtils.toJSON(part);
                if (object.length() > 0) {
                    parts.put(object);
                    try {
                        object = buildPartAttachBackupData(part);
                    } catch (RecordSkipException e) {
                        Log.d(TAG, "buildPartBackupData(): " + e.getMessage());
                        return false;
                    }
                    if (object != null && object.length() > 0) {
                        dataValues.put(object);
                    }
                }
            }
            data.put("PART", parts);
            data.put("DataValue", dataValues);
            return true;
        } catch (Exception e2) {
            Log.e(TAG, "buildPartBackupData(): failed!");
            throw e2;
        }
    }

    /**
     * Returns a one-entry object that maps the file's PART_ name to its Base64 bytes. For example,
     * _data "/data/x/app_parts/PART_123_photo.jpg" gives the key "PART_123_photo.jpg". It returns
     * null for a part with no _data, a path without "PART_", a file outside the parts directory,
     * or a read error. The whole file is held in memory while it is encoded.
     */
    private JSONObject buildPartAttachBackupData(Cursor part) throws RecordSkipException {
        int backupId = part.getColumnIndexOrThrow("_id");
        if (backupId < 0) {
            return null;
        }
        long id = part.getLong(backupId);
        int backupData = part.getColumnIndexOrThrow("_data");
        if (backupData < 0) {
            return null;
        }
        String path = part.getString(backupData);
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        int startIndex = path.indexOf("PART_");
        if (startIndex < 0) {
            return null;
        }
        String name = path.substring(startIndex);
        File dataFile = new File(path);
        if (!isInPartsDir(dataFile)) {
            Log.d(TAG, "buildPartAttachBackupData(): skipped, part file is outside parts dir, partId=" + id);
            return null;
        }
        // The size check runs only for the default cloud caller and only when the file exists. A
        // missing file then fails to open, and the IOException handler returns null.
        if ("com.samsung.android.scloud".equals(this.mCallerPkg) && dataFile.exists() && dataFile.length() > 20971520L) {
            throw new RecordSkipException("Mms data file exceed max size, size=" + dataFile.length() + ", max=20971520");
        }
        try (InputStream inputStream = new FileInputStream(dataFile)) {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            for (int read = inputStream.read(buff); read >= 0; read = inputStream.read(buff)) {
                byteOutputStream.write(buff, 0, read);
            }
            byteOutputStream.flush();
            JSONObject object = new JSONObject();
            // Flag 0 is Base64.DEFAULT, which the restore side decodes with the same flag.
            object.put(name, Base64.encodeToString(byteOutputStream.toByteArray(), 0));
            return object;
        } catch (IOException e) {
            Log.d(TAG, "buildPartAttachBackupData(): Write file error, partId=" + id + ", fileName=" + name);
            return null;
        } catch (JSONException e2) {
            Log.d(TAG, "buildPartAttachBackupData(): Write file error, partId=" + id + ", fileName=" + name);
            return null;
        }
    }

    /**
     * Canonical paths resolve ".." parts and symbolic links before the prefix test. The trailing
     * separator stops a sibling such as ".../app_parts2/x" from matching ".../app_parts". Any
     * IOException counts as outside, so the file is skipped.
     */
    private boolean isInPartsDir(File file) {
        try {
            String base = this.mContext.getDir("parts", 0).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes GROUP_ADDR from the cached thread's address set. On restore, getRecipients prefers
     * this list to ADDRESS whenever it is non-empty. A missing thread leaves the key out, and a
     * JSON failure is only logged.
     */
    private void buildGroupBackData(Cursor mm, JSONObject data) {
        int backupThid = mm.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID);
        if (backupThid >= 0) {
            BackupThreadInfo threadInfo = this.mBnrCache.mBackupThreadInfoMap.get(Long.valueOf(mm.getLong(backupThid)));
            if (threadInfo != null) {
                JSONArray groupArr = new JSONArray();
                for (String addr : threadInfo.mAddressSet) {
                    groupArr.put(addr);
                }
                try {
                    data.put("GROUP_ADDR", groupArr);
                    return;
                } catch (JSONException e) {
                    Log.d(TAG, "buildGroupBackData(): failed!");
                    return;
                }
            }
            Log.d(TAG, "buildGroupBackData(): threadInfo is null");
        }
    }

    /**
     * Resets the MMS restore count and state, then builds everything restoreRecord relies on:
     * restore columns, the existing-item index, transaction ids, FT ids when carrier sync is on,
     * the cleared mute set and the IMSI-to-subscription map. Bundle values are optional: savePath,
     * callerPkg and a msgPeriod of at least two values.
     */
    public boolean isRestorePrepare(Context context, Bundle bundle) {
        Log.d(TAG, "isRestorePrepare()");
        BnRPreferences.SCloud.putRestoreCount(context, BnRPreferences.Type.MMS, 0);
        BnRPreferences.SCloud.setRestoreState(context, BnRPreferences.Type.MMS, false);
        if (!initialize(context)) {
            return false;
        }
        loadColumns();
        this.mItemsMap = new HashMap<>();
        this.mTransactionIdList = new ArrayList<>();
        loadExistingItems(context);
        if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.loadExistingFtImdnIdItems(getReadableDatabase(context));
        }
        this.mBnrCache.mIsMuteThreads.clear();
        this.mBnrCache.loadSubscriberIdMap(context);
        if (bundle != null) {
            this.mSavePath = bundle.getString("savePath");
            if (bundle.containsKey("callerPkg")) {
                this.mCallerPkg = bundle.getString("callerPkg");
            }
            // An array shorter than two turns period filtering off; a longer one uses only its
            // first two values as from and to.
            if (bundle.containsKey("msgPeriod")) {
                long[] period = bundle.getLongArray("msgPeriod");
                if (period != null) {
                    if (period.length < 2) {
                        this.mMsgPeriod = null;
                    } else {
                        this.mMsgPeriod = new long[]{period[0], period[1]};
                    }
                }
            }
        }
        // With no caller package in the bundle or left from an earlier run, the default cloud
        // package is used, and that also turns on the backup size limits.
        if (this.mCallerPkg == null) {
            this.mCallerPkg = "com.samsung.android.scloud";
        }
        if ("com.samsung.android.scloud".equals(this.mCallerPkg)) {
            BnRPreferences.SCloud.setPid(context, BnRUtils.getRunningPid(context, "com.samsung.android.scloud"));
        }
        BnRUtils.notifyChangeRestoreState(context, this.mCallerPkg);
        return true;
    }

    /**
     * Built once per instance. The three thread keys are added so convertMmsRestoreValues keeps
     * them; insertMms moves them into mBnrCache and removes them before the pdu insert.
     */
    private void loadColumns() {
        if (this.mRestoreColumns == null) {
            this.mRestoreColumns = MmsBnRUtil.getRestorePduColumns();
            this.mRestoreColumns.add("thread_classification");
            this.mRestoreColumns.add("pin_to_top");
            this.mRestoreColumns.add("is_mute");
        }
    }

    /**
     * Indexes every pdu row, secret ones included, by RecordDescription with regeneration off, and
     * also collects their transaction ids. An exception stops indexing and is only logged, so the
     * index can be partial; a null database leaves it empty.
     */
    private void loadExistingItems(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        if (db == null) {
            Log.i(TAG, "loadExistingItems(): failed!");
            return;
        }
        try (Cursor c = db.query("pdu", DUPLICATION_CHECK_PROJECTION, null, null, null, null, null)) {
            while (c.moveToNext()) {
                Long id = Long.valueOf(c.getLong(c.getColumnIndexOrThrow("_id")));
                String date = c.getString(c.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.DATE));
                String msgBox = c.getString(c.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_BOX));
                String trId = c.getString(c.getColumnIndexOrThrow("tr_id"));
                String msgId = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.MESSAGE_ID));
                loadExistingItem(id, date, msgBox, trId, msgId);
                if (!TextUtils.isEmpty(trId)) {
                    List<String> list = this.mTransactionIdList;
                    // With operator sync on, the first two characters are cut when there are more
                    // than three: "AB1234" becomes "1234", while "ABC" stays whole.
                    // findAdditionalDuplicatedItem trims the same way.
                    if (mEnableOpBackupSync && trId.length() > 3) {
                        trId = trId.substring(2);
                    }
                    list.add(trId);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "loadExistingItems(): failed!");
        }
    }

    /**
     * Adds the row id to the bucket for its hash, creating the list on first use, so rows that
     * collide on a hash are all kept.
     */
    private void loadExistingItem(Long id, String date, String msgBox, String trId, String msgId) {
        RecordDescription rcdDes = new RecordDescription(date, msgBox, trId, msgId, false);
        if (!this.mItemsMap.containsKey(Integer.valueOf(rcdDes.hashCode()))) {
            this.mItemsMap.put(Integer.valueOf(rcdDes.hashCode()), new ArrayList<>());
        }
        this.mItemsMap.get(Integer.valueOf(rcdDes.hashCode())).add(id);
    }

    public boolean restoreRecord(Context context, RecordReader reader, long recordSize, RecordClientHelper helper) {
        Log.d(TAG, "restoreRecord(): Start restore " + recordSize + " records");
        BnRLogger.printBnRFileLogger("file_parsing", "MMS", BnRLogger.LoggerMsg.getRestoreStart(this.mCallerPkg));
        SQLiteDatabase db = getWritableDatabase(context);
        if (db == null) {
            Log.d(TAG, "restoreRecord(): failed!");
            return false;
        }
        int insertedCount = 0;
        // Provider calls made during restore, such as getOrCreateThreadId and openOutputStream on
        // part URIs, run with this process's identity; the finally block puts the caller's
        // identity back.
        long pid = Binder.clearCallingIdentity();
        try {
            while (reader.hasNext()) {
                if (helper.isCanceled()) {
                    break;
                }
                try {
                    JSONObject object = reader.getJSONObject();
                    // Backup always writes MMS, ADDRESS, PART and DataValue. An object with fewer
                    // than three top-level keys ends the whole read loop, not only this record.
                    if (object.length() < 3) {
                        break;
                    }
                    helper.addKey(restoreMmsItem(db, this.mContext, object, this.mCallerPkg));
                    insertedCount++;
                } catch (RecordSkipException e) {
                    Log.d(TAG, "restoreRecord(): Skipped, " + e.getMessage());
                    helper.addKey(null);
                } catch (Exception e2) {
                    Log.e(TAG, "restoreRecord(): insertion failed", e2);
                    helper.addKey(null);
                }
            }
            BnRPreferences.SCloud.putThreadInfo(context, BnRPreferences.Type.MMS, this.mBnrCache);
        } catch (Exception e3) {
            Log.e(TAG, "restoreRecord(): insertion failed", e3);
            throw e3;
        } finally {
            Binder.restoreCallingIdentity(pid);
        }
        if (helper.isCanceled()) {
            Log.d(TAG, "restoreRecord(): restore canceled");
        }
        BnRPreferences.SCloud.putRestoreCount(context, BnRPreferences.Type.MMS, insertedCount);
        Log.d(TAG, "restoreRecord(): " + insertedCount + " records restored");
        return true;
    }

    public void restoreCompleted(Context context, ArrayList<String> arrayList) {
        restoreFinished(context, true, null);
    }

    public void restoreFailed(Context context, ArrayList<String> arrayList) {
        restoreFinished(context, false, null);
    }

    public void restoreCompleted(Context context, ArrayList<String> arrayList, ThreadUpdateListener listener) {
        restoreFinished(context, true, listener);
    }

    public void restoreFailed(Context context, ArrayList<String> arrayList, ThreadUpdateListener listener) {
        restoreFinished(context, false, listener);
    }

    /**
     * The per-type steps always run: count logging and marking MMS restore as finished. The
     * thread-wide steps run only once all restore tasks are finished: they clear counters and the
     * pid, then apply classification and mute, update restored threads through the listener, apply
     * pin-to-top and send change notifications.
     */
    private void restoreFinished(Context context, boolean isSucceed, ThreadUpdateListener listener) {
        int inserted = BnRPreferences.SCloud.getRestoreCount(context, BnRPreferences.Type.MMS);
        Log.i(TAG, "restoreFinished(): inserted=" + inserted + ", isSucceed=" + isSucceed);
        BnRLogger.printBnRFileLogger("file_parsing", "MMS", BnRLogger.LoggerMsg.getRestoreCount(inserted));
        BnRPreferences.SCloud.setRestoreState(context, BnRPreferences.Type.MMS, true);
        SQLiteDatabase db = getWritableDatabase(context);
        boolean isAllTasksFinished = BnRPreferences.SCloud.isAllRestoreFinished(context);
        int totalRestored = BnRPreferences.SCloud.getTotalRestoreCount(context);
        Log.d(TAG, "restoreFinished(): allTasksFinished=" + isAllTasksFinished + ", totalRestored=" + totalRestored);
        if (isAllTasksFinished) {
            BnRLogger.printBnRFileLogger("file_parsing", BnRLogger.LoggerMsg.getAllRestoreFinished(totalRestored));
            BnRPreferences.SCloud.putRestoreCount(context, 0);
            BnRPreferences.SCloud.setPid(context, BnRPreferences.INVALID_PID);
            BnRDuplicateChecker.clearAllItemsMap();
            BnRUtils.notifyChangeRestoreState(context, this.mCallerPkg);
            BnRUtils.restoreClassificationThreads(context, db);
            BnRUtils.restoreIsMuteThreads(context, db);
            Log.i(TAG, "restoreFinished(): updateRestoredThreads");
            BnRUtils.updateRestoredThreads(context, db, listener);
            Log.i(TAG, "restoreFinished(): updateRestoredThreads finished");
            PinToTopUtil.updatePinToTopThreads(this.mContext, db);
            BnRUtils.notifyChange(this.mContext);
            if ("com.samsung.android.scloud".equals(this.mCallerPkg)) {
                BnRUtils.restoreFinish(this.mContext, "file_parsing", this.mCallerPkg);
            }
        }
    }

    /**
     * Runs the whole insert for one record. A period, m_type or secret_mode rejection throws
     * RecordSkipException, and a failed pdu or part insert throws a plain Exception; restoreRecord
     * reports a null key for both. On success it returns the new pdu URI.
     */
    private String restoreMmsItem(SQLiteDatabase db, Context context, JSONObject item, String callerPkg) throws Exception {
        JSONObject mmsObj = item.getJSONObject("MMS");
        JSONArray addrArr = item.getJSONArray("ADDRESS");
        JSONArray partArr = item.getJSONArray("PART");
        JSONArray dataValueArr = new JSONArray();
        if (item.has("DataValue")) {
            dataValueArr = item.getJSONArray("DataValue");
        }
        ContentValues mmsValue = convertMmsRestoreValues(mmsObj);
        // The period check comes before any thread lookup or insert, so filtered records leave
        // nothing behind.
        if (isMessageBetween(this.mMsgPeriod, mmsValue)) {
            String savePath;
            long mmsType = mmsObj.getLong("m_type");
            if (mmsType != 130 && mmsType != 135) {
                // secret_mode is read from the JSON object, not from mmsValue, because
                // convertMmsRestoreValues keeps only whitelisted columns.
                if (mmsObj.optInt("secret_mode") == 1) {
                    throw new RecordSkipException("Not allowed secret_mode");
                }
                mmsValue.put("m_type", Long.valueOf(mmsType));
                mmsValue.put("creator", callerPkg);
                // The backed-up thread id is mapped to a local one. For example, the first record
                // from thread 7 creates or finds a thread for its recipients and stores 7 to the
                // new id, and later records from thread 7 reuse it. A record without thread_id
                // uses the shared key -1.
                Long key = mmsValue.getAsLong(Telephony.BaseMmsColumns.THREAD_ID);
                if (key == null) {
                    key = Long.valueOf(-1);
                }
                long tid = this.mBnrCache.mThreadIdMap.get(key.longValue(), -1);
                if (tid <= 0) {
                    tid = Telephony.Threads.getOrCreateThreadId(context, getRecipients(item));
                    this.mBnrCache.mThreadIdMap.put(key.longValue(), tid);
                }
                mmsValue.put(Telephony.BaseMmsColumns.THREAD_ID, Long.valueOf(tid));
                // This set later tells BnRUtils.updateRestoredThreads which local threads to
                // refresh.
                this.mBnrCache.mRestoredThreads.add(Long.valueOf(tid));
                Uri mmsUri = insertMms(db, mmsValue);
                if (mmsUri != null) {
                    long msgId = ContentUris.parseId(mmsUri);
                    insertAddrs(db, msgId, addrArr);
                    // Normalizes the directory prefix for PATH attachments: "/sdcard/bk" becomes
                    // "/sdcard/bk/", a path already ending in "/" is kept, and null becomes "" so
                    // the bare file name is used.
                    if (this.mSavePath == null) {
                        savePath = "";
                    } else if (this.mSavePath.endsWith("/")) {
                        savePath = this.mSavePath;
                    } else {
                        savePath = this.mSavePath + "/";
                    }
                    Map<String, Pair<String, String>> dataMap = new HashMap<>();
                    int i = 0;
                    // Builds a map from attachment file name to a source. Only the first name of
                    // each DataValue object is read; a bad entry is logged and skipped.
                    while (i < dataValueArr.length()) {
                        JSONObject object = dataValueArr.getJSONObject(i);
                        if (object != null) {
                            JSONArray nameArray = object.names();
                            if (nameArray != null) {
                                for (int j = 0; j < Math.min(1, nameArray.length()); j++) {
                                    try {
                                        String attachKey = nameArray.getString(j);
                                        String attachValue;
                                        int index;
                                        // A PATH entry points to a file on disk. For example,
                                        // {"PATH":"x/PART_1_a.jpg"} maps "PART_1_a.jpg" to
                                        // ("PATH", savePath + "PART_1_a.jpg"). Any other name is
                                        // taken as a file name mapped to its Base64 text, as
                                        // buildPartAttachBackupData writes it.
                                        if ("PATH".equals(attachKey)) {
                                            attachValue = object.getString(attachKey);
                                            index = attachValue.lastIndexOf("/");
                                            if (index >= 0) {
                                                attachValue = attachValue.substring(index + 1);
                                            }
                                            dataMap.put(attachValue, new Pair<>("PATH", savePath + attachValue));
                                        } else {
                                            dataMap.put(attachKey, new Pair<>("DATA", object.getString(attachKey)));
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, "restoreMmsItem(): error fileName", e);
                                    }
                                }
                            }
                        }
                        i++;
                    }
                    // Parts are inserted in backup order, each linked to the new pdu id.
                    // insertPart creates a new file; the old _data string serves only to find this
                    // part's bytes in dataMap.
                    for (int k = 0; k < partArr.length(); k++) {
                        JSONObject partObj = partArr.getJSONObject(k);
                        ContentValues partValue = convertPartRestoreValues(partObj);
                        partValue.put("mid", Long.valueOf(msgId));
                        String _data = partObj.optString("_data");
                        Uri partUri = insertPart(db, partValue, context);
                        if (partUri != null) {
                            restoreMmsAttachment(context, (int) ContentUris.parseId(partUri), _data, dataMap);
                        } else {
                            // A missing part row ends this record with an exception, which
                            // restoreRecord logs as a failed insert.
                            throw new Exception("restoreMmsItem(): part insertion fail");
                        }
                    }
                    return mmsUri.toString();
                }
                throw new Exception("restoreMmsItem(): mms insertion fail");
            }
            throw new RecordSkipException("Not allowed m_type=" + mmsType);
        }
        throw new RecordSkipException("Not between period");
    }

    /**
     * Keeps only whitelisted keys and drops _id and source_id, so the insert assigns a new row id.
     * Integer, String, Float, Boolean and Long values are copied; any other type, such as a Double
     * or a nested JSON value, is logged and left out.
     */
    private ContentValues convertMmsRestoreValues(JSONObject object) throws JSONException {
        ContentValues values = new ContentValues();
        Iterator<String> mKeys = object.keys();
        while (mKeys.hasNext()) {
            String key = mKeys.next();
            Object value = object.get(key);
            if (!key.equals("_id")) {
                if (!key.equals("source_id")) {
                    if (this.mRestoreColumns.contains(key)) {
                        if (value instanceof Integer) {
                            values.put(key, Integer.valueOf(Integer.parseInt(value.toString())));
                        } else if (value instanceof String) {
                            values.put(key, value.toString());
                        } else if (value instanceof Float) {
                            values.put(key, (Float) value);
                        } else if (value instanceof Boolean) {
                            values.put(key, (Boolean) value);
                        } else if (value instanceof Long) {
                            values.put(key, (Long) value);
                        } else {
                            LOG.i(TAG, "convertDataToContentValues(): value type is unknown");
                        }
                    }
                }
            }
        }
        return values;
    }

    /**
     * A null period or one with fewer than two values accepts everything. The bounds are inclusive
     * and compared as raw numbers with the date column: with [100, 200], date 150 passes and 201
     * fails. A missing date is taken as the current time in seconds.
     */
    private boolean isMessageBetween(long[] msgPeriod, ContentValues mmsValue) {
        if (msgPeriod == null || msgPeriod.length < 2) {
            return true;
        }
        Long msgDate = mmsValue.getAsLong(Telephony.TextBasedSmsColumns.DATE);
        if (msgDate == null) {
            msgDate = System.currentTimeMillis() / 1000;
        }
        boolean isBetweenFromTo = msgPeriod[0] <= msgDate && msgDate <= msgPeriod[1];
        if (!isBetweenFromTo) {
            Log.d(TAG, "isMessageBetween(): from=" + msgPeriod[0] + ", date=" + msgDate + ", to=" + msgPeriod[1]);
        }
        return isBetweenFromTo;
    }

    /**
     * Picks the addresses used to find or create the local thread. A non-empty GROUP_ADDR is used
     * as is. Otherwise ADDRESS entries are split into FROM (type 137) and others; sent-type
     * messages use the others, and received ones use FROM, or the others when FROM is empty. With
     * neither list present, the set is empty.
     */
    private Set<String> getRecipients(JSONObject item) throws Exception {
        JSONObject mmsObj = item.getJSONObject("MMS");
        JSONArray addrArr = item.getJSONArray("ADDRESS");
        JSONArray groupArr = new JSONArray();
        if (item.has("GROUP_ADDR")) {
            groupArr = item.optJSONArray("GROUP_ADDR");
        }
        Set<String> recipients = new ArraySet<>();
        if (groupArr.length() > 0) {
            Log.d(TAG, "restoreMmsItem(): Restore with GROUP_ADDR");
            for (int i = 0; i < groupArr.length(); i++) {
                recipients.add(groupArr.getString(i));
            }
        } else if (addrArr.length() > 0) {
            Log.d(TAG, "restoreMmsItem(): Restore with ADDRESS");
            Set<String> fromSet = new ArraySet<>();
            Set<String> toSet = new ArraySet<>();
            for (int i = 0; i < addrArr.length(); i++) {
                JSONObject addrObj = addrArr.getJSONObject(i);
                String address = addrObj.getString("address");
                // The insert-address-token placeholder is not a real participant, so it never adds
                // a recipient.
                if (!"insert-address-token".equals(address)) {
                    // 137 is the FROM address type
                    if (addrObj.optInt("type") == 137) {
                        fromSet.add(address);
                    } else {
                        toSet.add(address);
                    }
                }
            }
            if (isSentTypeMessage(mmsObj)) {
                recipients.addAll(toSet);
            } else if (fromSet.isEmpty()) {
                Log.d(TAG, "restoreMmsItem(): FROM list is empty, create with TO list");
                recipients.addAll(toSet);
            } else {
                recipients.addAll(fromSet);
            }
        }
        return recipients;
    }

    /**
     * True for m_type 134 or any msg_box other than 1. optInt gives 0 when msg_box is missing, so
     * such a record also counts as sent.
     */
    private boolean isSentTypeMessage(JSONObject mmsObj) throws Exception {
        long msgType = mmsObj.getLong("m_type");
        return msgType == 134 || mmsObj.optInt("msg_box") != 1;
    }

    private Uri insertMms(SQLiteDatabase db, ContentValues cv) throws RecordSkipException {
        Uri uri;
        if (cv == null) {
            Log.e(TAG, "insertMms(): cv is null");
            return null;
        }
        int msgBox;
        Integer boxValue = cv.getAsInteger(Telephony.BaseMmsColumns.MESSAGE_BOX);
        if (boxValue != null) {
            msgBox = boxValue.intValue();
        } else {
            msgBox = 0;
        }
        // Only inbox (1) and sent (2) rows are restored; a missing box becomes 0 and is rejected.
        if (1 == msgBox || 2 == msgBox) {
            cv.put(Telephony.BaseMmsColumns.MESSAGE_BOX, Integer.valueOf(msgBox));
            // The default date is the current time in seconds, matching the seconds scale used by
            // isMessageBetween and the reserved check below.
            if (!cv.containsKey(Telephony.TextBasedSmsColumns.DATE)) {
                cv.put(Telephony.TextBasedSmsColumns.DATE, Long.valueOf(System.currentTimeMillis() / 1000));
            }
            // Every non-inbox row, here always the sent box, is stored as read and seen.
            if (msgBox != 1) {
                cv.put(Telephony.TextBasedSmsColumns.READ, Integer.valueOf(1));
                cv.put(Telephony.TextBasedSmsColumns.SEEN, Integer.valueOf(1));
            }
            // A subject that MmsProvider.checkCodingScheme rejects for ISO-8859-1 is rewritten
            // with toIsoString and charset 106. A subject that passes gets charset 106 only when
            // none was given.
            String subStr = cv.getAsString(Telephony.Mms.SUBJECT);
            if (!TextUtils.isEmpty(subStr)) {
                Log.d(TAG, "Subject found");
                if (!MmsProvider.checkCodingScheme(subStr, "ISO-8859-1")) {
                    cv.put(Telephony.Mms.SUBJECT, MmsSmsProvider.toIsoString(subStr.getBytes()));
                    cv.put(Telephony.Mms.SUBJECT_CHARSET, Integer.valueOf(106));
                    Log.d(TAG, "Change subject to ISO");
                }
                if (!cv.containsKey(Telephony.Mms.SUBJECT_CHARSET)) {
                    cv.put(Telephony.Mms.SUBJECT_CHARSET, Integer.valueOf(106));
                }
            }
            // thread_id is already the local id here, so the cache entries are keyed by local
            // thread. The three extras are then removed so they are not written into the pdu row.
            if (cv.containsKey(Telephony.BaseMmsColumns.THREAD_ID)) {
                Long id = cv.getAsLong(Telephony.BaseMmsColumns.THREAD_ID);
                Integer classification = cv.getAsInteger("thread_classification");
                if (classification != null && classification > 0) {
                    this.mBnrCache.mClassificationThreads.add(id);
                }
                cv.remove("thread_classification");
                Integer pinToTop = cv.getAsInteger("pin_to_top");
                if (pinToTop != null) {
                    this.mBnrCache.mPinToTopThreads.put(id, pinToTop);
                }
                cv.remove("pin_to_top");
                Integer isMute = cv.getAsInteger("is_mute");
                if (isMute != null) {
                    this.mBnrCache.mIsMuteThreads.put(id, isMute);
                }
                cv.remove("is_mute");
            }
            // A known IMSI maps to its subscription id; a null IMSI, an unknown IMSI or a missing
            // sim_imsi gives -1.
            if (cv.containsKey("sim_imsi")) {
                cv.put("sub_id", Integer.valueOf(Optional.ofNullable(cv.getAsString("sim_imsi")).map(this.mBnrCache.mImsiSubIdMap::get).orElse(Integer.valueOf(-1)).intValue()));
            } else {
                cv.put("sub_id", Integer.valueOf(-1));
            }
            // Regeneration is on here, so with operator sync on, no m_id and reserved 0, the hash
            // is random and only the transaction-id check in isDuplicatedItem can match.
            if (isDuplicatedItem(db, new RecordDescription(cv, true))) {
                throw new RecordSkipException("Duplicated item");
            }
            // Carrier server sync also rejects an MMS whose m_id BnRDuplicateChecker matches to an
            // FT item.
            if (mEnableCarrierServerSync) {
                String msgId = cv.containsKey(Telephony.Mms.MESSAGE_ID) ? cv.getAsString(Telephony.Mms.MESSAGE_ID) : "";
                if (!TextUtils.isEmpty(msgId) && BnRDuplicateChecker.isDuplicateMmsWithFtItem(db, msgId)) {
                    throw new RecordSkipException("Duplicated item with FT");
                }
            }
            long nowDate = System.currentTimeMillis() / 1000;
            Integer reservedTime = cv.getAsInteger("reserved");
            if (reservedTime == null) {
                reservedTime = Integer.valueOf(0);
            }
            Long date = cv.getAsLong(Telephony.TextBasedSmsColumns.DATE);
            if (date == null) {
                date = Long.valueOf(System.currentTimeMillis() / 1000);
            }
            // A scheduled message whose time has passed is stored as not reserved. For example,
            // reserved 1 with date 100 and now 200 becomes reserved 0, while a future date keeps
            // reserved.
            if (reservedTime.intValue() > 0 && date.longValue() <= nowDate) {
                cv.put("reserved", Integer.valueOf(0));
            }
            long rowId = -1;
            // An insert exception is only logged; rowId stays -1, so the method returns null and
            // restoreMmsItem treats the record as failed.
            try {
                db.beginTransaction();
                rowId = db.insert("pdu", null, cv);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "insertMms(): failed", e);
            } finally {
                db.endTransaction();
            }
            if (rowId <= 0) {
                Log.e(TAG, "insertMms(): failed!");
                return null;
            }
            uri = Uri.parse("content://mms/" + rowId);
            Log.d(TAG, "insertMms(): " + uri + " succeeded");
            return uri;
        }
        throw new RecordSkipException("Not allowed box=" + msgBox);
    }

    /**
     * Copies only the columns in MmsBnRUtil.ADDR_COLUMNS that the object has, each as a string.
     */
    private ContentValues convertAddrRestoreValues(JSONObject object) throws JSONException {
        ContentValues values = new ContentValues();
        for (String column : MmsBnRUtil.ADDR_COLUMNS) {
            if (object.has(column)) {
                values.put(column, object.getString(column));
            }
        }
        return values;
    }

    /**
     * Converts and cleans all addresses first, then inserts them in one transaction. Any insert
     * with a non-positive row id throws before setTransactionSuccessful, so no address row of that
     * message is kept.
     */
    private void insertAddrs(SQLiteDatabase db, long msgId, JSONArray addrArr) throws Exception {
        List<ContentValues> values = new ArrayList<>();
        for (int i = 0; i < addrArr.length(); i++) {
            ContentValues cv = convertAddrRestoreValues(addrArr.getJSONObject(i));
            cv.put("msg_id", Long.valueOf(msgId));
            String address = cv.getAsString("address");
            // Korean transaction customization uses isPhoneNumberEx, other builds use
            // Telephony.Mms.isPhoneNumber. When the check passes, separators are stripped, so
            // "555-0100" is stored as "5550100"; other addresses, such as email, are kept as they
            // are.
            if (mEnableMmsTransactionCustomize4Korea) {
                if (MmsSmsProvider.isPhoneNumberEx(address)) {
                    cv.put("address", PhoneNumberUtils.stripSeparators(address));
                }
            } else if (Telephony.Mms.isPhoneNumber(address)) {
                cv.put("address", PhoneNumberUtils.stripSeparators(address));
            }
            values.add(cv);
        }
        try {
            db.beginTransaction();
            for (ContentValues cv2 : values) {
                long rowId = db.insert("addr", null, cv2);
                if (rowId <= 0) {
                    throw new Exception("insertAddr(): failed!");
                }
                Log.d(TAG, "insertAddr(): " + rowId + " succeeded");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies only the columns in MmsBnRUtil.PART_COLUMNS that the object has, each as a string;
     * mid is added by the caller.
     */
    private ContentValues convertPartRestoreValues(JSONObject object) throws JSONException {
        ContentValues values = new ContentValues();
        for (String column : MmsBnRUtil.PART_COLUMNS) {
            if (object.has(column)) {
                values.put(column, object.getString(column));
            }
        }
        return values;
    }

    private Uri insertPart(SQLiteDatabase db, ContentValues cv, Context context) {
        Uri uri;
        String contentType = cv.getAsString("ct");
        boolean isText = "text/plain".equals(contentType);
        boolean isSmil = "application/smil".equals(contentType);
        // Without _data these parts have no backing file, so restoreMmsAttachment later skips them
        // because the backed-up _data it uses is empty.
        if (isText || isSmil) {
            cv.remove("_data");
        } else {
            String contentLocation = cv.getAsString("cl");
            String path = "";
            if (!TextUtils.isEmpty(contentLocation)) {
                // With OMA 1.3 name encoding, the location is read as ISO-8859-1 bytes and its
                // MIME encoded words are decoded. The characters \ / : * ? " < > | are then
                // removed, and the result is re-encoded with toIsoString from UTF-8 bytes.
                if (mEnableOMA13NameEncoding) {
                    contentLocation = new String(MmsProvider.getBytesByCharSet(contentLocation, "iso-8859-1"));
                    contentLocation = DecoderUtil.decodeEncodedWords(contentLocation);
                    StringBuilder fixedContentLocation = new StringBuilder();
                    StringTokenizer tk = new StringTokenizer(contentLocation, "\\/:*?\"<>|");
                    while (tk.hasMoreTokens()) {
                        fixedContentLocation.append(tk.nextToken());
                    }
                    contentLocation = fixedContentLocation.toString();
                    if (!TextUtils.isEmpty(contentLocation)) {
                        contentLocation = MmsSmsProvider.toIsoString(MmsProvider.getBytesByCharSet(contentLocation, "utf-8"));
                    }
                }
                // File.getName drops any directory part, and spaces become underscores below. For
                // example, "dir/my photo.jpg" gives "_my photo.jpg" and then "_my_photo.jpg".
                path = "_" + new File(contentLocation).getName();
            }
            if (!path.isEmpty()) {
                path = path.replace(" ", "_");
            }
            Log.v(TAG, "insertPart(): contentLocation=" + path);
            // For example, this gives "<parts dir>/PART_<millis>_my_photo.jpg"; with no content
            // location the name is just "<parts dir>/PART_<millis>".
            String fileName = context.getDir("parts", 0).getPath() + "/PART_" + System.currentTimeMillis() + path;
            // For DRM types that need conversion, the extension is changed by DownloadDrmHelper,
            // unless it is already "dcf".
            if (DownloadDrmHelper.isDrmConvertNeeded(contentType)) {
                int indexStart = fileName.lastIndexOf(".");
                String extension = null;
                if (indexStart != -1) {
                    extension = fileName.substring(indexStart + 1);
                }
                if ("dcf".equals(extension)) {
                    Log.v(TAG, "insertPart(): File extenstion is dcf. Don't need to change to fl.");
                } else {
                    fileName = DownloadDrmHelper.modifyDrmFwLockFileExtension(fileName);
                }
            }
            cv.put("_data", fileName);
            File dir = new File(fileName);
            // An existing file with the same name is reused. Only a failed creation leads to the
            // shorter-name retry below.
            boolean exists = dir.exists();
            try {
                if (!exists && !dir.createNewFile()) {
                    throw new IOException("Unable to create new partFile: " + fileName);
                }
            } catch (IOException e) {
                // The retry happens only when the name has a dot past index 50. A name without a
                // dot gives -1 and is rethrown, so substring(0, 45) below always has enough
                // characters. For example, a 70-character name ending ".jpg" becomes its first 45
                // characters plus ".jpg".
                if (path.isEmpty() || path.lastIndexOf(".") <= 50) {
                    Log.e(TAG, "insertPart(): createNewFile", e);
                    throw new IllegalStateException("Unable to create new partFile: " + fileName);
                }
                Log.d(TAG, "insertPart(): origLength = " + path.length());
                // retry with the name cut to 45 characters plus its extension
                String shortPath = path.substring(0, 45) + path.substring(path.lastIndexOf("."));
                fileName = context.getDir("parts", 0).getPath() + "/PART_" + System.currentTimeMillis() + shortPath;
                cv.put("_data", fileName);
                dir = new File(fileName);
                try {
                    if (!dir.createNewFile()) {
                        throw new IOException();
                    }
                } catch (IOException e2) {
                    throw new IllegalStateException("Unable to create new partFile again: " + fileName);
                }
            }
            // DRM parts get permissions set on their file; the result is only logged.
            if (ContentType.isDrmType(contentType)) {
                Log.d(TAG, "insertPart(): setPermissions result: " + FileUtils.setPermissions(fileName, 438, -1, -1));
            }
        }
        // An insert exception is only logged; rowId stays -1 and null is returned, and
        // restoreMmsItem then throws for the record.
        long rowId = -1;
        try {
            db.beginTransaction();
            rowId = db.insert("part", null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e3) {
            Log.e(TAG, "insertPart(): insertion error", e3);
        } finally {
            db.endTransaction();
        }
        if (rowId <= 0) {
            Log.e(TAG, "insertPart(): failed!");
            return null;
        }
        uri = Uri.parse("content://mms/part/" + rowId);
        Log.d(TAG, "insertPart(): " + uri + " succeeded");
        // Text parts also get a words row keyed by 8589934592 plus the part row id, so part row 5
        // gives 8589934597. A failure here is only logged, and the part URI is still returned.
        if (isText) {
            ContentValues wordValue = new ContentValues();
            wordValue.put("_id", Long.valueOf(8589934592L + rowId));
            wordValue.put("index_text", cv.getAsString("text"));
            wordValue.put("source_id", Long.valueOf(rowId));
            wordValue.put("table_to_use", Integer.valueOf(2));
            try {
                db.beginTransaction();
                db.insert("words", "index_text", wordValue);
                db.setTransactionSuccessful();
            } catch (Exception e4) {
                Log.e(TAG, "insertPart(): words insertion error", e4);
            } finally {
                db.endTransaction();
            }
        }
        return uri;
    }

    /**
     * Finds this part's bytes in dataMap by file name and writes them through the content resolver
     * to the new part URI. Empty data, a name not in the map or an unknown source type are skipped
     * with a log line, and copy failures are logged without stopping the restore.
     */
    private void restoreMmsAttachment(Context context, int partId, String data, Map<String, Pair<String, String>> dataMap) {
        if (data == null || data.isEmpty()) {
            return;
        }
        Log.v(TAG, "restoreMmsAttachment(): data=" + data);
        // The name is taken from "PART_" on, as on the backup side: "/old/app_parts/PART_9_a.jpg"
        // gives "PART_9_a.jpg". Without "PART_", the last path segment is used, and a path ending
        // in "/" or with no "/" is skipped.
        int index = data.indexOf("PART_");
        String fileName;
        if (index == -1) {
            int lastIndex = data.lastIndexOf("/");
            if (lastIndex < 0 || data.length() <= lastIndex + 1) {
                Log.d(TAG, "restoreMmsAttachment(): skipped, data=" + data);
                return;
            }
            fileName = data.substring(lastIndex + 1);
        } else {
            fileName = data.substring(index);
        }
        if (!dataMap.containsKey(fileName)) {
            Log.d(TAG, "restoreMmsAttachment(): skipped, there's no such file on dataMap");
            return;
        }
        Pair<String, String> pair = dataMap.get(fileName);
        if (pair.first != null && pair.second != null) {
            Uri uri = Uri.parse("content://mms/part/" + partId);
            // A PATH source is copied from the file under savePath in 1024-byte chunks. A null
            // output stream is turned into an exception so the shared handler logs it.
            if ("PATH".equals(pair.first)) {
                try (InputStream inputStream = new FileInputStream(new File(pair.second));
                        OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                    if (outputStream == null) {
                        throw new NullPointerException("Stream for " + uri + " is null");
                    }
                    byte[] buff = new byte[1024];
                    for (int read = inputStream.read(buff); read > 0; read = inputStream.read(buff)) {
                        outputStream.write(buff, 0, read);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "restoreMmsAttachment(): failed", e);
                }
            } else if ("DATA".equals(pair.first)) {
                String encoded = pair.second;
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                    if (outputStream == null) {
                        throw new NullPointerException("Stream for " + uri + " is null");
                    }
                    outputStream.write(Base64.decode(encoded, 0));
                } catch (Exception e) {
                    Log.e(TAG, "restoreMmsAttachment(): failed", e);
                }
            } else {
                Log.d(TAG, "restoreMmsAttachment(): skipped, unknown attachment type " + pair.first);
            }
            return;
        }
        Log.d(TAG, "restoreMmsAttachment(): skipped, restoring file is null");
    }

    /**
     * Looks up the hash bucket and checks each stored row id with checkDuplication, stopping at
     * the first match. A missing bucket is created empty. With operator sync on and no match, the
     * transaction id is checked against existing rows too.
     */
    private boolean isDuplicatedItem(SQLiteDatabase db, RecordDescription rcdDes) {
        boolean isDuplicated = false;
        if (this.mItemsMap.containsKey(Integer.valueOf(rcdDes.hashCode()))) {
            Iterator<Long> it = this.mItemsMap.get(Integer.valueOf(rcdDes.hashCode())).iterator();
            while (it.hasNext()) {
                if (checkDuplication(db, it.next(), rcdDes)) {
                    isDuplicated = true;
                    break;
                }
            }
        } else {
            this.mItemsMap.put(Integer.valueOf(rcdDes.hashCode()), new ArrayList<>());
        }
        if (mEnableOpBackupSync && !isDuplicated) {
            isDuplicated = findAdditionalDuplicatedItem(rcdDes.transactionId);
        }
        return isDuplicated;
    }

    /**
     * Rereads the stored row and compares it with the candidate, treating two nulls as equal. m_id
     * must always match. With operator sync on, a matching m_id alone is enough; otherwise date,
     * box and transaction id must match as well. A missing row or any error counts as not
     * duplicated.
     */
    private boolean checkDuplication(SQLiteDatabase db, Long id, RecordDescription rcdDes) {
        try (Cursor c = db.query("pdu", DUPLICATION_CHECK_PROJECTION, "_id=" + id, null, null, null, null)) {
            if (c == null || c.getCount() == 0) {
                return false;
            }
            c.moveToFirst();
            String date = c.getString(c.getColumnIndexOrThrow("date"));
            String msgBox = c.getString(c.getColumnIndexOrThrow("msg_box"));
            String trId = c.getString(c.getColumnIndexOrThrow("tr_id"));
            String msgId = c.getString(c.getColumnIndexOrThrow("m_id"));
            // Both null counts as a match, and so do two equal strings; any other mix returns
            // false.
            if (msgId == null && rcdDes.messageId != null || msgId != null && !msgId.equals(rcdDes.messageId)) {
                return false;
            }
            // with operator backup sync the message id alone identifies the item
            if (mEnableOpBackupSync) {
                return true;
            }
            // Each remaining field uses the same null-aware equality as m_id, so a hash collision
            // between different messages is not taken for a duplicate.
            if (date == null && rcdDes.date != null || date != null && !date.equals(rcdDes.date)) {
                return false;
            }
            if (msgBox == null && rcdDes.messageBox != null || msgBox != null && !msgBox.equals(rcdDes.messageBox)) {
                return false;
            }
            if (trId == null && rcdDes.transactionId != null || trId != null && !trId.equals(rcdDes.transactionId)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "checkDuplication(): error", e);
            return false;
        }
    }

    /**
     * Trims the incoming transaction id the way loadExistingItems trims stored ones, then scans
     * the list in order. For example, "XY1234" becomes "1234" and matches a stored "AB1234". An
     * empty id, or a list not yet built by isRestorePrepare, returns false.
     */
    private boolean findAdditionalDuplicatedItem(String trId) {
        if (TextUtils.isEmpty(trId)) {
            return false;
        }
        if (mEnableOpBackupSync && trId.length() > 3) {
            trId = trId.substring(2);
        }
        if (this.mTransactionIdList == null || TextUtils.isEmpty(trId)) {
            return false;
        }
        for (String str : this.mTransactionIdList) {
            if (str.equals(trId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This value goes into every backup key through getKeyFormId and names the MMS type in the
     * logs.
     */
    public String getSourceKey() {
        return "MMS";
    }
}
