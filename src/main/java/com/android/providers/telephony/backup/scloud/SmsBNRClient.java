/*
 * Backs up SMS rows from the messaging database as JSON records, keyed by read flag, thread pin
 * state and row id, and restores such records into that database. For backup, isBackupPrepare
 * loads per-thread info into mBnrCache, addKeyAndDate lists the wanted rows, backupRecord
 * serializes the chosen keys, and backupCompleted or backupFailed closes the run. For restore,
 * isRestorePrepare resets caches, reads the caller and date window and loads the duplicate
 * checker. restoreRecord then filters and converts each record, inserts plain messages at once and
 * inserts group messages afterwards, one group_id at a time. Instance fields such as mCallerPkg,
 * mMsgPeriod and mBnrCache carry state from each prepare call through to the matching finished
 * call.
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
import android.provider.BaseColumns;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;
import android.util.LongSparseLongArray;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.MmsSmsProvider;
import com.android.providers.telephony.TelephonyProvider;
import com.android.providers.telephony.backup.common.BackupThreadInfo;
import com.android.providers.telephony.backup.common.BnRDuplicateChecker;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.BnRPreferences;
import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.exception.RecordSkipException;
import com.android.providers.telephony.backup.utils.AddressUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.backup.utils.PinToTopUtil;
import com.android.providers.telephony.seccommon.MessageFeature;
import com.samsung.android.feature.SemCarrierFeature;
import com.samsung.android.scloud.oem.lib.LOG;
import com.samsung.android.scloud.oem.lib.backup.IBackupClient;
import com.samsung.android.scloud.oem.lib.backup.record.RecordClientHelper;
import com.samsung.android.scloud.oem.lib.backup.record.RecordReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the backup framework's record callbacks to the SMS table; one instance keeps the
 * database helper, the caller and the cache state from a prepare call through to its finished
 * call.
 */
public class SmsBNRClient implements BnrClientCommonInterface {
    private static final String TAG = "TP/SmsBNRClient";

    // null selects all columns
    private static final String[] BACKUP_PROJECTION = null;
    private static final String GROUP_TYPE = "group_type";
    private static final String GROUP_ID = "group_id";
    private static final String THREAD_ADDRESS = "thread_addr";
    /**
     * Lists only the columns that getKeyFormId and checkUnwanted read, which keeps message bodies
     * and other columns out of the key-collection cursor.
     */
    private static final String[] BACKUP_PREPARE_PROJECTION = new String[]{
            BaseColumns._ID,
            Sms.READ,
            Sms.THREAD_ID,
            Sms.DATE,
            Sms.TYPE,
            GROUP_ID,
            GROUP_TYPE,
            "hidden",
            Sms.ADDRESS,
            "using_mode",
    };

    /**
     * Whitelist of JSON keys accepted on restore; loadColumns fills it once and later restores
     * reuse it.
     */
    private Set<String> mRestoreColumns = null;
    private Context mContext = null;
    private SQLiteOpenHelper mOpenHelper = null;
    /**
     * Set in initialize from the carrier setting unless that setting reports the combined
     * phone-and-server mode, and forced true for one caller package in isRestorePrepare; it
     * selects the duplicate checker's mode.
     */
    private boolean mEnableSmsServerTime = false;
    /**
     * Package of the current caller; isBackupPrepare sets it to the default caller package, a
     * restore bundle can replace it, and it keeps its old value when the bundle omits it.
     */
    private String mCallerPkg = null;
    /**
     * Restore window in milliseconds as {from, to}, both ends inclusive; null means no limit. It
     * stays unchanged when a restore bundle has no msgPeriod.
     */
    private long[] mMsgPeriod = null;
    /**
     * Holds the per-thread info read for backup, plus the thread sets and maps that restore fills
     * and saves when it ends.
     */
    private final BnrCache mBnrCache = new BnrCache();

    /**
     * Refreshed from BnRUtils on every initialize; when true, duplicate checks also compare
     * against chat items and adjust the timestamp of the matched candidate.
     */
    private static boolean sEnableCarrierServerSync = false;
    private static boolean sEnableMmsTransactionCustomize4Korea = false;

    @Override
    public void initialize(Context context, IBackupClient.ResultListener result) {
        // Fails with the code shown while an initial sync is running and succeeds otherwise; no
        // state is set up here.
        if (BnRUtils.isDoingInitSync()) {
            result.onError(324);
        } else {
            result.onSuccess();
        }
    }

    /**
     * Refreshes the feature flags and the database helper and returns false when no context or
     * helper can be obtained. The prepare and finish steps call it, so the flags follow the
     * current feature values.
     */
    private boolean initialize(Context context) {
        sEnableMmsTransactionCustomize4Korea = MessageFeature.SEC_TP_TRANSACTION_CUSTOMIZE_KOREA;
        sEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();
        String returnStr = SemCarrierFeature.getInstance().getString(0,
                "CarrierFeature_Message_DisplaySmsTimeAs", "", false);
        // In the combined phone-and-server mode this branch is skipped and mEnableSmsServerTime
        // keeps its previous value.
        if (!BnRUtils.isPhoneAndServerTime(returnStr, false)) {
            mEnableSmsServerTime = BnRUtils.isServerTime(returnStr, false);
        }

        if (context != null) {
            // query and close a dummy cursor
            Uri uri = Uri.parse("content://telephony/carriers");
            final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        // The provider's own context is preferred over the caller's when it is available.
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
     * mOpenHelper stays null until initialize succeeds, so the first call can throw
     * NullPointerException. That case runs initialize and retries once, and returns null if it
     * still fails, so callers must handle null.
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
            } catch (NullPointerException ex) {
                Log.d(TAG, "getWritableDatabase(): failed!");
                return null;
            }
        }
    }

    /**
     * Uses the same initialize-and-retry-once pattern as getWritableDatabase, but for read access.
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
            } catch (NullPointerException ex) {
                Log.d(TAG, "getReadableDatabase(): failed!");
                return null;
            }
        }
    }

    @Override
    public boolean isBackupPrepare(Context context) {
        Log.v(TAG, "isBackupPrepare()");
        // Marks SMS backup as not finished, so isAllBackupFinished treats it as pending until
        // backupFinished sets it back.
        BnRPreferences.SCloud.setBackupState(
                context, BnRPreferences.Type.SMS, false);
        if (!initialize(context)) {
            return false;
        }

        SQLiteDatabase db = getReadableDatabase(context);
        // Loads the thread info that getKeyFormId and buildBackupData read; a key built for a
        // thread missing from this cache carries a pin value of -1.
        mBnrCache.loadBackupThreads(db);

        // Backup always reports the default caller package and overwrites any value left by a
        // restore.
        mCallerPkg = "com.samsung.android.scloud";
        return true;
    }

    @Override
    public boolean addKeyAndDate(Context context, RecordClientHelper recordHelper) {
        Log.v(TAG, "addKeyAndDate(): Collect keys");

        SQLiteDatabase db = getReadableDatabase(context);
        if (db == null) {
            Log.v(TAG, "addKeyAndDate(): failed!");
            return false;
        }

        int keysCollected = 0;
        // Reads rows in _id order. An exception on one row is logged and that row is skipped,
        // while a failure of the query or cursor itself is logged and rethrown.
        try (Cursor c = db.query("sms", BACKUP_PREPARE_PROJECTION, null, null, null, null, BaseColumns._ID)) {
            while (c.moveToNext()) {
                // Cancellation stops the collection but still returns true with the keys added so
                // far.
                if (recordHelper.isCanceled()) {
                    break;
                }
                try {
                    int idxId = c.getColumnIndexOrThrow(BaseColumns._ID);
                    int idxRead = c.getColumnIndexOrThrow(Sms.READ);
                    int idxThreadId = c.getColumnIndexOrThrow(Sms.THREAD_ID);
                    if (idxId < 0 || idxRead < 0 || idxThreadId < 0) {
                        continue;
                    }
                    String key = getKeyFormId(c.getLong(idxId), c.getInt(idxRead), c.getLong(idxThreadId));

                    int idxDate = c.getColumnIndexOrThrow(Sms.DATE);
                    // When the date column is missing, the current time is used; a zero or
                    // negative date skips the row.
                    long date = (idxDate < 0) ? System.currentTimeMillis() : c.getLong(idxDate);
                    if (date > 0) {
                        date = BnRUtils.normalTimestamp(date);
                    } else {
                        Log.v(TAG, "addKeyAndDate(): Skipped, timestamp is invalid");
                        continue;
                    }

                    // The key is built before this check so the log line can name the skipped row.
                    if (checkUnwanted(c)) {
                        Log.v(TAG, "addKeyAndDate(): Skipped, " + key + " is unwanted");
                        continue;
                    }
                    recordHelper.addKeyAndDate(key, date);
                    ++keysCollected;
                } catch (Exception e) {
                    Log.e(TAG, "addKeyAndDate(): Unknown Exception : " + e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "addKeyAndDate(): failed!", e);
            throw e;
        }
        if (recordHelper.isCanceled()) {
            Log.d(TAG, "addKeyAndDate(): canceled");
        }
        Log.v(TAG, "addKeyAndDate(): " + keysCollected + " keys collected");
        return true;
    }

    /**
     * Returns true for a row that must not be backed up: any type other than inbox or sent, a
     * group row whose group_type is not sent, a hidden non-group row, a CMAS address, or
     * using_mode 10 when two-phone backup is unsupported. The restore side applies most of the
     * same filters in checkValidateRestoreItem and insert.
     */
    private boolean checkUnwanted(Cursor c) {
        int idxType = c.getColumnIndexOrThrow(Sms.TYPE);
        if (idxType < 0) {
            Log.d(TAG, "checkUnwanted(): type not found");
            return true;
        } else {
            int type = c.getInt(idxType);
            if (Sms.MESSAGE_TYPE_INBOX != type
                    && Sms.MESSAGE_TYPE_SENT != type) {
                Log.d(TAG, "checkUnwanted(): Not allowed type=" + type);
                return true;
            }
        }

        // A row counts as a group message only when group_id is positive. For example, group_id 5
        // with group_type inbox is rejected, and group_id 5 with group_type sent is kept.
        boolean isGroup = false;
        int idxGroupId = c.getColumnIndexOrThrow(GROUP_ID);
        if (idxGroupId > 0 && c.getInt(idxGroupId) > 0) {
            isGroup = true;
        }

        int idxGroupType = c.getColumnIndexOrThrow(GROUP_TYPE);
        if (isGroup && idxGroupType > 0) {
            int type = c.getInt(idxGroupType);
            if (Sms.MESSAGE_TYPE_SENT != type) {
                Log.d(TAG, "checkUnwanted(): Not allowed group_type = " + type);
                return true;
            }
        }

        // Hidden rows are dropped only outside groups, because restoreGroupSms stores every group
        // member after the first with hidden set to 1.
        int idxHidden = c.getColumnIndex("hidden");
        if (idxHidden > 0 && !isGroup && c.getInt(idxHidden) > 0) {
            Log.d(TAG, "checkUnwanted(): hidden sms");
            return true;
        }

        // A missing address column is tolerated only when thread_id exists, since buildBackupData
        // can fill the address from the thread's address set.
        int idxAddress = c.getColumnIndexOrThrow(Sms.ADDRESS);
        if (idxAddress < 0) {
            if (c.getColumnIndexOrThrow(Sms.THREAD_ID) < 0) {
                Log.d(TAG, "checkUnwanted(): address and thread_id is empty");
                return true;
            }
        } else {
            String address = c.getString(idxAddress);
            if (BnRUtils.isCmasAddress(address)) {
                Log.d(TAG, "checkUnwanted(): CMAS messages are not allowed by FCC rule");
                return true;
            }
        }

        // Rows with using_mode 10 are excluded unless two-phone backup is supported.
        if (!BnRUtils.isSupportTwoPhoneBnR()) {
            int idxUsingMode = c.getColumnIndexOrThrow("using_mode");
            if (idxUsingMode >= 0 && c.getInt(idxUsingMode) == 10) {
                Log.d(TAG, "checkUnwanted(): TwoPhone messages are not allowed");
                return true;
            }
        }

        return false;
    }

    /**
     * Serializes the rows for the requested keys. Each key is turned back into a row id, all ids
     * go into one IN selection, and each row is checked again, given a fresh key from its current
     * values and converted to JSON.
     */
    @Override
    public boolean backupRecord(Context context, RecordClientHelper recordHelper,
                                        ArrayList<String> keys) {
        if (keys.size() == 0) {
            Log.d(TAG, "backupRecord(): There's nothing to backup");
            return true;
        }

        Log.d(TAG, "backupRecord(): Start backup " + keys.size() + " records");
        BnRLogger.printBnRFileLogger("file_parsing",
                "SMS", BnRLogger.LoggerMsg.getBackupStart());

        SQLiteDatabase db = getReadableDatabase(context);
        if (db == null) {
            Log.d(TAG, "backupRecord(): failed!");
            return false;
        }

        StringBuilder idList = new StringBuilder();
        // Keys are turned into ids in list order. For example, keys for ids 42 and 7 build "42,7,"
        // before the trim below.
        for (String key : keys) {
            String idString = getIdFromKey(key);
            // only numeric ids go into the selection
            if (idString == null || !TextUtils.isDigitsOnly(idString)) {
                continue;
            }
            idList.append(idString).append(",");
        }

        // Drops the trailing comma; Math.max keeps the length at zero when no key produced a
        // numeric id.
        idList.setLength(Math.max(idList.length() - 1, 0));
        String selection = String.format("%s IN(%s)", BaseColumns._ID, idList.toString());

        int recordsBackedUp = 0;
        // BACKUP_PROJECTION is null, so every column is read and later copied into the JSON
        // record.
        try (Cursor c = db.query("sms", BACKUP_PROJECTION,
                selection, null, null, null, BaseColumns._ID)) {
            while (c.moveToNext()) {
                if (recordHelper.isCanceled()) {
                    break;
                }

                try {
                    int idxId = c.getColumnIndexOrThrow(BaseColumns._ID);
                    if (idxId < 0) {
                        throw new RecordSkipException("No id");
                    }

                    int idxRead = c.getColumnIndexOrThrow(Sms.READ);
                    if (idxRead < 0) {
                        throw new RecordSkipException("No read");
                    }

                    int idxThreadId = c.getColumnIndexOrThrow(Sms.THREAD_ID);
                    if (idxThreadId < 0) {
                        throw new RecordSkipException("No thread_id");
                    }

                    // The key is rebuilt from the row's current read flag and the thread's pin
                    // state rather than copied from the requested list.
                    String key = getKeyFormId(c.getLong(idxId), c.getInt(idxRead), c.getLong(idxThreadId));
                    int idxDate = c.getColumnIndexOrThrow(Sms.DATE);
                    long date = (idxDate < 0) ? System.currentTimeMillis() : c.getLong(idxDate);
                    if (date > 0) {
                        date = BnRUtils.normalTimestamp(date);
                    } else {
                        throw new RecordSkipException("Timestamp is invalid");
                    }

                    // buildBackupData can skip the row for a disallowed type or a missing
                    // thread_id. Those skips and JSON errors are logged and the loop goes on.
                    String record = buildBackupData(c).toString();
                    recordHelper.addRecord(key, record, date);
                    ++recordsBackedUp;
                    Log.d(TAG, "backupRecord(): key=" + key);
                } catch (RecordSkipException e) {
                    Log.d(TAG, "backupRecord(): Skipped, " + e.getMessage());
                } catch (JSONException e) {
                    Log.d(TAG, "backupRecord(): Json failed, " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "backupRecord(): Unknown Exception, " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Query-level failures are rethrown after logging, unlike per-row failures.
            Log.e(TAG, "backupRecord(): failed!", e);
            throw e;
        }

        if (recordHelper.isCanceled()) {
            Log.d(TAG, "backupRecord(): backup canceled");
        }

        Log.d(TAG, "backupRecord(): " + recordsBackedUp + " records are backed up");
        BnRLogger.printBnRFileLogger("file_parsing",
                "SMS", BnRLogger.LoggerMsg.getBackupCount(recordsBackedUp));
        return true;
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
     * Common end of a backup run. It marks SMS as finished and runs initialize again so mContext
     * is set for the notification. Once every backup type has finished, it shows the exceed
     * notification if the stored exceed count is positive, then resets that count to zero.
     */
    private void backupFinished(Context context, boolean isSucceed) {
        Log.d(TAG, "backupFinished(): isSuccess=" + isSucceed);
        BnRPreferences.SCloud.setBackupState(
                context, BnRPreferences.Type.SMS, true);
        initialize(context);

        boolean allTasksFinished = BnRPreferences.SCloud.isAllBackupFinished(context);
        int exceedCount = BnRPreferences.SCloud.getMmxCountExceedMaxSize(context);
        Log.d(TAG, "backupFinished(): allTasksFinished="
                + allTasksFinished + ", sExceedMaxSizeCount=" + exceedCount);
        if (allTasksFinished && exceedCount > 0) {
            BnRUtils.showExceedNotification(mContext, exceedCount);
        }

        if (allTasksFinished) {
            BnRLogger.printBnRFileLogger("file_parsing",
                    BnRLogger.LoggerMsg.getAllBackupFinished());
            BnRPreferences.SCloud.setMmxCountExceedMaxSize(context, 0);
        }
    }

    /**
     * Builds BACKUP_SMS_<read>_<pin>_<id> with two-digit read and pin fields and a ten-digit,
     * zero-padded id. For example, read 1 and id 42 on a thread missing from the cache give
     * BACKUP_SMS_01_-1_0000000042; with pin_to_top 3 the result is BACKUP_SMS_01_03_0000000042.
     */
    private String getKeyFormId(long id, int read, long threadId) {
        String format = "BACKUP_" + getSourceKey() + "_%02d_%02d_%010d";
        BackupThreadInfo info = mBnrCache.mBackupThreadInfoMap.get(threadId);
        int pinToTop = (info == null) ? -1 : info.mPinToTop;
        return String.format(Locale.US, format, read, pinToTop, id);
    }

    /**
     * Takes the text after the last underscore and strips leading zeros, keeping one zero when all
     * digits are zero: 0000000042 gives 42 and 0000000000 gives 0. A key with no underscore yields
     * null.
     */
    private String getIdFromKey(String key) {
        if (key == null) {
            return null;
        }

        int index = key.lastIndexOf("_");
        if (index == -1) {
            return null;
        }
        return key.substring(index + 1).replaceFirst("^0+(?!$)", "");
    }

    /**
     * Copies the whole row into JSON, then adds info for a thread found in mBnrCache. The joined
     * address set is added only when the row has no address key, and classification, pin_to_top
     * and is_mute are added as strings. transaction_id is always written as 0.
     */
    private JSONObject buildBackupData(Cursor c) throws RecordSkipException, JSONException {
        int idxType = c.getColumnIndexOrThrow(Sms.TYPE);
        if (idxType < 0) {
            throw new RecordSkipException("No type");
        } else {
            int type = c.getInt(idxType);
            if (Sms.MESSAGE_TYPE_INBOX != type
                    && Sms.MESSAGE_TYPE_SENT != type) {
                throw new RecordSkipException("Not allowed type=" + type);
            }
        }

        JSONObject json = BnRUtils.toJSON(c);

        if (c.getColumnIndexOrThrow(Sms.THREAD_ID) < 0) {
            throw new RecordSkipException("No thread_id");
        }
        Long threadId = c.getLong(c.getColumnIndexOrThrow(Sms.THREAD_ID));
        BackupThreadInfo info = mBnrCache.mBackupThreadInfoMap.get(threadId);
        if (info != null) {
            if (!json.has(Sms.ADDRESS)) {
                json.put(Sms.ADDRESS, TextUtils.join(" ", info.mAddressSet));
            }
            json.put("thread_classification", Integer.toString(info.mClassification));
            json.put("pin_to_top", Integer.toString(info.mPinToTop));
            json.put("is_mute", Integer.toString(info.mIsMute));
        }

        json.put("transaction_id", 0);
        return json;
    }

    @Override
    public boolean isRestorePrepare(Context context, Bundle data) {
        Log.d(TAG, "isRestorePrepare()");
        BnRPreferences.SCloud.putRestoreCount(context, BnRPreferences.Type.SMS, 0);
        BnRPreferences.SCloud.setRestoreState(context, BnRPreferences.Type.SMS, false);

        if (!initialize(context)) {
            return false;
        }

        loadColumns();
        mBnrCache.mRestoredThreads.clear();
        mBnrCache.mClassificationThreads.clear();
        mBnrCache.mPinToTopThreads.clear();
        mBnrCache.mIsMuteThreads.clear();
        mBnrCache.loadSubscriberIdMap(context);

        if (data != null) {
            if (data.containsKey("callerPkg")) {
                mCallerPkg = data.getString("callerPkg");
            }

            if (data.containsKey("msgPeriod")) {
                long[] period_second = data.getLongArray("msgPeriod");

                if (period_second != null) {
                    // A period array shorter than two clears the window, and a null array leaves
                    // the previous window in place.
                    if (period_second.length < 2) {
                        mMsgPeriod = null;
                    } else {
                        mMsgPeriod = new long[2];
                        // Seconds become milliseconds, and the end gets 999 more so the whole last
                        // second counts: {100, 200} becomes {100000, 200999}.
                        mMsgPeriod[0] = period_second[0] * 1000;
                        mMsgPeriod[1] = period_second[1] * 1000 + 999;
                    }
                }
            }
        }

        if (mCallerPkg == null) {
            mCallerPkg = "com.samsung.android.scloud";
        }

        // Only the default caller package has its running pid stored; restoreFinished resets it to
        // INVALID_PID.
        if ("com.samsung.android.scloud".equals(mCallerPkg)) {
            BnRPreferences.SCloud.setPid(context, BnRUtils.getRunningPid(context, "com.samsung.android.scloud"));
        }

        // This caller forces server-time mode in the duplicate checker initialized below.
        if (mCallerPkg.equals("com.wssnps")) {
            mEnableSmsServerTime = true;
        }

        SQLiteDatabase db = getReadableDatabase(context);
        BnRDuplicateChecker.initDuplicateChecker(mEnableSmsServerTime, sEnableCarrierServerSync);

        // With carrier server sync, both existing SMS items and chat items are loaded; otherwise
        // only SMS items are loaded.
        if (sEnableCarrierServerSync) {
            BnRDuplicateChecker.loadExistingSmsItems(db, null, false);
            BnRDuplicateChecker.loadExistingChatItems(db, false);
        } else {
            BnRDuplicateChecker.loadExistingSmsItems(db, null, true);
        }

        BnRUtils.notifyChangeRestoreState(context, mCallerPkg);
        return true;
    }

    /**
     * Builds the restore whitelist once: the provider's SMS columns plus extra group, thread and
     * re_ columns, minus safe_message. Thread-level keys such as pin_to_top and thread_addr are
     * accepted here so that insert can read them and then remove them before the row is written.
     */
    private void loadColumns() {
        if (mRestoreColumns == null) {
            mRestoreColumns = new ArraySet<>();
            mRestoreColumns.addAll(MmsSmsProvider.SMS_COLUMNS);
            mRestoreColumns.add(Sms.SEEN);
            mRestoreColumns.add(GROUP_TYPE);
            mRestoreColumns.add(GROUP_ID);
            mRestoreColumns.add("hidden");
            mRestoreColumns.add("announcements_subtype");
            mRestoreColumns.add("thread_classification");
            mRestoreColumns.add("device_name");
            mRestoreColumns.add(THREAD_ADDRESS);
            mRestoreColumns.add("pin_to_top");
            mRestoreColumns.add("is_mute");
            mRestoreColumns.add("re_original_body");
            mRestoreColumns.add("re_body");
            mRestoreColumns.add("re_original_key");
            mRestoreColumns.add("re_recipient_address");
            mRestoreColumns.add("re_content_uri");
            mRestoreColumns.add("re_content_type");
            mRestoreColumns.add("re_file_name");
            mRestoreColumns.add("re_type");
            mRestoreColumns.add("re_count_info");
            mRestoreColumns.remove("safe_message");
        }
    }

    @Override
    public boolean restoreRecord(Context context, RecordReader records,
                                         long recordsSize, RecordClientHelper recordHelper) {
        Log.d(TAG, "restoreRecord(): Start restore " + recordsSize + " records");
        BnRLogger.printBnRFileLogger("file_parsing",
                "SMS", BnRLogger.LoggerMsg.getRestoreStart(mCallerPkg));

        SQLiteDatabase db = getWritableDatabase(context);
        if (db == null) {
            Log.d(TAG, "restoreRecord(): failed!");
            return false;
        }

        int totalRestored = 0;
        LongSparseLongArray threadMap = new LongSparseLongArray();
        HashMap<Integer, List<ContentValues>> groupMap = new HashMap<>();
        try {
            while (records.hasNext()) {
                if (recordHelper.isCanceled()) {
                    break;
                }

                // Clears the caller's binder identity so provider and thread lookups run as this
                // process; the finally block restores it for each record.
                long token = Binder.clearCallingIdentity();
                try {
                    JSONObject record = records.getJSONObject();
                    ContentValues values = convertRecordToContentValues(record);
                    // Validation comes after conversion because it reads the converted values. A
                    // RecordSkipException here skips the record and adds a null key.
                    checkValidateRestoreItem(values);

                    if (isGroupSms(values)) {
                        updateGroupSmsMap(values, groupMap);
                    } else {
                        recordHelper.addKey(restoreSmsItem(db, values, threadMap));
                        ++totalRestored;
                    }
                } catch (RecordSkipException e) {
                    Log.d(TAG, "restoreRecord(): Skipped, " + e.getMessage());
                    recordHelper.addKey(null);
                } catch (JSONException e) {
                    Log.e(TAG, "restoreRecord(): convert failed", e);
                    recordHelper.addKey(null);
                } catch (Exception e) {
                    Log.e(TAG, "restoreRecord(): insertion failed", e);
                    recordHelper.addKey(null);
                } finally {
                    Binder.restoreCallingIdentity(token);
                }
            }
        } catch (Exception e) {
            // A failure of the reader itself ends collection, but any groups gathered so far are
            // still restored below.
            Log.e(TAG, "restoreRecord(): Collect sms bulk failed", e);
        }

        // Groups are restored in HashMap order, not in the order they were read. When
        // restoreGroupSms throws, one null key is added on top of any keys it already added.
        for (Map.Entry<Integer, List<ContentValues>> e : groupMap.entrySet()) {
            if (recordHelper.isCanceled()) {
                break;
            }

            long token = Binder.clearCallingIdentity();
            try {
                totalRestored += restoreGroupSms(db, e.getValue().toArray(new ContentValues[0]), threadMap, recordHelper);
            } catch (Exception ex) {
                Log.e(TAG, "restoreRecord(): restoreGroupSms failed", ex);
                recordHelper.addKey(null);
            } finally {
                Binder.restoreCallingIdentity(token);
            }
        }

        // Saves to preferences the thread info that insert and getThreadId gathered.
        BnRPreferences.SCloud.putThreadInfo(context, BnRPreferences.Type.SMS, mBnrCache);

        if (recordHelper.isCanceled()) {
            Log.d(TAG, "restoreRecord(): restore canceled");
        }

        // Counts only inserted rows; skipped records, duplicates and failed inserts inside groups
        // are not counted.
        BnRPreferences.SCloud.putRestoreCount(context, BnRPreferences.Type.SMS, totalRestored);
        Log.d(TAG, "restoreRecord(): " + totalRestored  + " records restored");
        return true;
    }

    /**
     * Both restoreCompleted overloads and both restoreFailed overloads reach restoreFinished; the
     * key lists they receive are not used.
     */
    @Override
    public void restoreCompleted(Context context, ArrayList<String> removedKeys) {
        restoreFinished(context, true, null);
    }

    @Override
    public void restoreFailed(Context context, ArrayList<String> restoredKeys) {
        restoreFinished(context, false, null);
    }

    @Override
    public void restoreCompleted(Context context,
                                 ArrayList<String> restoredKeys, ThreadUpdateListener l) {
        restoreFinished(context, true, l);
    }

    @Override
    public void restoreFailed(Context context,
                              ArrayList<String> restoredKeys, ThreadUpdateListener l) {
        restoreFinished(context, false, l);
    }

    /**
     * Marks SMS restore as finished. Only once every restore type has finished does it clear the
     * shared counters, the pid and the duplicate maps, apply saved classification, mute and pin
     * states to threads, refresh restored threads through the listener and notify observers. The
     * success flag is only logged.
     */
    private void restoreFinished(Context context, boolean isSucceed, ThreadUpdateListener l) {
        int inserted = BnRPreferences.SCloud.getRestoreCount(context, BnRPreferences.Type.SMS);
        Log.i(TAG, "restoreFinished(): inserted=" + inserted + ", isSucceed=" + isSucceed);
        BnRLogger.printBnRFileLogger("file_parsing",
                "SMS", BnRLogger.LoggerMsg.getRestoreCount(inserted));
        BnRPreferences.SCloud.setRestoreState(context, BnRPreferences.Type.SMS, true);

        SQLiteDatabase db = getWritableDatabase(context);
        boolean allTasksFinished = BnRPreferences.SCloud.isAllRestoreFinished(context);
        int totalRestored = BnRPreferences.SCloud.getTotalRestoreCount(context);
        Log.d(TAG, "restoreFinished(): allTasksFinished="
                + allTasksFinished + ", totalRestored=" + totalRestored);
        if (allTasksFinished) {
            BnRLogger.printBnRFileLogger("file_parsing",
                    BnRLogger.LoggerMsg.getAllRestoreFinished(totalRestored));

            BnRPreferences.SCloud.putRestoreCount(context, 0);
            BnRPreferences.SCloud.setPid(context, BnRPreferences.INVALID_PID);
            BnRDuplicateChecker.clearAllItemsMap();

            BnRUtils.notifyChangeRestoreState(context, mCallerPkg);

            BnRUtils.restoreClassificationThreads(context, db);
            BnRUtils.restoreIsMuteThreads(context, db);

            Log.i(TAG, "restoreFinished(): updateRestoredThreads");
            BnRUtils.updateRestoredThreads(context, db, l);
            Log.i(TAG, "restoreFinished(): updateRestoredThreads finished");
            PinToTopUtil.updatePinToTopThreads(mContext, db);

            BnRUtils.notifyChange(mContext);

            if ("com.samsung.android.scloud".equals(mCallerPkg)) {
                BnRUtils.restoreFinish(mContext, "file_parsing", mCallerPkg);
            }
        }
    }

    /**
     * Throws RecordSkipException for a record outside mMsgPeriod, a CMAS address, a group record
     * whose group_type is not sent, or a hidden non-group record; type checks happen later, in
     * insert.
     */
    private void checkValidateRestoreItem(ContentValues item) throws Exception {
        if (!isMessageBetween(mMsgPeriod, item)) {
            throw new RecordSkipException("Not between period");
        }

        String address = item.getAsString(Sms.ADDRESS);
        if (BnRUtils.isCmasAddress(address)) {
            throw new RecordSkipException("CMAS messages are not allowed by FCC rule");
        }

        boolean isGroupMsg = isGroupSms(item);
        if (isGroupMsg && !isGroupTypeSent(item)) {
            throw new RecordSkipException("invalid groupSms");
        }

        if (!isGroupMsg && isHiddenSms(item)) {
            throw new RecordSkipException("hidden sms");
        }
    }

    /**
     * group_id counts only when positive, so a zero or missing value means a plain message.
     */
    private boolean isGroupSms(ContentValues item) {
        Integer groupId = item.getAsInteger(GROUP_ID);
        return groupId != null && groupId > 0;
    }

    private boolean isGroupTypeSent(ContentValues item) {
        Integer groupType = item.getAsInteger(GROUP_TYPE);
        return groupType != null && groupType == Sms.MESSAGE_TYPE_SENT;
    }

    private boolean isHiddenSms(ContentValues item) {
        Integer hidden = item.getAsInteger("hidden");
        return hidden != null && hidden > 0;
    }

    /**
     * Needs loadColumns to have run, which isRestorePrepare does. It keeps only whitelisted keys
     * and never _id or source_id, so the row gets a new id. Integer, String, Float, Boolean and
     * Long values are copied; any other value type, such as Double or a nested object, is logged
     * and dropped.
     */
    private ContentValues convertRecordToContentValues(JSONObject record) throws JSONException {
        ContentValues item = new ContentValues();
        Iterator<String> iterator = record.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = record.get(key);

            if (key.equals(BaseColumns._ID) || key.equals("source_id")) {
                // Don't restore _ID
                continue;
            }

            if (!mRestoreColumns.contains(key)) {
                continue;
            }

            if (value instanceof Integer) {
                item.put(key, Integer.parseInt(value.toString()));
            } else if (value instanceof String) {
                item.put(key, value.toString());
            } else if (value instanceof Float) {
                item.put(key, (Float) value);
            } else if (value instanceof Boolean) {
                item.put(key, (Boolean) value);
            } else if (value instanceof Long) {
                item.put(key, (Long) value);
            } else {
                LOG.i(TAG, "convertRecordToContentValues(): value type is unknown");
            }
        }
        // A missing type becomes 0, which insert later rejects as neither inbox nor sent.
        Long type = item.getAsLong(Sms.TYPE);
        item.put(Sms.TYPE, (type == null) ? 0L : type);

        // A missing address becomes an empty string, and the two comma-joined forms get spaces in
        // place of commas; for example, Unknown,address becomes Unknown address.
        String address = item.getAsString(Sms.ADDRESS);
        if (address == null) {
            address = "";
        } else if (address.equalsIgnoreCase("Unknown,address")
                || address.startsWith("#Emergency,Alert#")) {
            address = TextUtils.join(" ", address.split(","));
        }
        item.put(Sms.ADDRESS, address);
        return item;
    }

    /**
     * A null or short window accepts every item, and a missing date is compared as the current
     * time. For example, the window {100000, 200999} accepts date 200500 and rejects 201000.
     */
    private boolean isMessageBetween(long[] from_to, ContentValues item) {
        if (from_to == null || from_to.length < 2) {
            return true;
        }

        Long timestamp = item.getAsLong(Sms.DATE);
        if (timestamp == null) {
            timestamp = System.currentTimeMillis();
        }

        boolean isBetween = (from_to[0] <= timestamp && timestamp <= from_to[1]);
        if (!isBetween) {
            Log.d(TAG, "isMessageBetween(): from=" + from_to[0]
                    + ", date=" + timestamp
                    + ", to=" + from_to[1]);
        }
        return isBetween;
    }

    /**
     * Appends the item to the list for its group_id, creating that list on first use; an item
     * without a group_id is ignored.
     */
    private void updateGroupSmsMap(ContentValues item, HashMap<Integer, List<ContentValues>> groupMap) {
        Integer groupId = item.getAsInteger(GROUP_ID);
        if (groupId == null) {
            return;
        }

        if (!groupMap.containsKey(groupId)) {
            groupMap.put(groupId, new ArrayList<>());
        }
        groupMap.get(groupId).add(item);
    }

    /**
     * Inserts a group's items on one thread built from all their recipients. The first item is
     * written without group_id and hidden, and its new row id becomes the group id, stored on that
     * row and on every later item, which is also marked hidden. If the first insert yields no id,
     * the later items lose group_id, group_type and hidden and are stored as separate messages on
     * the same thread. Returns the number of rows inserted.
     */
    private int restoreGroupSms(SQLiteDatabase db, ContentValues[] items,
                                         LongSparseLongArray threadMap, RecordClientHelper recordHelper) throws Exception {
        if (items == null || items.length == 0) {
            throw new Exception("restoreGroupSms value invalid");
        }

        Set<String> recipientIds = getRecipients(items);
        // Recipients that need updating collapse into one unknown address, and matching item
        // addresses are rewritten to it so the stored rows agree with the thread's recipients.
        if (updateUnknownAddressOfRecipients(recipientIds)) {
            for (ContentValues item : items) {
                String address = item.getAsString(Sms.ADDRESS);
                if (AddressUtil.isNeedUpdateUnknownAddress(address)) {
                    item.put(Sms.ADDRESS, AddressUtil.getUnknownAddress());
                }
            }
        }

        if (recipientIds.isEmpty()) {
            throw new Exception("restoreGroupSms recipients is empty");
        }

        long threadId = Telephony.Threads.getOrCreateThreadId(mContext, recipientIds);
        Log.d(TAG, "restoreGroupSms: threadId=" + threadId);

        items[0].put("creator", mCallerPkg);
        items[0].put(Sms.THREAD_ID, threadId);
        items[0].remove(GROUP_ID);
        items[0].remove("hidden");

        long groupId = -1;
        int count = 0;
        String idString = null;
        try {
            Uri uri = insert(db, items[0]);
            if (uri == null) {
                throw new Exception("insertion fail");
            }
            ++count;
            idString = uri.toString();
            groupId = Long.parseLong(uri.getLastPathSegment());
        } catch (RecordSkipException e) {
            Log.d(TAG, "restoreGroupSms Skipped, " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "restoreGroupSms insert error", e);
        } finally {
            // Adds a key for the first item whether or not it was inserted; the key is null on
            // failure.
            recordHelper.addKey(idString);
        }

        boolean hasLinkedGroup = (groupId > 0);
        if (hasLinkedGroup) {
            ContentValues value = new ContentValues(1);
            value.put(GROUP_ID, groupId);
            db.update("sms", value, BaseColumns._ID + "=" + groupId, null);
        }

        List<ContentValues> groupItems = new ArrayList<>();
        for (int i = 1; i < items.length; i++) {
            ContentValues item = items[i];
            if (hasLinkedGroup) {
                item.put(GROUP_ID, groupId);
                item.put("hidden", 1);
            } else {
                item.remove(GROUP_ID);
                item.remove(GROUP_TYPE);
                item.remove("hidden");
            }
            groupItems.add(item);
        }

        for (ContentValues groupItem : groupItems) {
            groupItem.put("creator", mCallerPkg);
            groupItem.put(Sms.THREAD_ID, threadId);
            idString = null;
            try {
                Uri uri = insert(db, groupItem);
                if (uri == null) {
                    throw new Exception("insertion fail");
                }
                idString = uri.toString();
                ++count;
            } catch (RecordSkipException e) {
                Log.d(TAG, "restoreGroupSms Skipped, " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "restoreGroupSms insert error", e);
            } finally {
                recordHelper.addKey(idString);
            }
        }
        return count;
    }

    /**
     * Inserts one non-group message on the thread chosen by getThreadId and returns its content
     * URI as the restore key. Any failure is thrown, so restoreRecord records a null key.
     */
    private String restoreSmsItem(SQLiteDatabase db, ContentValues item, LongSparseLongArray threadMap) throws Exception {
        Log.d(TAG, "restoreSmsItem");
        Set<String> recipientIds = getRecipients(new ContentValues[]{item});
        if (updateUnknownAddressOfRecipients(recipientIds)) {
            String address = item.getAsString(Sms.ADDRESS);
            if (AddressUtil.isNeedUpdateUnknownAddress(address)) {
                item.put(Sms.ADDRESS, AddressUtil.getUnknownAddress());
            }
        }

        if (recipientIds.isEmpty()) {
            throw new Exception("restoreSms recipients is empty");
        }

        long threadId = getThreadId(item, recipientIds, threadMap);
        item.put("creator", mCallerPkg);
        item.put(Sms.THREAD_ID, threadId);

        Uri uri = insert(db, item);
        if (uri == null) {
            throw new Exception("insertion fail");
        }

        return uri.toString();
    }

    /**
     * Gathers the valid recipients of every item's corrected address into one set, so a recipient
     * shared by several group items appears once. correctAddress may rewrite each item's address
     * along the way.
     */
    private Set<String> getRecipients(ContentValues[] items) {
        Set<String> recipientIds = new HashSet<>();
        for (ContentValues item : items) {
            List<String> keyIds = MmsSmsProvider.getValidRecipients(correctAddress(item));
            if (keyIds != null) {
                recipientIds.addAll(keyIds);
            }
        }
        return recipientIds;
    }

    /**
     * Uses thread_addr when present and address otherwise. A value recognized as a phone number
     * has its separators removed and is written back into the item's address column, even when it
     * came from thread_addr. A null result becomes an empty string.
     */
    private String correctAddress(ContentValues item) {
        String address = item.getAsString(THREAD_ADDRESS);
        if (TextUtils.isEmpty(address)) {
            address = item.getAsString(Sms.ADDRESS);
        }

        // sEnableMmsTransactionCustomize4Korea selects the provider's own phone-number check
        // instead of the platform one.
        boolean isPhoneNumber = sEnableMmsTransactionCustomize4Korea ?
                MmsSmsProvider.isPhoneNumberEx(address) : Telephony.Mms.isPhoneNumber(address);
        if (isPhoneNumber) {
            address = PhoneNumberUtils.stripSeparators(address);
            item.put(Sms.ADDRESS, address);
        }
        return (address == null) ? "" : address;
    }

    /**
     * Removes every address that AddressUtil marks for update and, if any were removed, adds the
     * single unknown address in their place; returns whether that happened.
     */
    private boolean updateUnknownAddressOfRecipients(Set<String> recipientIds) {
        boolean updated = false;
        Iterator<String> iter = recipientIds.iterator();
        while (iter.hasNext()) {
            String address = iter.next();
            if (AddressUtil.isNeedUpdateUnknownAddress(address)) {
                iter.remove();
                updated = true;
            }
        }
        // added after iterating so the iterator stays valid
        if (updated) {
            recipientIds.add(AddressUtil.getUnknownAddress());
        }
        return updated;
    }

    /**
     * Maps the backup's thread_id to a thread on this device. The first record of a source thread
     * finds or creates the thread from its recipients and caches the pair, and later records reuse
     * it. For example, source 7 maps to new thread 31, and the next record with thread_id 7 gets
     * 31 without a lookup. Records with no positive source thread_id skip the cache and resolve
     * from recipients every time.
     */
    private long getThreadId(ContentValues value, Set<String> recipientIds, LongSparseLongArray threadMap) {
        Long srcThreadId = value.getAsLong(Sms.THREAD_ID);
        srcThreadId = (srcThreadId != null) ? srcThreadId : -1;

        long dstThreadId = (srcThreadId > 0) ? threadMap.get(srcThreadId, -1) : -1;

        if (dstThreadId <= 0) {
            dstThreadId = Telephony.Threads.getOrCreateThreadId(mContext, recipientIds);
            threadMap.put(srcThreadId, dstThreadId);
            // Each thread resolved here is remembered as a restored thread for the update in
            // restoreFinished.
            mBnrCache.mRestoredThreads.add(dstThreadId);
        }
        return dstThreadId;
    }

    private Uri insert(SQLiteDatabase db, ContentValues item) throws RecordSkipException {
        Integer type = item.getAsInteger(Sms.TYPE);
        type = (type != null) ? type : 0;
        if (Sms.MESSAGE_TYPE_INBOX != type
                && Sms.MESSAGE_TYPE_SENT != type) {
            throw new RecordSkipException("Not allowed type=" + type);
        }
        item.put(Sms.TYPE, type);

        if (!item.containsKey(Sms.DATE)) {
            item.put(Sms.DATE, System.currentTimeMillis());
        }

        // An inbox item with a nonzero read and no seen value is marked seen; a sent item is
        // always stored as read and seen.
        if (type == Sms.MESSAGE_TYPE_INBOX) {
            if (item.containsKey(Sms.READ) && !item.containsKey(Sms.SEEN)) {
                Integer read = item.getAsInteger(Sms.READ);
                if (read != null && read != 0) {
                    item.put(Sms.SEEN, 1);
                }
            }
        } else {
            item.put(Sms.READ, 1);
            item.put(Sms.SEEN, 1);
        }

        // The thread is recorded for classification when either thread_classification or
        // announcements_subtype is positive; announcements_subtype itself stays in the row.
        if (item.containsKey(Sms.THREAD_ID)) {
            Long threadId = item.getAsLong(Sms.THREAD_ID);
            Integer threadType = item.getAsInteger("thread_classification");
            Integer announce = item.getAsInteger("announcements_subtype");
            if ((threadType != null && threadType > 0) || (announce != null && announce > 0)) {
                mBnrCache.mClassificationThreads.add(threadId);
            }
            item.remove("thread_classification");

            Integer pinToTop = item.getAsInteger("pin_to_top");
            if (pinToTop != null) {
                mBnrCache.mPinToTopThreads.put(threadId, pinToTop);
            }
            item.remove("pin_to_top");

            Integer isMute = item.getAsInteger("is_mute");
            if (isMute != null) {
                mBnrCache.mIsMuteThreads.put(threadId, isMute);
            }
            item.remove("is_mute");
        }

        if (item.containsKey(THREAD_ADDRESS)) {
            item.remove(THREAD_ADDRESS);
        }

        // sim_imsi is mapped through the IMSI-to-subscription map loaded in isRestorePrepare. A
        // null or unknown IMSI, or no sim_imsi key at all, stores subscription -1.
        if (item.containsKey("sim_imsi")) {
            int subId = Optional.ofNullable(item.getAsString("sim_imsi"))
                    .map(mBnrCache.mImsiSubIdMap::get).orElse(-1);
            item.put(Sms.SUBSCRIPTION_ID, subId);
        } else {
            item.put(Sms.SUBSCRIPTION_ID, -1);
        }

        long now = System.currentTimeMillis();
        // A reserved message whose date is not in the future is stored with reserved 0; a future
        // date keeps the flag.
        int reserved = item.getAsInteger("reserved") == null ? 0 : item.getAsInteger("reserved");
        long sentTime = item.getAsLong(Sms.DATE) == null ? System.currentTimeMillis() : item.getAsLong(Sms.DATE);
        if (reserved > 0 && sentTime <= now) {
            item.put("reserved", 0);
        }

        if (sEnableCarrierServerSync) {
            BnRDuplicateChecker.clearCandidateItemMap();
        }

        BnRDuplicateChecker.SmsItemDescription desc = new BnRDuplicateChecker.SmsItemDescription(item);
        boolean isDuplicated = BnRDuplicateChecker.isDuplicatedSmsItem(db, desc);
        if (sEnableCarrierServerSync) {
            isDuplicated = BnRDuplicateChecker.isDuplicatedSmsWithChatItem(db, desc) || isDuplicated;
        }

        // With carrier sync, a duplicate of an SMS or chat item gets the closest candidate's
        // timestamp set to this item's date, and that candidate is removed from the checker's map
        // before the record is skipped.
        if (isDuplicated) {
            if (sEnableCarrierServerSync) {
                BnRDuplicateChecker.CandidateItem closestItem = BnRDuplicateChecker.findClosestItem(sentTime);
                BnRDuplicateChecker.updateDuplicateMsgTimeStamp(db, closestItem, sentTime);
                BnRDuplicateChecker.removeDuplicateMsgInMap(closestItem);
                throw new RecordSkipException("Duplicated item with "
                        + closestItem.getCandidateType());
            }
            throw new RecordSkipException("Duplicated item");
        }

        // The sms insert and the words insert use separate transactions; a words failure is only
        // logged and does not undo the message row.
        long rowId = -1;
        try {
            db.beginTransaction();
            rowId = db.insert("sms", Sms.BODY, item);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "insert(): insertion error", e);
        } finally {
            db.endTransaction();
        }

        if (rowId <= 0) {
            Log.e(TAG, "insert(): failed!");
            return null;
        }

        // Adds the body to the words table under the same row id, with source_id set to the sms
        // row id and table_to_use set to 1.
        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID, rowId);
        values.put("index_text", item.getAsString(Sms.BODY));
        values.put("source_id", rowId);
        values.put("table_to_use", 1);

        try {
            db.beginTransaction();
            db.insert("words", "index_text", values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "insert(): words insertion error", e);
        } finally {
            db.endTransaction();
        }

        Uri uri = Uri.parse("content://sms/" + rowId);
        Log.d(TAG, "insert(): " + uri + " succeeded");
        return uri;
    }

    /**
     * Supplies the SMS segment used in every backup key built by getKeyFormId.
     */
    @Override
    public String getSourceKey() {
        return "SMS";
    }
}
