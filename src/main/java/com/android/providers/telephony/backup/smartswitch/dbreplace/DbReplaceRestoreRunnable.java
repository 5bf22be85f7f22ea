/*
 * Restores the messaging database by swapping the live database file for one taken from a
 * decrypted backup archive, then merging the phone's own earlier messages back into it. run copies
 * the live database into a temp folder, renames the attachment folders to *_tmp and replaces the
 * database. It then deletes several kinds of rows from the restored data, recording their thread
 * ids first, and replays SMS, MMS, CMAS, WPM, channel, IM and FT rows from the temp copy, with
 * duplicate checks and id remapping held in mBnrCache, BnRDuplicateChecker and this class's MMS
 * maps. Child rows need their parent's new id, so pdu runs before addr and part, and sms before
 * cmas. If the merge back does not finish, the temp database is kept, and the next run merges it
 * through restoreTempDatabase before anything else.
 */
package com.android.providers.telephony.backup.smartswitch.dbreplace;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SemSQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.providers.telephony.MmsProvider;
import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.backup.common.BnRDuplicateChecker;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.common.BnrFromTo;
import com.android.providers.telephony.backup.common.CryptoHelper;
import com.android.providers.telephony.backup.common.MmsDuplicateChecker;
import com.android.providers.telephony.backup.common.XmsType;
import com.android.providers.telephony.backup.smartswitch.CategoriesBnR;
import com.android.providers.telephony.backup.smartswitch.common.RestoreProgress;
import com.android.providers.telephony.backup.smartswitch.common.RestoreRunnable;
import com.android.providers.telephony.backup.utils.BnRFileUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.backup.utils.PinToTopUtil;
import com.android.providers.telephony.backup.utils.ZipUtil;
import com.android.providers.telephony.secutil.SqlUtil;
import com.samsung.android.feature.SemCarrierFeature;

import dalvik.system.ZipPathValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DbReplaceRestoreRunnable extends RestoreRunnable {
    /**
     * True only when the carrier feature value is a server-time setting that is not the
     * phone-and-server variant; it is passed to BnRDuplicateChecker.initDuplicateChecker.
     */
    private final boolean mEnableSmsServerTime;
    /**
     * Changes how MMS duplicates are keyed: a null m_id can get a random key, m_id is used alone
     * as the key, and transaction ids lose their first two characters before comparison.
     */
    private final boolean mEnableOpBackupSync;
    /**
     * When set, run does nothing after the temp-database check, and restoreTempDatabase wraps its
     * work in BnRUtils.setInternalRestore(true/false).
     */
    private final boolean mIsInternalRestore;
    /**
     * Maps an MmsItemDescription hash code to the _ids of live pdu rows with that hash; several
     * rows can share one hash, so checkMmsDuplication re-reads each candidate to confirm a match.
     */
    private final Map<Integer, List<Long>> mMmsItemsMap = new HashMap<>();
    /**
     * Transaction ids of the live pdu rows, stripped like the incoming ids when
     * mEnableOpBackupSync is on, and searched by findAdditionalDuplicatedMmsItem.
     */
    private final List<String> mMmsTransactionIdList = new ArrayList<>();
    /**
     * Keyed by the source pdu _id; an entry of true marks a pdu skipped as a duplicate, so
     * insertAddr and insertPart skip its addr and part rows. Cleared at the start of each
     * insertPdu.
     */
    public HashMap<Long, Boolean> mCheckMmsDuplication = new HashMap<>();
    /**
     * Holds the copy of the phone's database made before replacement; its presence is what
     * checkTempDatabase looks for.
     */
    private final String mTempDbDir;
    private final String mDataDir;

    /**
     * Key for MMS duplicate lookup; only hashCode is used, as the Integer key of mMmsItemsMap,
     * while the raw fields stay available for the exact comparison in checkMmsDuplication.
     */
    private class MmsItemDescription {
        public String date;
        public String messageBox;
        public String transactionId;
        public String messageId;
        private int mHashCode;

        /**
         * Builds a description from a pdu row read from the temp copy. A null reserved counts as
         * 0, and the random-key path applies only when pastSync is true and the row is not
         * reserved.
         */
        public MmsItemDescription(ContentValues cv, boolean pastSync) {
            String date = cv.getAsString("date");
            String messageBox = cv.getAsString("msg_box");
            String transactionId = cv.getAsString("tr_id");
            String messageId = cv.getAsString("m_id");
            Integer reserved = cv.getAsInteger("reserved");

            if (reserved == null) {
                reserved = 0;
            }

            boolean wrappingSync = pastSync && reserved == 0;
            initialize(date, messageBox, transactionId, messageId, wrappingSync);
        }

        public MmsItemDescription(String date, String messageBox, String transactionId, String messageId, boolean wrappingSync) {
            initialize(date, messageBox, transactionId, messageId, wrappingSync);
        }

        /**
         * Worked example with mEnableOpBackupSync off: date "1700", msg_box "1", tr_id "T9" and no
         * m_id give the key "1700%%1%%T9"; with m_id "M5" the key is "M5%%1700%%1%%T9". With the
         * flag on, m_id "M5" alone is the key, and a null m_id on a wrapping-sync row gets a
         * random UUID, so its hash lookup finds nothing and only the transaction-id check can mark
         * it a duplicate.
         */
        private void initialize(String date, String messageBox, String transactionId, String messageId, boolean wrappingSync) {
            this.date = date;
            this.messageBox = messageBox;
            this.transactionId = transactionId;
            this.messageId = messageId;
            // The hash key is built from a local copy; the messageId field keeps the raw m_id
            if (messageId == null) {
                if (mEnableOpBackupSync && wrappingSync) {
                    messageId = UUID.randomUUID().toString();
                } else {
                    messageId = date + "%%" + messageBox + "%%" + transactionId;
                }
            } else {
                if (!mEnableOpBackupSync) {
                    messageId = messageId + "%%" + date + "%%" + messageBox + "%%" + transactionId;
                }
            }
            mHashCode = messageId.hashCode();
        }

        /**
         * Returns the hash cached by initialize; equals is not overridden, so the class is never
         * used as a map key itself.
         */
        @Override
        public int hashCode() {
            return mHashCode;
        }
    }

    /**
     * Reads carrier and backup-sync settings once, so every step of this restore sees the same
     * flags.
     */
    public DbReplaceRestoreRunnable(Context context, Intent intent) {
        super(context, intent);

        String timeo = SemCarrierFeature.getInstance().getString(0, "CarrierFeature_Message_DisplaySmsTimeAs", "", false);
        mEnableSmsServerTime = !BnRUtils.isPhoneAndServerTime(timeo, false) && BnRUtils.isServerTime(timeo, false);
        mEnableOpBackupSync = BnRUtils.getEnableOpBackupSync();
        mIsInternalRestore = intent.getBooleanExtra("IS_INTERNAL_RESTORE", false);
        // mDataDir ends with a separator, so paths such as mDataDir + "databases_backup" and
        // mDataDir + "restore" are built by plain concatenation.
        mDataDir = BnRFileUtil.getBnrRootPath(context) + File.separator;
        mTempDbDir = mDataDir + "database_temp";
        // The backup's zip entries begin with "/", which the platform's zip path check refuses.
        ZipPathValidator.clearCallback();
    }

    @Override
    protected String getResponseAction() {
        return "com.samsung.android.intent.action.RESPONSE_RESTORE_MESSAGE_DB";
    }

    @Override
    public String getLogTagName() {
        return "DbReplaceRestore";
    }

    @Override
    public void run() {
        Log.d(mLogTag, "MessageBnR restore start");

        // checkTempDatabase returns 1 when a temp database exists. In that case the earlier run's
        // pending merge is completed instead of starting a new restore, and the request is
        // answered with err 1, the same value run uses on failure.
        if (checkTempDatabase() != 2) {
            response(1, 6, 0);

            restoreTempDatabase();
            return;
        }

        // Reached only when no temp database is pending, so an internal restore request only ever
        // finishes an earlier merge.
        if (mIsInternalRestore) {
            Log.d(mLogTag, "MessageBnR restore(internal) pass");
            return;
        }
        BnRLogger.printBnRFileLogger("db_replacing", BnRLogger.LoggerMsg.getRestoreStart(null));

        // Stay at err 1 unless the whole sequence succeeds; failReason becomes 3 for an empty
        // destination path, 4 when storage permission is denied, and 1 for any exception in the
        // try block.
        int err = 1;
        int failReason = 0;

        String parentPartPath;
        String parentFtPath;

        SQLiteDatabase restoredDb = null;
        SQLiteDatabase restoredDb2 = null;
        // True while the phone's own attachments wait in *_tmp for the database copy
        boolean attachmentsSetAside = false;
        // True while the phone's own messages wait in the temp database to be merged back
        boolean originalsPending = false;

        if (TextUtils.isEmpty(mDstPath)) {
            failReason = 3;
        } else {
            if (BnRUtils.isExternalStoragePermissionsDenied(mContext)) {
                failReason = 4;
            } else {
                DbReplaceRestoreProgress progress = new DbReplaceRestoreProgress(mContext, getPkgNameFromSrc());
                progress.sendProgressIntent(0);

                String zipPath = mDstPath + File.separator + "Message.zip";
                String edbPath = mDstPath + File.separator + "Message.edb";
                String rcsEftZipPath = mDstPath + File.separator + "RcsFtFiles.zip";
                String rcsEedbPath = mDstPath + File.separator + "RcsFtFiles.edb";
                String rcsEftJson = mDstPath + File.separator + "RCS_FT_ATTACHMENTS_INFO_INTERNAL.json";
                parentPartPath = BnRFileUtil.getCanonicalPath(mContext.getDir("parts", 0),
                        "/data/user_de/0/com.android.providers.telephony/app_parts");
                parentFtPath = BnRFileUtil.getCanonicalPath(mContext.getDir("ft_files", 0),
                        "/data/user_de/0/com.android.providers.telephony/app_ft_files");

                // Resets the shared duplicate checker with this run's flags;
                // BnRDuplicateChecker.clearAllItemsMap in finally empties it again.
                BnRDuplicateChecker.initDuplicateChecker(mEnableSmsServerTime, mEnableCarrierServerSync);

                try {
                    mFileShareHelper.moveUrisToDir(new File(mDstPath));

                    // A total size of 0 aborts before the live database or attachment folders are
                    // touched, so the catch block has nothing to put back.
                    long fileSize = BnRFileUtil.getTotalFileSize(edbPath, rcsEedbPath);
                    if (fileSize == 0) {
                        throw new Exception("No EDB File Found");
                    }

                    // Read from the JSON in mDstPath before the archives are extracted;
                    // updateFtFile uses it later to place FT files and fix their ft rows.
                    HashMap<Long, BnRUtils.RcsFtFileInfo> rcsFtFileInfoMap = BnRUtils.getFtFileInfoMap(rcsEftJson);

                    SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getReadableDatabase();
                    // Counted on the database still in place, whose rows are the ones merged back
                    // later; any table that cannot be counted adds 0 to the progress totals.
                    int totalSms = getMessageCount(db, "sms") + getMessageCount(db, "bin_sms");
                    int totalPdu = getMessageCount(db, "pdu");
                    totalPdu += getMessageCount(db, "bin_pdu");
                    int totalAddr = getMessageCount(db, "addr");
                    totalAddr += getMessageCount(db, "bin_addr");
                    int totalPart = getMessageCount(db, "part");
                    totalPart += getMessageCount(db, "bin_part");
                    int totalIm = getMessageCount(db, "im");
                    totalIm += getMessageCount(db, "bin_im");
                    int totalFt = getMessageCount(db, "ft");
                    totalFt += getMessageCount(db, "bin_ft");

                    progress.setRestoreProgressValue(fileSize, totalSms, totalPdu, totalAddr, totalPart, totalIm, totalFt);

                    // Decrypt the message data and the RCS FT files
                    CryptoHelper cryptoHelper = new CryptoHelper();
                    // Each encrypted file is deleted once decrypted into its zip; the RCS file
                    // pair is optional and handled only when present.
                    cryptoHelper.initCrypto(mSessionKey, mSecurityLevel);

                    Log.d(mLogTag, "MessageBnR restore decrypt start");
                    cryptoHelper.decrypt(edbPath, zipPath);
                    BnRUtils.delete(edbPath);
                    if (new File(rcsEedbPath).exists()) {
                        cryptoHelper.decrypt(rcsEedbPath, rcsEftZipPath);
                        BnRUtils.delete(rcsEedbPath);
                    }
                    Log.d(mLogTag, "MessageBnR restore decrypt end");
                    progress.restoreProgressed(0);

                    BnRUtils.checkOrCreateDirectory(mTempDbDir, false);
                    // The live database is copied into mTempDbDir before anything is changed. This
                    // copy is the source for insertOriginalMessages and, while it exists, marks a
                    // merge still pending for the next run; a nonzero result aborts with the
                    // phone's data untouched.
                    int backupResult = SemSQLiteDatabase.semBackupDatabaseFile(
                            mContext.createDeviceProtectedStorageContext()
                                    .getDatabasePath("mmssms.db").getPath(),
                            mTempDbDir + File.separator + "mmssms.db");
                    Log.d(mLogTag, "restore backupResult : " + backupResult);
                    if (backupResult != 0) {
                        throw new Exception("semBackupDatabaseFile fail error code : " + backupResult);
                    }
                    // The phone's own part and FT folders are renamed to *_tmp so extraction can
                    // fill fresh ones; from here a failure must rename them back, which the flag
                    // tells the catch block.
                    BnRUtils.rename(parentPartPath, parentPartPath + "_tmp");
                    BnRUtils.rename(parentFtPath, parentFtPath + "_tmp");
                    attachmentsSetAside = true;
                    ZipUtil.extract(zipPath + File.separator, mDataDir);
                    BnRUtils.delete(zipPath);
                    if (new File(rcsEftZipPath).exists()) {
                        ZipUtil.extract(rcsEftZipPath + File.separator, mDataDir);
                        BnRUtils.delete(rcsEftZipPath);
                        BnRUtils.delete(mDataDir + "RCS_FT_ATTACHMENTS_INFO_INTERNAL.json");
                    }
                    progress.restoreProgressed(1);

                    // Limits the extracted database folder to owner-only read, write and execute
                    // before the database is opened.
                    File file = new File(mDataDir + "databases_backup");
                    file.setReadable(true, true);
                    file.setWritable(true, true);
                    file.setExecutable(true, true);

                    String restoredDbFilePath = mDataDir + "databases_backup"
                            + File.separator + "mmssms.db";
                    SQLiteDatabase backupVersionDb = null;
                    try {
                        backupVersionDb = SQLiteDatabase.openDatabase(restoredDbFilePath, null, SQLiteDatabase.OPEN_READWRITE);
                        Log.d(mLogTag, "backup version : " + backupVersionDb.getVersion() + ", current version : " + MmsSmsDatabaseHelper.getDatabaseVersion());
                        BnRLogger.printBnRFileLogger("db_replacing", "backup version : " + backupVersionDb.getVersion() + ", current version : " + MmsSmsDatabaseHelper.getDatabaseVersion());
                        // A backup from a newer schema than this build's helper is rejected; the
                        // catch block puts the attachments back and cleanup in finally deletes the
                        // temp copy, so the next run does not treat it as pending.
                        if (backupVersionDb.getVersion() > MmsSmsDatabaseHelper.getDatabaseVersion()) {
                            throw new Exception("Invalid DB Version");
                        }
                        // Runs on the extracted file, before it becomes the live database, so no
                        // restored row keeps a safe_message flag.
                        removeSafeMessageInfo(backupVersionDb);
                    } finally {
                        if (backupVersionDb != null)
                            backupVersionDb.close();
                    }

                    // Cleared right after the copy because MessageDbCopy already puts the
                    // attachments back when it fails, and after success the extracted folders
                    // belong to the restored database and must not be replaced.
                    boolean successCopy = MessageDbCopy(mDataDir,
                            parentPartPath, parentFtPath);
                    attachmentsSetAside = false;
                    if (successCopy) {
                        // The restored rows name the source phone's folders; the files are in this phone's.
                        MmsSmsDatabaseHelper.updateFilesDirectories(mContext,
                                MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase(), true);
                        BnRUtils.sendBroadcastDeleteAppDatabase(mContext);

                        // Test shortcut: it replies with success and returns. finally still runs,
                        // and with originalsPending false it deletes the temp copy; restoreFinish
                        // is not called on this path.
                        if (BnRUtils.isOnlyReplaceDB4Test()) {
                            Log.d(mLogTag, "pass below steps for test");
                            response(0, 0, 0);
                            return;
                        }
                    } else {
                        throw new Exception("MessageDbCopy successCopy false");
                    }

                    // From here the live database holds only restored data. If anything fails
                    // before the merge below finishes, finally deletes just mDstPath and keeps the
                    // temp copy and *_tmp folders, so the next run merges them through
                    // restoreTempDatabase.
                    originalsPending = true;
                    // These queries read the replaced database and must run before the deletions
                    // below, because afterwards the rows, and with them their thread ids, are
                    // gone; the ids collect in mBnrCache.mThreadIdHasDeletedMsg.
                    saveUnsupportedTypeThreadId();
                    saveOutOfDateThreadId(mBnrFromTo.from, mBnrFromTo.to);
                    saveDeleteAllMessageThreadId();
                    saveBinMessageThreadId();

                    clearJanskyVirtualLines();

                    Log.d(mLogTag, "restore deleteAllMessage - unnecessary message");
                    BnRUtils.deleteAllMessage(mContext, true, true, true);

                    if (!BnRUtils.isSupportTwoPhoneBnR()) {
                        Log.d(mLogTag, "restore deleteTwoPhoneMessage");
                        deleteTwoPhoneMessage(mContext);
                    }

                    Log.d(mLogTag, "restore deleteUnsupportMessage - unsupport type message");
                    BnRUtils.deleteUnsupportedMessage(mContext);
                    BnRUtils.deleteBotThreadIdSmsNumber(mContext);

                    Log.d(mLogTag, "restore deleteMessageOutOfDate start");
                    BnRUtils.deleteMessageOutOfDate(mContext, mBnrFromTo.from, mBnrFromTo.to);
                    Log.d(mLogTag, "restore deleteMessageOutOfDate end");

                    Log.d(mLogTag, "restore deleteBinMessage start");
                    BnRUtils.deleteBinMessage(mContext);
                    Log.d(mLogTag, "restore deleteBinMessage end");

                    // Moves FT files named in the JSON from mDstPath into the live parts folder
                    // and rewrites the matching ft rows' name, path and status.
                    updateFtFile(mDstPath, parentPartPath, rcsFtFileInfoMap);
                    updateReservationMessage();
                    BnRUtils.updateFtStatus(mContext);

                    DbReplaceRestoreUtil.updateConversationType(mContext, mBnrCache);
                    DbReplaceRestoreUtil.updateSubId(mContext, mBnrCache);

                    // Resets pin-to-top on the restored threads before the merge; the merge and
                    // updateChangedThread then set or reorder the values.
                    restoredDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
                    if (!PinToTopUtil.supportOrderedPinToTop()) {
                        PinToTopUtil.updateAllPinToTopReset(restoredDb);
                    } else {
                        PinToTopUtil.updateAllPinToTopNegative(restoredDb);
                    }

                    Log.d(mLogTag,"restore insertOriginalMessages start");
                    // The temp copy is opened read-only as the source of the phone's own messages;
                    // restoredDb is the live, replaced database they are inserted into.
                    restoredDb2 = SQLiteDatabase.openDatabase((mTempDbDir + File.separator + "mmssms.db"), null, SQLiteDatabase.OPEN_READONLY);
                    progress.restoreProgressed(2);
                    // insertOriginalMessages reports failure only from its two SMS passes; a
                    // failure throws, so originalsPending stays true and the temp copy is kept.
                    if (!insertOriginalMessages(restoredDb2, restoredDb, progress)) {
                        throw new Exception("insertOriginalMessages fail");
                    }
                    originalsPending = false;
                    Log.d(mLogTag, "restore insertOriginalMessages end");

                    BnRUtils.updateCollageTotalNum(mContext);
                    // Uses the same source database and mBnrCache, so it must run after the
                    // messages, while thread mappings are still cached.
                    CategoriesBnR.restoreCategories(restoredDb2, restoredDb, mBnrCache);
                    Log.d(mLogTag, "restore updateCategories end");

                    err = 0;
                    failReason = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    err = 1;
                    failReason = 1;
                    if (attachmentsSetAside) {
                        putBackAttachments(parentPartPath, parentFtPath);
                    }
                } finally {
                    // restoredDb is set only once the run gets as far as the pin-to-top step, so
                    // thread updates are skipped for failures before that point.
                    if (restoredDb != null) {
                        updateChangedThread(restoredDb, progress);
                        // Reorder pin-to-top when ordered pin-to-top is supported
                        if (PinToTopUtil.supportOrderedPinToTop()) {
                            PinToTopUtil.updatePinToTopOrder(restoredDb, 0);
                        }
                    }
                    BnRUtils.notifyChange(mContext);
                    if (null != restoredDb2) {
                        restoredDb2.close();
                    }
                    // A pending merge keeps the temp copy and *_tmp folders for the next run;
                    // otherwise every restore resource is removed.
                    if (originalsPending) {
                        BnRUtils.delete(mDstPath);
                    } else {
                        cleanUpRestoreResource();
                    }
                    BnRDuplicateChecker.clearAllItemsMap();
                    progress.sendProgressIntent(100);
                }
            }
        }

        // Reached after success, after the caught failure and after the early failReason cases;
        // the internal-restore and test paths return before it.
        response(err, failReason, 0);
        BnRUtils.restoreFinish(mContext, "db_replacing", true);
    }

    /**
     * Deletes the received files, the temp database folder and both *_tmp attachment folders;
     * restoreTempDatabase also calls it, so a finished merge leaves none of them behind.
     */
    protected void cleanUpRestoreResource() {
        if (null != mDstPath) {
            BnRUtils.delete(mDstPath);
        }

        BnRUtils.delete(mTempDbDir);
        BnRUtils.delete(BnRFileUtil.getCanonicalPath(mContext.getDir("parts", 0),
                "/data/user_de/0/com.android.providers.telephony/app_parts") + "_tmp");
        BnRUtils.delete(BnRFileUtil.getCanonicalPath(mContext.getDir("ft_files", 0),
                "/data/user_de/0/com.android.providers.telephony/app_ft_files") + "_tmp");
    }

    /**
     * The table name is concatenated into the SQL; a missing table or any other error is logged
     * and counts as 0.
     */
    private int getMessageCount(SQLiteDatabase db, String table) {
        int count = 0;
        try (Cursor cursor = db.rawQuery("SELECT count(*) from " + table, null)) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.d(mLogTag, "MessageBnR restore: cannot load " + table + " count", e);
        }

        return count;
    }

    /**
     * Returns 2 when no temp database exists and 1 when one does; run compares only against 2.
     */
    private int checkTempDatabase() {
        Log.d(mLogTag, "checkTempDatabase()");

        File dbFile = new File(mTempDbDir + File.separator + "mmssms.db");

        if (!dbFile.exists()) {
            Log.d(mLogTag, "checkTempDatabase(): No temp database, skip");
            return 2;
        }
        // Exists DB that need to restore
        return 1;
    }

    /**
     * Moves the messages of a temp database left by an earlier restore into the current
     * messaging database and deletes the temp database afterwards.
     */
    private void restoreTempDatabase() {
        Log.d(mLogTag, "restoreTempDatabase(): Start restoring temp database");
        BnRLogger.printBnRFileLogger("db_replacing", BnRLogger.LoggerMsg.getRestoreTempDatabase());

        SQLiteDatabase restoredDb = null;

        // Check & Open temp DB file
        SQLiteDatabase tempDb = null;
        // The internal-restore flag is set before the merge and cleared after it; it is not
        // cleared if an exception escapes before the try block.
        if (mIsInternalRestore) {
            BnRUtils.setInternalRestore(true);
        }

        tempDb = SQLiteDatabase.openDatabase(mTempDbDir + File.separator + "mmssms.db",
                null, SQLiteDatabase.OPEN_READONLY);
        restoredDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();

        if (tempDb == null) {
            Log.d(mLogTag, "restoreTempDatabase(): temp database open failed!");
            return;
        }
        if (restoredDb == null) {
            Log.d(mLogTag, "restoreTempDatabase(): Initialize database failed!");
            return;
        }
        // With carrier server sync on, the duplicate checker is reset with sync enabled; otherwise
        // it keeps whatever state it has.
        if(mEnableCarrierServerSync) {
            BnRDuplicateChecker.initDuplicateChecker(mEnableSmsServerTime, true);
        }
        Log.d(mLogTag, "restoreTempDatabase():, mEnableCarrierServerSync=" + mEnableCarrierServerSync + ", mEnableSmsServerTime=" + mEnableSmsServerTime);

        // These are the paths used when the restore folders are not resolved; the part and FT
        // paths are replaced by the canonical app folders once the merge steps succeed, and the
        // *_tmp deletions in finally use whichever value is set.
        String tempParentFtPath = mDataDir + "restore" + File.separator
                + "RCS_FT_ATTACHMENTS_INFO_INTERNAL.json";
        String parentPartPath = mDataDir + "app_parts";
        String parentFtPath = mDataDir + "app_ft_files";

        try {
            // Restore FT file info from the backup json if it exists
            if (new File(tempParentFtPath).exists()) {
                Log.d(mLogTag, "restoreTempDatabase(): updateFtFile start");
                updateFtFile(mDataDir + "restore",
                        mDataDir + "app_parts",
                        BnRUtils.getFtFileInfoMap(tempParentFtPath));
                Log.d(mLogTag, "restoreTempDatabase(): updateFtFile end");
            }

            Log.d(mLogTag, "restoreTempDatabase(): insertOriginalMessages start");
            // A null progress is passed; every progress call in the merge path checks for null
            // first.
            insertOriginalMessages(tempDb, restoredDb, null);
            Log.d(mLogTag, "restoreTempDatabase(): insertOriginalMessages end");

            Log.d(mLogTag, "restoreTempDatabase(): updateFilesDirectory start");
            MmsSmsDatabaseHelper.updateFilesDirectories(mContext, restoredDb, true);
            Log.d(mLogTag, "restoreTempDatabase(): updateFilesDirectory end");

            try {
                parentPartPath = mContext.getDir("parts", 0).getCanonicalPath();
                parentFtPath = mContext.getDir("ft_files", 0).getCanonicalPath();
            } catch (Exception e) {
                Log.d(mLogTag, "getDirPath e : " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e(mLogTag, "restoreTempDatabase e : " + e.getMessage());
        } finally {
            // The temp database is deleted even when the merge threw, so a failing merge is not
            // retried by later runs.
            cleanUpRestoreResource();
            BnRUtils.delete(mTempDbDir);
            BnRUtils.delete(parentPartPath + "_tmp");
            BnRUtils.delete(parentFtPath + "_tmp");

            if (null != restoredDb) {
                Log.d(mLogTag, "restoreTempDatabase(): updateChangedThread start");
                updateChangedThread(restoredDb, null);
                Log.d(mLogTag, "restoreTempDatabase(): updateChangedThread end");
                // Reorder pin-to-top when ordered pin-to-top is supported
                if (PinToTopUtil.supportOrderedPinToTop()) {
                    PinToTopUtil.updatePinToTopOrder(restoredDb, 0);
                }
            }
            BnRUtils.notifyChange(mContext);

            tempDb.close();
        }
        BnRDuplicateChecker.clearAllItemsMap();
        if (mIsInternalRestore) {
            BnRUtils.setInternalRestore(false);
        }
        BnRUtils.restoreFinish(mContext, "db_replacing", true);
        Log.d(mLogTag, "restoreTempDatabase(): Restore temp database finished");
    }

    /**
     * Clears the safe_message flag in the four message tables and in threads; an exception, such
     * as a missing table, skips the remaining updates and is only logged.
     */
    private void removeSafeMessageInfo(SQLiteDatabase db) {
        Log.d(mLogTag, "removeSafeMessageInfo(): start");
        // Remove safe_message info.
        try {
            int count = 0;
            ContentValues values = new ContentValues(1);
            values.put("safe_message", 0);

            String where = "safe_message > 0";
            count += db.update("sms", values, where, null);
            count += db.update("pdu", values, where, null);
            count += db.update("im", values, where, null);
            count += db.update("ft", values, where, null);
            Log.d(mLogTag, "removeSafeMessageInfo messages : " + count);

            int updateCount = db.update("threads", values, where, null);
            Log.d(mLogTag, "removeSafeMessageInfo threads : " + updateCount);
        } catch (Exception e) {
            Log.d(mLogTag, "removeSafeMessageInfo e : " + e.getMessage());
        }

        Log.d(mLogTag, "removeSafeMessageInfo(): end");
    }

    /**
     * Replaces the live mmssms.db with the extracted one through semRestoreDatabaseFile; a nonzero
     * result returns false after the attachment folders are put back, while success reloads the
     * database and deletes the extracted folder.
     */
    private boolean MessageDbCopy(String targetPath, String parentPartPath, String parentFtPath) {
        Log.d(mLogTag, "MessageBnR MessageDbCopy start");

        // Ensures a trailing separator so "databases_backup/mmssms.db" can be appended directly.
        if(!targetPath.endsWith("/")){
            targetPath += "/";
        }
        final String RESTORE_PATH = targetPath + "databases_backup/mmssms.db";
        String DatabasePath = mContext.createDeviceProtectedStorageContext()
                .getDatabasePath("mmssms.db").getParent();
        boolean successCopy = true;

        int restoreResult;
        restoreResult = SemSQLiteDatabase.semRestoreDatabaseFile(RESTORE_PATH, DatabasePath + File.separator  + "mmssms.db");
        if(restoreResult != 0){
            successCopy = false;
            Log.d(mLogTag, "MessageDbCopy semRestoreDatabaseFile result : " + restoreResult);
        }

        if (successCopy) {
            // Database replace postprocessing
            BnRUtils.doDBReload(mContext);
            BnRUtils.delete(targetPath + "databases_backup/");

            Log.d(mLogTag, "MessageBnR MessageDbCopy end");
        } else {
            Log.d(mLogTag, "mmssms db file copy fail");

            putBackAttachments(parentPartPath, parentFtPath);
        }
        return successCopy;
    }

    /** Replaces the extracted attachment folders with the phone's own, set aside in *_tmp. */
    private void putBackAttachments(String parentPartPath, String parentFtPath) {
        // The extracted folders are deleted before the renames so the *_tmp folders can take their
        // names.
        BnRUtils.delete(parentPartPath);
        BnRUtils.delete(parentFtPath);
        BnRUtils.rename(parentPartPath + "_tmp", parentPartPath);
        BnRUtils.rename(parentFtPath + "_tmp", parentFtPath);
    }

    /**
     * Uses a DISTINCT query, so each thread id appears once per table; a null selection returns
     * the thread ids of every row.
     */
    private List<Long> queryThreadIds(SQLiteDatabase db, String table, String selection) {
        List<Long> threadIds0 = new ArrayList<>();

        try (Cursor cursor = db.query(true, table, new String[]{"thread_id"}, selection, null, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long threadId = cursor.getLong(0);
                threadIds0.add(threadId);
            }
        }
        return threadIds0;
    }

    /**
     * Collects thread ids, combined with SqlUtil.concatSelectionsOr: for sms, rows that are
     * grouped with a group_type other than 2, have a type other than 1 or 2, or carry one of the
     * two alert address prefixes; for pdu, a msg_box other than 1 or 2 or an m_type of 130 or 135.
     */
    private void saveUnsupportedTypeThreadId() {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getReadableDatabase();
        String table;
        String selection;

        table = "sms";
        selection = SqlUtil.concatSelectionsOr(
                "group_id IS NOT NULL AND group_id > 0 AND (group_type IS NOT NULL AND group_type != 2)",
                "(type != 1 AND type != 2)",
                "address LIKE '#CMAS#%' OR address LIKE '#Emergency Alert#%'");
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, table, selection));

        table = "pdu";
        selection = SqlUtil.concatSelectionsOr(
                "msg_box != 1 AND msg_box != 2",
                "m_type = 130 OR m_type = 135");
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, table, selection));

        table = "im";
        selection = "(type != 1 AND type != 2)";
        // The from_address test is added only when the column exists in this database, so the
        // query does not fail on schemas without it.
        if (BnRUtils.isColumnSupport(db, table, "from_address")) {
            selection = SqlUtil.concatSelectionsOr(selection, "from_address IS NOT NULL AND from_address != ''");
        }
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, table, selection));

        table = "ft";
        // An ft row counts unless its status is 3 or 10 or it is a type 2, status 5, reserved 1
        // row; the last clause also includes such rows when their file_path lies outside the two
        // listed folders.
        selection = "NOT ((status = 3 OR status = 10) OR (type = 2 AND status = 5 AND reserved = 1))";
        if (BnRUtils.isColumnSupport(db, table, "from_address")) {
            selection = SqlUtil.concatSelectionsOr(selection, "from_address IS NOT NULL AND from_address != ''");
        }
        selection = SqlUtil.concatSelectionsOr(selection,
                "(type = 2 AND status = 5 AND reserved = 1) AND (file_path not like '%/Android/data/com.samsung.android.messaging%' AND file_path not like '%/data/user_de/0/com.android.providers.telephony/app_parts%')");
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, table, selection));
    }

    /**
     * The range is in seconds: sms, im and ft dates are compared against from*1000 and to*1000,
     * pdu dates against the raw values. Example: from 1000 and to 2000 give "date < 1000000 OR
     * date > 2000000" for sms and "date < 1000 OR date > 2000" for pdu.
     */
    private void saveOutOfDateThreadId(long from, long to) {
        Log.d(mLogTag, "restore.. saveOutOfDateThreadId from : " + from + " to : " + to);
        // With the range exactly 0 to this constant nothing is collected, matching the unchanged
        // range passed to deleteMessageOutOfDate.
        if (from == 0 && to == 9223372036854775L) {
            return;
        }

        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getReadableDatabase();
        String selectionSms = "date < " + (from *1000L) + " OR date > " + (to*1000L);
        String selectionMms = "date < " + from + " OR date > " + to;

        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, "sms", selectionSms));
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, "pdu", selectionMms));
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, "im", selectionSms));
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, "ft", selectionSms));
    }

    /**
     * Thread ids of hidden sms rows that are not grouped, of every wpm row, and of hidden pdu, im
     * and ft rows.
     */
    private void saveDeleteAllMessageThreadId() {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getReadableDatabase();

        String selection = "hidden = 1 AND (group_id is NULL OR group_id = 0)";
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, "sms", selection));

        selection = null;
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, "wpm", selection));

        selection = "hidden = 1";
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, "pdu", selection));
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, "im", selection));
        mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, "ft", selection));
    }

    /**
     * Every row of each bin table contributes its thread id.
     */
    private void saveBinMessageThreadId() {
        String tables[] = {"bin_sms", "bin_pdu", "bin_wpm", "bin_im", "bin_ft"};
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getReadableDatabase();
        for (String table : tables) {
            mBnrCache.mThreadIdHasDeletedMsg.addAll(queryThreadIds(db, table, null));
        }
    }

    /**
     * Clears from_address on every im_threads row; databases without the column are left
     * unchanged.
     */
    private void clearJanskyVirtualLines() {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        if (!BnRUtils.isColumnSupport(db, "im_threads", "from_address")) {
            Log.d(mLogTag, "clearJanskyVirtualLines(): from_address not support");
            return;
        }

        Log.d(mLogTag, "clearJanskyVirtualLines()");
        ContentValues values = new ContentValues(1);
        values.putNull("from_address");
        db.update("im_threads", values, "from_address IS NOT NULL", null);
    }

    /**
     * Collects the ids first, then deletes the sms rows, their cmas rows and their search words in
     * one transaction; a failure rolls the deletions back and is logged.
     */
    private void deleteTwoPhoneSms(SQLiteDatabase db) {
        List<Long> ids = new ArrayList<>();
        String where = "using_mode = 10";
        try (Cursor c = db.query("sms", new String[]{"_id"}, where,
                null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } catch (Exception e) {
            Log.e(mLogTag, "deleteSmsOutOfDate() : get deleting sms failed!", e);
        }
        if (!ids.isEmpty()) {
            String in = " IN (" + TextUtils.join(",", ids) + ")";
            db.beginTransaction();
            try {
                // Delete triggers are dropped for the deletions and recreated in finally, whether
                // or not the deletes succeed, before the transaction ends.
                MmsSmsDatabaseHelper.dropSmsTableDeleteTriggers(db);
                db.delete("sms", "_id" + in, null);
                db.delete("cmas", "sms_id" + in, null);
                db.delete("words", "table_to_use=1 AND source_id" + in, null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(mLogTag, "deleteSmsOutOfDate() : delete sms failed!", e);
            } finally {
                MmsSmsDatabaseHelper.createSmsTableDeleteTriggers(db);
                db.endTransaction();
            }
        }
    }

    /**
     * Same pattern as deleteTwoPhoneSms for pdu: parts through
     * MmsProvider.deleteConversationParts, then addr rows, then the pdu rows, all inside one
     * transaction with the pdu delete triggers dropped.
     */
    private void deleteTwoPhoneMms(SQLiteDatabase db) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query("pdu", new String[]{"_id"},
                "using_mode = 10", null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } catch (Exception e) {
            Log.e(mLogTag, "deleteMmsOutOfDate(): Failed to collecting pdu ids", e);
        }
        if (!ids.isEmpty()) {
            String in = " IN (" + TextUtils.join(",", ids) + ")";
            db.beginTransaction();
            try {
                MmsSmsDatabaseHelper.dropTriggersDeleteOnPdu(db);
                MmsProvider.deleteConversationParts(db, "mid" + in, null);
                db.delete("addr", "msg_id" + in, null);
                db.delete("pdu", "_id" + in, null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(mLogTag, "deleteMmsOutOfDate() : delete mms failed!", e);
            } finally {
                MmsSmsDatabaseHelper.createTriggersDeleteOnPdu(db);
                db.endTransaction();
            }
        }
    }

    /**
     * Messages go first and the threads with using_mode 10 last.
     */
    public void deleteTwoPhoneMessage(Context context) {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();

        deleteTwoPhoneSms(db);
        deleteTwoPhoneMms(db);
        db.delete("threads", "using_mode = 10", null);
    }

    /**
     * For each FT entry the file is looked for under dirPath by file name, then by its relative
     * path, and copied into partsDirPath; the source is deleted only after a successful copy. An
     * entry whose file is missing and cannot be copied is skipped and its ft row left as it was.
     */
    private void updateFtFile(String dirPath, String partsDirPath, HashMap<Long, BnRUtils.RcsFtFileInfo> rcsFtFileInfos) {
        Log.d(mLogTag, "restore, updateFtFilePath");
        final String dbFilePath = dirPath;
        BnRUtils.checkOrCreateDirectory(partsDirPath, true);
        SQLiteDatabase mRestoredDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        for (BnRUtils.RcsFtFileInfo ftFileInfo : rcsFtFileInfos.values()) {
            String ftFileName = BnRFileUtil.getFileName(ftFileInfo.mFilePath);
            File src = new File(dbFilePath + File.separator + ftFileName);
            File dst = new File(partsDirPath + File.separator + ftFileName);
            File bak = new File(dbFilePath + File.separator + ftFileInfo.mRelativePath);
            if (!dst.exists()) {
                if (src.exists() && BnRUtils.fileCopy(src, dst)) {
                    BnRUtils.delete(src);
                } else if (bak.exists() && BnRUtils.fileCopy(bak, dst)) {
                    BnRUtils.delete(bak);
                } else {
                    Log.d(mLogTag, "failed to copy FT files id : " + ftFileInfo.mId);
                    continue;
                }
            } else {
                if (src.exists()) {
                    BnRUtils.delete(src);
                }
                if (bak.exists()) {
                    BnRUtils.delete(bak);
                }
            }
            String updatedPath = BnRFileUtil.getCanonicalPath(dst, ftFileInfo.mFilePath);

            // Status rule: an empty or missing target sets status 10; otherwise any status except
            // 5 becomes 3. Example: status 2 becomes 3, status 5 stays 5.
            boolean targetExists = dst.exists() && dst.length() > 0;
            String sql = "UPDATE ft SET ";

            sql += "file_name=?, file_path=?, ";
            if (!targetExists) {
                sql += "status=10";
            } else {
                sql += "status=CASE (status!=5) WHEN 1 THEN 3 ELSE status END";
            }
            // The id is concatenated into the SQL, while the name and path are bound as arguments.
            sql += " WHERE _id=" + ftFileInfo.mId;

            mRestoredDb.execSQL(sql, new Object[]{ftFileName, updatedPath });
        }
        int affectRow = 0;
        Log.d(mLogTag, "updateFtFilePath affectRow = " + affectRow);
    }

    /**
     * Reserved rows whose date has passed are un-reserved. sms, im and ft dates are compared in
     * milliseconds and pdu dates in seconds, so one moment in time is checked in both units.
     */
    private int updateReservationMessage() {
        Log.d(mLogTag, "restore.. updateReservationMessage");
        int affectRow = 0;
        String selection;
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        ContentValues values;

        long dateMs = System.currentTimeMillis();
        long dateSec = System.currentTimeMillis() / 1000;
        selection = "date < " + dateMs + " AND reserved > 0";
        values = new ContentValues(1);
        values.put("reserved", 0);
        affectRow += db.update("sms", values, selection, null);

        selection = "date < " + dateSec + " AND reserved > 0";
        affectRow += db.update("pdu", values, selection, null);

        selection = "date < " + dateMs + " AND reserved > 0";
        // status 3 is added only after the sms and pdu updates, so only im and ft rows get it.
        values.put("status", 3);
        affectRow += db.update("im", values, selection, null);
        affectRow += db.update("ft", values, selection, null);
        Log.d(mLogTag, "updateReservationMessage affectedRow : " + affectRow);
        return affectRow;
    }

    /**
     * Merges rows from backupDb, here the pre-restore copy of the phone's database, into
     * restoredDb. Order matters: threads from earlier steps are reused, sms ids must be mapped
     * before cmas, and the thread-table settings are applied last, after getOrCreateThreadId has
     * dropped entries for threads that already existed.
     */
    private boolean insertOriginalMessages(SQLiteDatabase backupDb, SQLiteDatabase restoredDb, RestoreProgress progress) {
        restoreSpamFilter(backupDb, restoredDb);

        // Cached old thread settings are applied at the end by restoreThreadTableInfo, except for
        // threads removed by getOrCreateThreadId.
        mBnrCache.loadOldThreadInfo(backupDb);

        // Loading exsit item
        String selection = getXmsDateSelection(backupDb, XmsType.SMS);
        BnRDuplicateChecker.loadExistingSmsItems(restoredDb, selection, true);
        // With carrier server sync, MMS m_id and FT imdn ids are also loaded, so SMS and IM rows
        // can be checked against them.
        if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.clearCandidateItemMap();
            BnRDuplicateChecker.loadExistingMmsMidItems(restoredDb);
            BnRDuplicateChecker.loadExistingFtImdnIdItems(restoredDb);
        }
        BnRDuplicateChecker.loadExistingChatItems(restoredDb, true);
        BnRDuplicateChecker.loadExistingFtItems(restoredDb);

        // 1st - restore SMS
        boolean success = restoreSmsData(backupDb, restoredDb, false, progress);

        // 2nd - restore MMS
        restoreMmsData(backupDb, restoredDb, false, progress);

        // 3rd restore CMAS
        restoreCmas(backupDb, restoredDb, false);

        // 4th - restoreWpmTable
        restoreWpmMessage(backupDb, restoredDb, false);

        restoreMyChannels(backupDb, restoredDb);

        // Loaded just before IM and FT so getThreadIdBySessionId can reset entries for threads
        // that already exist.
        mBnrCache.loadOldImThreadInfo(backupDb);

        // RCS Messages - IM
        if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
            BnRDuplicateChecker.initImSessionIdThreadIdMap();
            BnRDuplicateChecker.initFtSessionIdThreadIdMap();
        }
        restoreTable(backupDb, "im", false, progress);
        // RCS Messages - FT
        restoreTable(backupDb, "ft", false, progress);
        // Update IM/FT sessions
        if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
            mBnrCache.updateImFtSessions(mContext);
        }

        // Bin SMS
        success &= restoreSmsData(backupDb, restoredDb, true, progress);

        // Bin CMAS, MMS and WPM
        restoreCmas(backupDb, restoredDb, true);
        restoreMmsData(backupDb, restoredDb, true, progress);
        restoreWpmMessage(backupDb, restoredDb, true);

        // RCS Messages - BinIM
        restoreTable(backupDb, "bin_im", true, progress);
        // RCS Messages - BinFT
        restoreTable(backupDb, "bin_ft", true, progress);

        // Thread settings are written after every message pass, once all backup thread ids are
        // mapped.
        restoreThreadTableInfo(restoredDb);
        restoreImThreadTableInfo(restoredDb);

        return success;
    }

    /**
     * Copies every spam_filter row as it stands; a failing insert is logged and the loop
     * continues, while an exception ends the copy and returns false.
     */
    private boolean restoreSpamFilter(SQLiteDatabase backupDb, SQLiteDatabase restoredDb) {
        Log.d(mLogTag, "restoreSpamFilter()");
        Cursor cursor = null;
        try {
            cursor = backupDb.query("spam_filter", null, null, null, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        ContentValues values = BnRUtils.getContentValues(cursor);
                        long id = restoredDb.insert("spam_filter", null, values);
                        if (id > 0) {
                            Log.d(mLogTag, "insert " + id + " succeeded");
                        } else {
                            Log.e(mLogTag, "fail : create thread_id");
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return true;
    }

    /**
     * With carrier server sync off, returns a selection built from the MIN and MAX of the source
     * table's date column; with it on, returns null, so no date limit is applied.
     */
    private String getXmsDateSelection(SQLiteDatabase db, XmsType type) {
        String tableName = type.getTable();
        String dateColumn = type.getDateColumn();
        String sql = "SELECT MIN(" + dateColumn + "), MAX(" + dateColumn + ") FROM " + tableName;
        String selection = null;

        if (!mEnableCarrierServerSync) {
            BnrFromTo smsFromTo = new BnrFromTo(0, 0);
            try (Cursor c = db.rawQuery(sql, null)) {
                if (c!= null && c.moveToFirst()) {
                    smsFromTo.from = c.getLong(0);
                    smsFromTo.to = c.getLong(1);
                }
            }
            selection = smsFromTo.getSelectionFromTo(dateColumn);
        }
        return selection;
    }

    /**
     * Copies sms or bin_sms rows, remapping thread_id, skipping duplicates in the non-bin pass,
     * recording each source id in mBnrCache.mSmsIdMap for restoreCmas and adding a search entry to
     * words.
     */
    private boolean restoreSmsData(SQLiteDatabase backupDb, SQLiteDatabase restoredDb, boolean isBin, RestoreProgress progress) {
        Log.d(mLogTag, "restoreSmsData isBin : " + isBin);
        final String tableName = isBin ? "bin_sms" : "sms";
        Cursor cursor = null;

        try {
            cursor = backupDb.query(tableName, null, null, null, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        // The first column's value is the key for mSmsIdMap, which restoreCmas
                        // later looks up by sms_id.
                        final Long id = cursor.getLong(0);
                        ContentValues values = BnRUtils.getContentValues(cursor);
                        int duplicatedChecker = 1;

                        Long backupThreadId = values.getAsLong("thread_id");
                        // Rows without a thread id are skipped but still advance progress, so the
                        // progress total matches the row count.
                        if (backupThreadId == null) {
                            Log.d(mLogTag, "restoreSmsData(): thread_id is null");
                            if (null != progress) {
                                progress.restoreProgressed(3);
                            }
                            continue;
                        }

                        Integer usingMode = values.getAsInteger("using_mode");
                        long restoredThreadId = getOrCreateThreadId(backupThreadId, null==usingMode?0:usingMode);

                        if (restoredThreadId > 0) {
                            values.put("thread_id", restoredThreadId);

                            // Check for duplication
                            if (!isBin) {
                                BnRDuplicateChecker.SmsItemDescription description = new BnRDuplicateChecker.SmsItemDescription(values);
                                if (mEnableCarrierServerSync) {
                                    // The candidate map is cleared for each SMS item, so
                                    // candidates from one row cannot match the next.
                                    BnRDuplicateChecker.clearCandidateItemMap(); //Candidates should be cleared when smsItem changes
                                }
                                if (BnRDuplicateChecker.isDuplicatedSmsItem(restoredDb, description)) {
                                    duplicatedChecker = 2;
                                    Log.d(mLogTag, "isDuplicatedSMSItem(): duplicated!");
                                }

                                if (mEnableCarrierServerSync) {
                                    if (BnRDuplicateChecker.isDuplicatedSmsWithChatItem(restoredDb, description)) {
                                        duplicatedChecker = 2;
                                        Log.d(mLogTag, "isDuplicatedSMSWithChatItem(): duplicated!");
                                    }
                                }
                            }
                            // Try to insert into restored DB and update the id map
                            if (duplicatedChecker != 2) {
                                long insertedID = restoredDb.insert(tableName, null, values);
                                mBnrCache.mSmsIdMap.put(id, insertedID);

                                // Group remap example: the first row of backup group 7 inserted as
                                // _id 120 stores 7 -> 120 and gets group_id 120 with hidden 0; the
                                // next row of group 7, inserted as 121, gets group_id 120 with
                                // hidden 1.
                                Long backupGid = 0L;
                                if (values.containsKey("group_id")) {
                                    backupGid = values.getAsLong("group_id");
                                }

                                if (backupGid != null && (backupGid > 0) && (insertedID > 0)) {
                                    Long gid = mBnrCache.mGroupIdByBackupGroupIdMap.get(backupGid);
                                    if (gid == null) {
                                        mBnrCache.mGroupIdByBackupGroupIdMap.put(backupGid, insertedID);
                                        values.put("group_id", insertedID);
                                        values.put("hidden", 0);
                                    } else {
                                        values.put("group_id", gid);
                                        values.put("hidden", 1);
                                    }
                                    restoredDb.update(tableName, values, "_id = " + insertedID, null);
                                }

                                // Each non-bin SMS gets a words row with table_to_use 1 and the
                                // same id, which deleteTwoPhoneSms removes by source_id.
                                if(!isBin){
                                    // update words table for search
                                    ContentValues wordsValues = new ContentValues();
                                    wordsValues.put("_id", insertedID);
                                    wordsValues.put("index_text", values.getAsString("body"));
                                    wordsValues.put("source_id", insertedID);
                                    wordsValues.put("table_to_use", 1);
                                    restoredDb.insert("words", "index_text", wordsValues);
                                }

                                if (insertedID > 0) {
                                    Log.d(mLogTag, "insert " + insertedID + " succeeded");
                                }
                            } else {
                                // Under carrier server sync, a duplicate also removes the closest
                                // candidate by date from the checker's map, so one existing
                                // message is not matched twice.
                                if (mEnableCarrierServerSync) {
                                    Long date = values.getAsLong("date");
                                    if(date == null) {
                                        Log.d(mLogTag, "restoreSmsData(): date is null, skip checking duplication");
                                    } else {
                                        BnRDuplicateChecker.removeDuplicateMsgInMap(BnRDuplicateChecker.findClosestItem(date));
                                    }
                                }
                            }
                        } else {
                            Log.e(mLogTag, "fail : create thread_id");
                        }

                        if (null != progress) {
                            progress.restoreProgressed(3);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return true;
    }

    /**
     * Fills mMmsItemsMap and mMmsTransactionIdList from live pdu rows; an empty result or a
     * failure leaves both empty, so no MMS counts as a duplicate.
     */
    private void loadExistingMmsItems(SQLiteDatabase db, String selection) {
        try (Cursor c = db.query("pdu", MmsDuplicateChecker.DUPLICATION_CHECK_PROJECTION, selection, null, null, null, null)) {
            if (c != null && !(c.getCount() == 0)) {
                while (c.moveToNext()) {
                    Long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                    String date = c.getString(c.getColumnIndexOrThrow("date"));
                    String messageBox = c.getString(c.getColumnIndexOrThrow("msg_box"));
                    String transactionId = c.getString(c.getColumnIndexOrThrow("tr_id"));
                    String messageId = c.getString(c.getColumnIndexOrThrow("m_id"));
                    loadExistingMmsItem(id, date, messageBox, transactionId, messageId);
                    if (!TextUtils.isEmpty(transactionId)) {
                        // Stripping matches findAdditionalDuplicatedMmsItem: with the flag on,
                        // "ab12345" is stored as "12345", while ids of three characters or fewer
                        // stay whole.
                        if (mEnableOpBackupSync && (transactionId.length() > 3)) {
                            transactionId = transactionId.substring(2);
                        }
                        mMmsTransactionIdList.add(transactionId);
                    }
                }
            }
        } catch (Exception e) {
            Log.i(mLogTag, "loadExistingMMSItems(): failed!");
        }
    }

    /**
     * Live rows are keyed with wrappingSync false, so a live row with no m_id always gets the
     * date, box and transaction key, never a random one.
     */
    private void loadExistingMmsItem(Long id, String date, String messageBox,
        String transactionId, String messageId) {
        // Items are grouped by the hash code of their description
        MmsItemDescription description = new MmsItemDescription(date, messageBox, transactionId, messageId, false);
        if (!mMmsItemsMap.containsKey(description.hashCode())) {
            mMmsItemsMap.put(description.hashCode(), new ArrayList<>());
        }

        // Element of items List means pdu_id of pdu table
        mMmsItemsMap.get(description.hashCode()).add(id);
    }

    /**
     * Checks every live pdu with the same hash and stops at the first exact match; with
     * mEnableOpBackupSync and no match, the transaction-id list is the fallback check.
     */
    private boolean isDuplicatedMmsItem(SQLiteDatabase db, MmsItemDescription description) {
        boolean isDuplicated = false;
        if (mMmsItemsMap.containsKey(description.hashCode())) {
            for (Long id : mMmsItemsMap.get(description.hashCode())) {
                // check another message items with same hash code.
                // If their date, messageBox, transactionId is same with restored item, it is duplication.
                if (checkMmsDuplication(db, id, description)) {
                    isDuplicated = true;
                    Log.d(mLogTag, "isDuplicatedMmsItem(): duplicated!");
                    break;
                }
            }
        }
        return mEnableOpBackupSync && !isDuplicated ?
                findAdditionalDuplicatedMmsItem(description.transactionId) : isDuplicated;
    }

    private boolean checkMmsDuplication(SQLiteDatabase db, Long id, MmsItemDescription description) {
        try (Cursor c = db.query("pdu", MmsDuplicateChecker.DUPLICATION_CHECK_PROJECTION,
                "_id=" + id, null, null, null, null)) {
            if (c != null && !(c.getCount() == 0)) {
                c.moveToFirst();
                String date = c.getString(c.getColumnIndexOrThrow("date"));
                String messageBox = c.getString(c.getColumnIndexOrThrow("msg_box"));
                String transactionId = c.getString(c.getColumnIndexOrThrow("tr_id"));
                String messageId = c.getString(c.getColumnIndexOrThrow("m_id"));

                // m_id must be equal, or both null; with carrier server sync that alone decides
                // the match.
                if ((messageId == null && description.messageId != null) ||
                    (messageId != null && !messageId.equals(description.messageId))) {
                    return false;
                }

                if (mEnableCarrierServerSync) {
                    return true;
                }

                if ((date == null && description.date != null) || (date != null && !date.equals(description.date))) {
                    return false;
                }

                if ((messageBox == null && description.messageBox != null) ||
                    (messageBox != null && !messageBox.equals(description.messageBox))) {
                    return false;
                }

                // Transaction ids match only when both are null or both equal; for example null
                // against "T9" is not a duplicate.
                if ((transactionId != null || description.transactionId != null) &&
                    (transactionId == null || !transactionId.equals(description.transactionId))) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(mLogTag, "checkMmsDuplication(): error", e);
        }
        return false;
    }

    /**
     * Empty or null ids never match; otherwise the id is stripped like the stored ones and
     * compared against each entry.
     */
    private boolean findAdditionalDuplicatedMmsItem(String transactionId) {
        if (TextUtils.isEmpty(transactionId)) {
            return false;
        }
        if (mEnableOpBackupSync && (transactionId.length() > 3)) {
            transactionId = transactionId.substring(2);
        }
        if (mMmsTransactionIdList != null && !TextUtils.isEmpty(transactionId)) {
            for (String tRId : mMmsTransactionIdList) {
                if (tRId.equals(transactionId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The part folder falls back to the fixed app_parts path when getDir fails; parts are copied
     * from that folder's *_tmp sibling.
     */
    private boolean restoreMmsData(SQLiteDatabase backupDb, SQLiteDatabase restoredDb,
            boolean isBin, RestoreProgress progress) {
        Log.d(mLogTag, "restoreMmsData isBin : " + isBin);
        String parentPartPath;
        try {
            parentPartPath = mContext.getDir("parts", 0).getCanonicalPath();
        } catch (Exception e) {
            parentPartPath = "/data/user_de/0/com.android.providers.telephony/app_parts";
            Log.d(mLogTag, "restoreMmsData getDir PartsDirName e : " + e.getMessage());
        }
        // Both duplicate structures are rebuilt for each pass; only the non-bin pass loads them,
        // so the bin pass finds no duplicates.
        mMmsItemsMap.clear();
        mMmsTransactionIdList.clear();

        // Loading exsit item
        if (!isBin) {
            String selection = getXmsDateSelection(backupDb, XmsType.MMS);
            loadExistingMmsItems(restoredDb, selection);
        }

        // pdu must run first: it fills mMmsMIdByBackupMId and mCheckMmsDuplication, which
        // insertAddr and insertPart read.
        insertPdu(backupDb, restoredDb, isBin, progress);
        insertAddr(backupDb, restoredDb, isBin, progress);
        insertPart(backupDb, restoredDb, isBin, parentPartPath, parentPartPath + "_tmp", progress);

        return true;
    }

    private boolean insertPdu(SQLiteDatabase backupDb, SQLiteDatabase restoredDb, boolean isBin,
            RestoreProgress progress) {
        final String tableName = isBin ? "bin_pdu" : "pdu";
        // Cleared per pass, so the bin pass does not skip rows marked as duplicates in the non-bin
        // pass.
        mCheckMmsDuplication.clear();

        Cursor cursor = null;
        try {
            cursor = backupDb.query(tableName, null, null, null, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        ContentValues values = BnRUtils.getContentValues(cursor);
                        Long id = cursor.getLong(0);

                        Long backupThreadId = values.getAsLong("thread_id");
                        if (backupThreadId == null) {
                            Log.d(mLogTag, "insertPdu(): thread_id is null");
                            if (null != progress) {
                                progress.restoreProgressed(4);
                            }
                            continue;
                        }

                        Integer usingMode = values.getAsInteger("using_mode");
                        long restoredThreadId = getOrCreateThreadId(backupThreadId, null==usingMode?0:usingMode);

                        values.put("thread_id", restoredThreadId);

                        if(!isBin) {
                            // Check for duplication of MMS Items
                            MmsItemDescription mmsItemDescription = new MmsItemDescription(values, true);
                            if (isDuplicatedMmsItem(restoredDb, mmsItemDescription)) {
                                Log.d(mLogTag, "insert(): duplicated mms item");
                                mCheckMmsDuplication.put(id, true);
                                if (null != progress) {
                                    progress.restoreProgressed(4);
                                }
                                continue;
                            }

                            // Check for duplication of Rcs/Mms Item
                            if (mEnableCarrierServerSync) {
                                String mmsId = values.getAsString("m_id");
                                if (!TextUtils.isEmpty(mmsId) && BnRDuplicateChecker.isDuplicateMmsWithFtItem(restoredDb, mmsId)) {
                                    Log.d(mLogTag, "isDuplicateMmsWithFtItem");
                                    mCheckMmsDuplication.put(id, true);
                                    if (null != progress) {
                                        progress.restoreProgressed(4);
                                    }
                                    continue;
                                }
                            }
                        }

                        // Try to insert into restored DB and update the id map
                        if (restoredThreadId > 0) {
                            long insertedId = restoredDb.insert(tableName, null, values);
                            if (insertedId > 0) {
                                Uri uri = Uri.parse("content://mms/" + insertedId);
                                // putIfAbsent keeps the first mapping of a source id; addr and
                                // part rows use it to find their new message id.
                                mBnrCache.mMmsMIdByBackupMId.putIfAbsent(id, insertedId);
                                Log.d(mLogTag, "insert(): " + uri + " succeeded");
                            } else {
                                Log.e(mLogTag, "insert(): failed! pdu _id = " + id);
                            }
                        } else {
                            Log.e(mLogTag, "fail : create thread_id");
                        }
                        if (null != progress) {
                            progress.restoreProgressed(4);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return true;
    }

    /**
     * Copies addr rows whose message was inserted, pointing msg_id at the new pdu id; rows of
     * skipped duplicates advance progress, while rows whose message has no mapping are skipped
     * without it.
     */
    private boolean insertAddr(SQLiteDatabase backupDb, SQLiteDatabase restoredDb, boolean isBin,
            RestoreProgress progress) {
        final String tableName = isBin ? "bin_addr" : "addr";

        Cursor cursor = null;
        try {
            cursor = backupDb.query(tableName, null, null, null, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        ContentValues values = BnRUtils.getContentValues(cursor);

                        Long backupMsgId = values.getAsLong("msg_id");
                        if (backupMsgId == null) {
                            Log.d(mLogTag, "insertAddr(): msg_id is null");
                            if (null != progress) {
                                progress.restoreProgressed(5);
                            }
                            continue;
                        }
                        if (mCheckMmsDuplication.containsKey(backupMsgId) && mCheckMmsDuplication.get(backupMsgId)) {
                            if (null != progress) {
                                progress.restoreProgressed(5);
                            }
                            continue;
                        }
                        Long mappedMsgId = mBnrCache.mMmsMIdByBackupMId.get(backupMsgId);
                        if (mappedMsgId != null && mappedMsgId > 0) {
                            values.put("msg_id", mappedMsgId);
                        } else {
                            continue;
                        }

                        long id = restoredDb.insert(tableName, null, values);
                        if (id > 0) {
                            Log.d(mLogTag, "insert(): " + tableName + ", " + id);
                        } else {
                            long addrId = cursor.getLong(0);
                            Log.e(mLogTag, "insertAddr(): failed! addr id = " + addrId);
                        }
                        if (null != progress) {
                            progress.restoreProgressed(5);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return true;
    }

    /**
     * Copies part rows like insertAddr, then copies each part file from backupDirPath into the
     * live folder and rewrites _data when the copy ended up under a different path.
     */
    private boolean insertPart(SQLiteDatabase backupDb, SQLiteDatabase restoredDb, boolean isBin,
            String partsDirPath, String backupDirPath, RestoreProgress progress) {
        final String tableName = isBin ? "bin_part" : "part";

        Cursor cursor = null;
        try {
            cursor = backupDb.query(tableName, null, null, null, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    // The part folder is created only when the source has at least one part row.
                    BnRUtils.checkOrCreateDirectory(partsDirPath, false);
                    do {
                        ContentValues values = BnRUtils.getContentValues(cursor);

                        Long backupMsgId = values.getAsLong("mid");
                        if (backupMsgId == null) {
                            Log.d(mLogTag, "insertPart(): msg_id is null");
                            if (null != progress) {
                                progress.restoreProgressed(6);
                            }
                            continue;
                        }
                        Boolean duplicated;
                        if (mCheckMmsDuplication.containsKey(backupMsgId) &&
                            (duplicated = mCheckMmsDuplication.get(backupMsgId)) != null && duplicated) {
                            if (null != progress) {
                                progress.restoreProgressed(6);
                            }
                            continue;
                        }
                        Long mappedMsgId = mBnrCache.mMmsMIdByBackupMId.get(backupMsgId);
                        if (mappedMsgId != null && mappedMsgId > 0) {
                            values.put("mid", mappedMsgId);
                        } else {
                            continue;
                        }

                        long id = restoredDb.insert(tableName, null, values);
                        if (id > 0) {
                            Uri uri = Uri.parse("content://mms/part/" + id);
                            Log.d(mLogTag, "insert(): " + uri + " succeeded");

                            String dataName = values.getAsString("_data");
                            // The file is copied with a "PART_" prefix when the name is already
                            // taken; a null result or the same path leaves _data unchanged.
                            String partFilePath = BnRFileUtil.copyFileFromSrcDirByRenameIfExist(backupDirPath, dataName, "PART_");
                            if (null != partFilePath && !partFilePath.equals(dataName)) {
                                final ContentValues partFileValue = new ContentValues();
                                partFileValue.put("_data", partFilePath);
                                restoredDb.update(tableName, partFileValue, "_id=" + id, null);
                            }
                        } else {
                            long partId = cursor.getLong(0);
                            Log.e(mLogTag, "insertPart(): failed! part id = " + partId);
                        }
                        if (null != progress) {
                            progress.restoreProgressed(6);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return true;
    }

    /**
     * Each cmas row needs both a thread and its sms mapped; smsId defaults to -1 when the sms was
     * skipped or not inserted, so that cmas row is logged and dropped.
     */
    private boolean restoreCmas(SQLiteDatabase backupDb, SQLiteDatabase restoredDb, boolean isBin) {
        Log.d(mLogTag, "restoreCmas isBin : " + isBin);
        final String tableName = isBin ? "bin_cmas" : "cmas";

        Cursor cursor = null;
        long smsId;

        Long backupThreadId;
        Long backupSmsId;
        Integer usingMode;

        try {
            cursor = backupDb.query(tableName, null, null, null, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        ContentValues values = BnRUtils.getContentValues(cursor);

                        backupThreadId = values.getAsLong("thread_id");
                        if (backupThreadId == null) {
                            Log.d(mLogTag, "restoreCmas(): thread_id is null");
                            continue;
                        }
                        backupSmsId = values.getAsLong("sms_id");
                        if (backupSmsId == null) {
                            Log.d(mLogTag, "restoreCmas(): sms_id is null");
                            continue;
                        }

                        usingMode = values.getAsInteger("using_mode");
                        long threadId = getOrCreateThreadId(backupThreadId, null==usingMode?0:usingMode);
                        smsId = mBnrCache.mSmsIdMap.get(backupSmsId, -1L);
                        if (threadId > 0 && smsId > 0) {
                            values.put("thread_id", threadId);
                            values.put("sms_id", smsId);
                            long id = restoredDb.insert(tableName, null, values);
                            if (id > 0) {
                                Log.d(mLogTag, "insert " + id + " succeeded");
                            }
                        } else {
                            Log.e(mLogTag, "fail : threadId="+threadId+", smsId="+smsId);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return true;
    }

    /**
     * Copies wpm rows with thread_id remapped; rows without a thread id are skipped without
     * progress.
     */
    private boolean restoreWpmMessage(SQLiteDatabase backupDb, SQLiteDatabase restoredDb,
            boolean isBin) {
        Log.d(mLogTag, "restoreWpmMessage isBin : " + isBin);
        final String tableName = isBin ? "bin_wpm" : "wpm";

        Cursor cursor = null;
        Long backupId;
        Integer usingMode;

        try {
            cursor = backupDb.query(tableName, null, null, null, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        ContentValues values = BnRUtils.getContentValues(cursor);

                        backupId = values.getAsLong("thread_id");
                        if (backupId == null) {
                            Log.d(mLogTag, "restoreWpmMessage(): thread_id is null");
                            continue;
                        }

                        usingMode = values.getAsInteger("using_mode");
                        long threadId = getOrCreateThreadId(backupId, null==usingMode?0:usingMode);
                        if (threadId > 0) {
                            values.put("thread_id", threadId);
                            long id = restoredDb.insert(tableName, null, values);
                            if (id > 0) {
                                Log.d(mLogTag, "insert " + id + " succeeded");
                            }
                        } else {
                            Log.e(mLogTag, "fail : create thread_id");
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return true;
    }

    /**
     * Copies every mychannels row as it stands, with no duplicate check.
     */
    private boolean restoreMyChannels(SQLiteDatabase backupDb, SQLiteDatabase restoredDb) {
        Log.d(mLogTag, "restoreMyChannels");
        Cursor cursor = null;
        try {
            cursor = backupDb.query("mychannels", null, null, null, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    do {
                        ContentValues values = BnRUtils.getContentValues(cursor);

                        long id = restoredDb.insert("mychannels", null, values);
                        if (id > 0) {
                            Log.d(mLogTag, "insert " + id + " succeeded");
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return true;
    }

    // Returns the thread id restored for the given backup thread id
    private long getOrCreateThreadId (long backupThreadId, int usingMode) {
        BnrCache.GetOrCreatedThread goc
            = mBnrCache.getThreadIdByBackupThreadId(mContext, backupThreadId, usingMode);
        // A thread that already existed keeps its current settings: dropping its cached old info
        // keeps restoreThreadTableInfo from overwriting them.
        if (goc.type == BnrCache.GetOrCreateType.GET) {
            mBnrCache.mOldThreadTableInfo.remove(backupThreadId);
        }

        return goc.id;
    }

    /**
     * When the IM thread already existed, its cached opened, mute, pin and alias values are reset,
     * so restoreImThreadTableInfo leaves those columns alone while still writing type and session
     * fields.
     */
    private long getThreadIdBySessionId(long backupId, String sessionId, String simSlotId, String fromAddr) {
        BnrCache.GetOrCreatedThread goc =
                mBnrCache.getThreadIdBySessionId(mContext, backupId, sessionId, simSlotId, false, fromAddr, true, true);
        if (goc.type == BnrCache.GetOrCreateType.GET) {
            mBnrCache.mOldImThreadTableInfo.computeIfPresent(backupId, (k, theadsInfo) -> {
               theadsInfo.mOpened = 0;
               theadsInfo.mIsMute = 0;
               theadsInfo.mPinToTop = -1;
               theadsInfo.mAlias = null;
               return theadsInfo;
            });
        }

        return goc.id;
    }

    /**
     * Maps (type, imdn_message_id) to file_path for every ft row; a repeated key keeps the last
     * path read, and a failure leaves the map partly filled.
     */
    private void loadFtFilePath(SQLiteDatabase backupDb, String tableName, HashMap<Pair<Integer, String>, String> map) {
        final String [] projection = new String[]{"_id", "type", "imdn_message_id", "file_path"};
        try (final Cursor cursor = backupDb.query(tableName, projection, null, null, null, null, null)) {
            if(cursor != null) {
                final int typeIndex = cursor.getColumnIndexOrThrow("type");
                final int imdnMessageIdIndex = cursor.getColumnIndexOrThrow("imdn_message_id");
                final int filePathIndex = cursor.getColumnIndexOrThrow("file_path");
                while (cursor.moveToNext()) {
                    final Integer type = cursor.getInt(typeIndex);
                    final String imdnId = cursor.getString(imdnMessageIdIndex);
                    final String filePath =cursor.getString(filePathIndex);
                    map.put(Pair.create(type, imdnId), filePath);
                }
            }
        } catch (Exception e) {
            Log.e(mLogTag, "loadFtFilePath e : " + e.getMessage());
        }
    }

    /**
     * Applied when an incoming FT row matches an existing one: the existing row with the same type
     * and imdn id takes the incoming status and, where they differ, the incoming file and session
     * fields.
     */
    private void updateFtInfoIfNeed(SQLiteDatabase backupDb, ContentValues values, HashMap<Pair<Integer, String>, String> map) {
        int status = (null != values.getAsInteger("status")) ? values.getAsInteger("status") : 0;
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", status);
        int type = (null != values.getAsInteger("type")) ? values.getAsInteger("type") : 0;
        String imdnMessageId = values.getAsString("imdn_message_id");
        boolean isDifference = fillFileInfoValues(Pair.create(type, imdnMessageId), values, updateValues, map);
        boolean isUpdateClosedSession = BnRDuplicateChecker.isSupportOgcSessionUpdate() && fillSessionInfoValues(values, updateValues);
        int affectRow = backupDb.update("ft", updateValues, "type=? AND imdn_message_id=?", new String[]{String.valueOf(type), imdnMessageId});
        if (affectRow > 0)
            Log.d(mLogTag, "update Ft status=" + status + " file=" + isDifference + " session=" + isUpdateClosedSession);
    }

    /**
     * Example: the map holds "/a/x.jpg" and the incoming row has "/b/x.jpg", so the incoming name,
     * path and size (0 when null) are written; equal paths or a null incoming path change nothing.
     */
    private boolean fillFileInfoValues(Pair<Integer, String> ftKey, ContentValues values, ContentValues updateValues, HashMap<Pair<Integer, String>, String> map) {
        boolean isUpdateFilePath = false;
        String newPath;
        if (null != map && map.containsKey(ftKey)) {
            newPath = map.get(ftKey);
            String path = values.getAsString("file_path");
            if (null != path && !path.equals(newPath)) {
                String name = values.getAsString("file_name");
                int size = (null != values.getAsInteger("file_size")) ? values.getAsInteger("file_size") : 0;
                updateValues.put("file_name", name);
                updateValues.put("file_path", path);
                updateValues.put("file_size", size);
                isUpdateFilePath = true;
            }
        }
        return isUpdateFilePath;
    }

    /**
     * Copies the incoming chat session, thread id and, when set, rcsdb_id and session_id, but only
     * when the (chat_session_id, thread_id) pair is in the FT session map.
     */
    private boolean fillSessionInfoValues(ContentValues values, ContentValues updateValues) {
        boolean isUpdateClosedSession = false;
        String chatSessionId = values.getAsString("chat_session_id");
        Long mThreadId = values.getAsLong("thread_id");
        Map<Pair<String, Long>, Pair<String, Long>> imSessionIdUpdateMap = BnRDuplicateChecker.getFtSessionIdThreadIdMap();
        Pair<String, Long> chatKey = Pair.create(chatSessionId, mThreadId);
        if (null != imSessionIdUpdateMap && imSessionIdUpdateMap.containsKey(chatKey)) {
            updateValues.put("chat_session_id", chatSessionId);
            updateValues.put("thread_id", mThreadId);
            isUpdateClosedSession = true;
            if (null != values.getAsInteger("rcsdb_id")) {
                updateValues.put("rcsdb_id", values.getAsInteger("rcsdb_id"));
            }
            String sessionId = values.getAsString("session_id");
            if (!TextUtils.isEmpty(sessionId)) {
                updateValues.put("session_id", sessionId);
            }
        }
        return isUpdateClosedSession;
    }

    /**
     * When (session_id, thread_id) is in the IM session map, the existing im row with the same
     * type and imdn id gets the incoming session, thread and non-empty rcsdb_id.
     */
    private void updateImInfoIfNeed(SQLiteDatabase backupDb, ContentValues values) {
        String sessionId = values.getAsString("session_id");
        Long mThreadId = values.getAsLong("thread_id");

        Map<Pair<String, Long>, Pair<String, Long>> imSessionIdUpdateMap = BnRDuplicateChecker.getImSessionIdThreadIdMap();
        Pair <String, Long> chatKey = Pair.create(sessionId, mThreadId);
        int affectRow = 0;
        if (null != imSessionIdUpdateMap && imSessionIdUpdateMap.containsKey(chatKey)) {
            ContentValues imSessionIdValues = new ContentValues();
            imSessionIdValues.put("session_id", sessionId);
            imSessionIdValues.put("thread_id", mThreadId);
            String rcsDbId = values.getAsString("rcsdb_id");
            if (!TextUtils.isEmpty(rcsDbId)) {
                imSessionIdValues.put("rcsdb_id", rcsDbId);
            }
            int type = (null != values.getAsInteger("type")) ? values.getAsInteger("type") : 0;
            String imdnMessageId = values.getAsString("imdn_message_id");
            affectRow = backupDb.update("im", imSessionIdValues, "type=? AND imdn_message_id=?", new String[]{String.valueOf(type), imdnMessageId});
        }
        if (affectRow>0) Log.d(mLogTag, "update im sessionId");
    }

    /**
     * IM rows are updated only when session update is supported; FT rows are updated always.
     */
    private void updateRcsInfoIfNeed(SQLiteDatabase backupDb, String tableName, ContentValues values, HashMap<Pair<Integer, String>, String> map) {
        if ("im".equals(tableName)
                && BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
            updateImInfoIfNeed(backupDb, values);
        } else if ("ft".equals(tableName)) {
            updateFtInfoIfNeed(backupDb, values, map);
        }
    }

    /**
     * Copies an IM or FT table in batches of 100 ordered by date then _id, remapping threads by
     * session, skipping duplicates in non-bin passes, and copying FT thumbnails and files into the
     * live folders.
     */
    private boolean restoreTable(SQLiteDatabase backupDb, String tableName, boolean isBin, RestoreProgress progress) {

        Log.d(mLogTag, "restoreTable : " + tableName + ", isBin : " + isBin);
        SQLiteDatabase restoredDb= MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        // Progress step 8 counts FT rows and 7 counts IM rows.
        int restoreStep = isFtTable(tableName) ? 8 : 7;
        String query;
        Long maxDate = 0L;
        // Start values for paging: with maxId at Long.MAX_VALUE, the first batch takes only rows
        // with date above 0.
        Long maxId = Long.MAX_VALUE;
        Long backupId;
        String sessionId;
        String simSlotId;
        HashMap<Pair<Integer, String>, String> map = new HashMap<>();
        boolean isFt = "ft".equals(tableName);
        String ftFilesDirPath = "/data/user_de/0/com.android.providers.telephony/app_ft_files";
        String partsDirPath = "/data/user_de/0/com.android.providers.telephony/app_parts";
        // Only the "ft" pass loads existing file paths and resolves the folders; the bin_ft pass
        // uses the fixed default paths.
        if (isFt) {
            loadFtFilePath(restoredDb, tableName, map);
            try {
                ftFilesDirPath = mContext.getDir("ft_files", 0).getCanonicalPath();
                partsDirPath = mContext.getDir("parts", 0).getCanonicalPath();
            } catch (Exception e){
                Log.d(mLogTag, "getFtFilesDir e : " + e.getMessage());
            }
        }
        // Thumbnails are copied from the ft_files backup, files from the parts backup
        String tempDirPath = ftFilesDirPath + "_tmp";
        String backupDirPath = partsDirPath + "_tmp";
        while (maxDate != null) {
            // Keyset paging example: if the last row of a batch has date 500 and _id 42, the next
            // query asks for date > 500, or date = 500 with _id > 42. The loop ends on an empty
            // batch or when the last row's date is null.
            query = "(date > " + maxDate + " OR (date = ? AND _id > ?))";
            try (Cursor cursor = backupDb.query(tableName, null, query, new String[] {String.valueOf(maxDate), String.valueOf(maxId)}, null, null, "date ASC, _id ASC LIMIT 100")) {
                if (cursor == null || !cursor.moveToFirst() || cursor.getCount() <= 0) {
                    return true;
                }
                // Keeps the last seen from_address within this batch
                String fromAddr = null;

                do {
                    ContentValues values = BnRUtils.getContentValues(cursor);
                    // Only the batch's last row sets the next page's bounds.
                    if (cursor.isLast()) {
                        maxDate = values.getAsLong("date");
                        maxId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    }
                    Long date;

                    backupId = values.getAsLong("thread_id");
                    if (backupId == null) {
                        Log.e(mLogTag, "restoreTable(): thread_id is null");
                        if (null != progress) {
                            progress.restoreProgressed(restoreStep);
                        }
                        continue;
                    }

                    // fromAddr starts as null for each batch and keeps the previous row's value
                    // when a row has no from_address.
                    if (values.containsKey("from_address")) {
                        fromAddr = values.getAsString("from_address");
                    }
                    if ("ft".equals(tableName)) {
                        sessionId = values.getAsString("chat_session_id");
                    } else {
                        sessionId = values.getAsString("session_id");
                    }

                    if (values.containsKey("sim_imsi")) {
                        simSlotId = values.getAsString("sim_imsi");
                    } else {
                        simSlotId = null;
                    }

                    // Get restored thread_id
                    long threadId2 = getThreadIdBySessionId(backupId, sessionId, simSlotId, fromAddr);
                    if (threadId2 <= 0) {
                        Log.e(mLogTag, "fail : create thread_id");
                        if (null != progress) {
                            progress.restoreProgressed(restoreStep);
                        }
                        continue;
                    }

                    values.put("thread_id", threadId2);
                    if (mEnableCarrierServerSync) {
                        BnRDuplicateChecker.clearCandidateItemMap();
                    }
                    // Rows without service_type count as 1 and get the RCS duplicate check; other
                    // values use BnRUtils.isDuplication.
                    int serviceType = values.containsKey("service_type") ? values.getAsInteger("service_type") : 1;
                    if (!isBin) {
                        boolean isMatch;
                        if (serviceType == 1) {
                            isMatch = BnRDuplicateChecker.isDuplicationRcs(mContext, tableName, values);
                            if (isMatch) {
                                updateRcsInfoIfNeed(restoredDb, tableName, values, map);
                            }
                        } else {
                            isMatch = BnRUtils.isDuplication(mContext, tableName, values);
                        }
                        // Under carrier server sync, rows that are not already duplicates are also
                        // checked against SMS (for im) or MMS (for ft), and a matched IM also
                        // removes its closest SMS candidate.
                        if (mEnableCarrierServerSync && !isMatch) {
                            if ("im".equals(tableName)) {
                                date = values.getAsLong("date");
                                if (date == null) {
                                    Log.d(mLogTag, "im date is null, skip checking duplication");
                                } else {
                                    isMatch = BnRDuplicateChecker.isDuplicatedSmsItem(restoredDb, BnRDuplicateChecker.createSmsItemByChat(values));
                                    if(isMatch){
                                        BnRDuplicateChecker.removeDuplicateMsgInMap(BnRDuplicateChecker.findClosestItem(date));
                                    }
                                }
                            } else if ("ft".equals(tableName)) {
                                String imdnID = values.getAsString("imdn_message_id");
                                isMatch = BnRDuplicateChecker.isDuplicateRcsWithMmsItem(restoredDb, imdnID);
                            }
                        }
                        if (isMatch) {
                            if (null != progress) {
                                progress.restoreProgressed(restoreStep);
                            }
                            continue;
                        }
                    }

                    // Duplicates never reach this insert; bin passes insert every row that has a
                    // thread.
                    long id = restoredDb.insert(tableName, "body", values);
                    if (id > 0) {
                        if (isFt ||"bin_ft".equals(tableName)) {
                            String thumbnailPath = values.getAsString("thumbnail_path");
                            // Thumbnails come from the ft_files *_tmp folder with a "thmb_" prefix
                            // and files from the parts *_tmp folder with an "ft_" prefix; each
                            // path column is rewritten only when the copy landed elsewhere.
                            String newPath = BnRFileUtil.copyFileFromSrcDirByRenameIfExist(tempDirPath, thumbnailPath, "thmb_");
                            if (null != newPath && !newPath.equals(thumbnailPath)) {
                                final ContentValues thumbFileValue = new ContentValues();
                                thumbFileValue.put("thumbnail_path", newPath);
                                restoredDb.update(tableName, thumbFileValue, "_id=" + id, null);
                            }
                            final String filePath = values.getAsString("file_path");
                            newPath = BnRFileUtil.copyFileFromSrcDirByRenameIfExist(backupDirPath, filePath, "ft_");
                            if (null != newPath && !newPath.equals(filePath)) {
                                final ContentValues filePathValue = new ContentValues();
                                filePathValue.put("file_path", newPath);
                                restoredDb.update(tableName, filePathValue, "_id=" + id, null);
                            }
                        }
                        Log.d(mLogTag, "table " + tableName + " insert " + id + " succeeded");
                    }

                    if (null != progress) {
                        progress.restoreProgressed(restoreStep);
                    }

                } while (cursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                // Observers are notified after every batch, and also when a batch fails.
                BnRUtils.notifyChange(mContext);
            }
        }
        return true;
    }

    private boolean isFtTable(final String tableName) {
        return "ft".equals(tableName) || "bin_ft".equals(tableName);
    }

    /**
     * Writes cached mute, pin and classification to restored threads that were created, not
     * reused. Example: mute 0 and pin -1 write nothing; mute 2 and pin -1 write is_mute 2 and
     * classification, leaving pin_to_top as it is.
     */
    private void restoreThreadTableInfo(SQLiteDatabase db) {
        mBnrCache.mOldThreadTableInfo.forEach((backupThreadId, restoreData) -> {
            long restoreThreadId = mBnrCache.getThreadIdOnlyBackupMap("xms", backupThreadId);
            if (restoreThreadId <= 0) return;

            int mute = restoreData.getThreadMute();
            int pintoTop = restoreData.getThreadPinToTop();

            int classification = restoreData.getClassification();

            if (mute > 0 || pintoTop != -1) {
                ContentValues cv = new ContentValues(2);
                cv.put("is_mute", Math.max(mute, 0));
                if (pintoTop != -1) {
                    cv.put("pin_to_top", pintoTop);
                }
                cv.put("classification", classification);
                db.update("threads", cv, "_id = " + restoreThreadId, null);
            }
        });
    }

    /**
     * Writes cached IM thread data to the im_threads row linked to each restored thread. Each
     * cache entry must hold at least two SIM/session pairs, since indexes 0 and 1 are read
     * unchecked.
     */
    private void restoreImThreadTableInfo(SQLiteDatabase db) {
        mBnrCache.mOldImThreadTableInfo.forEach((backupThreadId, restoreThreadsData) -> {
            long threadId = mBnrCache.getThreadIdOnlyBackupMap("im", backupThreadId);
            if (threadId <= 0) return;

            String simImsi1 = restoreThreadsData.mSimImsiSessionValuePairs.get(0).first;
            ContentValues sessionValues1 = restoreThreadsData.mSimImsiSessionValuePairs.get(0).second;
            String sessionId1 = sessionValues1.getAsString("session_id");
            String conversationId1 = sessionValues1.getAsString("im_conversation_id");
            String contributionId1 = sessionValues1.getAsString("im_contribution_id");
            String sessionUri1 = sessionValues1.getAsString("session_uri");

            String simImsi2 = restoreThreadsData.mSimImsiSessionValuePairs.get(1).first;
            ContentValues sessionValues2 = restoreThreadsData.mSimImsiSessionValuePairs.get(1).second;
            String sessionId2 = sessionValues2.getAsString("session_id");
            String conversationId2 = sessionValues2.getAsString("im_conversation_id");
            String contributionId2 = sessionValues2.getAsString("im_contribution_id");
            String sessionUri2 = sessionValues2.getAsString("session_uri");

            ContentValues values = new ContentValues();
            values.put("im_type", restoreThreadsData.mImType);
            values.put("conversation_type", restoreThreadsData.mConversationType);
            // Opened, mute and pin are written only when set, so values reset by
            // getThreadIdBySessionId leave the current columns as they are.
            if (restoreThreadsData.mOpened > 0) {
                values.put("opened", restoreThreadsData.mOpened);
            }
            if (restoreThreadsData.mIsMute > 0) {
                values.put("is_mute", restoreThreadsData.mIsMute);
            }
            if (restoreThreadsData.mPinToTop != -1) {
                values.put("pin_to_top", restoreThreadsData.mPinToTop);
            }

            // A session's SIM and ids are written only when its session_id is non-empty, and its
            // conversation fields only when the conversation id is also non-empty.
            if (!TextUtils.isEmpty(sessionId1)) {
                values.put("session_id", sessionId1);
                values.put("sim_imsi", simImsi1);
                if (!TextUtils.isEmpty(conversationId1)) {
                    values.put("im_conversation_id", conversationId1);
                    values.put("im_contribution_id", contributionId1);
                    values.put("session_uri", sessionUri1);
                }
            }

            if (!TextUtils.isEmpty(sessionId2)) {
                values.put("session_id2", sessionId2);
                values.put("sim_imsi2", simImsi2);
                if (!TextUtils.isEmpty(conversationId2)) {
                    values.put("im_conversation_id2", conversationId2);
                    values.put("im_contribution_id2", contributionId2);
                    values.put("session_uri2", sessionUri2);
                }
            }
            if (!TextUtils.isEmpty(restoreThreadsData.mAlias)) {
                values.put("alias", restoreThreadsData.mAlias);
            }
            db.update("im_threads", values, "normal_thread_id = " + threadId, null);
        });
    }

    /**
     * Refreshes RCS threads and then the threads recorded in mBnrCache; errors are logged only, so
     * callers' cleanup still runs.
     */
    private void updateChangedThread(SQLiteDatabase db, RestoreProgress progress) {
        try {
            BnRUtils.updateRcsThreads(db);
            mBnrCache.updateRestoredThreads(db, progress);
        } catch (Exception e) {
            Log.d(mLogTag, "updateChangedThread = " + e.getMessage());
        }
    }
}
