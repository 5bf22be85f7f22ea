/*
 * Copies chat rows (table im) and file-transfer rows (table ft) from a backup SQLite database into
 * the device's message database, and moves the matching files from the app_parts and app_ft_files
 * folders under the backup path. restoreMessage resets the duplicate-checker state, then restores
 * im rows and ft rows. Each row is filtered, its backup thread id is mapped to a local thread
 * through BnrCache, duplicates are skipped, and only columns the target table supports are
 * inserted. mRestoredCount holds the im plus ft total, and updateRcsThreads refreshes RCS threads
 * only when it is positive. When MessageFeature.isAmPreloaded is true, the same rows are also
 * written as MMS pdu, part and addr records.
 */
package com.android.providers.telephony.backup.smartswitch.delta;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseLongArray;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.backup.common.BnRDuplicateChecker;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.common.ImThreadInfo;
import com.android.providers.telephony.backup.common.RcsMmsConverter;
import com.android.providers.telephony.backup.common.RcsType;
import com.android.providers.telephony.backup.exception.RecordSkipException;
import com.android.providers.telephony.backup.utils.BnRFileUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.seccommon.MessageFeature;
import com.android.providers.telephony.secutil.SqlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RcsDeltaRestore extends DeltaRestore {
    private static final String TAG = "TP/RcsDeltaRestore";
    /**
     * Read once at construction; decides whether restored rows are also checked against existing
     * SMS and MMS items.
     */
    private final boolean mEnableCarrierServerSync;
    private final Context mContext;
    private final SQLiteDatabase mSrcDb;
    private final SQLiteDatabase mTargetDb;
    private final BnrCache mBnrCache;
    private final DeltaRestoreProgress mProgress;
    /**
     * Folder of backed-up original ft files; restored files are found in it by file name only.
     */
    private final String mPartsPath;
    /**
     * Folder of backed-up ft thumbnails, also searched by file name only.
     */
    private final String mThumbnailPath;
    /**
     * Set by restore() to the im plus ft insert count; updateRcsThreads reads it, so both passes
     * must finish first.
     */
    private int mRestoredCount = 0;

    /**
     * path is the backup root; for example path "/b" gives mPartsPath "/b/app_parts" and
     * mThumbnailPath "/b/app_ft_files".
     */
    RcsDeltaRestore(Context context, SQLiteDatabase srcDb, BnrCache bnrCache,
            DeltaRestoreProgress progress, String path) {
        mEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();
        mContext = context;
        mSrcDb = srcDb;
        mBnrCache = bnrCache;
        mProgress = progress;
        mTargetDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        mPartsPath = path + File.separator + "app_parts";
        mThumbnailPath = path + File.separator + "app_ft_files";
    }

    /**
     * Adds the count(*) of im rows and of ft rows that match the restore selections; a null or
     * empty cursor adds 0 for that table.
     */
    int getMessageCount() {
        int result = 0;

        String[] columns = new String[] { "count(*)" };

        // message count from im table
        String selection = getImQuerySelection();
        try (Cursor cursor = mSrcDb.query("im",
                columns, selection, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                result += cursor.getInt(0);
            }
        }

        // message count from ft table
        selection = getFtQuerySelection();
        try (Cursor cursor = mSrcDb.query("ft",
                columns, selection, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                result += cursor.getInt(0);
            }
        }

        return result;
    }

    /**
     * SQL form of the row checks in hasUnWantedImValue: type 1 or 2, not hidden, no from_address,
     * and a content_type that is not an application/vnd.sec.card type. SqlUtil.concatSelectionsAnd
     * joins the four clauses.
     */
    private String getImQuerySelection() {
        String messageType = "type=1 OR type=2";
        String hiddenMessage = "hidden!=1";
        String virtualLineMessage = "from_address IS NULL OR from_address=''";
        String remitmentMessage = "content_type NOT LIKE 'application/vnd.sec.card%' OR content_type IS NULL";

        return SqlUtil.concatSelectionsAnd(messageType, hiddenMessage, virtualLineMessage, remitmentMessage);
    }

    /**
     * SQL form of hasUnWantedFtValue: status 3 or 10, or the reserved case that
     * isSupportedReserveFt accepts, plus the hidden and from_address checks. The LIKE patterns
     * correspond to the contains and startsWith tests in that method.
     */
    private String getFtQuerySelection() {
        // ft status type
        String statusMessage = "status=3" +
                " OR status=10" +
                " OR (status=5" +
                " AND type=2" +
                " AND reserved=1" +
                " AND (file_path LIKE '%/Android/data/com.samsung.android.messaging%'" +
                " OR file_path LIKE '/data/user_de/0/com.android.providers.telephony/app_parts%'))";
        String hiddenMessage = "hidden!=1";
        String virtualLineMessage = "from_address IS NULL OR from_address=''";

        return SqlUtil.concatSelectionsAnd(statusMessage, hiddenMessage, virtualLineMessage);
    }

    /**
     * initialize() must run before restore() because it resets the duplicate-checker state that
     * restore() fills. The result counts only im and ft inserts, not MMS copies.
     */
    int restoreMessage() {
        initialize();
        restore();

        return mRestoredCount;
    }

    /**
     * Session-id to thread-id maps are reset only when OGC session update is supported; otherwise
     * they are left as they are.
     */
    private void initialize() {
        BnRDuplicateChecker.initDuplicateChecker(mEnableCarrierServerSync);
        if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
            BnRDuplicateChecker.initImSessionIdThreadIdMap();
            BnRDuplicateChecker.initFtSessionIdThreadIdMap();
        }
    }

    /**
     * Existing text items are loaded before restoreIm and file items before restoreFt, so each
     * duplicate check sees the current target data. updateRcsThreads reads the summed count, and
     * the MMS copy runs last.
     */
    private void restore() {
        loadTextBasedItemToCheckDuplicate();
        mRestoredCount = restoreIm();
        loadFileBasedItemToCheckDuplicate();
        mRestoredCount += restoreFt();

        updateRcsThreads();
        if (MessageFeature.isAmPreloaded(mContext)) {
            restoreRcsAsMms();
        }
    }

    /**
     * One map is shared by both passes, so an FT row from a chat thread already seen in the IM
     * pass reuses the SMS thread created there instead of looking it up again.
     */
    private void restoreRcsAsMms() {
        LongSparseLongArray threadIdMap = new LongSparseLongArray();

        restoreAsMms(RcsType.IM, threadIdMap);
        restoreAsMms(RcsType.FT, threadIdMap);
    }

    /**
     * Writes each backup im or ft row as an MMS pdu with one part and its addr rows; category 4
     * (IM) or 5 (FT) is passed to progress for every row. Rows are turned into JSON and checked
     * again per row. A row is skipped when it has unwanted values, has no address, has an m_id
     * already present in MMS, or has a negative backup thread id. RecordSkipException and
     * JSONException only skip the row.
     */
    private void restoreAsMms(RcsType type, LongSparseLongArray smsThreadIdMap) {
        Log.d(TAG, "restoreAsMms start : " + type.name());
        String tableName;
        int category;

        if (type == RcsType.FT) {
            tableName = "ft";
            category = 5;
        } else {
            tableName = "im";
            category = 4;
        }

        int restoredCount = 0;
        try (Cursor cursor = mSrcDb.query(tableName, null, getQuerySelection(type),
                null, null, null, null)) {
            SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
            if (cursor != null) {
                // Backup thumbnail path column, used as the part file when an FT part's own _data
                // file does not exist.
                int indexOfPath = cursor.getColumnIndex("thumbnail_path");

                while (cursor.moveToNext()) {
                    try {
                        mProgress.restoreProgressed(category);
                        JSONObject json = BnRUtils.getJSONObject(cursor);
                        // optInt gives 0, not null, for a missing key and optString gives "", so
                        // for example a row without "hidden" passes the hidden check.
                        if (hasUnWantedValue(tableName, json::optInt, key -> json.optString(key))) {
                            throw new RecordSkipException("has unWanted values");
                        } else if (TextUtils.isEmpty(json.optString("address"))) {
                            throw new RecordSkipException("has no address");
                        }
                        // Added to the JSON before conversion so the converted pdu is built from a
                        // record that includes it.
                        json.put("creator", "com.sec.android.easyMover");
                        ContentValues pdu = RcsMmsConverter.convertRecordToPdu(json, type);
                        // Duplicate detection for this pass compares the converted pdu's m_id with
                        // MMS items already in the target database.
                        if (BnRDuplicateChecker.isDuplicateRcsWithMmsItem(db, pdu.getAsString("m_id"))) {
                            throw new RecordSkipException("duplicated!!");
                        }

                        // A missing thread_id reads as -1 and skips the row, because the thread
                        // map and ImThreadInfo lookups are keyed by it.
                        long chatThreadId = json.optLong("thread_id", -1L);
                        if (chatThreadId < 0) {
                            throw new RecordSkipException("backup thread id is invalid");
                        }

                        ContentValues part = RcsMmsConverter.convertRecordToPart(json, type);
                        // For FT the converted part points to a _data file; when that file is
                        // absent, the backup thumbnail_path is used instead, with its file name as
                        // the part name.
                        if (type == RcsType.FT && !new File(part.getAsString("_data")).exists()) {
                            String path = cursor.getString(indexOfPath);
                            String fileName = BnRFileUtil.getFileName(path);
                            part.put("name", fileName);
                            part.put("_data", path);
                        }
                        // Runs after the pdu and part are converted but before the addr rows and
                        // the thread lookup. The alias, conversation type, recipients and pin/mute
                        // flags therefore reach convertRecordToAddr and getOrCreateThreadId, but
                        // not the pdu or part.
                        addImThreadInfo(chatThreadId, json);

                        ArrayList<ContentValues> addrList = RcsMmsConverter.convertRecordToAddr(json, type);
                        // -1 means this backup chat thread has no SMS thread yet in this run; one
                        // is looked up or created and cached for later rows.
                        long smsThreadId = smsThreadIdMap.get(chatThreadId, -1L);
                        if (smsThreadId < 0) {
                            smsThreadId = RcsMmsConverter.getOrCreateThreadId(mContext, json, type);
                            smsThreadIdMap.put(chatThreadId, smsThreadId);
                        }
                        pdu.put("thread_id", smsThreadId);
                        // The pdu insert returns the new row id, which links the part and addr
                        // rows to it.
                        long pduId = BnRUtils.insertInTransaction(db, "pdu", null, pdu);

                        // Called after addImThreadInfo, so pin and mute come from the cached
                        // im_threads info when it exists, otherwise from the row or 0.
                        updateBnrCacheThreadInfo(smsThreadId, json);

                        // Part and addr rows are written only when the pdu insert returned an id.
                        // restoredCount is still incremented for each row that reaches the pdu
                        // insert.
                        if (pduId > 0) {
                            part.put("mid", pduId);
                            BnRUtils.insertInTransaction(db, "part", null, part);
                            addrList.forEach(addr -> addr.put("msg_id", pduId));
                            BnRUtils.insertInTransaction(db, "addr", null, addrList);
                        }
                        restoredCount++;
                    } catch (RecordSkipException | JSONException e) {
                        Log.d(TAG, "skip!! : " + e.getMessage());
                    }
                }

                Log.i(TAG, "restoreAsMms end : " + type.name() + " restored count : " + restoredCount);
            }
        }
    }

    /**
     * Records pin-to-top and mute for the SMS thread from the JSON, with 0 when a key is missing.
     * A later row for the same thread overwrites the earlier values.
     */
    private void updateBnrCacheThreadInfo(long smsThreadId, JSONObject json) {
        int pinToTop = json.optInt("pin_to_top");
        mBnrCache.mPinToTopThreads.put(smsThreadId, pinToTop);

        int isMute = json.optInt("is_mute");
        mBnrCache.mIsMuteThreads.put(smsThreadId, isMute);
    }

    /**
     * Copies pin-to-top and mute from the old im_threads info of the backup thread to the new
     * thread id. It does nothing when either id is null or the backup thread has no cached info.
     */
    private void updateBnrCacheThreadInfo(Long newSMSThreadId, Long backupChatThreadId) {
        if ((newSMSThreadId == null) || (backupChatThreadId == null)) {
            return;
        }

        ImThreadInfo imInfo = mBnrCache.mOldImThreadTableInfo.get(backupChatThreadId);
        if (imInfo == null) {
            return;
        }

        int pinToTop = imInfo.mPinToTop;
        int isMute = imInfo.mIsMute;
        mBnrCache.mPinToTopThreads.put(newSMSThreadId, pinToTop);
        mBnrCache.mIsMuteThreads.put(newSMSThreadId, isMute);
    }

    /**
     * Gives the MMS pass the same row selection that getMessageCount uses.
     */
    private String getQuerySelection(RcsType type) {
        if (type == RcsType.IM) {
            return getImQuerySelection();
        } else {
            return getFtQuerySelection();
        }
    }

    /**
     * Adds the cached im_threads data of the backup thread to the JSON, with recipients as a
     * JSONArray in the set's iteration order. The JSON is left unchanged when no info is cached.
     */
    private void addImThreadInfo(long chatThreadId, JSONObject json) throws JSONException {
        ImThreadInfo imInfo = mBnrCache.mOldImThreadTableInfo.get(chatThreadId);
        if (imInfo != null) {
            json.put("alias", imInfo.mAlias);
            json.put("conversation_type", imInfo.mConversationType);
            JSONArray array = new JSONArray();
            for (String address : imInfo.mAddressList) {
                array.put(address);
            }
            json.put("recipient_address", array);
            json.put("pin_to_top", imInfo.mPinToTop);
            json.put("is_mute", imInfo.mIsMute);
        }
    }

    /**
     * Skipped when no im or ft row was inserted; rows written only by the MMS pass do not count.
     */
    private void updateRcsThreads() {
        if (mRestoredCount > 0) {
            if (BnRDuplicateChecker.isSupportOgcSessionUpdate()) {
                mBnrCache.updateImFtSessions(mContext);
            }
            BnRUtils.updateRcsThreads(mTargetDb);
        }
    }

    /**
     * Inserts matching backup im rows into the target im table and returns how many inserts
     * succeeded. Progress category 2 is reported for every row, including rows later skipped. Any
     * exception ends the loop, and the count so far is returned.
     */
    private int restoreIm() {
        Log.d(TAG, "restoreIm()");
        int restored = 0;
        SQLiteDatabase targetDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        try (Cursor cursor = mSrcDb.query("im", null, getImQuerySelection(), null, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    mProgress.restoreProgressed(2);
                    ContentValues contentValues = BnRUtils.getContentValuesWithId(cursor);
                    // The backup _id is dropped so the target table assigns a new one.
                    removeRowId(contentValues);

                    // Repeats the selection's checks on each row.
                    if (hasUnWantedImValue(contentValues::getAsInteger, contentValues::getAsString))
                        continue;

                    // A value of 0 or less means no local thread could be found or created, so the
                    // row is skipped.
                    long keepThreadId = getThreadId(contentValues);
                    if (keepThreadId <= 0) {
                        Log.e(TAG, "fail : create thread_id");
                        continue;
                    }
                    // Read before thread_id is overwritten below, since the cache lookup needs the
                    // backup id.
                    Long backupChatThreadId = contentValues.getAsLong("thread_id");
                    updateBnrCacheThreadInfo(keepThreadId, backupChatThreadId);
                    contentValues.put("thread_id", keepThreadId);

                    // Runs after thread_id is replaced, so the duplicate check compares the row
                    // using its local thread.
                    if (isDuplicateIm(contentValues, targetDb)) continue;

                    // A reserved message whose date is not in the future, or is missing, becomes a
                    // plain message. For example, reserved 1 with a date one hour ago is stored
                    // with reserved 0 and status 3.
                    if (isOldReservedMessage(contentValues)) {
                        contentValues.put("reserved", 0);
                        contentValues.put("status", 3);
                    }

                    // creator is added after filtering, so it is never removed by the column
                    // check.
                    filterAvailableColumns(targetDb, "im", contentValues);
                    contentValues.put("creator", "com.sec.android.easyMover");
                    long id = targetDb.insert("im", null, contentValues);
                    if (id > 0) {
                        restored++;
                        Uri uri = Uri.parse("content://im/" + id);
                        Log.d(TAG, "insert(): " + uri + " succeeded");
                    }
                }
            } else {
                // The finally block still calls notifyChange on this early return, but the file
                // logger line below is not written.
                Log.i(TAG, "restoreIm Invalid Cursor");
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BnRUtils.notifyChange(mContext);
        }

        BnRLogger.printBnRFileLogger("bnr_delta", "CHAT",
                BnRLogger.LoggerMsg.getRestoreCount(restored));

        return restored;
    }

    /**
     * Inserts backup ft rows into the target ft table, then moves each row's thumbnail and
     * original file into place and returns the insert count. Progress category 3 is reported only
     * for rows that pass hasUnWantedFtValue.
     */
    private int restoreFt() {
        Log.d(TAG, "restoreFt");

        int restored = 0;
        SQLiteDatabase targetDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        // The canonical folder paths are only logged.
        Log.d(TAG, "original files dir : "
                + BnRFileUtil.getCanonicalPath(mContext.getDir("parts", 0),
                        "/data/user_de/0/com.android.providers.telephony/app_parts")
                + "thumbnail dir : "
                + BnRFileUtil.getCanonicalPath(mContext.getDir("ft_files", 0),
                        "/data/user_de/0/com.android.providers.telephony/app_ft_files"));

        // Unlike the count and MMS queries, no selection is used. hasUnWantedFtValue filters each
        // row instead, and progress is reported for every row that passes the filter.
        try (Cursor cursor = mSrcDb.query("ft", null, null, null, null, null, null)) {
            // notifyChange in the finally block still runs after this return.
            if (cursor == null || cursor.getCount() <= 0) {
                Log.i(TAG, "restoreFt Invalid Cursor");
                return 0;
            }

            while (cursor.moveToNext()) {
                ContentValues contentValues = BnRUtils.getContentValuesWithId(cursor);
                removeRowId(contentValues);

                if (hasUnWantedFtValue(contentValues::getAsInteger, contentValues::getAsString))
                    continue;

                mProgress.restoreProgressed(3);

                long keepThreadId = getThreadId(contentValues);
                if (keepThreadId <= 0) {
                    Log.e(TAG, "fail : create thread_id");
                    continue;
                }
                Long backupChatThreadId = contentValues.getAsLong("thread_id");
                updateBnrCacheThreadInfo(keepThreadId, backupChatThreadId);
                contentValues.put("thread_id", keepThreadId);

                if (isDuplicateFt(contentValues, targetDb)) continue;

                // Unlike im, status is not set here; it is decided just below.
                if (isOldReservedMessage(contentValues))
                    contentValues.put("reserved", 0);

                // A missing backup file gives status 10. Otherwise any row that is not a supported
                // reserve gives status 3. For example, a status-5 reserve dated in the past
                // already had reserved set to 0 above, so isSupportedReserveFt fails and the row
                // gets status 3.
                boolean isOriginalFileInvalid = isOriginalFileInvalid(contentValues);
                if (isOriginalFileInvalid) {
                    contentValues.put("status", 10);
                } else if (!isSupportedReserveFt(contentValues::getAsInteger, contentValues::getAsString)) {
                    contentValues.put("status", 3);
                }

                filterAvailableColumns(targetDb, "ft", contentValues);
                contentValues.put("creator", "com.sec.android.easyMover");
                long id = targetDb.insert("ft", null, contentValues);

                if (id > 0) {
                    // The file moves run after the insert because any changed path is written back
                    // using the new row id.
                    restoreFtThumbnail(targetDb, contentValues, id);
                    restoreOriginalFtFile(targetDb, contentValues, id);
                    restored++;
                    Uri uri = Uri.parse("content://ft/" + id);
                    Log.d(TAG, "insert(): " + uri + " succeeded");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            BnRUtils.notifyChange(mContext);
        }

        BnRLogger.printBnRFileLogger("bnr_delta", "FT",
                BnRLogger.LoggerMsg.getRestoreCount(restored));

        return restored;
    }

    /**
     * True only when status is 5, reserved is 1, type is 2, and file_path is under one of the two
     * accepted locations. A null in any of these values gives false.
     */
    private boolean isSupportedReserveFt(Function<String, Integer> getInt, Function<String, String> getString) {
        Integer status = getInt.apply("status");
        Integer type = getInt.apply("type");
        Integer reserved = getInt.apply("reserved");
        String path = getString.apply("file_path");

        return status != null && status == 5 &&
                reserved != null && reserved == 1 &&
                type != null && type == 2 &&
                path != null && (path.contains("/Android/data/com.samsung.android.messaging") ||
                    path.startsWith("/data/user_de/0/com.android.providers.telephony/app_parts"));
    }

    /**
     * An empty file_path, or no copy of the file under mPartsPath, counts as invalid. The copy is
     * looked up by the name BnRFileUtil.getFileName returns for the path.
     */
    private boolean isOriginalFileInvalid(ContentValues contentValues) {
        String fileName = contentValues.getAsString("file_path");
        if (TextUtils.isEmpty(fileName)) return true;

        File file = getFtBackupFile(fileName);
        return !file.exists();
    }

    private void removeRowId(ContentValues contentValues) {
        if (contentValues.containsKey("_id")) {
            contentValues.remove("_id");
        }
    }

    /**
     * A null date counts as already past, so any row with reserved greater than 0 and no date is
     * treated as old.
     */
    private boolean isOldReservedMessage(ContentValues contentValues) {
        Integer reserved = contentValues.getAsInteger("reserved");
        Long scheduledDeliveryTime = contentValues.getAsLong("date");

        return reserved != null && reserved > 0 &&
                (scheduledDeliveryTime == null || scheduledDeliveryTime <= System.currentTimeMillis());
    }

    /**
     * The backup map is searched under the "im" key for both im and ft rows, so rows from the same
     * backup thread get the same local thread. On a miss, a thread is resolved by session id and
     * SIM IMSI through BnrCache, and its im_threads row is updated. It returns -1 only when
     * thread_id is missing.
     */
    private long getThreadId(ContentValues contentValues) {
        Long backupChatThreadId = contentValues.getAsLong("thread_id");
        if (backupChatThreadId == null) {
            Log.e(TAG, "backupThreadId is null");
            return -1;
        }

        long keepThreadId = mBnrCache.getThreadIdOnlyBackupMap("im", backupChatThreadId);
        if (keepThreadId < 0) {
            String sessionId = contentValues.getAsString("session_id");
            String simImsi = contentValues.getAsString("sim_imsi");
            keepThreadId = mBnrCache.getThreadIdBySessionId(mContext, backupChatThreadId,
                    sessionId, simImsi, false, null, false, true).id;

            updateImThreads(mContext, keepThreadId, backupChatThreadId, sessionId, simImsi);
        }

        return keepThreadId;
    }

    /**
     * Fills the im_threads row of a thread that BnrCache does not report as existing, keyed by
     * normal_thread_id. Type, conversation type, alias, addresses and contribution data come from
     * the backup thread's cached info. They stay 0 or null when keepThreadId is not positive or no
     * info is cached.
     */
    private void updateImThreads(Context context, long keepThreadId, long backupChatThreadId,
                                 String sessionId, String simImsi) {
        int imType = 0;
        int convType = 0;
        String alias = null;
        LinkedHashSet<String> addressList = null;
        String im_contribution_id = null;
        String session_uri = null;

        if (keepThreadId > 0) {
            ImThreadInfo item = mBnrCache.mOldImThreadTableInfo.get(backupChatThreadId);
            if (item != null) {
                imType = item.mImType;
                convType = item.mConversationType;
                alias = item.mAlias;
                addressList = item.mAddressList;
                ContentValues imContribution = BnRUtils.getRcsConversationInfo(item, sessionId);
                if (imContribution != null) {
                    im_contribution_id = imContribution.getAsString("im_contribution_id");
                    session_uri = imContribution.getAsString("session_uri");
                }
                Log.v(TAG, "im_type = " + imType + ", convType : " + convType);
            }
        }

        if (!mBnrCache.isExistImThread(keepThreadId)) {
            Log.v(TAG, "new created im_threads");
            ContentValues value = new ContentValues();
            value.put("session_id", sessionId);
            value.put("sim_imsi", simImsi);
            if (!TextUtils.isEmpty(alias)) {
                value.put("alias", alias);
            }
            // Addresses count as empty when the set is null, has no entries, or has a single empty
            // entry. The last argument is whether the session id is already among the known IM
            // session values.
            BnRUtils.setThreadInfoValue(value, imType, convType, sessionId, im_contribution_id,
                    session_uri, (addressList == null || addressList.isEmpty() ||
                            (addressList.size() == 1 && TextUtils.isEmpty(addressList.iterator().next()))),
                    mBnrCache.mRcsImSession.containsValue(sessionId));

            if (value.size() > 0) {
                SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
                String where = "normal_thread_id=" + keepThreadId;
                int cnt = db.update("im_threads", value, where, null);
                Log.v(TAG, "updateImThreads cnt : " + cnt + ", thread : " + keepThreadId + ", conversationType : " + convType);
            }
        }
    }

    /**
     * The candidate SMS map is cleared for each row before checking. The SMS comparison runs only
     * with carrier server sync, and only when the RCS check found no match.
     */
    private boolean isDuplicateIm(ContentValues contentValues, SQLiteDatabase targetDb) {
        if (mEnableCarrierServerSync) BnRDuplicateChecker.clearCandidateSmsItemMap();

        if (BnRDuplicateChecker.isDuplicationRcs(mContext, "im", contentValues)) return true;

        return mEnableCarrierServerSync && isDuplicateWithSms(contentValues, targetDb);
    }

    /**
     * A row without a date is never treated as a duplicate here. On a match, the candidate SMS
     * item closest in date gets its timestamp updated and is removed from the candidate map.
     */
    private boolean isDuplicateWithSms(ContentValues contentValues, SQLiteDatabase targetDb) {
        Long date = contentValues.getAsLong("date");
        if (date == null) {
            Log.d(TAG, "restoreTable(): date is null, skip checking duplication");
            return false;
        }

        if (BnRDuplicateChecker.isDuplicatedChatWithSmsItem(targetDb,
                BnRDuplicateChecker.createSmsItemByChat(contentValues))) {
            Log.d(TAG, "isDuplicatedSmsItem(): duplicated!");
            BnRDuplicateChecker.CandidateItem candidateItem = BnRDuplicateChecker.findClosestSmsItem(date);

            BnRDuplicateChecker.updateDuplicateMsgTimeStamp(targetDb, candidateItem, date);
            BnRDuplicateChecker.removeDuplicateMsgInMap(candidateItem);

            return true;
        }

        return false;
    }

    /**
     * Matches on the RCS ft table first. With carrier server sync, it then compares
     * imdn_message_id with MMS m_id values loaded by loadFileBasedItemToCheckDuplicate.
     */
    private boolean isDuplicateFt(ContentValues contentValues, SQLiteDatabase targetDb) {
        if (BnRDuplicateChecker.isDuplicationRcs(mContext, "ft", contentValues)) return true;

        return mEnableCarrierServerSync && isDuplicateWithMms(contentValues, targetDb);
    }

    private boolean isDuplicateWithMms(ContentValues contentValues, SQLiteDatabase targetDb) {
        String msgId = contentValues.getAsString("imdn_message_id");

        return BnRDuplicateChecker.isDuplicateRcsWithMmsItem(targetDb, msgId);
    }

    /**
     * Picks the im or ft check by table name; any other table name passes as wanted.
     */
    private boolean hasUnWantedValue(String table, Function<String, Integer> getInt, Function<String, String> getString) {
        if (table.equals("im")) {
            return hasUnWantedImValue(getInt, getString);
        }
        else if (table.equals("ft")) {
            return hasUnWantedFtValue(getInt, getString);
        } else {
            return false;
        }
    }

    /**
     * Checks run in order and return at the first rejection: type other than 1 or 2, hidden
     * greater than 0, a non-empty from_address, then an application/vnd.sec.card content type.
     */
    private boolean hasUnWantedImValue(Function<String, Integer> getInt, Function<String, String> getString) {
        Integer type = getInt.apply("type");
        if (type != 1 && type != 2) {
            Log.d(TAG, "Not allowed type=" + type);
            return true; // not supported message
        }

        Integer hidden = getInt.apply("hidden");
        if (hidden != null && hidden > 0) {
            Log.d(TAG, "Hidden chat");
            return true; // hidden message
        }

        String fromAddress = getString.apply("from_address");
        if (!TextUtils.isEmpty(fromAddress)) {
            Log.d(TAG, "Jansky virtual line message");
            return true; // jansky message
        }

        String contentType = getString.apply("content_type");
        if (!TextUtils.isEmpty(contentType) && contentType.startsWith("application/vnd.sec.card")) {
            Log.d(TAG, "Remitment message");
            return true; //Remitment message
        }

        return false;
    }

    /**
     * Accepts only status 3 or 10; null or any other value is logged and rejected.
     */
    private boolean isSupportedFtStatus(Integer status) {
        if (status != null && (status == 3 || status == 10)) {
            return true;
        }

        Log.d(TAG, "Not allowed status=" + status);
        return false;
    }

    /**
     * The status check passes for status 3 or 10, or for a supported reserve. After that come the
     * same hidden and from_address checks used for im rows.
     */
    private boolean hasUnWantedFtValue(Function<String, Integer> getInt, Function<String, String> getString) {
        Integer status = getInt.apply("status");
        if (!isSupportedFtStatus(status) && !isSupportedReserveFt(getInt, getString)) {
            return true;
        }

        Integer hidden = getInt.apply("hidden");
        if (hidden != null && hidden > 0) {
            Log.d(TAG, "Hidden ft");
            return true; // hidden message
        }

        String fromAddress = getString.apply("from_address");
        if (!TextUtils.isEmpty(fromAddress)) {
            Log.d(TAG, "Jansky virtual line message");
            return true; // jansky message
        }

        return false;
    }

    /**
     * Drops keys that the target table does not support, so an insert does not fail on columns
     * from a different schema. Keys are collected first and removed afterwards, because removing
     * them while iterating the key set would modify it during iteration.
     */
    private void filterAvailableColumns(SQLiteDatabase db, String tableName, ContentValues contentValues) {
        if (TextUtils.isEmpty(tableName) || contentValues == null) {
            Log.d(TAG, "filterAvailableColumns(): nothing to filter");
            return;
        }

        ArrayList<String> removed = new ArrayList<>();
        for (String column : contentValues.keySet()) {
            if (!BnRUtils.isColumnSupport(db, tableName, column)) {
                removed.add(column);
            }
        }

        for (String key : removed) {
            contentValues.remove(key);
        }

        Log.d(TAG, "filterAvailableColumns(): " + removed.size() +
                " columns filtered=[" + TextUtils.join(",", removed) + "]");
    }

    /**
     * Moves the backup thumbnail, found by file name, into place with the "thmb_" prefix. The
     * row's thumbnail_path is rewritten only when the path moveFile returns differs from the
     * stored one. A missing path or missing backup file leaves the row unchanged.
     */
    private void restoreFtThumbnail(SQLiteDatabase targetDb, ContentValues contentValues, long id) {
        String thumbNailInfo = contentValues.getAsString("thumbnail_path");
        if (TextUtils.isEmpty(thumbNailInfo)) return;

        File file = getThumbnailBackupFile(thumbNailInfo);
        if (!file.exists()) return;

        String restoredPath = BnRFileUtil.moveFile(file, thumbNailInfo, "thmb_");
        if (!thumbNailInfo.equals(restoredPath)) {
            updateThumbnailPath(targetDb, restoredPath, id);
        }
    }

    /**
     * Only the file name of the stored path is kept, so for example "/x/y/t.jpg" is looked up in
     * mThumbnailPath by the name getFileName returns.
     */
    private File getThumbnailBackupFile(String path) {
        String fileName = BnRFileUtil.getFileName(path);
        return new File(mThumbnailPath + File.separator + fileName);
    }

    private void updateThumbnailPath(SQLiteDatabase db, String path, long id) {
        String whereID = "_id=" + id;
        ContentValues values = new ContentValues();
        values.put("thumbnail_path", path);

        db.update("ft", values, whereID, null);
    }

    /**
     * Same steps as the thumbnail but for file_path with the "ft_" prefix. Rows whose backup file
     * is missing already got status 10 before insert and are left unchanged here.
     */
    private void restoreOriginalFtFile(SQLiteDatabase targetDb, ContentValues contentValues, long id) {
        String fileName = contentValues.getAsString("file_path");
        if (TextUtils.isEmpty(fileName)) return;

        File file = getFtBackupFile(fileName);
        if (!file.exists()) return;

        String restoredPath = BnRFileUtil.moveFile(file, fileName, "ft_");
        if (!fileName.equals(restoredPath)) {
            updateFilePath(targetDb, restoredPath, id);
        }
    }

    private File getFtBackupFile(String path) {
        String fileName = BnRFileUtil.getFileName(path);
        return new File(mPartsPath + File.separator + fileName);
    }

    private void updateFilePath(SQLiteDatabase db, String path, long id) {
        String whereID = "_id=" + id;
        ContentValues values = new ContentValues();
        values.put("file_path", path);

        db.update("ft", values, whereID, null);
    }

    /**
     * Existing SMS items are loaded only with carrier server sync, for isDuplicateWithSms.
     * Existing chat items are always loaded, for the RCS im check.
     */
    private void loadTextBasedItemToCheckDuplicate() {
        if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.clearCandidateItemMap();
            BnRDuplicateChecker.loadExistingSmsItems(mTargetDb, null, true);
        }

        BnRDuplicateChecker.loadExistingChatItems(mTargetDb, true);
    }

    /**
     * MMS m_id values are needed both by carrier-sync ft checks and by the MMS pass, so they are
     * loaded when either applies. Existing ft items are always loaded before restoreFt.
     */
    private void loadFileBasedItemToCheckDuplicate() {
        if (mEnableCarrierServerSync || MessageFeature.isAmPreloaded(mContext)) {
            BnRDuplicateChecker.loadExistingMmsMidItems(mTargetDb);
        }
        BnRDuplicateChecker.loadExistingFtItems(mTargetDb);
    }
}
