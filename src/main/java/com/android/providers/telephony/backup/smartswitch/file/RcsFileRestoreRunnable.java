/*
 * Restores chat (im) and file-transfer (ft) rows from an encrypted, zipped backup into the
 * messaging database. run() decrypts RcsMessage.edb and the optional RcsFtFiles.edb, unzips them,
 * opens the extracted mmssms.db, fills thread caches and duplicate-check sets, and then copies im
 * rows before ft rows. Each row is filtered, given a new thread id, checked for duplicates and
 * stripped of unknown columns before insert; ft rows also get their attachment and thumbnail files
 * copied out of the extracted folders. When the preload check passes, the same backup rows are
 * also turned into pdu, part and addr rows. mFtFileInfoMap is loaded before any row is restored,
 * and every path-rewriting helper reads it.
 */
package com.android.providers.telephony.backup.smartswitch.file;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseLongArray;
import android.util.Pair;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.backup.common.BnRDuplicateChecker;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.CryptoHelper;
import com.android.providers.telephony.backup.common.ImThreadInfo;
import com.android.providers.telephony.backup.common.RcsMmsConverter;
import com.android.providers.telephony.backup.common.RcsType;
import com.android.providers.telephony.backup.exception.RecordSkipException;
import com.android.providers.telephony.backup.smartswitch.common.RestoreProgress;
import com.android.providers.telephony.backup.smartswitch.common.RestoreRunnable;
import com.android.providers.telephony.backup.utils.BnRFileUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.backup.utils.PinToTopUtil;
import com.android.providers.telephony.backup.utils.ZipUtil;
import com.android.providers.telephony.seccommon.MessageFeature;

import dalvik.system.ZipPathValidator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restore job configured by the Intent extras it is built from. mDstPath, mSessionKey,
 * mSecurityLevel, mBnrCache, mBnrFromTo, mFileShareHelper and mLogTag are not declared here, so
 * they come from RestoreRunnable.
 */
class RcsFileRestoreRunnable extends RestoreRunnable {
    /**
     * When true, run() itself clears the duplicate-check maps and calls restoreFinish.
     * restorePinToTopThreads also recomputes the pin order only in this mode.
     */
    private final boolean mIsOnlyRCS;
    /**
     * Counts read from the Intent extras, each -1 when the extra is absent; they are used only to
     * size the progress reporting.
     */
    private final int mRcsCount, mImCount, mFtCount;
    /**
     * Static, so the value is shared by every instance; run() reassigns it at the start of each
     * restore and the duplicate checks then read it.
     */
    private static boolean mEnableCarrierServerSync;
    /**
     * Keyed by the backup ft _id. run() assigns it before restoring any row, and the path helpers
     * call get and containsKey on it without a null check.
     */
    private HashMap<Long, BnRUtils.RcsFtFileInfo> mFtFileInfoMap;

    public RcsFileRestoreRunnable(Context context, Intent intent) {
        super(context, intent);
        mIsOnlyRCS = intent.getBooleanExtra("IS_ONLY_RCS", false);
        mRcsCount = intent.getIntExtra("TOTAL_COUNT", -1);
        mImCount = intent.getIntExtra("IM_COUNT", -1);
        mFtCount = intent.getIntExtra("FT_COUNT", -1);
        // Resets the process-wide ZipPathValidator callback before extractBackupFile later unzips
        // the backup archives.
        ZipPathValidator.clearCallback();
    }

    @Override
    public String getLogTagName() {
        return "RcsFileRestore";
    }

    @Override
    protected String getResponseAction() {
        return "com.samsung.android.intent.action.RESPONSE_RESTORE_MESSAGE";
    }

    /**
     * errorCode and result stay 0 unless a case below sets them. An empty destination path gives
     * 3, denied storage permission gives 4, and any exception during the restore gives 1. Progress
     * steps 0, 1 and 2 mark decryption, extraction and cache loading. Per-row progress uses 7 for
     * im and 8 for ft.
     */
    @Override
    public void run() {
        BnRLogger.printBnRFileLogger("file_parsing", "RCS", BnRLogger.LoggerMsg.getRestoreStart(null));
        // 0: success, 1: failure
        int result = 0;
        int errorCode = 0;

        if (TextUtils.isEmpty(mDstPath)) {
            errorCode = 3;
            result = 1;
        } else if (BnRUtils.isExternalStoragePermissionsDenied(mContext)) {
            errorCode = 4;
            result = 1;
        } else {
            // The progress object exists only on the branch that actually restores, so the finally
            // block below can always use it.
            RcsFileRestoreProgress restoreProgress = new RcsFileRestoreProgress(mContext, getPkgNameFromSrc());
            restoreProgress.sendProgressIntent(0);

            // Read once per run. It decides whether the im and ft duplicate checks also compare
            // against existing SMS and MMS items.
            mEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();
            BnRDuplicateChecker.initDuplicateChecker(mEnableCarrierServerSync);
            // The session-to-thread maps are set up only when supported. The updateImFtSessions
            // call after the restore runs under the same condition.
            if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
                BnRDuplicateChecker.initImSessionIdThreadIdMap();
                BnRDuplicateChecker.initFtSessionIdThreadIdMap();
            }
            // Same helper instance that restoreIm, restoreFt and restoreAsMms fetch again through
            // getInstance, so all inserts go to one database.
            SQLiteDatabase destDB = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
            SQLiteDatabase backupDB = null;
            try {
                // Moves the received files into mDstPath first, so the .edb paths built below
                // exist before their size is read and before they are decrypted.
                mFileShareHelper.moveUrisToDir(new File(mDstPath));
                String rcsDbPath = mDstPath + File.separator + "RcsMessage.edb";
                String ftFileDbPath = mDstPath + File.separator + "RcsFtFiles.edb";
                // Sums both encrypted files before decryptBackupFile deletes them; the sum is the
                // progress base.
                long totalSize = BnRFileUtil.getTotalFileSize(new String[] {rcsDbPath, ftFileDbPath});
                restoreProgress.setRestoreProgressValue(mContext, totalSize, mImCount, mFtCount, mRcsCount);

                // Loads the ft attachment info JSON into a map and deletes the JSON file. The map
                // must be ready before restoreFt or restoreAsMms rewrites file paths.
                mFtFileInfoMap = getFtFileInfoMap(mDstPath);

                String rcsZipPath = mDstPath + File.separator + "RcsMessage.zip";
                String rcsFileZipPath = mDstPath + File.separator + "RcsFtFiles.zip";
                // Each .edb is decrypted to its .zip. The message archive is required, while the
                // ft archive is decrypted only when present.
                decryptBackupFile(Pair.create(rcsDbPath, rcsZipPath), Pair.create(ftFileDbPath, rcsFileZipPath));
                restoreProgress.restoreProgressed(0);

                String rcsExtractPath = mDstPath + File.separator + "RcsMessage";
                String ftFileExtractPath = mDstPath + File.separator + "RcsFtFiles";
                // Unzips both archives. RcsMessage holds mmssms.db and app_ft_files; RcsFtFiles
                // holds app_parts.
                extractBackupFile(Pair.create(rcsZipPath, rcsExtractPath), Pair.create(rcsFileZipPath, ftFileExtractPath));
                restoreProgress.restoreProgressed(1);

                String backupDbPath = rcsExtractPath + File.separator + "mmssms.db";
                // Both the im and ft source tables are read from this extracted database.
                backupDB = SQLiteDatabase.openDatabase(backupDbPath, null, SQLiteDatabase.OPEN_READWRITE);

                // Loads old thread info and old im thread info from the backup, plus existing im
                // threads and sessions on the device. getThreadId, updateImThreads and
                // updateBnrCacheThreadInfo all read these caches.
                mBnrCache.loadOldThreadInfo(backupDB);
                mBnrCache.loadOldImThreadInfo(backupDB);
                mBnrCache.loadExistThreadImTableInfo(mContext);
                mBnrCache.loadRcsImSession(mContext);
                restoreProgress.restoreProgressed(2);

                // Text-based duplicate sets are loaded right before restoreIm, and file-based ones
                // right before restoreFt, so each pass checks against the data it needs.
                loadTextBasedItemToCheckDuplicate(destDB);
                restoreIm(backupDB, restoreProgress);

                loadFileBasedItemToCheckDuplicate(destDB);
                restoreFt(backupDB, restoreProgress);

                BnRUtils.updateCollageTotalNum(mContext);
                MmsSmsDatabaseHelper.updateFilesDirectories(mContext, destDB, true);

                if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) mBnrCache.updateImFtSessions(mContext);

                // Runs after the im and ft tables are restored and converts the same backup rows a
                // second time into MMS tables.
                if (MessageFeature.isAmPreloaded(mContext)) restoreRcsAsMms(getPkgNameFromSrc(), backupDB, restoreProgress);

            } catch (Exception e) {
                e.printStackTrace();
                result = 1;
                errorCode = 1;
            } finally {
                // Thread bookkeeping runs even after a failure, so rows inserted before the
                // failure still get thread, pin and mute updates.
                BnRUtils.updateRcsThreads(destDB);
                mBnrCache.updateRestoredThreads(destDB, restoreProgress);
                restoreThreadInfo(destDB);

                // The backup database is closed before cleanUpRestoreResource deletes the
                // directory that contains it.
                if (backupDB != null) backupDB.close();
                cleanUpRestoreResource();
                restoreProgress.sendProgressIntent(100);

                // Without the only-RCS flag, the duplicate maps are left filled and restoreFinish
                // is not called here.
                if (mIsOnlyRCS) {
                    BnRDuplicateChecker.clearAllItemsMap();
                    BnRUtils.restoreFinish(mContext, "file_parsing", true);
                }
            }
        }

        BnRLogger.printBnRFileLogger("file_parsing", "RCS", BnRLogger.LoggerMsg.getRestoreFinished());
        // Reports the outcome: 0/0 on success, otherwise 1 with error code 1, 3 or 4.
        response(result, errorCode, 0);
    }

    /**
     * Deletes the whole working directory, including decrypted archives, extracted files and any
     * backup files not moved out by restoreFt.
     */
    protected void cleanUpRestoreResource() {
        BnRUtils.delete(mDstPath);
    }

    /**
     * Builds the ft-id-to-file-info map from the JSON in the destination directory, then removes
     * the JSON.
     */
    private HashMap<Long, BnRUtils.RcsFtFileInfo> getFtFileInfoMap(String alignedRCSDestPath) {
        String ftFileInfoPath = alignedRCSDestPath + File.separator + "RCS_FT_ATTACHMENTS_INFO_INTERNAL.json";
        HashMap<Long, BnRUtils.RcsFtFileInfo> map = BnRUtils.getFtFileInfoMap(ftFileInfoPath);
        BnRUtils.delete(ftFileInfoPath);
        return map;
    }

    /**
     * The crypto helper is set up with the session key and security level before use. Each
     * encrypted file is deleted once decrypted, and a decryption failure propagates to run()'s
     * catch. A missing ft file is allowed, while a missing message file is not checked here.
     */
    private void decryptBackupFile(Pair<String, String> dbPath, Pair<String, String> ftFilePath) throws Exception {
        CryptoHelper cryptoHelper = new CryptoHelper();
        cryptoHelper.initCrypto(mSessionKey, mSecurityLevel);

        cryptoHelper.decrypt(dbPath.first, dbPath.second);
        BnRUtils.delete(dbPath.first);

        File ftFile = new File(ftFilePath.first);
        if (ftFile.exists()) {
            cryptoHelper.decrypt(ftFilePath.first, ftFilePath.second);
            BnRUtils.delete(ftFilePath.first);
        }
    }

    /**
     * Same pattern as decryption: the message zip is always extracted, the ft zip only when
     * present, and each zip is deleted after extraction.
     */
    private void extractBackupFile(Pair<String, String> dbPath, Pair<String, String> ftFilePath) throws Exception{
        ZipUtil.extract(dbPath.first, dbPath.second);
        BnRUtils.delete(dbPath.first);
        File ftFile = new File(ftFilePath.first);
        if (ftFile.exists()) {
            ZipUtil.extract(ftFilePath.first, ftFilePath.second);
            BnRUtils.delete(ftFilePath.first);
        }
    }

    /**
     * With carrier server sync, stale SMS candidates are cleared and existing SMS are loaded so
     * chats can match them. Existing chat items are loaded in every case.
     */
    private void loadTextBasedItemToCheckDuplicate(SQLiteDatabase destDB) {
        if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.clearCandidateItemMap();
            BnRDuplicateChecker.loadExistingSmsItems(destDB, null, true);
        }
        BnRDuplicateChecker.loadExistingChatItems(destDB, true);
    }

    /**
     * MMS message-id items are needed both by isDuplicateWithMms (sync on) and by restoreAsMms
     * (preload check true), hence the combined condition.
     */
    private void loadFileBasedItemToCheckDuplicate(SQLiteDatabase destDB) {
        if (mEnableCarrierServerSync || MessageFeature.isAmPreloaded(mContext))
            BnRDuplicateChecker.loadExistingMmsMidItems(destDB);
        BnRDuplicateChecker.loadExistingFtItems(destDB);
    }

    /**
     * One thread map is shared by the IM and FT passes, so a backup thread id maps to the same new
     * thread in both.
     */
    private void restoreRcsAsMms(String creator, SQLiteDatabase db, RestoreProgress restoreProgress) {
        LongSparseLongArray threadIdHashMap = new LongSparseLongArray();
        restoreAsMms(db, RcsType.IM, restoreProgress, threadIdHashMap, creator);
        restoreAsMms(db, RcsType.FT, restoreProgress, threadIdHashMap, creator);
    }

    /**
     * Writes the pin and mute maps that updateBnrCacheThreadInfo filled, keyed by new thread id.
     */
    private void restoreThreadInfo(SQLiteDatabase destDB) {
        restorePinToTopThreads(destDB);
        BnRUtils.restoreIsMuteThreads(destDB, mBnrCache.mIsMuteThreads);
    }

    private void restorePinToTopThreads(SQLiteDatabase destDB) {
        PinToTopUtil.updatePinToTopThreads(destDB, mBnrCache.mPinToTopThreads);
        if (mIsOnlyRCS && PinToTopUtil.supportOrderedPinToTop()) PinToTopUtil.updatePinToTopOrder(destDB, 0);
    }

    /**
     * Old im thread data is looked up only when a valid new thread id was obtained; otherwise the
     * defaults (0, null) are used. An im_threads row whose normal_thread_id is the new id is
     * updated only when the cache does not already list that thread as an existing im thread. The
     * boolean passed to setThreadInfoValue is true when the address list is null, empty, or holds
     * one empty entry; for example, [""] gives true.
     */
    private void updateImThreads(Context context,
                                 long newThreadId, long oldThreadId, String sessionId, String arrivedTime) {
        int imType = 0;
        int convType = 0;
        String alias = null;
        String imContributionId = null;
        String sessionUri = null;
        LinkedHashSet<String> addressList = null;

        if (newThreadId > 0) {
            ImThreadInfo imThreadInfo = mBnrCache.mOldImThreadTableInfo.get(oldThreadId);
            if (imThreadInfo != null) {
                imType = imThreadInfo.mImType;
                convType = imThreadInfo.mConversationType;
                alias = imThreadInfo.mAlias;
                addressList = imThreadInfo.mAddressList;
                ContentValues value = BnRUtils.getRcsConversationInfo(imThreadInfo, sessionId);
                if (value != null) {
                    imContributionId = value.getAsString("im_contribution_id");
                    sessionUri = value.getAsString("session_uri");
                }
                Log.v(mLogTag, "im_type = " + imType + ", convType : " + convType);
            }
        }

        if (!mBnrCache.isExistImThread(newThreadId)) {
            Log.v(mLogTag, "new created im_threads");
            ContentValues value = new ContentValues();
            value.put("session_id", sessionId);
            // The arrivedTime value was read from the row's sim_imsi column and is written back
            // under the same key.
            value.put("sim_imsi", arrivedTime);

            if (!TextUtils.isEmpty(alias)) value.put("alias", alias);
            BnRUtils.setThreadInfoValue(value, imType, convType, sessionId, imContributionId, sessionUri,
                    addressList == null || addressList.isEmpty() || (addressList.size() == 1 && TextUtils.isEmpty(addressList.iterator().next())),
                    mBnrCache.mRcsImSession.containsValue(sessionId));

            if (value.size() > 0) {
                SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
                int cnt = db.update("im_threads", value, "normal_thread_id=" + newThreadId, null);

                Log.v(mLogTag, "updateImThreads cnt : " + cnt + ", thread : " + newThreadId + ", conversationType : " + convType);
            }
        }
    }

    /**
     * True only when status is 5, reserved is 1, type is 2, and file_path contains or starts with
     * one of two fixed directory prefixes. Any null value makes it false. For example, status 5,
     * reserved 1, type 2 with a path under the provider's app_parts prefix gives true.
     */
    private boolean isSupportedReserveFt(Function<String, Integer> integerFunc,
                                         Function<String, String> stringFunc) {
        Integer fileStatus = integerFunc.apply("status");
        Integer fileType = integerFunc.apply("type");
        Integer fileReserved = integerFunc.apply("reserved");
        String filePath = stringFunc.apply("file_path");

        return fileStatus != null && fileStatus == 5 &&
                fileReserved != null && fileReserved == 1 &&
                fileType != null && fileType == 2 &&
                filePath != null && (filePath.contains("/Android/data/com.samsung.android.messaging") ||
                filePath.startsWith("/data/user_de/0/com.android.providers.telephony/app_parts"));
    }

    /**
     * The file is invalid when file_path is empty or when no backup copy exists in the extracted
     * folders under either lookup tried by getFtBackupFile.
     */
    private boolean isOriginalFileInvalid(ContentValues ftValue, long ftId) {
        String filePath = ftValue.getAsString("file_path");
        if (TextUtils.isEmpty(filePath)) return true;
        File file = getFtBackupFile(filePath, ftId);
        return !file.exists();
    }

    /**
     * Parsed as status == null || (status != 3 && status != 10), so only 3 and 10 pass and null is
     * rejected.
     */
    private boolean isSupportedFtStatus(Integer status) {
        if (status == null || status != 3 && status != 10) {
            Log.d(mLogTag, "Not allowed status=" + status);
            return false;
        }
        return true;
    }

    /**
     * Unlike restoreIm and restoreFt, this reads every row of the backup table with no date
     * selection. Each row is turned into JSON and filtered, converted to pdu values, checked
     * against existing MMS by m_id, and given a thread id. It is then inserted as a pdu row
     * followed by part and addr rows that point to the new pdu id. A skipped row only logs, and
     * progress advances for every row.
     */
    private void restoreAsMms(SQLiteDatabase db, RcsType type, RestoreProgress restoreProgress,
                              LongSparseLongArray threadIdHashMap, String creator) {
        Log.d(mLogTag, "restoreAsMms start : " + type.name());
        int restoredCount = 0;
        String table;
        int msgType;
        if (type == RcsType.FT) {
            table = "ft";
            msgType = 8;
        } else {
            table = "im";
            msgType = 7;
        }

        // The cursor is closed by try-with-resources. Exceptions other than the skip and JSON ones
        // leave this method and reach run()'s catch.
        try (Cursor cursor = db.query(table, /*projection*/null, /*selection*/null, /*selectionArgs*/null,
                /*groupBy*/null, /*having*/null,/*sortOrder*/null)) {
            SQLiteDatabase destDB = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
            // Canonical destination directories, with the fixed path strings as fallback.
            String canonicalPartsFilesDir = BnRFileUtil.getCanonicalPath(mContext.getDir("parts", 0),
                    "/data/user_de/0/com.android.providers.telephony/app_parts");
            String canonicalThumbFilesDir = BnRFileUtil.getCanonicalPath(mContext.getDir("ft_files", 0),
                    "/data/user_de/0/com.android.providers.telephony/app_ft_files");
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("_id");
                int thumbnailPathIndex = cursor.getColumnIndex("thumbnail_path");
                while (cursor.moveToNext()) {
                    try {
                        long backupId = cursor.getLong(columnIndex);
                        JSONObject json = Objects.requireNonNull(BnRUtils.getJSONObject(cursor));
                        // optInt returns 0 and optString returns an empty string for absent keys,
                        // so a row without type counts as type 0 and is skipped as unwanted.
                        if (hasUnWantedValue(table, key -> json.optInt(key), key -> json.optString(key))) {
                            throw new RecordSkipException("has unWanted values");
                        } else if (TextUtils.isEmpty(json.optString("address"))) {
                            throw new RecordSkipException("has no address");
                        }
                        if (!TextUtils.isEmpty(creator)) json.put("creator", creator);

                        ContentValues mmsValues = RcsMmsConverter.convertRecordToPdu(json, type);

                        // The converted m_id is compared with existing MMS message ids loaded by
                        // loadFileBasedItemToCheckDuplicate.
                        if (BnRDuplicateChecker.isDuplicateRcsWithMmsItem(destDB, mmsValues.getAsString("m_id"))) {
                            throw new RecordSkipException("duplicated!!");
                        }

                        ArrayList<ContentValues> addrValues;
                        ContentValues partValues;

                        // An absent thread_id becomes -1, and the row is then skipped.
                        long backupThreadId = json.optLong("thread_id", -1);
                        if (backupThreadId >= 0)
                            partValues = RcsMmsConverter.convertRecordToPart(json, type);
                        else throw new RecordSkipException("backup thread id is invalid");

                        if (type == RcsType.FT) {
                            // Rewrites part name and _data to the canonical parts directory, using
                            // the backup _id to look up mFtFileInfoMap.
                            updatePartFilePath(backupId, canonicalPartsFilesDir, partValues);
                            // Fall back to the thumbnail when the original part file is missing
                            if (!new File(partValues.getAsString("_data")).exists()) {
                                String dataPath= cursor.getString(thumbnailPathIndex);
                                // The thumbnail path is accepted only when its canonical form lies
                                // inside the canonical ft_files directory.
                                if (isPathInsideDir(dataPath, canonicalThumbFilesDir)) {
                                    partValues.put("name", BnRFileUtil.getFileName(dataPath));
                                    partValues.put("_data", dataPath);
                                }
                            }
                        }
                        // Adds the alias, conversation type and recipient list to the JSON before
                        // the address rows are built from it.
                        addImThreadInfo(backupThreadId, json);
                        addrValues = RcsMmsConverter.convertRecordToAddr(json, type);

                        // -1 means this backup thread was not seen yet in either the IM or FT
                        // pass.
                        long threadId = threadIdHashMap.get(backupThreadId, -1);
                        if (threadId < 0) {
                            threadId = RcsMmsConverter.getOrCreateThreadId(mContext, json, type);
                            threadIdHashMap.put(backupThreadId, threadId);
                        }
                        mmsValues.put("thread_id", threadId);

                        long inserted = BnRUtils.insertInTransaction(destDB, "pdu", null, mmsValues);
                        // Pin and mute state are mapped even if the pdu insert did not return a
                        // row id.
                        updateBnrCacheThreadInfo(backupThreadId, threadId);

                        // Part and addr rows are written only for a pdu row that was actually
                        // inserted, since both need its id.
                        if (inserted > 0) {
                            partValues.put("mid", inserted);
                            BnRUtils.insertInTransaction(destDB, "part", null, partValues);
                            addrValues.forEach(values -> values.put("msg_id", inserted));
                            BnRUtils.insertInTransaction(destDB, "addr", null, addrValues);
                        }
                        // Counts each row that got past all skip checks, whether or not the insert
                        // produced an id.
                        restoredCount++;
                    } catch (RecordSkipException | JSONException e) {
                        Log.d(mLogTag, "skip!! : " + e.getMessage());
                    }
                    restoreProgress.restoreProgressed(msgType);
                }
                Log.d(mLogTag, "restoreAsMms end : " + type.name() + " restored count : " + restoredCount);
            }
        }
    }

    /**
     * Both sides are compared in canonical form, and a separator is appended to the directory so
     * that a sibling directory sharing the prefix does not match. For example, with dir
     * /d/app_ft_files, the path /d/app_ft_files2/x resolves outside and gives false. Empty input
     * or an IOException also gives false.
     */
    private boolean isPathInsideDir(String path, String canonicalDir) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(canonicalDir)) return false;
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            String base = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
            return canonicalPath.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the backup thread's pin and mute flags to the new thread id. Nothing happens when the
     * backup thread has no cached im info.
     */
    private void updateBnrCacheThreadInfo(long backupThreadId, long threadId) {
        ImThreadInfo imThreadInfo = mBnrCache.mOldImThreadTableInfo.get(backupThreadId);
        if (imThreadInfo == null) return;
        mBnrCache.mPinToTopThreads.put(threadId, imThreadInfo.mPinToTop);
        mBnrCache.mIsMuteThreads.put(threadId, imThreadInfo.mIsMute);
    }

    /**
     * Adds thread-level data that the addr and pdu converters read from the JSON. Rows whose
     * backup thread has no cached im info are left unchanged.
     */
    private void addImThreadInfo(long backupThreadId, JSONObject json) throws JSONException {
        ImThreadInfo imThreadInfo = mBnrCache.mOldImThreadTableInfo.get(backupThreadId);
        if (imThreadInfo == null) return;
        json.put("alias", imThreadInfo.mAlias);
        json.put("conversation_type", imThreadInfo.mConversationType);
        JSONArray addrArray = new JSONArray();
        for (String addr: imThreadInfo.mAddressList) addrArray.put(addr);
        json.put("recipient_address", addrArray);
    }

    /**
     * Copies im rows whose date lies inside the restore window. For each row it removes _id,
     * filters unwanted rows, maps the thread and its pin and mute state, and skips duplicates.
     * Past reserved messages are turned into normal ones (reserved 0, status 3). It then drops
     * unknown columns, sets creator and inserts. An exception ends the loop early. An empty cursor
     * returns early, but the finally block still sends the change notification.
     */
    private void restoreIm(SQLiteDatabase db, RestoreProgress restoreProgress) {
        Log.d(mLogTag, "restoreIm()");

        SQLiteDatabase destDB = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        String selection = getRestoreSelection();

        int count = 0;
        try (Cursor cursor = db.query("im", /*projection*/null, /*selection*/selection,
                /*selectionArgs*/null, /*groupBy*/null, /*having*/null, /*sortOrder*/null)) {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Progress advances before any skip, so skipped rows are also counted.
                    restoreProgress.restoreProgressed(7);
                    ContentValues value = BnRUtils.getContentValuesWithId(cursor);
                    removeRowId(value);
                    if (hasUnWantedImValue(value::getAsInteger, value::getAsString)) {
                        continue;
                    }

                    // getThreadId reads the backup thread_id, so it must run before that key is
                    // replaced below.
                    long threadId = getThreadId(value);
                    if (threadId <= 0) {
                        Log.e(mLogTag, "fail : create thread_id");
                        continue;
                    }

                    // The old id is read again before the overwrite so pin and mute can be carried
                    // across.
                    long oldThreadId = value.getAsLong("thread_id") != null ? value.getAsLong("thread_id") : -1;
                    updateBnrCacheThreadInfo(oldThreadId, threadId);
                    value.put("thread_id", threadId);

                    // The duplicate check runs after thread_id holds the new id, so it compares
                    // against the destination threads.
                    if (isDuplicateIm(value, destDB)) continue;
                    if (isOldReservedMessage(value)) {
                        value.put("reserved", 0);
                        value.put("status", 3);
                    }
                    // Keys that the destination im table lacks are removed; otherwise the insert
                    // fails and returns -1.
                    filterAvailableColumns(destDB, "im", value);

                    String creator = getPkgNameFromSrc();
                    if (!TextUtils.isEmpty(creator)) value.put("creator", creator);

                    long inserted = destDB.insert("im", null /*nullColumnHack*/, value);
                    if (inserted > 0) {
                        count++;
                        Uri uri = Uri.parse("content://im/" + inserted);
                        Log.d(mLogTag, "insert(): " + uri + " succeeded");
                    }
                }
            } else {
                Log.i(mLogTag, "restoreIm Invalid Cursor");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BnRUtils.notifyChange(mContext);
        }
        Log.d(mLogTag, "restoreImFinished(): inserted isSucceed : Im =" + count);
    }

    /**
     * Works like restoreIm, with file handling added. The backup _id is kept as ftId before
     * removal because the file lookups need it. Status is rewritten to 10 when the original file
     * cannot be found, kept when the row qualifies as a reserved ft, and set to 3 otherwise. After
     * a successful insert, the thumbnail and original file are copied out of the extracted backup.
     * An empty cursor returns early, while the change notification still runs.
     */
    private void restoreFt(SQLiteDatabase db, RestoreProgress restoreProgress) {
        Log.d(mLogTag, "restoreFt");

        SQLiteDatabase destDB = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        String canonicalPartsFilesDir = BnRFileUtil.getCanonicalPath(mContext.getDir("parts", 0),
                "/data/user_de/0/com.android.providers.telephony/app_parts");
        String canonicalThumbFilesDir = BnRFileUtil.getCanonicalPath(mContext.getDir("ft_files", 0),
                "/data/user_de/0/com.android.providers.telephony/app_ft_files");
        Log.d(mLogTag, "original files dir : " + canonicalPartsFilesDir + "thumbnail dir : " + canonicalThumbFilesDir);

        String selection = getRestoreSelection();
        int count = 0;
        try (Cursor cursor = db.query("ft", /*projection*/null, /*selection*/selection,
                /*selectionArgs*/null, /*groupBy*/null, /*having*/null, /*sortOrder*/null)) {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    restoreProgress.restoreProgressed(8);
                    ContentValues value = BnRUtils.getContentValuesWithId(cursor);
                    long ftId;
                    if (value.containsKey("_id")) ftId = value.getAsLong("_id");
                    else ftId = -1L;

                    removeRowId(value);
                    if (hasUnWantedFtValue(value::getAsInteger, value::getAsString)) {
                        continue;
                    }

                    long threadId = getThreadId(value);
                    if (threadId <= 0) {
                        Log.e(mLogTag, "fail : create thread_id");
                        continue;
                    }

                    long oldThreadId = value.getAsLong("thread_id") != null ? value.getAsLong("thread_id") : -1;
                    updateBnrCacheThreadInfo(oldThreadId, threadId);
                    value.put("thread_id", threadId);

                    if (isDuplicateFt(value, destDB)) continue;
                    if (isOldReservedMessage(value)) value.put("reserved", 0);
                    // With an empty canonical directory, file_path keeps its backup value.
                    if (!TextUtils.isEmpty(canonicalPartsFilesDir)) updateFtFilePath(ftId, canonicalPartsFilesDir, value);
                    String thumbnailPath = value.getAsString("thumbnail_path");
                    // The thumbnail path is moved to the canonical ft_files directory and keeps
                    // only the file name.
                    if (!TextUtils.isEmpty(thumbnailPath)) {
                        value.put("thumbnail_path", canonicalThumbFilesDir + File.separator
                                + BnRFileUtil.getFileName(thumbnailPath));
                    }
                    // This check uses the rewritten file_path, but getFtBackupFile takes only its
                    // file name, so the lookup still targets the extracted backup folders.
                    boolean orgInvalid = isOriginalFileInvalid(value, ftId);
                    if (orgInvalid) value.put("status", 10);
                    else if (!isSupportedReserveFt(value::getAsInteger, value::getAsString)) {
                        value.put("status", 3);
                    }

                    filterAvailableColumns(destDB, "ft", value);

                    String creator = getPkgNameFromSrc();
                    if (!TextUtils.isEmpty(creator)) value.put("creator", creator);

                    long inserted = destDB.insert("ft", null /*nullColumnHack*/, value);
                    if (inserted > 0) {
                        // Runs after the insert because any renamed path is written back to the
                        // new row id.
                        restoreFtThumbnail(destDB, value, inserted);
                        restoreOriginalFtFile(destDB, value, ftId, inserted);
                        count++;
                        Uri uri = Uri.parse("content://ft/" + inserted);
                        Log.d(mLogTag, "insert(): " + uri + " succeeded");
                    }
                }
            } else {
                Log.i(mLogTag, "restoreFt Invalid Cursor");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BnRUtils.notifyChange(mContext);
        }
        Log.d(mLogTag, "restoreFt(): inserted isSucceed Ft = " + count);
    }

    /**
     * mBnrFromTo bounds are multiplied by 1000 to compare with millisecond dates, and both ends
     * are exclusive. For example, from=100 and to=200 give "(date > 100000 AND date < 200000)", so
     * a row at exactly 100000 is excluded.
     */
    private String getRestoreSelection() {
        return "(" + "date" + " > " + mBnrFromTo.from * 1000L +
                " AND " + "date" + " < " + mBnrFromTo.to * 1000L + ")";
    }

    /**
     * Removing _id lets the destination table assign a new row id instead of reusing the backup's.
     */
    private void removeRowId(ContentValues cv) {
        if (cv.containsKey("_id")) {
            cv.remove("_id");
        }
    }

    /**
     * True when reserved is above 0 and the date is missing or not in the future. For example,
     * reserved=1 with a date one hour ago gives true, and the callers then clear reserved.
     */
    private boolean isOldReservedMessage(ContentValues cv) {
        Integer status = cv.getAsInteger("reserved");
        Long date = cv.getAsLong("date");
        return status != null && status > 0 && (date == null || date <= System.currentTimeMillis());
    }

    /**
     * Returns -1 when the row has no thread_id. It first looks the backup thread up in the "im"
     * backup map, for ft rows as well. If that yields nothing, it resolves or creates a thread
     * from the session id and arrival value, and then updates the matching im_threads row.
     */
    private long getThreadId(ContentValues cv) {
        long threadId = -1;

        Long backupThreadId = cv.getAsLong("thread_id");
        if (backupThreadId == null) {
            Log.e(mLogTag, "backupThreadId is null");
            return threadId;
        }

        threadId = mBnrCache.getThreadIdOnlyBackupMap("im", backupThreadId);
        if (threadId < 0) {
            String sessionId = cv.getAsString("session_id");
            String arrivedTime = cv.getAsString("sim_imsi");
            threadId = mBnrCache.getThreadIdBySessionId(mContext, backupThreadId, sessionId, arrivedTime, false, null, false, true).id;
            updateImThreads(mContext, threadId, backupThreadId, sessionId, arrivedTime);
        }
        return threadId;
    }

    /**
     * With sync on, the SMS candidate map is cleared before every row so that candidates from an
     * earlier row are not reused. The im-table check runs first, and the SMS comparison only with
     * sync on.
     */
    private boolean isDuplicateIm(ContentValues imValue, SQLiteDatabase destDB) {
        if (mEnableCarrierServerSync) BnRDuplicateChecker.clearCandidateSmsItemMap();
        if (BnRDuplicateChecker.isDuplicationRcs(mContext, "im", imValue)) return true;
        return mEnableCarrierServerSync && isDuplicateWithSms(imValue, destDB);
    }

    /**
     * A row without a date is never treated as an SMS duplicate. On a match, the closest SMS
     * candidate by date gets the chat's timestamp and is removed from the candidate map.
     */
    private boolean isDuplicateWithSms(ContentValues imValue, SQLiteDatabase destDB) {
        Long date = imValue.getAsLong("date");
        if (date == null) {
            Log.d(mLogTag, "restoreTable(): date is null, skip checking duplication");
            return false;
        }
        if (BnRDuplicateChecker.isDuplicatedChatWithSmsItem(destDB, BnRDuplicateChecker.createSmsItemByChat(imValue))) {
            Log.d(mLogTag, "isDuplicatedSmsItem(): duplicated!");
            BnRDuplicateChecker.CandidateItem bestMatch = BnRDuplicateChecker.findClosestSmsItem(date);
            BnRDuplicateChecker.updateDuplicateMsgTimeStamp(destDB, bestMatch, date);
            BnRDuplicateChecker.removeDuplicateMsgInMap(bestMatch);
            return true;
        }
        return false;
    }

    /**
     * The ft-table check runs first; the comparison against existing MMS by imdn_message_id
     * happens only with sync on.
     */
    private boolean isDuplicateFt(ContentValues ftValue, SQLiteDatabase destDB) {
        if (BnRDuplicateChecker.isDuplicationRcs(mContext, "ft", ftValue)) return true;
        return mEnableCarrierServerSync && isDuplicateWithMms(ftValue, destDB);
    }

    private boolean isDuplicateWithMms(ContentValues ftValue, SQLiteDatabase destDB) {
        String imdnId = ftValue.getAsString("imdn_message_id");
        return BnRDuplicateChecker.isDuplicateRcsWithMmsItem(destDB, imdnId);
    }

    /**
     * Any table name other than "im" or "ft" has no unwanted values.
     */
    private boolean hasUnWantedValue(String tableName, Function<String, Integer> integerValue, Function<String, String> stringValue) {
        if (tableName.equals("im")) {
            return hasUnWantedImValue(integerValue, stringValue);
        } else if (tableName.equals("ft")) {
            return hasUnWantedFtValue(integerValue, stringValue);
        }
        return false;
    }

    /**
     * Rejects a type other than 1 or 2 (null included), hidden above 0, any non-empty
     * from_address, and content_type with one fixed prefix.
     */
    private boolean hasUnWantedImValue(Function<String, Integer> integerValue, Function<String, String> stringValue) {
        Integer type = integerValue.apply("type");
        if (type == null || type != 1 && type != 2) {
            Log.d(mLogTag, "Not allowed type=" + type);
            return true;
        }

        Integer hidden = integerValue.apply("hidden");
        if (hidden != null && hidden > 0) {
            Log.d(mLogTag, "Hidden chat");
            return true;
        }

        String fromAddress = stringValue.apply("from_address");
        if (!TextUtils.isEmpty(fromAddress)) {
            Log.d(mLogTag, "Jansky virtual line message");
            return true;
        }

        String contentType = stringValue.apply("content_type");
        if (!TextUtils.isEmpty(contentType) && contentType.startsWith("application/vnd.sec.card")) {
            Log.d(mLogTag, "Remitment message");
            return true;
        }
        return false;
    }

    /**
     * A status outside 3 and 10 is rejected unless the row qualifies under isSupportedReserveFt.
     * Hidden rows and rows with a from_address are rejected as for im.
     */
    private boolean hasUnWantedFtValue(Function<String, Integer> integerValue, Function<String, String> stringValue) {
        Integer fileStatus = integerValue.apply("status");
        if (!isSupportedFtStatus(fileStatus) && !isSupportedReserveFt(integerValue, stringValue)) {
            return true;
        }

        Integer hidden = integerValue.apply("hidden");
        if (hidden != null && hidden > 0) {
            Log.d(mLogTag, "Hidden ft");
            return true;
        }

        String fromAddress = stringValue.apply("from_address");
        if (!TextUtils.isEmpty(fromAddress)) {
            Log.d(mLogTag, "Jansky virtual line message");
            return true;
        }

        return false;
    }

    /**
     * Unsupported keys are collected first and removed afterwards, because removing them while
     * iterating keySet would change the set being iterated.
     */
    private void filterAvailableColumns(SQLiteDatabase source, String table, ContentValues cv) {
        if (TextUtils.isEmpty(table) || cv == null) {
            Log.d(mLogTag, "filterAvailableColumns(): nothing to filter");
            return;
        }

        List<String> filtered = new ArrayList<>();
        for (String key : cv.keySet()) {
            if (!BnRUtils.isColumnSupport(source, table, key)) filtered.add(key);
        }
        for (String filter : filtered) cv.remove(filter);
        Log.d(mLogTag, "filterAvailableColumns(): " + filtered.size() + " columns filtered=[" + String.join(",", filtered) + "]");
    }

    /**
     * The file name comes from the info map's mFilePath when the id has an entry, and from the
     * current file_path otherwise. For example, with dir /x/app_parts, file_path /old/a/b.jpg and
     * no map entry, file_name becomes b.jpg and file_path /x/app_parts/b.jpg.
     */
    private void updateFtFilePath(long _id, String canonicalFilesDir, ContentValues cv) {
        Log.d(mLogTag, "updateFtFilePath");
        StringBuilder newPath = new StringBuilder(canonicalFilesDir).append(File.separator);
        String fileName = Optional.ofNullable(mFtFileInfoMap.get(_id)).map(info -> info.mFilePath).map(BnRFileUtil::getFileName)
                .orElse(BnRFileUtil.getFileName(cv.getAsString("file_path")));
        newPath.append(fileName);
        cv.put("file_name", fileName);
        cv.put("file_path", newPath.toString());
    }

    /**
     * Same rule as updateFtFilePath, applied to a part row's _data and name columns.
     */
    private void updatePartFilePath(long _id, String canonicalPartsFilesDir, ContentValues cv) {
        Log.d(mLogTag, "updateFtFilePath");
        StringBuilder newPath = new StringBuilder(canonicalPartsFilesDir).append(File.separator);
        String fileName = Optional.ofNullable(mFtFileInfoMap.get(_id)).map(info -> info.mFilePath).map(BnRFileUtil::getFileName)
                .orElse(BnRFileUtil.getFileName(cv.getAsString("_data")));
        newPath.append(fileName);
        cv.put("name", fileName);
        cv.put("_data", newPath.toString());
    }

    /**
     * Copies the extracted thumbnail to the row's thumbnail path; copyFileByRenameIfExist returns
     * the path actually used. The backup copy is deleted afterwards, and the inserted row is
     * updated only when that path differs. Nothing happens when there is no thumbnail path or no
     * backup file.
     */
    private void restoreFtThumbnail(SQLiteDatabase destDB, ContentValues cv, long inserted) {
        String thumbnailPath = cv.getAsString("thumbnail_path");
        if (TextUtils.isEmpty(thumbnailPath)) {
            return;
        }
        File backupFile = getThumbnailBackupFile(thumbnailPath);
        if (backupFile.exists()) {
            String newPath = BnRFileUtil.copyFileByRenameIfExist(backupFile, thumbnailPath, "thmb_");
            BnRUtils.delete(backupFile);
            if (!thumbnailPath.equals(newPath)) {
                updateThumbnailPath(destDB, newPath, inserted);
            }
        }
    }

    /**
     * Thumbnails are looked up by file name only, inside the extracted RcsMessage/app_ft_files
     * folder.
     */
    private File getThumbnailBackupFile(String thumbnailPath) {
        String fileName = BnRFileUtil.getFileName(thumbnailPath);
        fileName = mDstPath + File.separator
                + "RcsMessage" + File.separator
                + "app_ft_files" + File.separator + fileName;
        return new File(fileName);
    }

    private void updateThumbnailPath(SQLiteDatabase destDB, String newPath, long inserted) {
        ContentValues cv = new ContentValues();
        cv.put("thumbnail_path", newPath);
        String where = "_id" + "=" + inserted;
        destDB.update("ft", cv, where, null);
    }

    /**
     * Same flow as restoreFtThumbnail, for the original file with the "ft_" prefix. Nothing
     * happens without a path or a backup file.
     */
    private void restoreOriginalFtFile(SQLiteDatabase destDB, ContentValues cv, long ftId, long inserted) {
        String filePath = cv.getAsString("file_path");
        if (TextUtils.isEmpty(filePath)) return;

        File backupFile = getFtBackupFile(filePath, ftId);
        if (backupFile.exists()) {
            String newPath = BnRFileUtil.copyFileByRenameIfExist(backupFile, filePath, "ft_");
            BnRUtils.delete(backupFile);
            if (!filePath.equals(newPath)) {
                updateFilePath(destDB, newPath, inserted);
            }
        }
    }

    /**
     * First tries the parent path plus the file name. If that file is missing, it tries the
     * relative path from mFtFileInfoMap, which falls back to the same file name when the id has no
     * entry.
     */
    private File getFtBackupFile(String filePath, long ftId) {
        String fileName = BnRFileUtil.getFileName(filePath);
        String parentPath = getParentPath(mDstPath, ftId);
        File backupFile = new File(parentPath + fileName);
        if (backupFile.exists()) {
            return backupFile;
        } else {
            fileName = Optional.ofNullable(mFtFileInfoMap.get(ftId)).map(info -> info.mRelativePath).orElse(fileName);
            return new File(parentPath + fileName);
        }
    }

    /**
     * Ids listed in mFtFileInfoMap resolve from the destination root, and the others resolve under
     * RcsFtFiles/app_parts. For example, "/w" with an unlisted id gives
     * "/w/RcsFtFiles/app_parts/".
     */
    private String getParentPath(String mDstPath, long _id) {
        StringBuilder parentPath = new StringBuilder(mDstPath);
        if (!mFtFileInfoMap.containsKey(_id)) {
            parentPath.append(File.separator + "RcsFtFiles" + File.separator + "app_parts");
        }

        return parentPath.append(File.separator).toString();
    }

    /**
     * Stores the renamed file path on the row just inserted into ft.
     */
    private void updateFilePath(SQLiteDatabase destDB, String newPath, long inserted) {
        ContentValues cv = new ContentValues();
        cv.put("file_path", newPath);
        String where = "_id" + "=" + inserted;
        destDB.update("ft", cv, where, null);
    }

}
