/*
 * Backs up and restores MMS messages, meaning rows of the pdu, addr and part tables plus the
 * attachment files that parts point to, for an external backup client. Requests arrive as start
 * intents that prepare, cancel or complete a session. Prepare also registers SCloudObserver, whose
 * URI notifications start the real transfer: sending message keys and JSON records for backup, or
 * reading JSON records and inserting them for restore. Every reply goes through
 * executeProviderCall to the URI carried in the request bundle. The session state in mBnrCache,
 * mItemsArray, mTransactionIdList, mMsgPeriod and the column maps is filled by prepareBackup or
 * prepareRestore, so those must run before the matching observer-driven transfer.
 */
package com.android.providers.telephony.backup.scloud;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;
import android.util.SparseArray;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mime4j.decoder.DecoderUtil;

/**
 * One instance handles both directions. It keeps running between the prepare intent and the
 * complete or cancel intent, and the observer callbacks do the bulk work in between.
 */
public class SCloudMmsBnRService extends Service {
    private static final String TAG = "TP/SCloudMmsBnRService";
    /**
     * Set by initialize. It prefers the telephony provider's context and falls back to the
     * service's base context. It is used for preferences, the content resolver and the parts
     * directory.
     */
    private Context mContext;
    private SCloudObserver mObserver;
    /**
     * Every database access goes through this helper. It stays null until initialize succeeds, and
     * onStartCommand retries initialization while it is null.
     */
    private SQLiteOpenHelper mOpenHelper = null;
    /**
     * Counts records dropped during backup because an attachment was too large or unreadable, or
     * because the record could not be serialized. prepareBackup resets it, readKeyAndSendData
     * saves it to preferences in its finally block, and backupFinished reads the saved value.
     */
    private int mExceedMaxSizeCount = 0;
    /**
     * Cache shared by backup and restore. Backup uses the thread info loaded in prepareBackup.
     * Restore uses the thread id map, the restored, classification, pin and mute thread sets, the
     * IMSI to subscription map, and the ids restored in the current transaction.
     */
    private final BnrCache mBnrCache = new BnrCache();

    // Feature
    private boolean mEnableOMA13NameEncoding = false;
    /**
     * These flags are read once in initialize. They decide whether part file names are re-encoded,
     * which phone number test applies to addresses, and how duplicate records are keyed and
     * matched.
     */
    private boolean mEnableMmsTransactionCustomize4Korea = false;
    private boolean mEnableOpBackupSync = false;
    private boolean mEnableCarrierServerSync = false;

    /**
     * Columns read both when indexing the existing pdu rows in loadExistingItems and when
     * re-reading one candidate row in checkDuplication. The values are read by column name, so the
     * order of this array does not matter.
     */
    private static final String[] DUPLICATION_CHECK_PROJECTION = new String[] {
            Telephony.BaseMmsColumns._ID,
            Telephony.BaseMmsColumns.DATE,
            Telephony.BaseMmsColumns.MESSAGE_BOX,
            Telephony.BaseMmsColumns.TRANSACTION_ID,
            Telephony.BaseMmsColumns.MESSAGE_ID,
            "reserved"
    };

    /**
     * Whitelist of pdu column names accepted from a backup record. It is built lazily once by
     * loadColumns and kept for the life of the service.
     */
    private Set<String> mRestoreColumns = null;
    /**
     * Transaction ids of the pdu rows that existed when the restore was prepared, trimmed the same
     * way findAdditionalDuplicatedItem trims incoming ids.
     */
    private List<String> mTransactionIdList = null;
    /**
     * Maps a RecordDescription hash to the ids of the existing pdu rows with that hash. A matching
     * hash is only a candidate: checkDuplication re-reads each listed row to confirm a real match.
     * The map is recreated on every prepareRestore.
     */
    private SparseArray<List<Long>> mItemsArray = null; //Long: ID
    /**
     * Optional inclusive window {from, to} for restored message dates. Null means no filtering. It
     * is replaced only when the restore extras carry msgPeriod.
     */
    private long[] mMsgPeriod = null;
    /**
     * Projection for the backup data query: the pdu columns chosen by BnRUtils.loadColumnFilter,
     * minus bin_info. While it is still null, SQLiteDatabase.query returns every column.
     */
    private String[] mBackupProjection = null;
    private final HashMap<String, Integer> mPduColumnTypeMap = new HashMap();
    private final HashMap<String, Integer> mAddrColumnTypeMap = new HashMap();
    private final HashMap<String, Integer> mPartColumnTypeMap = new HashMap();

    /**
     * Receives change notifications under the URI registered in handleIntent. Path segment 0 gives
     * the operation type and segment 1 an identifier, and together they decide which transfer
     * runs. The observer is built with a null handler, so onChange runs on the thread that
     * delivers the notification rather than on the main thread.
     */
    private class SCloudObserver extends ContentObserver {
        SCloudObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "SCloudObserver onChange uri : " + uri);

            // The code assumes at least two path segments. A shorter URI makes get throw
            // IndexOutOfBoundsException.
            List<String> pathSegments = uri.getPathSegments();
            String type = pathSegments.get(0);
            String identifier = pathSegments.get(1);
            String transactionType = uri.getQueryParameter("transactionType");

            // The uri entry has to be present because executeProviderCall parses it from every
            // reply bundle. Replies built from envs therefore return to the URI that triggered the
            // work.
            Bundle envs = new Bundle();
            envs.putString("type", type);
            envs.putString("identifier", identifier);
            envs.putString("uri", uri.toString());

            // A backup notification always runs a full key read and data send. A restore
            // notification acts only on transactionType begin or end; any other value, or none, is
            // ignored.
            if ("backup".equalsIgnoreCase(type)) {
                readKeyAndSendData(envs);
            } else if ("restore".equalsIgnoreCase(type)) {
                if ("begin".equalsIgnoreCase(transactionType)) {
                    readDataAndSendData(envs);
                } else if ("end".equalsIgnoreCase(transactionType)) {
                    // Clearing the set at end limits it to the ids restored between one begin and
                    // the next end. readDataAndSendData only logs when it finds the set non-empty
                    // at the start.
                    mBnrCache.mRestoredMmsInTransaction.clear();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // The boolean result is ignored here. onStartCommand calls initialize again when the
        // context or helper is still missing.
        initialize(getBaseContext());
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; all work arrives through start intents and observer callbacks.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand intent : " + intent.getAction() + " : " + startId);
        super.onStartCommand(intent, flags, startId);

        // -If init sync is running, send not done
        if (BnRUtils.isDoingInitSync()) {
            // While an initial sync is running, the request is refused without touching any data.
            // A send_key reply with result false, resultCode 324 and hasNext false goes to the uri
            // in the intent extras, so those extras must contain uri.
            BundleBuilder bundleBuilder = new BundleBuilder(intent.getExtras());
            bundleBuilder.putResult(false)
                    .putResultCode(324)
                    .putHasNext(false);
            executeProviderCall("send_key", bundleBuilder.toBundle());
            stopSelf();
            return START_NOT_STICKY;
        }

        // This retries initialization when onCreate failed, for example because no context was
        // available then. If it fails again the service stops without handling the intent.
        if (mContext == null || mOpenHelper == null) {
            if (initialize(getBaseContext()) == false) {
                Log.d(TAG, "fail to initialize");
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        handleIntent(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // The observer exists only after initialize has run. Both MMS states are then set to
        // finished, so the saved state does not stay in progress when the service stops without a
        // completion intent.
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
        }
        BnRPreferences.SCloud.setRestoreState(mContext, BnRPreferences.Type.MMS, true);
        BnRPreferences.SCloud.setBackupState(mContext, BnRPreferences.Type.MMS, true);
        super.onDestroy();
    }

    /**
     * Reads the feature flags, creates the observer, touches the carriers provider, then picks the
     * context and database helper. It returns false only when no context or no helper can be
     * obtained, and it leaves the fields set as far as it got.
     */
    boolean initialize(Context context) {
        Log.d(TAG, "initialize");
        mEnableOMA13NameEncoding = MessageFeature.SEC_TP_ENABLE_OMA13_NAME_ENCODING;
        mEnableMmsTransactionCustomize4Korea = MessageFeature.SEC_TP_TRANSACTION_CUSTOMIZE_KOREA;
        mEnableOpBackupSync = BnRUtils.getEnableOpBackupSync();
        mEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();
        mObserver = new SCloudObserver(null);

        // Query the carriers provider once and discard the result
        Uri carrierUri = Uri.parse("content://telephony/carriers");

        // The query is skipped when no context was passed. A returned cursor is closed at once,
        // because only the query itself is wanted.
        if (context != null) {
            Cursor cursor = context.getContentResolver().query(carrierUri, null, null, null, null);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // The provider's own context takes priority whenever TelephonyProvider reports one, even
        // when a service context was passed in.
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
     * Dispatches on the intent action, using the type extra to choose backup or restore. Prepare
     * leaves the service running so observer notifications can arrive. Cancel, complete and
     * unknown actions all end with stopSelf, and onDestroy then unregisters the observer.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            Log.d(TAG, "action is null");
            stopSelf();
            return;
        }

        String type = intent.getStringExtra("type");//backup / restore

        switch (action) {
            case "com.samsung.android.scloud.NOTIFY_PREPARE":
                // The observer watches <contract URI>/<type>/MMS2, so backup and restore sessions
                // listen on different URIs.
                Uri uri = SCloudBnRContract.URI.buildUpon()
                        .appendPath(type)
                        .appendPath("MMS2")
                        .build();

                // Registered with notifyForDescendants true, so notifications on deeper paths such
                // as .../MMS2/<identifier> also reach onChange.
                mContext.getContentResolver().registerContentObserver(uri, true, mObserver);

                if ("backup".equalsIgnoreCase(type)) {
                    prepareBackup(intent.getExtras());
                } else if ("restore".equalsIgnoreCase(type)) {
                    prepareRestore(intent.getExtras());
                }
                break;
            // A cancel is answered with a cancel call carrying result true, and the service then
            // stops.
            case "com.samsung.android.scloud.NOTIFY_CANCEL":
                Log.d(TAG, "canceled");
                cancel(intent.getExtras());
                stopSelf();
                break;
            // The finish bookkeeping runs before stopSelf. A type other than backup or restore
            // simply stops the service.
            case "com.samsung.android.scloud.NOTIFY_COMPLETE":
                if ("backup".equalsIgnoreCase(type)) {
                    backupFinished();
                } else if ("restore".equalsIgnoreCase(type)) {
                    restoreFinished();
                }
                stopSelf();
                break;
            default:
                Log.d(TAG, "undefined action");
                stopSelf();
                break;
        }
    }

    /**
     * If BnRUtils.loadColumnFilter returns null, the projection from the previous session, or null
     * on the first session, stays in place.
     */
    private void loadBackupProjection(SQLiteDatabase sql) {
        List<String> columnsList = BnRUtils.loadColumnFilter(sql, "pdu");
        if (columnsList != null) {
            // The bin_info column is removed so its contents are never part of a backup record.
            columnsList.remove("bin_info");
            mBackupProjection = columnsList.toArray(new String[columnsList.size()]);
        }
    }

    /**
     * Marks the MMS backup as running and resets the size counter. It then loads the thread info
     * used by getKeyFormId, buildMmsBackupData and buildGroupBackData, loads the projection, and
     * finally streams every key to the client. This order matters because the keys embed thread
     * pin state.
     */
    private void prepareBackup(Bundle envs) {
        Log.v(TAG, "prepareBackup()");
        BnRPreferences.SCloud.setBackupState(mContext, BnRPreferences.Type.MMS, false);
        mExceedMaxSizeCount = 0;
        SQLiteDatabase db = getReadableDatabase();
        mBnrCache.loadBackupThreads(db);
        loadBackupProjection(db);
        sendKeys(envs);
    }

    @SuppressWarnings("deprecation")
    public void prepareRestore(Bundle envs) {
        Log.d(TAG, "prepareRestore()");

        BundleBuilder bundleBuilder = new BundleBuilder(envs);
        BnRPreferences.SCloud.putRestoreCount(mContext, BnRPreferences.Type.MMS, 0);
        BnRPreferences.SCloud.setRestoreState(mContext, BnRPreferences.Type.MMS, false);

        int pid = BnRUtils.getRunningPid(mContext, "com.samsung.android.scloud");
        BnRPreferences.SCloud.setPid(mContext, pid);

        loadColumns();
        // A fresh index and transaction id list for each restore. Rows restored in an earlier
        // session are picked up again by loadExistingItems scanning the table.
        mItemsArray = new SparseArray();
        mTransactionIdList = new ArrayList<>();
        loadExistingItems();
        if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.loadExistingFtImdnIdItems(getReadableDatabase());
        }
        mBnrCache.loadSubscriberIdMap(mContext);

        mBnrCache.mRestoredThreads.clear();
        mBnrCache.mClassificationThreads.clear();
        mBnrCache.mPinToTopThreads.clear();
        mBnrCache.mIsMuteThreads.clear();
        mBnrCache.mThreadIdMap.clear();

        // For example, msgPeriod {100, 200} becomes the window [100, 200]. A one-element array
        // clears the window. When the extra is missing, the window from the last session stays
        // unchanged.
        if (envs != null) {
            long[] period = envs.getLongArray("msgPeriod");
            if (period != null) {
                if (period.length < 2) {
                    mMsgPeriod = null;
                } else {
                    mMsgPeriod = new long[2];
                    mMsgPeriod[0] = period[0];
                    mMsgPeriod[1] = period[1];
                }
            }
        }

        BnRUtils.notifyChangeRestoreState(mContext, "com.samsung.android.scloud");
        bundleBuilder.putResult(true);
        executeProviderCall("send_key", bundleBuilder.toBundle());
    }

    /**
     * Marks the MMS backup as finished, then does global wrap-up only when every backup type has
     * finished. Only then is the size notification shown, and only when the saved count is above
     * zero, and only then is the count reset.
     */
    private void backupFinished() {
        Log.d(TAG, "backupFinished()");
        BnRPreferences.SCloud.setBackupState(mContext, BnRPreferences.Type.MMS, true);

        boolean allTasksFinished = BnRPreferences.SCloud.isAllBackupFinished(mContext);
        int exceedMaxSizeCount = BnRPreferences.SCloud.getMmxCountExceedMaxSize(mContext);
        Log.d(TAG, "backupFinished(): allTasksFinished=" + allTasksFinished
                    + ", sExceedMaxSizeCount=" + exceedMaxSizeCount);

        if (allTasksFinished && exceedMaxSizeCount > 0) {
            BnRUtils.showExceedNotification(mContext, exceedMaxSizeCount);
        }

        if (allTasksFinished) {
            BnRLogger.printBnRFileLogger("file_parsing", BnRLogger.LoggerMsg.getAllBackupFinished());

            // Finished all backup tasks
            BnRPreferences.SCloud.setMmxCountExceedMaxSize(mContext, 0);
        }
    }

    /**
     * Marks the MMS restore as finished. Post-processing happens only when every restore type is
     * done: it resets the total count, clears the duplicate checker, applies thread
     * classification, mute, restored thread and pin-to-top state to the database, and notifies.
     * Until then the thread data saved by readDataAndSendData simply waits.
     */
    private void restoreFinished() {
        Log.i(TAG, "restoreFinished()");
        BnRPreferences.SCloud.setRestoreState(mContext, BnRPreferences.Type.MMS, true);
        SQLiteDatabase db = getWritableDatabase();

        boolean allTasksFinished = BnRPreferences.SCloud.isAllRestoreFinished(mContext);
        int totalRestored = BnRPreferences.SCloud.getTotalRestoreCount(mContext);
        Log.d(TAG, "restoreFinished(): allTasksFinished=" + allTasksFinished
                    + ", totalRestored=" + totalRestored);

        if (allTasksFinished) {
            BnRLogger.printBnRFileLogger("file_parsing",
                    BnRLogger.LoggerMsg.getAllRestoreFinished(totalRestored));

            // Finished all restore tasks
            BnRPreferences.SCloud.putRestoreCount(mContext, 0);
            BnRDuplicateChecker.clearAllItemsMap();
            BnRUtils.notifyChangeRestoreState(mContext, "com.samsung.android.scloud");
            BnRUtils.restoreClassificationThreads(mContext, db);
            BnRUtils.restoreIsMuteThreads(mContext, db);
            BnRUtils.updateRestoredThreads(mContext, db, null);
            PinToTopUtil.updatePinToTopThreads(mContext, db);
            BnRUtils.notifyChange(mContext);
            BnRUtils.restoreFinish(mContext, "file_parsing", false);
        }
    }

    /**
     * The three thread attribute keys are added to the whitelist so convertMmsRestoreValues keeps
     * them. insertMms then moves them out of the insert values and into mBnrCache.
     */
    private void loadColumns() {
        if (mRestoreColumns == null) {
            mRestoreColumns = MmsBnRUtil.getRestorePduColumns();
            mRestoreColumns.add("thread_classification");
            mRestoreColumns.add("pin_to_top");
            mRestoreColumns.add("is_mute");
        }
    }

    /**
     * Builds the duplicate index by scanning every pdu row. Each row is bucketed by its
     * RecordDescription hash and its transaction id is recorded. Any exception is logged and ends
     * the scan, leaving a partial index.
     */
    private void loadExistingItems() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            Log.i(TAG, "loadExistingItems(): failed!");
            return;
        }

        try (Cursor cursor = db.query("pdu",
                DUPLICATION_CHECK_PROJECTION, null, null, null, null, null)) {
            Long id;
            String date;
            String msgBox;
            String tranId;
            String messageId;

            while (cursor != null && cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns._ID));
                date = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.DATE));
                msgBox = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_BOX));
                tranId = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.TRANSACTION_ID));
                messageId = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_ID));

                loadExistingItem(id, date, msgBox, tranId, messageId);

                // To support OPBS, A transaction id list should be created
                if (!TextUtils.isEmpty(tranId)) {
                    // With OPBS enabled, ids longer than three characters lose their first two, so
                    // "AB12345" is stored as "12345". An id of three characters or fewer is stored
                    // unchanged.
                    if (mEnableOpBackupSync && tranId.length() > 3) {
                        tranId = tranId.substring(2);
                    }
                    mTransactionIdList.add(tranId);
                }
            }
        } catch(Exception ex) {
            Log.i(TAG, "loadExistingItems(): failed!");
        }
    }

    /**
     * Passes createId false so the hash is always derived from the row's values, never a random
     * UUID. For example, with no message id, date "1000", box "1" and tranId "T1", the hash comes
     * from "1000%%1%%T1".
     */
    private void loadExistingItem(Long id, String date, String msgBox, String tranId, String messageId) {
        RecordDescription desc = new RecordDescription(date, msgBox, tranId, messageId, false);
        if (mItemsArray.indexOfKey(desc.hashCode()) < 0) {
            mItemsArray.put(desc.hashCode(), new ArrayList<Long>());
        }

        List<Long> l = mItemsArray.get(desc.hashCode());
        if (l != null) {
            l.add(id);
        }
    }

    /**
     * Echoes the request extras back with result true through a cancel call.
     */
    private void cancel(Bundle envs) {
        BundleBuilder bundleBuilder = new BundleBuilder(envs);
        bundleBuilder.putResult(true);
        executeProviderCall("cancel", bundleBuilder.toBundle());
    }

    /**
     * Streams keys for every pdu row that is neither secret_mode nor hidden, in _id order. A batch
     * is sent when the chunk passes 100 entries, so each batch holds 101 keys with hasNext true. A
     * final call carries the remainder, which may be empty, with hasNext false. An exception sends
     * a single failure reply, and batches already sent stay sent.
     */
    private void sendKeys(Bundle envs) {
        BundleBuilder bundleBuilder = new BundleBuilder(envs);
        List<ContentValues> chunk = new ArrayList<>();

        Log.v(TAG, "sendKeys(): Collect keys");

        // When no database is available, a failure reply with hasNext false ends the key exchange
        // right away.
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            Log.v(TAG, "sendKeys(): failed!");
            bundleBuilder.putResult(false).putHasNext(false);
            executeProviderCall("send_key", bundleBuilder.toBundle());
            return;
        }
        int count = 0;

        try (Cursor cursor = db.query("pdu",
                SCloudBnRContract.BACKUP_PREPARE_PROJECTION_MMS,
                "secret_mode!=1 AND hidden!=1", null, null, null,
                Telephony.BaseMmsColumns._ID)) {

            long id;
            int read;
            long threadId;
            long timestamp;

            if (cursor != null) {
                int idIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns._ID);
                int readIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.READ);
                int threadIdIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID);
                int dateIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.DATE);

                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    id = cursor.getLong(idIndex);
                    read = cursor.getInt(readIndex);
                    threadId = cursor.getLong(threadIdIndex);

                    // The key encodes the read flag and the thread's pin state along with the id.
                    // Marking a message read or pinning its thread therefore produces a different
                    // key for the same row.
                    String key = getKeyFormId(id, read, threadId);

                    // The current time is used only when no date column exists. A stored date of
                    // zero or less skips the row before the unwanted check.
                    timestamp = System.currentTimeMillis();
                    if (dateIndex >= 0) {
                        timestamp = cursor.getLong(dateIndex);
                    }

                    if (timestamp <= 0) {
                        Log.v(TAG, "sendKeys(): Skipped, timestamp is invalid");
                        continue;
                    }

                    timestamp = BnRUtils.normalTimestamp(timestamp);

                    // The unwanted check applies the same message box, message type and two-phone
                    // filters that backup uses, so rows the data pass would reject never get a
                    // key.
                    if (checkUnwanted(cursor)) {
                        Log.d(TAG, "sendKeys(): Skipped, " + key + " is unwanted");
                        continue;
                    }

                    cv.put("key", key);
                    cv.put("timestamp", timestamp);

                    chunk.add(cv);

                    // The chunk is flushed and cleared after the row is added. The final call
                    // below sends whatever remains.
                    if (chunk.size() > 100) {
                        bundleBuilder.putResult(true).putHasNext(true).putDataList(chunk);
                        executeProviderCall("send_key", bundleBuilder.toBundle());
                        chunk.clear();
                    }
                    // count includes rows already sent in flushed batches, so it is the total
                    // number of keys collected.
                    count++;
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "sendKeys(): failed!");
            bundleBuilder.putResult(false).putHasNext(false).putDataList(null);
            executeProviderCall("send_key", bundleBuilder.toBundle());
            return;
        }

        Log.v(TAG, "sendKeys(): " + count + " keys collected");

        bundleBuilder.putResult(true).putHasNext(false).putDataList(chunk);
        executeProviderCall("send_key", bundleBuilder.toBundle());
    }

    /**
     * Collects the keys the client wants by paging read_key until hasNext is false. It turns them
     * into an _id IN list and serializes each matching pdu row with its addresses, group and
     * parts, sending send_data batches the same way sendKeys does. A failure in one row drops only
     * that row. A failure around the query ends the pass, but the final reply still goes out.
     */
    private void readKeyAndSendData(Bundle envs) {
        BnRLogger.printBnRFileLogger("file_parsing", "MMS2",
            BnRLogger.LoggerMsg.getBackupStart());

        List<String> keys = new ArrayList<>();
        Bundle result;
        do {
            result = executeProviderCall("read_key", envs);
            if (result != null) {
                // Feeding lastId back into envs makes the next read_key call continue after the
                // previous page. envs is the observer's bundle, so later replies carry this value
                // too.
                envs.putInt("lastId", result.getInt("lastId"));

                Parcelable[] dataList = result.getParcelableArray("data");
                if (dataList != null && dataList.length > 0) {
                    for (Parcelable data : dataList) {
                        ContentValues chunk = (ContentValues)data;
                        keys.add(chunk.getAsString("key"));
                    }
                }
            }
        } while (result != null && result.getBoolean("hasNext"));

        BundleBuilder bundleBuilder = new BundleBuilder(envs);
        List<ContentValues> chunk = new ArrayList<>();

        // An empty key list gets a single send_data reply with result false and no records.
        if (keys.size() == 0) {
            Log.d(TAG, "readKeyAndSendData(): There's nothing to send");
            bundleBuilder.putResult(false).putHasNext(false);
            executeProviderCall("send_data", bundleBuilder.toBundle());
            return;
        } else {
            Log.d(TAG, "readKeyAndSendData(): Start " + keys.size() + " records");
        }

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            Log.d(TAG, "readKeyAndSendData(): failed!");
            bundleBuilder.putResult(false).putHasNext(false);
            executeProviderCall("send_data", bundleBuilder.toBundle());
            return;
        }
        int count = 0;

        // Only digit strings reach the SQL text. For example, key "BACKUP_MMS_01_-1_0000000042"
        // gives id "42", while a key whose last segment is not numeric is skipped.
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String id = getIdFromKey(key);
            // Only numeric ids go into the selection
            if (id == null || id.isEmpty() || !TextUtils.isDigitsOnly(id)) {
                continue;
            }
            sb.append(id).append(",");
        }
        // Drops the trailing comma. If no key yielded an id, the string stays empty and the
        // selection ends in IN().
        sb.setLength(Math.max(sb.length() - 1, 0));

        // The type maps must be filled before buildBackupData calls BnRUtils.toJSON.
        loadColumnTypes(db);

        String selectionMms = "secret_mode!=1";

        String selectionId =
                selectionMms
                + " AND "
                + Telephony.BaseMmsColumns._ID
                + " IN("
                + sb.toString()
                + ")";

        String sortOrder = Telephony.BaseMmsColumns._ID;

        try (Cursor cursor = db.query("pdu",
                mBackupProjection, selectionId, null, null, null, sortOrder)) {

            long id;
            int read;
            long threadId;
            long timestamp;

            if (cursor != null) {
                int idIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns._ID);
                int readIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.READ);
                int threadIdIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID);

                // This exception sits outside the per-row try. It ends the whole pass through the
                // outer catch, after which the count and a final reply with result true are still
                // sent.
                if (idIndex < 0 || readIndex < 0 || threadIdIndex < 0) {
                    throw new RecordSkipException("cursor invalid");
                }

                while (cursor.moveToNext()) {
                    // Each row has its own try. A skip, a JSON error or any other exception drops
                    // only that record, and the loop continues.
                    try {
                        ContentValues cv = new ContentValues();
                        id = cursor.getLong(idIndex);
                        read = cursor.getInt(readIndex);
                        threadId = cursor.getLong(threadIdIndex);

                        String key = getKeyFormId(id, read, threadId);

                        int dateIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.DATE);
                        timestamp = System.currentTimeMillis();
                        if (dateIndex >= 0) {
                            timestamp = cursor.getLong(dateIndex);
                        }

                        // A zero or negative date skips the record here, matching the check in
                        // sendKeys.
                        if (timestamp <= 0) {
                            throw new RecordSkipException("Timestamp is invalid");
                        }

                        timestamp = BnRUtils.normalTimestamp(timestamp);

                        cv.put("key", key);
                        cv.put("timestamp", timestamp);

                        // Adds data (the JSON record) and fileList (the attachment descriptors) to
                        // cv, or throws to skip the record.
                        buildBackupData(db, cursor, cv);

                        chunk.add(cv);

                        if (chunk.size() > 100) {
                            bundleBuilder.putResult(true).putHasNext(true).putDataList(chunk);
                            executeProviderCall("send_data",
                                    bundleBuilder.toBundle());
                            chunk.clear();
                        }

                        count++;

                        Log.d(TAG, "readKeyAndSendData(): key=" + key);
                    } catch (RecordSkipException ex) {
                        Log.d(TAG, "readKeyAndSendData(): Skipped, " + ex.getMessage());
                    } catch (JSONException ex) {
                        Log.d(TAG, "readKeyAndSendData(): Json failed, " + ex.getMessage());
                    } catch (Exception ex) {
                        Log.e(TAG, "readKeyAndSendData(): Unknown Exception, " + ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "readKeyAndSendData(): failed!", ex);
        } finally {
            // The size counter is saved even when the pass fails, so backupFinished sees the skips
            // counted so far.
            BnRPreferences.SCloud.setMmxCountExceedMaxSize(mContext, mExceedMaxSizeCount);
        }

        BnRLogger.printBnRFileLogger("file_parsing", "MMS2",
                BnRLogger.LoggerMsg.getBackupCount(count));

        Log.d(TAG, "readKeyAndSendData(): " + count + " records are sent");

        // The closing reply always reports result true with hasNext false, even after the outer
        // catch. Its chunk holds any records not yet flushed.
        bundleBuilder.putResult(true).putHasNext(false).putDataList(chunk);
        executeProviderCall("send_data", bundleBuilder.toBundle());
    }

    /**
     * Restores one batch of records. It pages read_data until hasNext is false and inserts each
     * record through restoreMmsItem. Each input ContentValues, stripped of its data and given
     * timestamp and fileList, is collected into one reply sent at the end with hasNext false;
     * unlike backup, nothing is flushed in between. The calling identity is cleared so the
     * provider calls and inserts run as this process.
     */
    private void readDataAndSendData(Bundle envs) {
        if (!mBnrCache.mRestoredMmsInTransaction.isEmpty()) {
            Log.d(TAG, "failed mms exist");
        }

        BundleBuilder bundleBuilder = new BundleBuilder(envs);
        SQLiteDatabase db = getReadableDatabase();
        long callingId = Binder.clearCallingIdentity();

        BnRLogger.printBnRFileLogger("file_parsing", "MMS2",
                BnRLogger.LoggerMsg.getRestoreStart(null));
        int restoreCount = 0;

        List<ContentValues> chunk = new ArrayList<>();
        Bundle result;
        do {
            result = executeProviderCall("read_data", envs);
            if (result != null) {
                envs.putInt("lastId", result.getInt("lastId"));

                Parcelable[] dataList = result.getParcelableArray("data");

                if (dataList != null && dataList.length > 0) {
                    for (Parcelable data : dataList) {
                        JSONObject dataJson = null;
                        ContentValues cv = (ContentValues)data;
                        String jsonStr = cv.getAsString("data");
                        // Removing data keeps the JSON payload out of the reply. restoreMmsItem
                        // adds timestamp and fileList to this same cv.
                        cv.remove("data");

                        try {
                            if (!TextUtils.isEmpty(jsonStr)) {
                                dataJson = new JSONObject(jsonStr);

                                // This first duplicate check happens before anything is written.
                                // insertMms checks again against the final, normalized values.
                                ContentValues cvToDB = convertMmsRestoreValues(dataJson);
                                RecordDescription desc = new RecordDescription(cvToDB, true);

                                if (isDuplicatedItem(db, desc)) {
                                    throw new RecordSkipException("Duplicated item");
                                }
                                if (mEnableCarrierServerSync) {
                                    String recordMessageId = "";
                                    if (cvToDB.containsKey(Telephony.BaseMmsColumns.MESSAGE_ID)) {
                                        recordMessageId = cvToDB.getAsString(Telephony.BaseMmsColumns.MESSAGE_ID);
                                    }
                                    if (!TextUtils.isEmpty(recordMessageId)
                                            && BnRDuplicateChecker.isDuplicateMmsWithFtItem(db, recordMessageId)) {
                                        throw new RecordSkipException("Duplicated item with FT");
                                    }
                                }

                                // The new pdu id is recorded in the in-transaction set, which is
                                // cleared when the transaction end notification arrives.
                                long mmsId = restoreMmsItem(mContext, dataJson, cv);

                                mBnrCache.mRestoredMmsInTransaction.add(mmsId);

                                chunk.add(cv);

                                restoreCount++;
                            } else {
                                throw new RecordSkipException("Wrong data");
                            }

                        } catch (Exception ex) {
                            if (ex instanceof RecordSkipException) {
                                Log.d(TAG, "is duplicated");
                            }

                            ex.printStackTrace();
                        }
                    }
                }
            }
        } while (result != null && result.getBoolean("hasNext"));

        // The thread state gathered so far is saved after each batch, so restoreFinished can apply
        // it once every restore type has finished.
        BnRPreferences.SCloud.putThreadInfo(mContext, BnRPreferences.Type.MMS, mBnrCache);

        BnRPreferences.SCloud.addRestoreCount(mContext, BnRPreferences.Type.MMS, restoreCount);

        Log.d(TAG, "restoreRecord(): " + restoreCount + " records restored");
        BnRLogger.printBnRFileLogger("file_parsing", "MMS2",
                BnRLogger.LoggerMsg.getRestoreCount(restoreCount));

        bundleBuilder.putResult(true).putHasNext(false).putDataList(chunk);
        executeProviderCall("send_data", bundleBuilder.toBundle());
        // The identity is restored only on this normal path, after the final send.
        Binder.restoreCallingIdentity(callingId);
    }

    /**
     * The target is always the uri stored in the bundle, so callers must keep that entry. A null
     * return is treated by the paging loops as the end of data.
     */
    private Bundle executeProviderCall(String method, Bundle bundle) {
        Uri uri = Uri.parse(bundle.getString("uri"));
        return getBaseContext().getContentResolver().call(uri, method, null, bundle);
    }

    /**
     * Turns one backup record into database rows in this order: window and type filters, thread
     * mapping, the pdu insert (which throws on duplicates), the address rows, then the parts with
     * their files. It adds timestamp and fileList to cv for the reply. A failure after the pdu
     * insert throws and leaves the rows already written.
     */
    private long restoreMmsItem(Context context, JSONObject baseJson, ContentValues cv) throws Exception {
        SQLiteDatabase sql = getWritableDatabase();
        JSONObject mmsJson = baseJson.getJSONObject("MMS");
        JSONArray addrJson = baseJson.getJSONArray("ADDRESS");
        JSONArray partJson = baseJson.getJSONArray("PART");

        //MMS
        ContentValues mmsCV = convertMmsRestoreValues(mmsJson);
        if (!isMessageBetween(mMsgPeriod, mmsCV)) {
            throw new RecordSkipException("Not between period");
        }

        long msgType = mmsJson.getLong(Telephony.BaseMmsColumns.MESSAGE_TYPE);

        // The same two message types are rejected on backup by checkUnwanted and
        // buildMmsBackupData, so this applies the same rule to records from elsewhere.
        if (msgType == 130 || msgType == 135) {
            throw new RecordSkipException("Not allowed m_type=" + msgType);
        }

        mmsCV.put(Telephony.BaseMmsColumns.MESSAGE_TYPE, msgType);
        mmsCV.put(Telephony.BaseMmsColumns.CREATOR, "com.samsung.android.scloud");

        // A backup thread id is mapped to a local thread once per restore session. For example,
        // when thread 7 is first seen, getOrCreateThreadId runs with its recipients and returns,
        // say, 12; later records from thread 7 reuse 12 without computing recipients again.
        // Records without a thread_id all share the key -1.
        long backupThreadId = -1L;
        long restoreThreadId;

        Long cvThreadId = mmsCV.getAsLong(Telephony.BaseMmsColumns.THREAD_ID);
        if (cvThreadId != null) {
            backupThreadId = cvThreadId;
        }

        restoreThreadId = mBnrCache.mThreadIdMap.get(backupThreadId, -1L);

        if (restoreThreadId <= 0) {
            restoreThreadId = Telephony.Threads.getOrCreateThreadId(context, getRecipients(baseJson));
            mBnrCache.mThreadIdMap.put(backupThreadId, restoreThreadId);
        }

        mmsCV.put(Telephony.BaseMmsColumns.THREAD_ID, restoreThreadId);
        // Every local thread that received a message is recorded for the thread updates run when
        // the restore finishes.
        mBnrCache.mRestoredThreads.add(restoreThreadId);

        Uri mmsUri = insertMms(sql, mmsCV);
        if (mmsUri == null) {
            throw new Exception("restoreMmsItem(): mms insertion fail");
        }


        // insertMms fills in DATE when it is missing, so this normally reads the stored date. The
        // current time is only a fallback.
        Long cvDate = mmsCV.getAsLong(Telephony.BaseMmsColumns.DATE);
        long timestamp = cvDate != null ? cvDate : System.currentTimeMillis();
        timestamp = BnRUtils.normalTimestamp(timestamp);

        cv.put("timestamp", timestamp);

        long mmsId = ContentUris.parseId(mmsUri);

        //ADDR
        if (addrJson.length() > 0) {
            insertAddrs(sql, mmsId, addrJson);
        }

        //PART
        JSONArray dataInfoArray = new JSONArray();
        // Each part is converted, tied to the new pdu id and inserted. insertPart creates the
        // empty attachment file and rewrites _data to point at it. A failed part insert throws.
        for (int i = 0, len = partJson.length(); i < len; i++) {
            JSONObject json = partJson.getJSONObject(i);
            ContentValues partCV = convertPartRestoreValues(json);

            partCV.put(Telephony.Mms.Part.MSG_ID, mmsId);

            Uri partUri = insertPart(sql, partCV, context);

            if (partUri == null) {
                throw new Exception("restoreMmsItem(): part insertion fail");
            }

            // _data now holds the new local path written by insertPart, not the path from the
            // backup. The descriptor pairs that path with the new part URI.
            String path = partCV.getAsString(Telephony.Mms.Part._DATA);
            if (!TextUtils.isEmpty(path)) {
                JSONObject dataInfo = createAttachObject(partUri, path);
                if (dataInfo != null) {
                    dataInfoArray.put(dataInfo);
                }
            }

        }

        // The fileList is always set, as an empty array "[]" when no part has a file.
        cv.put("fileList", dataInfoArray.toString());

        return mmsId;
    }

    /**
     * Builds a sortable backup key. The read flag and pin state are padded to two digits and the
     * id to ten. For example, read 1, no thread info (pin -1) and id 42 give
     * "BACKUP_MMS_01_-1_0000000042", and pin 1 gives "BACKUP_MMS_01_01_0000000042".
     */
    private String getKeyFormId(long id, int isRead, long threadId) {
        int pinToTop = -1;
        BackupThreadInfo threadInfo = mBnrCache.mBackupThreadInfoMap.get(threadId);
        if (threadInfo != null) {
            pinToTop = threadInfo.mPinToTop;
        }

        return String.format(Locale.US, "BACKUP_MMS_%02d_%02d_%010d", isRead, pinToTop, id);
    }

    /**
     * Takes the text after the last underscore and strips leading zeros while keeping a lone zero.
     * "0000000042" becomes "42" and "0000000000" becomes "0". A key without an underscore yields
     * null.
     */
    private String getIdFromKey(String key) {
        if (key == null) {
            return null;
        }

        int start = key.lastIndexOf("_");

        if (start == -1) {
            return null;
        }

        String id = key.substring(start + 1).replaceFirst("^0+(?!$)", "");
        return id;
    }

    /**
     * Both accessors assume initialize has succeeded, because mOpenHelper is read without a null
     * check.
     */
    private SQLiteDatabase getReadableDatabase() {
        return mOpenHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        return mOpenHelper.getWritableDatabase();
    }

    /**
     * Assembles one backup record as a JSON object with the keys MMS, ADDRESS, GROUP_ADDR (when
     * thread info exists) and PART, and stores it in cv as data. buildPartBackupData adds
     * fileList. A part that is too large or unreadable counts against mExceedMaxSizeCount and
     * skips the record.
     */
    private void buildBackupData(SQLiteDatabase sql, Cursor cursor, ContentValues cv)
            throws RecordSkipException, JSONException {
        JSONObject baseJson = new JSONObject();

        String mmsId = buildMmsBackupData(cursor, baseJson);

        buildAddrBackupData(sql, mmsId, baseJson);

        buildGroupBackData(cursor, baseJson);

        if (!buildPartBackupData(sql, mmsId, baseJson, cv)) {
           mExceedMaxSizeCount++;

           throw new RecordSkipException("buildBackupData(): failed!");
        }

        // Serializing a large record can fail, including with OutOfMemoryError. That is why Error
        // is caught as well; the failure is counted as a size skip and the record is dropped.
        try {
            cv.put("data", baseJson.toString());
        } catch (Exception | Error err) {
            mExceedMaxSizeCount++;

            Log.e(TAG, "buildBackupData(): data.toString failed! : " + err.getMessage());
            throw new RecordSkipException("buildBackupData(): failed!");
        }
    }

    /**
     * Repeats the message box and message type filters of checkUnwanted, serializes the pdu row
     * with the column type map, and adds thread classification, pin and mute when the thread is
     * known. It returns the row id as text, which the address and part queries use in their
     * selections.
     */
    private String buildMmsBackupData(Cursor cursor, JSONObject data) throws RecordSkipException, JSONException {
        //MMS check + ID
        int colIdIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns._ID);
        if (colIdIndex < 0) {
            throw new RecordSkipException("Mms id index not found");
        }

        String id = cursor.getString(colIdIndex);

        if (TextUtils.isEmpty(id)) {
            throw new RecordSkipException("Mms id is empty");
        }

        //MSG_BOX
        int msgBoxIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_BOX);
        if (msgBoxIndex < 0) {
            throw new RecordSkipException("Mms msg_box index not found");
        }

        int box = cursor.getInt(msgBoxIndex);

        if (Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX != box
                && Telephony.BaseMmsColumns.MESSAGE_BOX_SENT != box) {
            throw new RecordSkipException("Not allowed msg_box=" + box);
        }

        //M_TYPE
        int messageTypeIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_TYPE);
        if (messageTypeIndex < 0) {
            throw new RecordSkipException("Mms m_type index not found");
        }
        int msgType = cursor.getInt(messageTypeIndex);
        if (130 == msgType || 135 == msgType) {
            throw new RecordSkipException("Not allowed m_type=" + msgType);
        }

        JSONObject jsonObj = BnRUtils.toJSON(cursor, mPduColumnTypeMap);

        // Thread classifications
        String threadId;
        if (cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID) < 0) {
            throw new RecordSkipException("No thread_id");
        }

        int idIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID);
        threadId = cursor.getLong(idIndex) + "";

        Long longThreadId = Long.parseLong(threadId);
        BackupThreadInfo threadInfo = mBnrCache.mBackupThreadInfoMap.get(longThreadId);
        if (threadInfo != null) {
            jsonObj.put("thread_classification", threadInfo.mClassification);
            jsonObj.put("pin_to_top", threadInfo.mPinToTop);
            jsonObj.put("is_mute", threadInfo.mIsMute);
        }
        // source_id keeps the original row id. On restore, convertMmsRestoreValues drops both _id
        // and source_id so new rows get fresh ids.
        jsonObj.put("source_id", id);
        jsonObj.put("transaction_id", 0);//Transaction ID
        data.put("MMS", jsonObj);
        return id;
    }

    /**
     * Serializes every addr row of the message, reading all columns. Empty objects are left out
     * and the others are tagged transaction_id 0. Errors are logged and rethrown, which skips the
     * whole record.
     */
    private void buildAddrBackupData(SQLiteDatabase sql, String mmsId, JSONObject data) throws JSONException {
        JSONArray dataArray = new JSONArray();
        StringBuilder sb = new StringBuilder();

        sb.append(Telephony.Mms.Addr.MSG_ID).append("=").append(mmsId);

        try (Cursor cursor = sql.query("addr", null,
                sb.toString(), null, null, null, null)) {

            while (cursor != null && cursor.moveToNext()) {
                JSONObject jsonObj = BnRUtils.toJSON(cursor, mAddrColumnTypeMap);
                if (jsonObj.length() > 0) {
                    jsonObj.put("transaction_id", 0);
                    dataArray.put(jsonObj);
                }
            }
            data.put("ADDRESS", dataArray);
         } catch (Exception ex) {
            Log.e(TAG, "buildAddrBackupData(): failed!");
            throw ex;
        }
    }

    /**
     * Serializes every part row of the message and collects one descriptor per attached file. It
     * returns false as soon as any part's file is too large or cannot be read. In that case
     * neither PART nor fileList is written and buildBackupData counts the record as a size skip.
     */
    private boolean buildPartBackupData(SQLiteDatabase sql, String mmsId, JSONObject data, ContentValues cv) throws JSONException {
        JSONArray dataArray = new JSONArray();
        JSONArray dataInfoArray = new JSONArray();
        StringBuilder sb = new StringBuilder();

        sb.append(Telephony.Mms.Part.MSG_ID).append("=").append(mmsId);

        try (Cursor cursor = sql.query("part", null,
                sb.toString(), null, null, null, null);) {

            while (cursor != null && cursor.moveToNext()) {
                JSONObject jsonObj = BnRUtils.toJSON(cursor, mPartColumnTypeMap);
                if (jsonObj.length() > 0) {
                    dataArray.put(jsonObj);

                    try {
                        JSONObject dataInfo = buildPartAttachBackupData(cursor);
                        if (dataInfo != null && dataInfo.length() > 0) {
                            dataInfoArray.put(dataInfo);
                        }
                    } catch (RecordSkipException ex) {
                        Log.d(TAG, "buildPartBackupData(): " + ex.getMessage());
                        return false;
                    }
                }
            }
            data.put("PART", dataArray);
            cv.put("fileList", dataInfoArray.toString());
        } catch (Exception ex) {
            Log.e(TAG, "buildPartBackupData(): failed!");
            throw ex;
        }
        return true;
    }

    /**
     * Returns null when the part has no _data path or the path lacks "PART_", meaning there is no
     * file to back up. Otherwise it hashes the file with SHA-256 and returns hash, path, size and
     * uri. A file over 20971520 bytes (20 MiB), or any read failure, throws so the caller skips
     * the record.
     */
    private JSONObject buildPartAttachBackupData(Cursor cursor) throws RecordSkipException {
        JSONObject part = new JSONObject();
        long partId;
        String path;
        String fileName;

        //PART
        int idIndex = cursor.getColumnIndexOrThrow(Telephony.Mms.Part._ID);
        if (idIndex < 0) {
            return null;
        }

        partId = cursor.getLong(idIndex);
        int dataIndex = cursor.getColumnIndexOrThrow(Telephony.Mms.Part._DATA);
        if (dataIndex < 0) {
            return null;
        }

        path = cursor.getString(dataIndex);
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        int index = path.indexOf("PART_");
        if (index < 0) {
            return null;
        }
        fileName = path.substring(index);

        File file = new File(path);
        // A missing file skips only the size check; the FileInputStream below then throws
        // FileNotFoundException, an IOException, and the record is skipped.
        if (file.exists() && file.length() > 20971520L) {
            throw new RecordSkipException("Mms data file exceed max size, size="
                    + file.length() + ", max=" + 20971520L);
        }

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getHashByPath: failed. " + e.getMessage());
        }
        if (messageDigest == null) {
            return null;
        }
        // The file is hashed in 2 MiB reads, and the byte count comes from the reads themselves.
        // An int is enough because larger files were rejected above.
        byte[] buffer = new byte[2097152];
        int numRead = 0;
        int fileSize = 0;
        try (FileInputStream fis = new FileInputStream(path);) {
            do {
                numRead = fis.read(buffer);
                if (numRead != -1) {
                    messageDigest.update(buffer, 0, numRead);
                    fileSize += numRead;
                }
            } while (numRead != -1);
        } catch (IOException e1) {
            Log.e(TAG, "getHashByPath: failed: " + path, e1);
            throw new RecordSkipException("Mms data file read failed, partId=" + partId);
        }

        String hash = null;
        try {
            // If hashing runs out of memory the hash stays null. JSONObject.put with a null value
            // removes the key, so the descriptor then has no hash entry.
            hash = convertByteArrayToHexString(messageDigest.digest());
        } catch (OutOfMemoryError e1) {
            Log.e(TAG, "getHashByPath: failed: " + path, e1);
        }

        try {
            part.put("hash", hash);
            part.put("path", path);
            part.put("size", fileSize);
            part.put("uri", Telephony.Mms.Part.CONTENT_URI.buildUpon()
                    .appendPath(String.valueOf(partId)));
        } catch (JSONException ex) {
            Log.d(TAG, "buildPartAttachBackupData(): Write file error, partId="
                    + "" + partId + ", fileName=" + fileName);
        }

        return part;
    }

    /**
     * Writes the thread's full address set as GROUP_ADDR. On restore, getRecipients uses it in
     * preference to the message's own addresses. When the thread is not in the backup cache, the
     * key is left out.
     */
    private void buildGroupBackData(Cursor cursor, JSONObject data) {
        //THREAD ID
        String threadId;
        int idIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.THREAD_ID);
        if (idIndex < 0) {
            return ;
        }

        threadId = cursor.getLong(idIndex) + "";

        Long longThreadId = Long.parseLong(threadId);
        BackupThreadInfo threadInfo = mBnrCache.mBackupThreadInfoMap.get(longThreadId);

        if (threadInfo != null) {
            JSONArray groupArray = new JSONArray();
            Set<String> addressSet = threadInfo.mAddressSet;
            for (String address : addressSet) {
                groupArray.put(address);
            }

            try {
                data.put("GROUP_ADDR", groupArray);
            } catch (JSONException e) {
                Log.d(TAG, "buildGroupBackData(): failed!");
            }
        } else {
            Log.d(TAG, "buildGroupBackData(): threadInfo is null");
        }
    }

    /**
     * Returns true for any row that must not be backed up: no id, no message box column, a box
     * other than inbox or sent, a message type of 130 or 135, or, when BnRUtils reports two-phone
     * backup unsupported, a using_mode of 10.
     */
    private boolean checkUnwanted(Cursor cursor) {
        //ID
        int colIdIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns._ID);
        if (colIdIndex < 0) {
            Log.v(TAG, "checkUnwanted(): id not found");
            return true;
        }

        String id = cursor.getString(colIdIndex);

        if (TextUtils.isEmpty(id)) {
            Log.v(TAG, "checkUnwanted(): Mms id is empty");
            return true;
        }

        //MSG_BOX
        int msgBoxIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_BOX);
        if (msgBoxIndex < 0) {
            Log.v(TAG, "checkUnwanted(): msg_box not found");
            return true;
        }

        int box = cursor.getInt(msgBoxIndex);

        if (Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX != box
                && Telephony.BaseMmsColumns.MESSAGE_BOX_SENT != box) {
            Log.v(TAG, "checkUnwanted(): Not allowed msg_box=" + box);
            return true;
        }

        //M_TYPE
        int messageTypeIndex = cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_TYPE);
        if (messageTypeIndex < 0) {
            Log.v(TAG, "checkUnwanted(): m_type not found");
            return true;
        }
        int msgType = cursor.getInt(messageTypeIndex);
        if (130 == msgType || 135 == msgType) {
            Log.v(TAG, "checkUnwanted(): Not allowed m_type=" + msgType);
            return true;
        }

        if (!BnRUtils.isSupportTwoPhoneBnR()) {
            int index = cursor.getColumnIndexOrThrow("using_mode");
            if (index >= 0) {
                int subMessageFlag = cursor.getInt(index);
                if (subMessageFlag == 10) {
                    Log.d(TAG, "checkUnwanted(): TwoPhone messages are not allowed");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the whitelisted keys of a JSON object into ContentValues, never copying _id or
     * source_id. Values keep their JSON runtime type. Any other type, such as Double, JSONArray or
     * JSONObject.NULL, is logged and left out.
     */
    private ContentValues convertMmsRestoreValues(JSONObject json) throws JSONException {
        ContentValues cv = new ContentValues();

        Iterator<String> it = json.keys();

        while (it.hasNext()) {
            String name = it.next();
            Object val = json.get(name);

            if (name.equals(Telephony.BaseMmsColumns._ID)
                    || name.equals("source_id")) {
                continue;
            }

            if (!mRestoreColumns.contains(name)) {
                continue;
            }

            if (val instanceof Integer) {
                cv.put(name, Integer.parseInt(val.toString()));
            } else if (val instanceof String) {
                cv.put(name, val.toString());
            } else if (val instanceof Float) {
                cv.put(name, (Float) val);
            } else if (val instanceof Boolean) {
                cv.put(name, (Boolean)val);
            } else if (val instanceof Long) {
                cv.put(name, (Long) val);
            } else {
                Log.i(TAG, val.getClass() + " value : " + val);
                Log.i(TAG, "convertDataToContentValues(): value type is unknown " + val);
            }
        }

        return cv;
    }

    /**
     * Bounds are inclusive. With period {100, 200}, a date of 200 passes and 201 fails. A missing
     * date is replaced by the current time in seconds. A null or short period lets every message
     * through.
     */
    private boolean isMessageBetween(long[] period, ContentValues cv) {
        if (period == null || period.length < 2) {
            return true;
        }
        boolean within = false;
        Long date = cv.getAsLong(Telephony.BaseMmsColumns.DATE);
        if (date == null) {
            date = System.currentTimeMillis() / 1000;
        }

        within = period[0] <= date && date <= period[1];

        if (!within) {
            Log.d(TAG, "isMessageBetween(): from=" + period[0] + ", date=" + date + ", to=" + period[1]);
        }

        return within;
    }

    /**
     * Chooses the recipient set for a restored thread. GROUP_ADDR wins when it is non-empty.
     * Otherwise addresses are split into FROM (type 137) and all other types, skipping the
     * insert-address-token placeholder. Sent messages use the other types; received ones use FROM
     * unless it is empty. An empty set comes back when neither array has entries.
     */
    private Set<String> getRecipients(JSONObject baseJson) throws Exception {
        JSONObject mmsJson = baseJson.getJSONObject("MMS");
        JSONArray addrArray = baseJson.getJSONArray("ADDRESS");
        JSONArray groupArray = new JSONArray();

        if (baseJson.has("GROUP_ADDR")) {
            groupArray = baseJson.optJSONArray("GROUP_ADDR");
        }

        final int groupCount = groupArray.length();
        final int addrCount = addrArray.length();

        Set<String> set = new ArraySet<>();

        if (groupCount > 0) {
            Log.d(TAG, "restoreMmsItem(): Restore with GROUP_ADDR");
            for (int i = 0; i < groupCount; i++) {
                set.add(groupArray.getString(i));
            }
        } else if (addrCount > 0) {
        Log.d(TAG, "restoreMmsItem(): Restore with ADDRESS");
            Set<String> fromSet = new ArraySet<>();
            Set<String> toSet = new ArraySet<>();

            for (int i = 0; i < addrCount; i++) {
                JSONObject addrJson = addrArray.getJSONObject(i);

                String address = addrJson.getString(Telephony.Mms.Addr.ADDRESS);

                if ("insert-address-token".equals(address)) {
                    continue;
                }
                // 137 is the FROM address type
                if (addrJson.optInt(Telephony.Mms.Addr.TYPE) == 137) {
                    fromSet.add(address);
                } else {
                    toSet.add(address);
                }
            }

            if (isSentTypeMessage(mmsJson)) {
                set.addAll(toSet);
            } else {
                if (fromSet.isEmpty()) {
                    Log.d(TAG, "restoreMmsItem(): FROM list is empty, create with TO list");
                    set.addAll(toSet);
                } else {
                    set.addAll(fromSet);
                }
            }
        }

        return set;
    }

    /**
     * m_type 134 counts as sent. Otherwise any box other than inbox counts as sent, including a
     * missing msg_box, which optInt reads as 0. getLong throws when m_type is absent.
     */
    private boolean isSentTypeMessage(JSONObject baseJson) throws Exception {
        boolean isSend = false;

        long mType = baseJson.getLong("m_type");

        if (mType == 134) {
            isSend = true;
        } else {
            int box = baseJson.optInt("msg_box");
            if (box != Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX) {
                isSend = true;
            }
        }

        return isSend;
    }

    private Uri insertMms(SQLiteDatabase sql, ContentValues cv) throws RecordSkipException {
        Uri uri;
        long rowId = -1;

        if (cv == null) {
            Log.e(TAG, "insertMms(): cv is null");
            return null;
        }

        // Check message box
        int box = 0;
        // A missing message box reads as 0, so the record is rejected like any box other than
        // inbox or sent.
        Integer msgBox = cv.getAsInteger(Telephony.BaseMmsColumns.MESSAGE_BOX);
        if (msgBox != null) {
            box = msgBox;
        }
        if (Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX != box
                && Telephony.BaseMmsColumns.MESSAGE_BOX_SENT != box) {
            throw new RecordSkipException("Not allowed box=" + box);
        }
        cv.put(Telephony.BaseMmsColumns.MESSAGE_BOX, box);

        // Add date
        if (!cv.containsKey(Telephony.BaseMmsColumns.DATE)) {
            cv.put(Telephony.BaseMmsColumns.DATE, System.currentTimeMillis() / 1000);
        }

        // The box is inbox or sent at this point, so only sent messages are forced to read and
        // seen. Inbox messages keep the flags from the backup.
        if (Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX != box) {
            cv.put(Telephony.BaseMmsColumns.READ, 1);
            cv.put(Telephony.BaseMmsColumns.SEEN, 1);
        }

        // Add subject encoding
        String subject = cv.getAsString(Telephony.BaseMmsColumns.SUBJECT);
        if (!TextUtils.isEmpty(subject)) {
            Log.d(TAG, "Subject found");
            // A subject that cannot be encoded in ISO-8859-1 is replaced by
            // MmsSmsProvider.toIsoString of its bytes and tagged with charset 106. A subject that
            // already fits keeps its charset, or gets 106 when none was given.
            if (!MmsProvider.checkCodingScheme(subject, "ISO-8859-1")) {
                cv.put(Telephony.BaseMmsColumns.SUBJECT, MmsSmsProvider.toIsoString(subject.getBytes()));
                cv.put(Telephony.BaseMmsColumns.SUBJECT_CHARSET, 106);
                Log.d(TAG, "Change subject to ISO");
            }
            if (!cv.containsKey(Telephony.BaseMmsColumns.SUBJECT_CHARSET)) {
                cv.put(Telephony.BaseMmsColumns.SUBJECT_CHARSET, 106);
            }
        }

        // Add classification
        if (cv.containsKey(Telephony.BaseMmsColumns.THREAD_ID)) {
            Long threadId = cv.getAsLong(Telephony.BaseMmsColumns.THREAD_ID);
            Integer classification = cv.getAsInteger("thread_classification");
            if (classification != null && classification > 0) {
                mBnrCache.mClassificationThreads.add(threadId);
            }
            cv.remove("thread_classification");

            Integer pinToTop = cv.getAsInteger("pin_to_top");
            if (pinToTop != null) {
                mBnrCache.mPinToTopThreads.put(threadId, pinToTop);
            }
            cv.remove("pin_to_top");

            Integer isMute = cv.getAsInteger("is_mute");
            if (isMute != null) {
                mBnrCache.mIsMuteThreads.put(threadId, isMute);
            }
            cv.remove("is_mute");
        }

        // sim_imsi is mapped to a subscription id through the map loaded in prepareRestore. An
        // unknown or null IMSI, or no sim_imsi at all, gives INVALID_SUBSCRIPTION_ID. The sim_imsi
        // value itself stays in the insert values.
        if (cv.containsKey("sim_imsi")) {
            String subscriberId = cv.getAsString("sim_imsi");
            int subId = Optional.ofNullable(subscriberId)
                    .map(mBnrCache.mImsiSubIdMap::get)
                    .orElse(SubscriptionManager.INVALID_SUBSCRIPTION_ID);
            cv.put(Telephony.BaseMmsColumns.SUBSCRIPTION_ID, subId);
        } else {
            cv.put(Telephony.BaseMmsColumns.SUBSCRIPTION_ID,
                    SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        }

        // If duplicated, do not insert into db
        RecordDescription desc = new RecordDescription(cv, true);
        if (isDuplicatedItem(sql, desc)) {
            throw new RecordSkipException("Duplicated item");
        }
        if (mEnableCarrierServerSync) {
            String recordMessageId = "";
            if (cv.containsKey(Telephony.BaseMmsColumns.MESSAGE_ID)) {
                recordMessageId = cv.getAsString(Telephony.BaseMmsColumns.MESSAGE_ID);
            }
            if (!TextUtils.isEmpty(recordMessageId)
                    && BnRDuplicateChecker.isDuplicateMmsWithFtItem(sql, recordMessageId)) {
                throw new RecordSkipException("Duplicated item with FT");
            }
        }

        // A positive reserved flag is cleared when the record's date is not later than the current
        // time in seconds. For example, reserved 1 with date 1000 and now 2000 becomes 0, while a
        // date of 3000 keeps it.
        long identity = System.currentTimeMillis() / 1000;

        Integer recordStatus = cv.getAsInteger("reserved");
        recordStatus = recordStatus == null ? 0 : recordStatus;

        Long recordDate = cv.getAsLong(Telephony.BaseMmsColumns.DATE);
        recordDate = recordDate == null ? System.currentTimeMillis() / 1000 : recordDate;

        if (recordStatus > 0
                && recordDate <= identity) {
            cv.put("reserved", 0);
        }

        //INSERT
        try {
            sql.beginTransaction();
            rowId = sql.insert("pdu", null, cv);
            sql.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "insertMms(): failed", e);
        } finally {
            sql.endTransaction();
        }

        if (rowId <= 0) {
            Log.e(TAG, "insertMms(): failed!");
            return null;
         }

        uri = Uri.parse("content://mms/" + rowId);
        Log.d(TAG, "insertMms(): " + uri + " succeeded");
        return uri;
    }

    /**
     * Copies only the columns listed in MmsBnRUtil.ADDR_COLUMNS. Every value is read with
     * getString, so numeric fields are stored from their text form.
     */
    private ContentValues convertAddrRestoreValues(JSONObject json) throws JSONException {
        ContentValues cv = new ContentValues();

        for (String name : MmsBnRUtil.ADDR_COLUMNS) {
            if (json.has(name)) {
                cv.put(name, json.getString(name));
            }
        }

        return cv;
    }

    /**
     * Converts and inserts all addresses of one message. Values that pass the phone number test
     * lose their separators, for example "555-0100" becomes "5550100". When
     * mEnableMmsTransactionCustomize4Korea is set, the test is MmsSmsProvider.isPhoneNumberEx;
     * otherwise it is Telephony.Mms.isPhoneNumber.
     */
    private void insertAddrs(SQLiteDatabase sql, long msgId, JSONArray addrArray)
            throws Exception {
        ArrayList<ContentValues> addrList = new ArrayList<>();

        for (int i = 0, len = addrArray.length(); i < len; i++) {
            JSONObject json = addrArray.getJSONObject(i);
            ContentValues cv = convertAddrRestoreValues(json);

            cv.put(Telephony.Mms.Addr.MSG_ID, msgId);

            String add = cv.getAsString(Telephony.Mms.Addr.ADDRESS);

            boolean isPohoneNumber = mEnableMmsTransactionCustomize4Korea
                    ? MmsSmsProvider.isPhoneNumberEx(add) : Telephony.Mms.isPhoneNumber(add);

            if (isPohoneNumber) {
                String temp = PhoneNumberUtils.stripSeparators(add);
                cv.put(Telephony.Mms.Addr.ADDRESS, temp);
            }

            addrList.add(cv);
        }

        // All addresses go in one transaction. A failed row throws before
        // setTransactionSuccessful, so none of this message's addresses are committed, and the
        // exception reaches restoreMmsItem.
        try {
            sql.beginTransaction();
            for (ContentValues addrCV : addrList) {
                long rowId = sql.insert("addr", null, addrCV);
                if (rowId <= 0) {
                    throw new Exception("insertAddr(): failed!");
                }
                Log.d(TAG, "insertAddr(): " + rowId + " succeeded");
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * Like convertAddrRestoreValues, it copies only MmsBnRUtil.PART_COLUMNS, all as strings.
     */
    private ContentValues convertPartRestoreValues(JSONObject json) throws JSONException {
        ContentValues cv = new ContentValues();

        for (String name : MmsBnRUtil.PART_COLUMNS) {
            if (json.has(name)) {
                cv.put(name, json.getString(name));
            }
        }

        return cv;
    }

    private Uri insertPart(SQLiteDatabase sql, ContentValues cv, Context context) {
        Uri uri;

        String path = cv.getAsString(Telephony.Mms.Part._DATA);
        long time = System.currentTimeMillis();

        // The original file time is recovered from the backup path. For example,
        // ".../PART_12345_a.jpg" gives elem[1] "12345". A path without "PART_" keeps the current
        // time, and a non-numeric segment there throws NumberFormatException.
        if (!TextUtils.isEmpty(path)) {
            int index = path.indexOf("PART_");
            if (index >= 0) {
                String[] elem = path.substring(index).split("_");
                time = Long.valueOf(elem[1]);
            }
        }

        String contentType = cv.getAsString(Telephony.Mms.Part.CONTENT_TYPE);
        boolean isText = ContentType.TEXT_PLAIN.equals(contentType);
        boolean isSmil = ContentType.APP_SMIL.equals(contentType);

        if (!isText && !isSmil) {
            //CL
            String contentLocation = cv.getAsString(Telephony.Mms.Part.CONTENT_LOCATION);

            String fileName = "";
            if (!TextUtils.isEmpty(contentLocation)) {
                // Encoded words in the content location are decoded, the characters \ / : * ? " <
                // > | are removed, and the result is turned back into a string with
                // MmsSmsProvider.toIsoString of its UTF-8 bytes.
                if (mEnableOMA13NameEncoding) {
                    byte[] bytesFromName = MmsProvider.getBytesByCharSet(contentLocation, "iso-8859-1");
                    String decoded = DecoderUtil.decodeEncodedWords(new String(bytesFromName));

                    String delimiters = "\\/:*?\"<>|";
                    StringTokenizer st = new StringTokenizer(decoded, delimiters);
                    StringBuilder sb = new StringBuilder();
                    while (st.hasMoreTokens()) {
                        sb.append(st.nextToken());
                    }
                    contentLocation = sb.toString();
                    if (!TextUtils.isEmpty(contentLocation)) {
                        contentLocation = MmsSmsProvider.toIsoString
                                (MmsProvider.getBytesByCharSet(contentLocation, "utf-8"));
                    }
                }
                fileName = "_" + new File(contentLocation).getName();
            }

            // Spaces become underscores. For example, time 12345 and content location "my
            // photo.jpg" give ".../parts/PART_12345_my_photo.jpg".
            if (!fileName.isEmpty()) {
                fileName = fileName.replace(" ", "_");
            }

            Log.v(TAG, "insertPart(): contentLocation=" + fileName);

            //_data
            File partFile = context.getDir("parts", 0);

            String partFilePath = partFile.getPath() + "/PART_"
                    + time
                    + fileName;

            // For content types that DownloadDrmHelper says need conversion, the extension is
            // changed by modifyDrmFwLockFileExtension unless it is already dcf.
            if (DownloadDrmHelper.isDrmConvertNeeded(contentType)) {
                String extension;
                int index = partFilePath.lastIndexOf(".");

                if (index == -1) {
                    extension = null;
                } else {
                    extension = partFilePath.substring(index + 1);
                }

                if ("dcf".equals(extension)) {
                    Log.v(TAG, "insertPart(): File extenstion is dcf. Don't need to change to fl.");
                } else {
                    partFilePath = DownloadDrmHelper.modifyDrmFwLockFileExtension(partFilePath);
                }
            }

            cv.put(Telephony.Mms.Part._DATA, partFilePath);

            File file = new File(partFilePath);
            // An existing file at the path is reused as it is. If creating the file fails, a retry
            // happens only when fileName's last dot lies past index 50. The name is then cut to
            // its first 45 characters plus the extension; for example, a 60-character name ending
            // in ".jpg" becomes 49 characters.
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        throw new IOException("Unable to create new partFile: "
                                + partFilePath);
                    }
                } catch (IOException e) {
                    // Retry with a shortened file name
                    if (!fileName.isEmpty() && fileName.lastIndexOf(".") > 50) {
                        Log.d(TAG, "insertPart(): origLength = " + fileName.length());
                        fileName = fileName.substring(0, 45) + fileName.substring(fileName.lastIndexOf("."));
                        partFilePath = context.getDir("parts", 0).getPath() +
                                "/PART_" + time + fileName;
                        cv.put(Telephony.Mms.Part._DATA, partFilePath);
                        file = new File(partFilePath);
                        try {
                            if (!file.createNewFile()) {
                                throw new IOException();
                            }
                        } catch (IOException e1) {
                            throw new IllegalStateException("Unable to create new partFile again: "
                                    + partFilePath);
                        }
                    } else {
                        Log.e(TAG, "insertPart(): createNewFile", e);
                        throw new IllegalStateException("Unable to create new partFile: "
                                + partFilePath);
                    }
                }
            }

            // DRM parts get their file mode set through FileUtils.setPermissions. The result is
            // only logged.
            if (ContentType.isDrmType(contentType)) {
                // Set permission on the drm file.
                int result = FileUtils.setPermissions(
                        partFilePath, 438, -1, -1);
                Log.d(TAG, "insertPart(): setPermissions result: " + result);
            }
        }

        //INSERT
        long rowId = -1;
        try {
            sql.beginTransaction();
            rowId = sql.insert("part", null, cv);
            sql.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "insertPart(): insertion error", e);
        } finally {
             sql.endTransaction();
        }

        if (rowId <= 0) {
            Log.e(TAG, "insertPart(): failed!");
            return null;
        }

        uri = Uri.parse("content://mms/part/" + rowId);
        Log.d(TAG, "insertPart(): " + uri + " succeeded");

        // Text parts are also added to the words table with _id 8589934592 plus the part row id;
        // for example, part 5 gets word id 8589934597. A failure here is only logged, and the part
        // URI is still returned.
        if (isText) {
            ContentValues wordCV = new ContentValues();
            wordCV.put("_id", 8589934592L + rowId);
            wordCV.put("index_text", cv.getAsString(Telephony.Mms.Part.TEXT));
            wordCV.put("source_id", rowId);
            wordCV.put("table_to_use", 2);

            try {
                sql.beginTransaction();
                sql.insert("words", "index_text", wordCV);
                sql.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "insertPart(): words insertion error", e);
            } finally {
                sql.endTransaction();
            }
        }

        return uri;
    }

    /**
     * Returns a {path, uri} descriptor. A path without "PART_" is accepted only when something
     * follows its last slash, so "/a/b/c" is kept and "/a/b/" yields null.
     */
    private JSONObject createAttachObject(Uri uri, String path) {
        JSONObject dataInfo = new JSONObject();
        Log.v(TAG, "createAttachObject(): path =" + path);

        if (path.indexOf("PART_") == -1) {
            int index = path.lastIndexOf("/");
            if (!(index >= 0 && path.length() > index + 1)) {
                Log.d(TAG, "createAttachObject(): skipped, path=" + path);
                return null;
            }
        }

        try {
            dataInfo.put("path", path);
            dataInfo.put("uri", uri.toString());
        } catch (JSONException ex) {
            Log.d(TAG, "createAttachObject(): skipped, unknown attachment type ");
            ex.printStackTrace();
        }

        return dataInfo;
    }

    /**
     * Duplicate key for a pdu record. Only hashCode is defined and equals is not, because it is
     * used only through its int hash as the mItemsArray key. The stored fields feed
     * checkDuplication's exact comparison.
     */
    private class RecordDescription {
        private int mHashCode;

        String date;
        String messageBox;
        String transactionId;
        String messageId;

        /**
         * Reads reserved as well as the key fields. A random id is allowed only when the caller
         * asks for one and reserved is 0.
         */
        RecordDescription(ContentValues vals, boolean createId) {
            String date = vals.getAsString(Telephony.BaseMmsColumns.DATE);
            String msgBox = vals.getAsString(Telephony.BaseMmsColumns.MESSAGE_BOX);
            String tranId = vals.getAsString(Telephony.BaseMmsColumns.TRANSACTION_ID);
            String messageId = vals.getAsString(Telephony.BaseMmsColumns.MESSAGE_ID);
            Integer integerRes = vals.getAsInteger("reserved");
            int reserved = integerRes != null ? integerRes.intValue() : 0;

            initialize(date, msgBox, tranId, messageId, createId && reserved == 0);
        }

        RecordDescription(String date, String msgBox, String tranId, String messageId,
                boolean createId) {
            initialize(date, msgBox, tranId, messageId, createId);
        }

        private void initialize(String date, String msgBox, String tranId, String messageId,
                boolean createId) {
            this.date = date;
            this.messageBox = msgBox;
            this.transactionId = tranId;
            this.messageId = messageId;

            // The hash source depends on the message id. Without one, OPBS with createId uses a
            // random UUID, so no existing bucket can match; otherwise it uses date%%box%%tranId.
            // With a message id, OPBS uses it alone, and otherwise "M1%%1000%%2%%T9" for message
            // id M1, date 1000, box 2 and tranId T9. Null parts concatenate as "null".
            String desc = "";

            if (this.messageId == null) {
                // Build the hash source for messages without a message id
                if (mEnableOpBackupSync && createId) {
                    desc = UUID.randomUUID().toString();
                } else {
                    desc = date + "%%" + msgBox
                            + "%%" + tranId;
                }
            } else {
                desc = this.messageId;
                if (!mEnableOpBackupSync) {
                    desc += "%%" + date + "%%" +
                            msgBox + "%%" + tranId;
                }
            }

            mHashCode = desc.hashCode();
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }
    }

    /**
     * Looks up the hash bucket and confirms each listed row with checkDuplication. A hash not yet
     * present gets an empty bucket inserted as a side effect. With OPBS enabled, a miss falls back
     * to the transaction id list.
     */
    private boolean isDuplicatedItem(SQLiteDatabase sql, RecordDescription desc) {
        boolean bFound = false;

        if (mItemsArray.indexOfKey(desc.hashCode()) >= 0) {
            List<Long> l = mItemsArray.get(desc.hashCode());

            if (l != null) {
                for (long id : l) {
                    if (checkDuplication(sql, id, desc)) {
                        bFound = true;
                        break;
                    }
                }
            }
        } else {
            mItemsArray.put(desc.hashCode(), new ArrayList<Long>());
        }

        if (mEnableOpBackupSync && !bFound) {
            bFound = findAdditionalDuplicatedItem(desc.transactionId);
        }

        return bFound;
    }

    /**
     * Re-reads one pdu row and compares it with the description. The message ids must match, and
     * two nulls count as equal under TextUtils.equals. Without OPBS, the date, box and transaction
     * id must also match. Query errors are logged and count as no match.
     */
    private boolean checkDuplication(SQLiteDatabase sql, Long itemId, RecordDescription desc) {
        boolean bFound = false;
        try (Cursor cursor = sql.query("pdu", DUPLICATION_CHECK_PROJECTION,
                Telephony.Mms._ID + "=" + itemId, null, null, null, null)) {
            if (cursor == null || cursor.getCount() == 0) {
                return false;
            }
            cursor.moveToFirst();

            String date = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.DATE));
            String msgBox = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_BOX));
            String tranId = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.TRANSACTION_ID));
            String messageId = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.BaseMmsColumns.MESSAGE_ID));

            if (TextUtils.equals(messageId, desc.messageId)) {
                if (!mEnableOpBackupSync) {
                    bFound = TextUtils.equals(date, desc.date)
                        && TextUtils.equals(msgBox, desc.messageBox)
                        && TextUtils.equals(tranId, desc.transactionId);
                } else {
                    bFound = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkDuplication(): error", e);
        }
        return bFound;
    }

    // Compares the transaction id with those of the existing messages
    private boolean findAdditionalDuplicatedItem(String tranId) {
        if (TextUtils.isEmpty(tranId)) {
            return false;
        }

        if (mEnableOpBackupSync && tranId.length() > 3) {
            tranId = tranId.substring(2);
        }

        if (mTransactionIdList != null && !TextUtils.isEmpty(tranId)) {
            if (mTransactionIdList.contains(tranId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each byte masked to 0..255 and offset by 0x100 always gives three hex digits, and dropping
     * the first leaves two. For example, 0x0a becomes 266, "10a", then "0a", and -1 becomes 511,
     * "1ff", then "ff". The output is lowercase with two characters per byte.
     */
    static String convertByteArrayToHexString(byte[] arrayBytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < arrayBytes.length; i++) {
            stringBuilder.append(Integer.toString((arrayBytes[i] & 0xff) + 0x100, 16)
                    .substring(1));
        }
        return stringBuilder.toString();
    }

    /**
     * All three maps are rebuilt from the current schema on each backup data pass, so a changed
     * table layout is picked up.
     */
    private void loadColumnTypes(SQLiteDatabase db) {
        mAddrColumnTypeMap.clear();
        mAddrColumnTypeMap.putAll(getColumnTypes(db, "addr"));

        mPduColumnTypeMap.clear();
        mPduColumnTypeMap.putAll(getColumnTypes(db, "pdu"));

        mPartColumnTypeMap.clear();
        mPartColumnTypeMap.putAll(getColumnTypes(db, "part"));
    }

    private HashMap<String, Integer> getColumnTypes(SQLiteDatabase db, String table) {
        HashMap<String, Integer> columnTypeMap = new HashMap<String, Integer>();

        try {
            try (Cursor c = db.rawQuery("PRAGMA TABLE_INFO(" + table + ")", null)) {
                if (c == null) {
                    throw new Exception("fail to load " + table + " table info");
                }
                int nameIndex = c.getColumnIndexOrThrow("name");
                int typeIndex = c.getColumnIndexOrThrow("type");

                while (c.moveToNext()) {
                    String columnName = c.getString(nameIndex);
                    String columnType = c.getString(typeIndex);
                    if ("integer".equalsIgnoreCase(columnType)) {
                        columnTypeMap.put(columnName, Cursor.FIELD_TYPE_INTEGER);
                    } else if ("text".equalsIgnoreCase(columnType)) {
                        columnTypeMap.put(columnName, Cursor.FIELD_TYPE_STRING);
                    } else if ("blob".equalsIgnoreCase(columnType)) {
                        columnTypeMap.put(columnName, Cursor.FIELD_TYPE_BLOB);
                    } // do not handle Cursor#FIELD_TYPE_FLOAT
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnTypeMap;
    }

    /**
     * Each reply starts as a copy of the request extras, including uri, with the result fields
     * added. toBundle returns another copy, so later puts on the builder never change a bundle
     * already sent.
     */
    private static class BundleBuilder {
        Bundle mBundle;

        BundleBuilder(Bundle bundle) {
            mBundle = new Bundle(bundle);
        }

        BundleBuilder putResult(boolean result) {
            mBundle.putBoolean("result", result);
            return this;
        }

        BundleBuilder putResultCode(int resultCode) {
            mBundle.putInt("resultCode", resultCode);
            return this;
        }

        BundleBuilder putHasNext(boolean hasNext) {
            mBundle.putBoolean("hasNext", hasNext);
            return this;
        }

        BundleBuilder putDataList(List<ContentValues> list) {
            // A null list stores a null array and an empty list stores a zero-length array. The
            // list contents are copied into the array at call time, so clearing the chunk
            // afterwards does not affect it.
            mBundle.putParcelableArray("data", list != null ? list.toArray(new ContentValues[0]) : null);
            return this;
        }

        Bundle toBundle() {
            return new Bundle(mBundle);
        }
    }
}
