/*
 * Copies MMS messages from a backup SQLite database into the device's MMS tables, one pdu row at a
 * time, with each message's addr rows, part rows and plain-text search words. restoreMessage runs
 * initialize, restore and restoreFinished in that order, and initialize must come first because it
 * builds the column sets and the duplicate checker that restore reads. For each source pdu, the
 * old thread id is mapped to a target thread through the shared BnrCache. The cache also records
 * thread pin, mute and classification data for later steps. Attachment files are moved from an
 * app_parts folder beside the backup, and progress advances once per source row.
 */
package com.android.providers.telephony.backup.smartswitch.delta;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;

import com.android.providers.telephony.MmsProvider;
import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.MmsSmsProvider;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.common.MmsDuplicateChecker;
import com.android.providers.telephony.backup.common.ThreadInfo;
import com.android.providers.telephony.backup.exception.RecordSkipException;
import com.android.providers.telephony.backup.utils.BnRFileUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.backup.utils.MmsBnRUtil;
import com.android.providers.telephony.seccommon.MessageFeature;
import com.android.providers.telephony.secutil.SqlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class MmsDeltaRestore extends DeltaRestore {
    /**
     * Shared with other restore steps: holds the old-to-new thread id map, old thread info,
     * IMSI-to-subscription map and the sets of restored, pinned, muted and classified threads that
     * this class fills.
     */
    private final BnrCache mBnrCache;
    private final Context mContext;
    private MmsDuplicateChecker mDuplicateChecker;
    /**
     * Static, so it is shared by every instance and is overwritten by each initialize call; it
     * picks which phone number test isPhoneNumber uses.
     */
    private static boolean mEnableMmsTransactionCustomize4Korea = false;
    private SQLiteOpenHelper mOpenHelper = null;
    private final DeltaRestoreProgress mProgress;
    private final SQLiteDatabase mSrcDb;
    private final String mSourcePath;
    /**
     * The three column sets stay null until initialize runs, so createContentValues, getAddrValues
     * and insertPartAndWords depend on that call having happened first.
     */
    private Set<String> mPduColumns = null;
    private Set<String> mAddrColumns = null;
    private Set<String> mPartColumns = null;
    private int mRestoredCount = 0;

    MmsDeltaRestore(Context context, SQLiteDatabase srcDb, BnrCache bnrCache, DeltaRestoreProgress progress, String path) {
        this.mDuplicateChecker = null;
        this.mContext = context;
        this.mSrcDb = srcDb;
        this.mBnrCache = bnrCache;
        this.mProgress = progress;
        // Attachment files are looked up by file name in the app_parts folder under the given
        // backup path, not at their recorded device path.
        this.mSourcePath = path + File.separator + "app_parts";
    }

    int getMessageCount() {
        // Uses the same selection as restoreMmsItem, so this count matches the number of
        // restoreProgressed(1) calls a full restore makes. It returns 0 when the cursor is null or
        // has no row.
        Cursor cursor = this.mSrcDb.query("pdu", new String[]{"count(*)"}, getPduQuerySelection(), null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    cursor.close();
                    return count;
                }
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return 0;
    }

    private String getPduQuerySelection() {
        // Combines four conditions: message box 1 or 2, m_type not 130 or 135, and rows not marked
        // secret_mode or hidden.
        return SqlUtil.concatSelectionsAnd("msg_box=1 OR msg_box=2", "m_type!=130 AND m_type!=135", "secret_mode!=1", "hidden!=1");
    }

    int restoreMessage() {
        initialize();
        restore();
        restoreFinished();
        return this.mRestoredCount;
    }

    private void initialize() {
        // The open helper and feature flag are set here. getReadableDatabase and
        // getWritableDatabase also create the helper lazily if it is still null.
        this.mOpenHelper = MmsSmsDatabaseHelper.getInstance(this.mContext);
        mEnableMmsTransactionCustomize4Korea = MessageFeature.SEC_TP_TRANSACTION_CUSTOMIZE_KOREA;
        this.mPduColumns = MmsBnRUtil.getRestorePduColumns();
        this.mAddrColumns = new HashSet(Arrays.asList(MmsBnRUtil.ADDR_COLUMNS));
        this.mPartColumns = new HashSet(Arrays.asList(MmsBnRUtil.PART_COLUMNS));
        // The checker reads rows already in the target database, so messages present before the
        // restore are recognised as duplicates and skipped.
        MmsDuplicateChecker mmsDuplicateChecker = new MmsDuplicateChecker(getReadableDatabase());
        this.mDuplicateChecker = mmsDuplicateChecker;
        mmsDuplicateChecker.loadExistingItems();
    }

    private void restore() {
        BnRLogger.printBnRFileLogger("bnr_delta", "MMS", BnRLogger.LoggerMsg.getRestoreStart("com.sec.android.easyMover"));
        // The result replaces mRestoredCount, which restoreMessage returns after restoreFinished
        // logs it.
        this.mRestoredCount = restoreMmsItem(getWritableDatabase());
    }

    private void restoreFinished() {
        BnRLogger.printBnRFileLogger("bnr_delta", "MMS", BnRLogger.LoggerMsg.getRestoreCount(this.mRestoredCount));
    }

    private SQLiteDatabase getReadableDatabase() {
        if (this.mOpenHelper == null) {
            this.mOpenHelper = MmsSmsDatabaseHelper.getInstance(this.mContext);
        }
        return this.mOpenHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        if (this.mOpenHelper == null) {
            this.mOpenHelper = MmsSmsDatabaseHelper.getInstance(this.mContext);
        }
        return this.mOpenHelper.getWritableDatabase();
    }

    private int restoreMmsItem(SQLiteDatabase database) {
        Log.d("TP/MmsDeltaRestore", "restoreMmsItem");
        // All pdu columns are read here; createContentValues later keeps only those in
        // mPduColumns.
        Cursor cursor = this.mSrcDb.query("pdu", null, getPduQuerySelection(), null, null, null, null);
        if (cursor != null) {
            try {
                // An empty or null cursor falls through to the shared close and returns 0.
                if (cursor.getCount() > 0) {
                    int count = 0;
                    int idIndex = cursor.getColumnIndex("_id");
                    while (cursor.moveToNext()) {
                        try {
                            long srcMsgId = cursor.getLong(idIndex);
                            ContentValues pduValues = createContentValues(cursor);
                            // Duplicate checking runs on the source values before any thread
                            // lookup, so a skipped message never creates a thread.
                            if (this.mDuplicateChecker.isDuplicatedItem(pduValues)) {
                                throw new RecordSkipException("Duplicated item");
                            }
                            // The old thread id must be read before the next line overwrites
                            // thread_id, because insertPdu needs the old id to copy thread info
                            // into the cache.
                            long oldThreadId = getThreadIdOfContentValues(pduValues);
                            List<ContentValues> addrValues = getAddrValues(srcMsgId);
                            pduValues.put("thread_id", Long.valueOf(getThreadId(pduValues, addrValues)));
                            Uri pduUri = insertPdu(database, pduValues, oldThreadId);
                            if (pduUri != null) {
                                // count grows once the pdu row is inserted, even if the addr or
                                // part inserts that follow fail, because those methods log their
                                // own errors rather than throw.
                                count++;
                                long newMsgId = ContentUris.parseId(pduUri);
                                insertAddrs(database, newMsgId, addrValues);
                                insertPartAndWords(database, srcMsgId, newMsgId);
                            } else {
                                // Thrown only to reach the generic catch below, which logs it and
                                // continues with the next row.
                                throw new Exception("insertPdu : mms insertion fail");
                            }
                        } catch (RecordSkipException e) {
                            Log.d("TP/MmsDeltaRestore", "skip!! : " + e.getMessage());
                        } catch (Exception e) {
                            Log.e("TP/MmsDeltaRestore", "restoreMmsItem e : " + e);
                        } finally {
                            // Runs for skipped, failed and successful rows alike, so progress
                            // always reaches the total from getMessageCount.
                            this.mProgress.restoreProgressed(1);
                        }
                    }
                    cursor.close();
                    return count;
                }
                Log.i("TP/MmsDeltaRestore", "restoreMmsItem Invalid Cursor");
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        } else {
            Log.i("TP/MmsDeltaRestore", "restoreMmsItem Invalid Cursor");
        }
        if (cursor != null) {
            cursor.close();
        }
        return 0;
    }

    private ContentValues createContentValues(Cursor cursor) {
        ContentValues pduValues = BnRUtils.getContentValuesWithId(cursor, this.mPduColumns);
        // The source _id is dropped so the target table assigns a new id; restoreMmsItem reads the
        // source id from the cursor before this.
        if (pduValues.containsKey("_id")) {
            pduValues.remove("_id");
        }
        pduValues.put("creator", "com.sec.android.easyMover");
        return pduValues;
    }

    private long getThreadIdOfContentValues(ContentValues contentValues) {
        // A missing thread_id gives -1. getThreadId and insertPdu then treat it as having no old
        // thread.
        return contentValues.getAsLong("thread_id") != null ? contentValues.getAsLong("thread_id").longValue() : -1L;
    }

    private List<ContentValues> getAddrValues(long msgId) {
        ArrayList addrs = new ArrayList();
        // Returns an empty list, never null, when the source has no addr rows for the message.
        Cursor cursor = this.mSrcDb.query("addr", null, "msg_id=" + msgId, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        addrs.add(BnRUtils.getContentValuesWithId(cursor, this.mAddrColumns));
                    }
                    cursor.close();
                    return addrs;
                }
                Log.i("TP/MmsDeltaRestore", "getAddrValues Invalid Cursor");
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        } else {
            Log.i("TP/MmsDeltaRestore", "getAddrValues Invalid Cursor");
        }
        if (cursor != null) {
            cursor.close();
        }
        return addrs;
    }

    /**
     * Resolves the target thread: a positive old id found in mThreadIdMap is reused. Otherwise a
     * thread is fetched or created from the recipients and cached. For example, old id 5 mapped to
     * 42 returns 42, while an unmapped 5 creates or finds a thread, stores 5 to the new id and
     * marks it restored.
     */
    private long getThreadId(ContentValues contentValues, List<ContentValues> list) {
        long threadId;
        long oldThreadId = getThreadIdOfContentValues(contentValues);
        if (oldThreadId > 0) {
            threadId = this.mBnrCache.mThreadIdMap.get(oldThreadId, -1L);
        } else {
            threadId = -1;
        }
        if (SqlUtil.isInvalidId(threadId)) {
            threadId = Telephony.Threads.getOrCreateThreadId(this.mContext, getRecipients(contentValues, oldThreadId, list));
            // Entries stored under an old id of 0 or less are never read back by the lookup above,
            // so each such message resolves its thread again.
            this.mBnrCache.mThreadIdMap.put(oldThreadId, threadId);
            this.mBnrCache.mRestoredThreads.add(Long.valueOf(threadId));
        }
        return threadId;
    }

    private Set<String> getRecipients(ContentValues contentValues, long oldThreadId, List<ContentValues> list) {
        // Prefers the address list saved for the old thread; only when none was saved are
        // recipients built from this message's addr rows.
        ThreadInfo threadInfo = this.mBnrCache.mOldThreadTableInfo.get(oldThreadId);
        return threadInfo != null ? threadInfo.getAddressList() : getRecipientsFromAddr(contentValues, list);
    }

    /**
     * Splits addresses by type, keeping type 137 apart from all others. The placeholder token is
     * left out. Sent-type messages, or ones with no type-137 address, use the other addresses. For
     * example, a box-1 message with type 137 "A" and type 151 "B" gives {A}, while the same
     * message in box 2 gives {B}.
     */
    private Set<String> getRecipientsFromAddr(ContentValues contentValues, List<ContentValues> list) {
        ArraySet fromAddresses = new ArraySet();
        ArraySet otherAddresses = new ArraySet();
        list.stream().filter(addr -> {
            return !"insert-address-token".equals(addr.getAsString("address"));
        }).forEach(addr -> {
            Integer addrType = addr.getAsInteger("type");
            if (addrType != null && addrType.intValue() == 137) {
                fromAddresses.add(addr.getAsString("address"));
            } else {
                otherAddresses.add(addr.getAsString("address"));
            }
        });
        ArraySet recipients = new ArraySet();
        if (isSentType(contentValues) || fromAddresses.isEmpty()) {
            recipients.addAll(otherAddresses);
        } else {
            recipients.addAll(fromAddresses);
        }
        return recipients;
    }

    /**
     * True for m_type 134 or any msg_box other than 1; a missing msg_box counts as not sent.
     */
    private boolean isSentType(ContentValues contentValues) {
        Long messageType = contentValues.getAsLong("m_type");
        if (messageType != null && messageType.longValue() == 134) {
            return true;
        }
        Integer messageBox = contentValues.getAsInteger("msg_box");
        return messageBox != null && messageBox.intValue() != 1;
    }

    private Uri insertPdu(SQLiteDatabase database, ContentValues contentValues, long oldThreadId) {
        // The normalised date is written back first, because updateReservedValues compares it with
        // the current time.
        long date = MmsBnRUtil.getDate(contentValues);
        contentValues.put("date", Long.valueOf(date));
        updateReservedValues(contentValues, date);
        updateReadSeenValues(contentValues);
        updateSubject(contentValues);
        updateSubscriptionId(contentValues);
        // Thread info is copied only when the old id is valid. thread_id already holds the new id
        // here, so the cache is keyed by target thread.
        if (SqlUtil.isValidId(oldThreadId)) {
            updateBnrCacheThreadInfo(contentValues, oldThreadId);
        }
        long pduId = insertTable(database, "pdu", null, contentValues);
        // insertTable returns -1 both when insert fails and when it throws, so either case yields
        // null and restoreMmsItem counts the row as failed.
        if (SqlUtil.isInvalidId(pduId)) {
            return null;
        }
        Uri uri = Uri.parse("content://mms/" + pduId);
        Log.d("TP/MmsDeltaRestore", "insertMms : " + uri + " succeeded");
        return uri;
    }

    private void updateReadSeenValues(ContentValues contentValues) {
        Integer messageBox = contentValues.getAsInteger("msg_box");
        // Box 1 messages and ones without msg_box keep their backed-up read and seen flags; every
        // other box is forced to read and seen.
        if (messageBox == null || messageBox.intValue() == 1) {
            return;
        }
        contentValues.put("read", 1);
        contentValues.put("seen", 1);
    }

    private void updateReservedValues(ContentValues contentValues, long date) {
        Integer reserved = contentValues.getAsInteger("reserved");
        // A reserved flag is cleared only when positive and the date is not in the future. For
        // example, reserved 1 with yesterday's date becomes 0, while a date tomorrow keeps 1.
        if (reserved == null || reserved.intValue() <= 0 || date > System.currentTimeMillis()) {
            return;
        }
        contentValues.put("reserved", 0);
    }

    private void updateSubscriptionId(ContentValues contentValues) {
        if (contentValues.containsKey("sim_imsi")) {
            // A null IMSI or one missing from mImsiSubIdMap gives sub_id -1. Rows without a
            // sim_imsi key keep any sub_id they had.
            int subId = Optional.ofNullable(contentValues.getAsString("sim_imsi")).map(this.mBnrCache.mImsiSubIdMap::get).orElse(-1).intValue();
            contentValues.put("sub_id", Integer.valueOf(subId));
        }
    }

    private void updateSubject(ContentValues contentValues) {
        String subject = contentValues.getAsString("sub");
        if (TextUtils.isEmpty(subject)) {
            return;
        }
        // A subject that fails the ISO-8859-1 check is re-encoded from its bytes in the platform
        // default charset and gets sub_cs 106, overriding any stored value.
        if (!MmsProvider.checkCodingScheme(subject, "ISO-8859-1")) {
            contentValues.put("sub", MmsSmsProvider.toIsoString(subject.getBytes()));
            contentValues.put("sub_cs", 106);
            Log.d("TP/MmsDeltaRestore", "Change subject to ISO");
        }
        // An existing sub_cs is kept for ISO-8859-1 subjects; only a missing one is set to 106. An
        // empty subject leaves sub_cs untouched.
        if (contentValues.containsKey("sub_cs")) {
            return;
        }
        contentValues.put("sub_cs", 106);
    }

    private void updateBnrCacheThreadInfo(ContentValues contentValues, long oldThreadId) {
        Long threadId = contentValues.getAsLong("thread_id");
        if (threadId == null) {
            return;
        }
        ThreadInfo threadInfo = this.mBnrCache.mOldThreadTableInfo.get(oldThreadId);
        if (threadInfo == null) {
            return;
        }
        int classification = threadInfo.getClassification();
        int threadPinToTop = threadInfo.getThreadPinToTop();
        int threadMute = threadInfo.getThreadMute();
        // Only positive classifications are recorded, but pin and mute values are stored for every
        // thread that has saved info, including zeros.
        if (classification > 0) {
            this.mBnrCache.mClassificationThreads.add(threadId);
        }
        this.mBnrCache.mPinToTopThreads.put(threadId, Integer.valueOf(threadPinToTop));
        this.mBnrCache.mIsMuteThreads.put(threadId, Integer.valueOf(threadMute));
    }

    /**
     * Each call runs in its own transaction. Exceptions are logged and give -1 instead of
     * propagating, so callers must check the returned id.
     */
    private long insertTable(SQLiteDatabase database, String table, String nullColumnHack, ContentValues contentValues) {
        long rowId = -1;
        try {
            database.beginTransaction();
            rowId = database.insert(table, nullColumnHack, contentValues);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("TP/MmsDeltaRestore", "insert " + table + " failed : ", e);
        } finally {
            database.endTransaction();
        }
        return rowId;
    }

    private void insertAddrs(SQLiteDatabase database, long msgId, List<ContentValues> list) {
        // The list is changed in place: each addr row is re-pointed to the new pdu id before
        // insertion.
        list.stream().forEach(contentValues -> {
            contentValues.put("msg_id", Long.valueOf(msgId));
        });
        // Only addresses that pass the phone number test lose their separators; others such as
        // email addresses are stored unchanged.
        list.stream().filter(addr -> {
            return isPhoneNumber(addr.getAsString("address"));
        }).forEach(addr -> {
            updateAddress(addr);
        });
        insertTable(database, "addr", list);
    }

    private boolean isPhoneNumber(String address) {
        if (mEnableMmsTransactionCustomize4Korea) {
            return MmsSmsProvider.isPhoneNumberEx(address);
        }
        return Telephony.Mms.isPhoneNumber(address);
    }

    private void updateAddress(ContentValues contentValues) {
        contentValues.put("address", PhoneNumberUtils.stripSeparators(contentValues.getAsString("address")));
    }

    /**
     * All rows go in one transaction. The first failed insert throws, so the transaction is not
     * marked successful, no rows from this list are kept and the error is only logged. The pdu row
     * inserted earlier stays.
     */
    private void insertTable(SQLiteDatabase database, String table, List<ContentValues> list) {
        try {
            database.beginTransaction();
            for (ContentValues contentValues : list) {
                long rowId = database.insert(table, null, contentValues);
                if (SqlUtil.isInvalidId(rowId)) {
                    throw new Exception("insert " + table + " failed!");
                }
                Log.d("TP/MmsDeltaRestore", "insert " + table + " : " + rowId + " succeeded");
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("TP/MmsDeltaRestore", "insertTable fail :  " + e);
        } finally {
            database.endTransaction();
        }
    }

    private void insertPartAndWords(SQLiteDatabase database, long srcMsgId, long newMsgId) {
        // Parts are read by the source message id and re-pointed with mid set to the new id before
        // each insert.
        Cursor cursor = this.mSrcDb.query("part", null, "mid=" + srcMsgId, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        ContentValues partValues = BnRUtils.getContentValuesWithId(cursor, this.mPartColumns);
                        partValues.put("mid", Long.valueOf(newMsgId));
                        String dataPath = partValues.getAsString("_data");
                        // Only parts with a file path get their attachment moved; text-only parts
                        // keep an empty _data.
                        if (!TextUtils.isEmpty(dataPath)) {
                            String restoredPath = restoreAttachment(dataPath);
                            // The stored path changes only when the move returns a different path,
                            // for example when a file already sits at the target name.
                            if (!dataPath.equals(restoredPath)) {
                                partValues.put("_data", restoredPath);
                            }
                        }
                        long partId = insertTable(database, "part", null, partValues);
                        // Words rows are added only for plain-text parts whose insert succeeded,
                        // keyed by the new part id.
                        if (SqlUtil.isValidId(partId) && MmsBnRUtil.isPlainText(partValues)) {
                            insertWordsTable(database, partValues, partId);
                        }
                    }
                    cursor.close();
                    return;
                }
                Log.i("TP/MmsDeltaRestore", "Part Invalid Cursor");
            } catch (Throwable th) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
        } else {
            Log.i("TP/MmsDeltaRestore", "Part Invalid Cursor");
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private String restoreAttachment(String path) {
        File file = new File(this.mSourcePath + File.separator + BnRFileUtil.getFileName(path));
        if (file.exists()) {
            // The file is moved to the part's recorded path with the PART_ prefix for any renamed
            // name. The returned path is what gets stored in _data.
            String moveFile = BnRFileUtil.moveFile(file, path, "PART_");
            if (!TextUtils.isEmpty(path) && !path.equals(moveFile)) {
                Log.d("TP/MmsDeltaRestore", "mms attachment exist, do rename");
            }
            return moveFile;
        }
        Log.d("TP/MmsDeltaRestore", "restoreAttachment : srcFile not exist");
        // If the backup has no such file, the original path is kept, so the part row still points
        // to the recorded location.
        return path;
    }

    private void insertWordsTable(SQLiteDatabase database, ContentValues contentValues, long partId) {
        ContentValues wordsValues = new ContentValues();
        // MMS part rows in the words table use ids offset by 2^33
        wordsValues.put("_id", Long.valueOf(8589934592L + partId));
        wordsValues.put("index_text", contentValues.getAsString("text"));
        wordsValues.put("source_id", Long.valueOf(partId));
        // table_to_use 2 and source_id tie this search row to the part id; index_text is the null
        // column hack, so the insert still goes ahead if the text is null.
        wordsValues.put("table_to_use", 2);
        insertTable(database, "words", "index_text", wordsValues);
    }
}
