package com.android.providers.telephony.backup.smartswitch.delta;

import android.annotation.NonNull;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;
import android.util.ArraySet;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.MmsSmsProvider;
import com.android.providers.telephony.backup.common.BnRDuplicateChecker;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.BnrCache;
import com.android.providers.telephony.backup.common.ThreadInfo;
import com.android.providers.telephony.backup.exception.RecordSkipException;
import com.android.providers.telephony.backup.utils.AddressUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.secutil.SqlUtil;
import com.samsung.android.feature.SemCarrierFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

public class SmsDeltaRestore extends DeltaRestore {
    private static boolean mEnableCarrierServerSync;
    private final BnrCache mBnrCache;
    private final Context mContext;
    private boolean mEnableSmsServerTime;
    private int mRestoredCount;
    private Set<String> mRestoreColumns;
    private SQLiteOpenHelper mOpenHelper;
    private final DeltaRestoreProgress mProgress;
    private final SQLiteDatabase mSrcDb;

    SmsDeltaRestore(Context context, @NonNull SQLiteDatabase mmsSmsDb, @NonNull BnrCache bnrCache, @NonNull DeltaRestoreProgress progress) {
        this.mOpenHelper = null;
        this.mEnableSmsServerTime = false;
        this.mRestoreColumns = null;
        this.mRestoredCount = 0;
        this.mContext = context;
        this.mSrcDb = mmsSmsDb;
        this.mBnrCache = bnrCache;
        this.mProgress = progress;
    }

    int getMessageCount() {
        int count = 0;
        Cursor cursor = this.mSrcDb.query("sms", new String[]{"count(*)"}, SqlUtil.concatSelectionsOr(new String[]{getSmsQuerySelection(), getGroupSmsQuerySelection()}), null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
        }
        return count;
    }

    @NonNull
    private String getSmsQuerySelection() {
        return SqlUtil.concatSelectionsAnd(new String[]{"(type=1 OR type=2) AND hidden=0", "address NOT LIKE '#CMAS#%' AND address NOT LIKE '#Emergency Alert#%'", "group_id IS NULL OR group_id=0"});
    }

    int restoreMessage() {
        initialize();
        restore();
        restoreFinished();
        return this.mRestoredCount;
    }

    private void initialize() {
        this.mOpenHelper = MmsSmsDatabaseHelper.getInstance(this.mContext);
        mEnableCarrierServerSync = BnRUtils.getEnableCarrierServerSync();
        this.mEnableSmsServerTime = getEnableSmsServerTime();
        loadColumns();
        BnRDuplicateChecker.initDuplicateChecker(this.mEnableSmsServerTime, mEnableCarrierServerSync);
        SQLiteDatabase destDb = getReadableDatabase();
        if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.loadExistingSmsItems(destDb, null, false);
            BnRDuplicateChecker.loadExistingChatItems(destDb, false);
        } else {
            BnRDuplicateChecker.loadExistingSmsItems(destDb, null, true);
        }
    }

    private boolean getEnableSmsServerTime() {
        String rawSavedTime = SemCarrierFeature.getInstance().getString(0, "CarrierFeature_Message_DisplaySmsTimeAs", "", false);
        if (BnRUtils.isPhoneAndServerTime(rawSavedTime, false)) {
            return false;
        }
        return BnRUtils.isServerTime(rawSavedTime, false);
    }

    private void restore() {
        BnRLogger.printBnRFileLogger("bnr_delta", "SMS", BnRLogger.LoggerMsg.getRestoreStart("com.sec.android.easyMover"));
        SQLiteDatabase destDb = getWritableDatabase();
        this.mRestoredCount = restoreSmsItem(destDb);
        this.mRestoredCount += restoreGroupSmsItem(destDb);
        Log.d("TP/SmsDeltaRestore", "restored cnt : " + this.mRestoredCount);
    }

    private void restoreFinished() {
        BnRLogger.printBnRFileLogger("bnr_delta", "SMS", BnRLogger.LoggerMsg.getRestoreCount(this.mRestoredCount));
    }

    private SQLiteDatabase getReadableDatabase() {
        if (this.mOpenHelper == null) {
            this.mOpenHelper = MmsSmsDatabaseHelper.getInstance(this.mContext);
        }
        return this.mOpenHelper.getReadableDatabase();
    }

    private void loadColumns() {
        if (this.mRestoreColumns == null) {
            this.mRestoreColumns = new ArraySet();
            this.mRestoreColumns.addAll(MmsSmsProvider.SMS_COLUMNS);
            this.mRestoreColumns.add("seen");
            this.mRestoreColumns.add("group_type");
            this.mRestoreColumns.add("group_id");
            this.mRestoreColumns.add("hidden");
            this.mRestoreColumns.add("announcements_subtype");
            this.mRestoreColumns.add("pin_to_top");
            this.mRestoreColumns.add("re_original_body");
            this.mRestoreColumns.add("re_body");
            this.mRestoreColumns.add("re_original_key");
            this.mRestoreColumns.add("re_recipient_address");
            this.mRestoreColumns.add("re_content_uri");
            this.mRestoreColumns.add("re_content_type");
            this.mRestoreColumns.add("re_file_name");
            this.mRestoreColumns.add("re_type");
            this.mRestoreColumns.add("re_count_info");
            this.mRestoreColumns.remove("safe_message");
        }
    }

    private SQLiteDatabase getWritableDatabase() {
        if (this.mOpenHelper == null) {
            this.mOpenHelper = MmsSmsDatabaseHelper.getInstance(this.mContext);
        }
        return this.mOpenHelper.getWritableDatabase();
    }

    private int restoreSmsItem(@NonNull SQLiteDatabase destDb) {
        Log.d("TP/SmsDeltaRestore", "restoreSmsItem");
        int restoredCount = 0;
        Cursor cursor = this.mSrcDb.query("sms", null, getSmsQuerySelection(), null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        try {
                            ContentValues contentValues = createContentValues(cursor);
                            long backedUpThreadId = getThreadIdOfContentValues(contentValues);
                            contentValues.put("thread_id", Long.valueOf(getThreadId(contentValues, new HashSet(Collections.singletonList(contentValues.getAsString("address"))))));
                            if (insert(destDb, contentValues, backedUpThreadId) == null) {
                                throw new Exception("insertion fail");
                            }
                            restoredCount++;
                            this.mProgress.restoreProgressed(0);
                        } catch (RecordSkipException recordSkipException) {
                            Log.d("TP/SmsDeltaRestore", "skip!! : " + recordSkipException.getMessage());
                            this.mProgress.restoreProgressed(0);
                        } catch (Exception e) {
                            Log.e("TP/SmsDeltaRestore", "restoreSmsItem e : " + e);
                            this.mProgress.restoreProgressed(0);
                        } catch (Throwable th) {
                            this.mProgress.restoreProgressed(0);
                            throw th;
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    return restoredCount;
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
        }
        Log.i("TP/SmsDeltaRestore", "restoreSmsItem Invalid Cursor");
        if (cursor != null) {
            cursor.close();
        }
        return 0;
    }

    private int restoreGroupSmsItem(@NonNull SQLiteDatabase destDb) {
        Log.d("TP/SmsDeltaRestore", "restoreGroupSmsItem");
        int restoredCount = 0;
        Iterator it = getGroupIdsOfSrcDb().iterator();
        while (it.hasNext()) {
            long groupId = ((Long) it.next()).longValue();
            Cursor cursor = this.mSrcDb.query("sms", null, "group_id IN (?)", new String[]{Long.toString(groupId)}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        long newGroupId = -1;
                        if (cursor.moveToFirst()) {
                            newGroupId = insertRepresentGroupSms(destDb, cursor);
                            if (SqlUtil.isValidId(newGroupId)) {
                                restoredCount++;
                                ContentValues values = new ContentValues(1);
                                values.put("group_id", Long.valueOf(newGroupId));
                                destDb.update("sms", values, "_id=" + newGroupId, null);
                            }
                        }
                        while (cursor.moveToNext()) {
                            if (insertHiddenGroupSms(destDb, cursor, newGroupId) != null) {
                                restoredCount++;
                            }
                        }
                    } else {
                        Log.i("TP/SmsDeltaRestore", "restoreGroupSmsItem Invalid Cursor");
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Throwable th) {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (Throwable closeError) {
                            th.addSuppressed(closeError);
                        }
                    }
                    throw th;
                }
            } else {
                Log.i("TP/SmsDeltaRestore", "restoreGroupSmsItem Invalid Cursor");
            }
        }
        return restoredCount;
    }

    @NonNull
    private ContentValues createContentValues(@NonNull Cursor cursor) {
        ContentValues values = BnRUtils.getContentValuesWithId(cursor, this.mRestoreColumns);
        if (values.containsKey("_id")) {
            values.remove("_id");
        }
        values.put("creator", "com.sec.android.easyMover");
        if (AddressUtil.isNeedUpdateUnknownAddress(values.getAsString("address"))) {
            values.put("address", AddressUtil.getUnknownAddress());
        }
        return values;
    }

    private Set<String> getRecipients(@NonNull ContentValues contentValues) {
        long oldThreadId = getThreadIdOfContentValues(contentValues);
        ThreadInfo lookForBackedUpThreadTable = this.mBnrCache.mOldThreadTableInfo.get(oldThreadId);
        if (lookForBackedUpThreadTable != null) {
            return lookForBackedUpThreadTable.getAddressList();
        }
        return new HashSet(Collections.singletonList(contentValues.getAsString("address")));
    }

    private boolean updateUnknownAddressOfRecipients(@NonNull Set<String> addresses) {
        boolean updated = false;
        Iterator<String> iter = addresses.iterator();
        while (iter.hasNext()) {
            String address = iter.next();
            if (AddressUtil.isNeedUpdateUnknownAddress(address)) {
                iter.remove();
                addresses.add(AddressUtil.getUnknownAddress());
                updated = true;
            }
        }
        return updated;
    }

    private long getThreadIdOfContentValues(@NonNull ContentValues contentValues) {
        return contentValues.getAsLong("thread_id") != null ? contentValues.getAsLong("thread_id").longValue() : -1;
    }

    private long getThreadId(@NonNull ContentValues contentValues, @NonNull Set<String> recipients) {
        long backedUpThreadId = getThreadIdOfContentValues(contentValues);
        long restoredThreadId = this.mBnrCache.mThreadIdMap.get(backedUpThreadId);
        if (SqlUtil.isInvalidId(restoredThreadId)) {
            restoredThreadId = Telephony.Threads.getOrCreateThreadId(this.mContext, recipients);
            this.mBnrCache.mThreadIdMap.put(backedUpThreadId, restoredThreadId);
            this.mBnrCache.mRestoredThreads.add(Long.valueOf(restoredThreadId));
        }
        return restoredThreadId;
    }

    private long getThreadId(@NonNull ContentValues contentValues) {
        long backedUpThreadId = getThreadIdOfContentValues(contentValues);
        long restoredThreadId = this.mBnrCache.mThreadIdMap.get(backedUpThreadId);
        if (SqlUtil.isInvalidId(restoredThreadId)) {
            Set<String> recipients = getRecipients(contentValues);
            updateUnknownAddressOfRecipients(recipients);
            restoredThreadId = Telephony.Threads.getOrCreateThreadId(this.mContext, recipients);
            this.mBnrCache.mThreadIdMap.put(backedUpThreadId, restoredThreadId);
            this.mBnrCache.mRestoredThreads.add(Long.valueOf(restoredThreadId));
        }
        return restoredThreadId;
    }

    @NonNull
    private ArrayList<Long> getGroupIdsOfSrcDb() {
        ArrayList<Long> groupIds = new ArrayList();
        Cursor cursor = this.mSrcDb.query("sms", new String[]{"DISTINCT group_id"}, getGroupSmsQuerySelection(), null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        groupIds.add(Long.valueOf(cursor.getLong(0)));
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    return groupIds;
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                }
                throw th;
            }
        }
        Log.i("TP/SmsDeltaRestore", "getGroupIds Invalid Cursor");
        if (cursor != null) {
            cursor.close();
        }
        return groupIds;
    }

    private long insertRepresentGroupSms(@NonNull SQLiteDatabase destDb, @NonNull Cursor cursor) {
        try {
            ContentValues values = createContentValues(cursor);
            long backedUpThreadId = getThreadIdOfContentValues(values);
            values.put("thread_id", Long.valueOf(getThreadId(values)));
            values.remove("group_id");
            values.remove("hidden");
            Uri uri = insert(destDb, values, backedUpThreadId);
            if (uri != null) {
                long messageId = Long.parseLong(uri.getLastPathSegment());
                this.mProgress.restoreProgressed(0);
                return messageId;
            }
            throw new Exception("representGroupSms fail");
        } catch (RecordSkipException recordSkipException) {
            Log.d("TP/SmsDeltaRestore", "representGroupSms skip!! : " + recordSkipException.getMessage());
        } catch (Exception e) {
            Log.e("TP/SmsDeltaRestore", "representGroupSms e : " + e);
        } catch (Throwable th) {
            this.mProgress.restoreProgressed(0);
            throw th;
        }
        this.mProgress.restoreProgressed(0);
        return -1;
    }

    private Uri insertHiddenGroupSms(@NonNull SQLiteDatabase destDb, @NonNull Cursor cursor, long representGroupSmsId) {
        try {
            ContentValues values = createContentValues(cursor);
            long backedUpThreadId = getThreadIdOfContentValues(values);
            values.put("thread_id", Long.valueOf(getThreadId(values)));
            if (SqlUtil.isValidId(representGroupSmsId)) {
                values.put("group_id", Long.valueOf(representGroupSmsId));
                values.put("hidden", Integer.valueOf(1));
            } else {
                values.remove("group_id");
                values.remove("group_type");
                values.remove("hidden");
            }
            Uri uri = insert(destDb, values, backedUpThreadId);
            this.mProgress.restoreProgressed(0);
            return uri;
        } catch (RecordSkipException recordSkipException) {
            Log.d("TP/SmsDeltaRestore", "hiddenGroupSms skip!! : " + recordSkipException.getMessage());
        } catch (Exception e) {
            Log.e("TP/SmsDeltaRestore", "hiddenGroupSms e : " + e);
        } catch (Throwable th) {
            this.mProgress.restoreProgressed(0);
            throw th;
        }
        this.mProgress.restoreProgressed(0);
        return null;
    }

    private Uri insert(@NonNull SQLiteDatabase destDb, @NonNull ContentValues values, long backedUpThreadId) throws RecordSkipException {
        Long dateValue = values.getAsLong("date");
        if (dateValue == null) {
            dateValue = Long.valueOf(System.currentTimeMillis());
            values.put("date", dateValue);
        }
        updateReadSeenValues(values);
        updateReservedValues(values, dateValue.longValue());
        updateSubscriptionId(values);
        if (SqlUtil.isValidId(backedUpThreadId)) {
            updateBnrCacheThreadInfo(values, backedUpThreadId);
        }
        if (!isDuplicated(destDb, values)) {
            long messageId = insertSmsTable(destDb, values);
            if (SqlUtil.isInvalidId(messageId)) {
                return null;
            }
            insertWordsTable(destDb, values, messageId);
            Uri uri = Uri.parse("content://sms/" + messageId);
            Log.d("TP/SmsDeltaRestore", "insert: " + uri + " succeeded");
            return uri;
        } else if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.CandidateItem candidateItem = BnRDuplicateChecker.findClosestItem(dateValue.longValue());
            BnRDuplicateChecker.updateDuplicateMsgTimeStamp(destDb, candidateItem, dateValue.longValue());
            BnRDuplicateChecker.removeDuplicateMsgInMap(candidateItem);
            throw new RecordSkipException("Duplicated item with " + candidateItem.getCandidateType());
        } else {
            throw new RecordSkipException("Duplicated item");
        }
    }

    private void updateReadSeenValues(@NonNull ContentValues values) {
        int type = values.getAsInteger("type") != null ? values.getAsInteger("type").intValue() : 0;
        if (type == 1) {
            Integer readValue = values.getAsInteger("read");
            if (!(readValue == null || readValue.intValue() == 0 || values.containsKey("seen"))) {
                values.put("seen", Integer.valueOf(1));
            }
        } else {
            values.put("read", Integer.valueOf(1));
            values.put("seen", Integer.valueOf(1));
        }
    }

    private void updateReservedValues(@NonNull ContentValues values, long dateValue) {
        Integer reservedValue = values.getAsInteger("reserved");
        if (reservedValue != null && reservedValue.intValue() > 0 && dateValue <= System.currentTimeMillis()) {
            values.put("reserved", Integer.valueOf(0));
        }
    }

    private void updateSubscriptionId(ContentValues values) {
        if (values.containsKey("sim_imsi")) {
            values.put("sub_id", Integer.valueOf(Optional.ofNullable(values.getAsString("sim_imsi")).map(this.mBnrCache.mImsiSubIdMap::get).orElse(Integer.valueOf(-1)).intValue()));
        }
    }

    private void updateBnrCacheThreadInfo(@NonNull ContentValues values, long backedUpThreadId) {
        Long threadIdValue = values.getAsLong("thread_id");
        if (threadIdValue == null) {
            return;
        }
        ThreadInfo lookForBackedUpThreadTable = this.mBnrCache.mOldThreadTableInfo.get(backedUpThreadId);
        if (lookForBackedUpThreadTable != null) {
            int classificationValue = lookForBackedUpThreadTable.getClassification();
            Integer announcementValue = values.getAsInteger("announcements_subtype");
            int isPinToTop = lookForBackedUpThreadTable.getThreadPinToTop();
            int isMute = lookForBackedUpThreadTable.getThreadMute();
            if (classificationValue > 0 || (announcementValue != null && announcementValue.intValue() > 0)) {
                this.mBnrCache.mClassificationThreads.add(threadIdValue);
            }
            this.mBnrCache.mPinToTopThreads.put(threadIdValue, isPinToTop);
            this.mBnrCache.mIsMuteThreads.put(threadIdValue, isMute);
        }
    }

    private boolean isDuplicated(SQLiteDatabase destDb, ContentValues values) {
        if (mEnableCarrierServerSync) {
            BnRDuplicateChecker.clearCandidateItemMap();
        }
        BnRDuplicateChecker.SmsItemDescription smsItem = new BnRDuplicateChecker.SmsItemDescription(values);
        boolean result = BnRDuplicateChecker.isDuplicatedSmsItem(destDb, smsItem);
        if (!mEnableCarrierServerSync || !BnRDuplicateChecker.isDuplicatedSmsWithChatItem(destDb, smsItem)) {
            return result;
        }
        return true;
    }

    private long insertSmsTable(@NonNull SQLiteDatabase database, @NonNull ContentValues values) {
        long messageId = -1;
        try {
            database.beginTransaction();
            messageId = database.insert("sms", "body", values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("TP/SmsDeltaRestore", "insertSmsTable error", e);
        } finally {
            database.endTransaction();
        }
        return messageId;
    }

    private void insertWordsTable(@NonNull SQLiteDatabase database, @NonNull ContentValues values, long messageId) {
        ContentValues wordValues = new ContentValues();
        wordValues.put("_id", Long.valueOf(messageId));
        wordValues.put("index_text", values.getAsString("body"));
        wordValues.put("source_id", Long.valueOf(messageId));
        wordValues.put("table_to_use", Integer.valueOf(1));
        try {
            database.beginTransaction();
            database.insert("words", "index_text", wordValues);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("TP/SmsDeltaRestore", "insertWordsTable error", e);
        } finally {
            database.endTransaction();
        }
    }

    @NonNull
    private String getGroupSmsQuerySelection() {
        return "type=2 AND group_id IS NOT NULL  AND group_type=2";
    }
}
