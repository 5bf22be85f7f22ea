/*
 * Finds whether a message being restored into the sms, im, ft or pdu tables already exists there.
 * Each load method scans a table once and files local row ids in static maps keyed by an
 * item-description hash. Each is-duplicated method looks up the incoming item's bucket and
 * re-reads every listed row to compare fields exactly, since unequal rows can share a hash. The
 * flags set by initDuplicateChecker change how SMS items hash and compare, so set them before
 * loading, and run each load before its checks. Under carrier server sync, matches also become
 * date-keyed candidates and session-id remaps for the caller.
 */
package com.android.providers.telephony.backup.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.providers.telephony.MmsSmsDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

public class BnRDuplicateChecker {
    /**
     * Held only while loadExistingSmsItems decides whether to rebuild mSmsItemsMap and resets it.
     * The table scan that fills the map runs after the lock is released.
     */
    private static final Object sLoadSmsSyncObject = new Object();

    /**
     * Held only while loadExistingChatItems decides whether to rebuild mChatItemsMap and resets
     * it. The scan of the im table runs outside this lock.
     */
    private static final Object sLoadChatSyncObject = new Object();

    /**
     * Buckets sms row ids by SmsItemDescription hash. loadExistingSmsItems fills it and
     * removeDuplicateMsgInMap trims it. Null means not loaded, so the next load runs even without
     * force.
     */
    private static Map<Integer, List<Long>> mSmsItemsMap;

    /**
     * Buckets im row ids by the SmsItemDescription hash of their type and body, so an incoming SMS
     * can be matched against chat rows. It is built only when carrier server sync is on during the
     * chat load, and the date is then left out of the hash.
     */
    private static Map<Integer, List<Long>> mChat4SmsItemsMap;

    /**
     * Buckets im row ids by ChatItemDescription hash. It stays null until loadExistingChatItems
     * runs.
     */
    private static Map<Integer, List<Long>> mChatItemsMap;

    /**
     * Buckets ft row ids by FtItemDescription hash. loadExistingFtItems fills it.
     */
    private static Map<Integer, List<Long>> mFtItemsMap;

    /**
     * Maps an incoming im item's (session id, thread id) to the (session id, thread id) of the
     * existing row it duplicated. checkChatDuplication records an entry only when session update
     * is supported, and the first mapping for a key is kept.
     */
    private static Map<Pair<String, Long>, Pair<String, Long>> sImSessionIdThreadIdMap = new HashMap();

    /**
     * Same remapping as sImSessionIdThreadIdMap, filled by checkFtDuplication from the
     * chat_session_id column of ft rows.
     */
    private static Map<Pair<String, Long>, Pair<String, Long>> sFtSessionIdThreadIdMap = new HashMap();

    /**
     * Records, per im row id, the two bucket keys the row was filed under. This lets a matched row
     * be taken out of both mChatItemsMap and mChat4SmsItemsMap.
     */
    private static Map<Long, ChatItemInfo> mChatItemInfoMap;

    /**
     * Holds carrier-sync matches from the sms and chat-for-SMS checks, keyed by the existing row's
     * date; a later match with the same date replaces the earlier one. Create it with
     * clearCandidateItemMap before those checks, or the put throws and the check reports no match.
     */
    private static TreeMap<Long, CandidateItem> mCandidateItemMap;

    /**
     * Holds matches found by isDuplicatedChatWithSmsItem, kept apart from mCandidateItemMap and
     * searched by findClosestSmsItem. Create it with clearCandidateSmsItemMap before those checks.
     */
    private static TreeMap<Long, CandidateItem> mCandidateSmsItemMap;

    /**
     * When set without carrier sync, SMS dates are compared without their last three digits. Only
     * the two-argument initDuplicateChecker changes it.
     */
    private static boolean mEnableSmsServerTime;

    /**
     * When set, SMS matching ignores dates and records every match as a candidate instead of
     * stopping at the first. It also turns on session-id remapping for im and ft.
     */
    private static boolean mEnableCarrierServerSync;

    /**
     * Buckets pdu row ids by the hash of their m_id.
     */
    private static Map<Integer, List<Long>> mMmsMidItemsMap;

    /**
     * Buckets ft row ids by the hash of their imdn_message_id. Rows without one are left out.
     */
    private static Map<Integer, List<Long>> mFtImdnIdMap;

    private static final String[] DUPLICATION_SMS_CHECK_PROJECTION = new String[] { "_id", "date", "type", "body", "address" };

    private static final String[] DUPLICATION_CHAT4SMS_CHECK_PROJECTION = new String[] { "_id", "date", "type", "body", "address" };

    /**
     * checkChatDuplication reads session_id from the same row through this projection. Body and
     * address feed the chat-for-SMS buckets during loading.
     */
    private static final String[] DUPLICATION_CHAT_CHECK_PROJECTION = new String[] { "_id", "imdn_message_id", "rcsdb_id", "date", "thread_id", "type", "body", "address", "session_id" };

    private static final String[] DUPLICATION_FT_CHECK_PROJECTION = new String[] { "_id", "rcsdb_id", "date", "thread_id", "type", "imdn_message_id", "chat_session_id" };

    private static final String[] DUPLICATION_CHECK_IMDN_PROJECTION = new String[] { "_id", "imdn_message_id" };

    private static final String[] DUPLICATION_MID_CHECK_PROJECTION = new String[] { "_id", "m_id" };

    /**
     * Creates the map on first use, otherwise empties it in place, under the class lock.
     */
    public static synchronized void clearCandidateItemMap() {
        if (mCandidateItemMap == null) {
            mCandidateItemMap = new TreeMap();
        } else {
            mCandidateItemMap.clear();
        }
    }

    /**
     * Same as clearCandidateItemMap, for the map searched by findClosestSmsItem.
     */
    public static synchronized void clearCandidateSmsItemMap() {
        if (mCandidateSmsItemMap == null) {
            mCandidateSmsItemMap = new TreeMap();
        } else {
            mCandidateSmsItemMap.clear();
        }
    }

    /**
     * Both flags are read when SmsItemDescription objects are built and again when rows are
     * compared. Call this before loading and keep the flags unchanged until checking ends, or rows
     * and incoming items hashed under different settings land in different buckets.
     */
    public static void initDuplicateChecker(boolean isEnableSmsServerTime, boolean isEnableCarrierServerSync) {
        mEnableSmsServerTime = isEnableSmsServerTime;
        mEnableCarrierServerSync = isEnableCarrierServerSync;
    }

    /**
     * Leaves mEnableSmsServerTime at its previous value.
     */
    public static void initDuplicateChecker(boolean isEnableCarrierServerSync) {
        mEnableCarrierServerSync = isEnableCarrierServerSync;
    }

    /**
     * Reports the carrier sync flag, which gates the session-id remapping in the chat and
     * file-transfer checks.
     */
    public static boolean isSupportOgcSessionUpdate() {
        return mEnableCarrierServerSync;
    }

    /**
     * With force false, an existing map is kept and nothing is queried. With force true, or when
     * never loaded, the map is emptied and refilled from sms rows matching selection; a null
     * selection takes every row. A null database returns before touching the map, which may then
     * still be null.
     */
    public static void loadExistingSmsItems(SQLiteDatabase db, String selection, boolean force) {
        if (db == null) {
            Log.i("TP/BnRDuplicateChecker", "loadExistingSmsItems(): failed!");
            return;
        }
        synchronized (sLoadSmsSyncObject) {
            if (force || mSmsItemsMap == null) {
                if (mSmsItemsMap == null) {
                    mSmsItemsMap = new HashMap();
                } else {
                    mSmsItemsMap.clear();
                }
            } else {
                Log.d("TP/BnRDuplicateChecker", "forceLoad = " + force + " and already loaded Sms Items");
                return;
            }
        }
        // Any failure during the scan is only logged, leaving the buckets partly filled.
        try (Cursor c = db.query("sms", DUPLICATION_SMS_CHECK_PROJECTION, selection, null, null, null, null)) {
            while (c.moveToNext()) {
                loadExistingSmsItem(Long.valueOf(c
                        .getLong(c.getColumnIndex("_id"))), c
                        .getString(c.getColumnIndex("date")), c
                        .getString(c.getColumnIndex("type")), c
                        .getString(c.getColumnIndex("body")), c
                        .getString(c.getColumnIndex("address")));
            }
        } catch (Exception e) {
            Log.i("TP/BnRDuplicateChecker", "loadExistingSmsItems(): failed!");
        }
    }

    /**
     * The stored date goes through SmsItemDescription, so server-time trimming and carrier-sync
     * hashing apply to rows exactly as to incoming items, keeping both in the same bucket. Row ids
     * with the same hash share one list.
     */
    private static void loadExistingSmsItem(Long localId, String timestamp, String type, String body, String address) {
        SmsItemDescription smsItem = new SmsItemDescription(timestamp, type, body, address);
        if (!mSmsItemsMap.containsKey(Integer.valueOf(smsItem.hashCode())))
            mSmsItemsMap.put(Integer.valueOf(smsItem.hashCode()), new ArrayList());
        ((List<Long>)mSmsItemsMap.get(Integer.valueOf(smsItem.hashCode()))).add(localId);
    }

    /**
     * Requires loadExistingSmsItems first. Without carrier sync, the first exact match ends the
     * search. With carrier sync, every row in the bucket is checked so each match is added to
     * mCandidateItemMap, and the result is true if any matched.
     */
    public static boolean isDuplicatedSmsItem(SQLiteDatabase rcsDb, BnRDuplicateChecker.SmsItemDescription smsItem) {
        boolean ret = false;
        if (mSmsItemsMap.containsKey(Integer.valueOf(smsItem.hashCode())))
            for (Long existingLocalId : mSmsItemsMap.get(Integer.valueOf(smsItem.hashCode()))) {
                if (checkSmsDuplication(rcsDb, existingLocalId, smsItem)) {
                    if (!mEnableCarrierServerSync)
                        return true;
                    ret = true;
                }
            }
        return ret;
    }

    /**
     * Checks an item built from a chat message against the sms buckets. The loop is the same as in
     * isDuplicatedSmsItem, but matches go to mCandidateSmsItemMap.
     */
    public static boolean isDuplicatedChatWithSmsItem(SQLiteDatabase rcsDb, BnRDuplicateChecker.SmsItemDescription mmsItem) {
        boolean ret = false;
        if (mSmsItemsMap.containsKey(Integer.valueOf(mmsItem.hashCode())))
            for (Long existingLocalId : mSmsItemsMap.get(Integer.valueOf(mmsItem.hashCode()))) {
                if (checkSmsDuplication(rcsDb, existingLocalId, mmsItem, "chat")) {
                    if (!mEnableCarrierServerSync)
                        return true;
                    ret = true;
                }
            }
        return ret;
    }

    private static boolean checkSmsDuplication(SQLiteDatabase rcsDb, Long existingLocalId, BnRDuplicateChecker.SmsItemDescription newSmsItem) {
        return checkSmsDuplication(rcsDb, existingLocalId, newSmsItem, "sms");
    }

    /**
     * Re-reads the existing sms row and compares it field by field with the new item; it always
     * queries sms, whatever table says. table only picks the candidate map: sms goes to
     * mCandidateItemMap, anything else to mCandidateSmsItemMap.
     */
    private static boolean checkSmsDuplication(SQLiteDatabase rcsDb, Long existingLocalId, BnRDuplicateChecker.SmsItemDescription newSmsItem, String table) {
        try {
            Long date;
            Cursor c = rcsDb.query("sms", DUPLICATION_SMS_CHECK_PROJECTION, "_id=" + existingLocalId, null, null, null, null);
            if (c == null)
                return false;
            Throwable throwable = null;
            try {
                if (c.getCount() == 0)
                    return false;
                c.moveToFirst();
                String timestamp = c.getString(c.getColumnIndex("date"));
                // The date is parsed before any trimming, so the candidate key is the full stored
                // date. A null or non-numeric date throws here and the outer catch returns false.
                date = Long.valueOf(Long.valueOf(timestamp).longValue());
                // Trims the stored date the same way SmsItemDescription trims the new one, so both
                // sides compare alike. For example, 1234 becomes 1 and 123 becomes 0.
                if (mEnableSmsServerTime && !mEnableCarrierServerSync)
                    if (timestamp != null && timestamp.length() > 3) {
                        timestamp = timestamp.substring(0, timestamp.length() - 3);
                    } else {
                        timestamp = "0";
                    }
                String type = c.getString(c.getColumnIndex("type"));
                String body = c.getString(c.getColumnIndex("body"));
                String address = c.getString(c.getColumnIndex("address"));
                // Under carrier sync the date is not compared, matching the hash that leaves it
                // out; the caller later picks among the matches by time.
                if (!mEnableCarrierServerSync && ((timestamp == null && newSmsItem.mDate != null) || (timestamp != null && !timestamp.equals(newSmsItem.mDate))))
                    return false;
                // Null on both sides counts as equal; null on only one side is a mismatch. The
                // body check below follows the same rule.
                if ((type == null && newSmsItem.mType != null) || (type != null && !type
                        .equals(newSmsItem.mType)))
                    return false;
                if ((body == null && newSmsItem.mBody != null) || (body != null && !body
                        .equals(newSmsItem.mBody)))
                    return false;
                // Addresses match if both are empty, identical as text, or equal as phone numbers
                // under PhoneNumberUtils.compare.
                if (!isSameAddress(address, newSmsItem.mAddress))
                    return false;
            } catch (Throwable th) {
                throwable = th;
                throw th;
            } finally {
                if (c != null) {
                    if (throwable != null) {
                        try {
                            c.close();
                        } catch (Throwable closeError) {
                            throwable.addSuppressed(closeError);
                        }
                    } else {
                        c.close();
                    }
                }
            }
            // Reached only after every field check passed. The candidate is keyed by the existing
            // row's full date and carries the new item's hash, so removeDuplicateMsgInMap finds
            // the right bucket.
            if (mEnableCarrierServerSync)
                if (table.equals("sms")) {
                    CandidateItem candidateItem = new CandidateItem("sms", existingLocalId.longValue(), date.longValue(), newSmsItem.hashCode());
                    mCandidateItemMap.put(date, candidateItem);
                } else {
                    CandidateItem candidateItem = new CandidateItem("sms", existingLocalId.longValue(), date.longValue(), newSmsItem.hashCode());
                    mCandidateSmsItemMap.put(date, candidateItem);
                }
            return true;
        } catch (Exception e) {
            Log.e("TP/BnRDuplicateChecker", "checkSmsDuplication(): error", e);
            return false;
        }
    }

    /**
     * Two empty or null addresses are treated as the same sender.
     */
    private static boolean isSameAddress(String address1, String address2) {
        if (TextUtils.isEmpty(address1) && TextUtils.isEmpty(address2))
            return true;
        return (isSameText(address1, address2) || isSamePhoneNumber(address1, address2));
    }

    /**
     * Plain string equality, false when either side is null.
     */
    public static boolean isSameText(String address1, String address2) {
        return (address1 != null && address2 != null && address1.equals(address2));
    }

    public static boolean isSamePhoneNumber(String address1, String address2) {
        return (address1 != null && address2 != null && PhoneNumberUtils.compare(address1, address2));
    }

    /**
     * Reads date, type, body and address from a chat message's values so the message can be looked
     * up in the sms buckets through isDuplicatedChatWithSmsItem.
     */
    public static SmsItemDescription createSmsItemByChat(ContentValues values) {
        String date = values.getAsString("date");
        String type = values.getAsString("type");
        String body = values.getAsString("body");
        String address = values.getAsString("address");
        SmsItemDescription smsItem = new SmsItemDescription(date, type, body, address);
        return smsItem;
    }

    /**
     * Called only from loadExistingChatItems when carrier sync is on, so this map exists only
     * after such a load.
     */
    private static synchronized void initLoadedChat4SmsItemMap() {
        if (mChat4SmsItemsMap == null) {
            mChat4SmsItemsMap = new HashMap();
        } else {
            mChat4SmsItemsMap.clear();
        }
    }

    /**
     * Returns the bucket key so loadExistingChatItems can store it in ChatItemInfo for later
     * removal.
     */
    private static int loadExistingChat4SmsItem(Long localId, String timestamp, String type, String body, String address) {
        SmsItemDescription smsItem = new SmsItemDescription(timestamp, type, body, address);
        if (!mChat4SmsItemsMap.containsKey(Integer.valueOf(smsItem.hashCode())))
            mChat4SmsItemsMap.put(Integer.valueOf(smsItem.hashCode()), new ArrayList());
        ((List<Long>)mChat4SmsItemsMap.get(Integer.valueOf(smsItem.hashCode()))).add(localId);
        return smsItem.hashCode();
    }

    /**
     * Checks an incoming SMS against im rows in mChat4SmsItemsMap. Every row in the bucket is
     * always examined, so each match becomes a candidate. This needs the chat items loaded with
     * carrier sync on, because only such a load creates the map.
     */
    public static boolean isDuplicatedSmsWithChatItem(SQLiteDatabase rcsDb, BnRDuplicateChecker.SmsItemDescription smsItem) {
        boolean ret = false;
        if (mChat4SmsItemsMap.containsKey(Integer.valueOf(smsItem.hashCode())))
            for (Long existingLocalId : mChat4SmsItemsMap.get(Integer.valueOf(smsItem.hashCode())))
                ret |= checkChatDuplication4Sms(rcsDb, existingLocalId, smsItem);
        return ret;
    }

    /**
     * Compares type, body and address of the im row but not its date. A match is always recorded
     * as a chat candidate keyed by the row's date.
     */
    private static boolean checkChatDuplication4Sms(SQLiteDatabase rcsDb, Long existingLocalId, BnRDuplicateChecker.SmsItemDescription newSmsItem) {
        try {
            long date;
            Cursor c = rcsDb.query("im", DUPLICATION_CHAT4SMS_CHECK_PROJECTION, "_id=" + existingLocalId, null, null, null, null);
            if (c == null)
                return false;
            Throwable throwable = null;
            try {
                if (c.getCount() == 0)
                    return false;
                c.moveToFirst();
                date = c.getLong(c.getColumnIndex("date"));
                String type = c.getString(c.getColumnIndex("type"));
                String body = c.getString(c.getColumnIndex("body"));
                String address = c.getString(c.getColumnIndex("address"));
                if ((type == null && newSmsItem.mType != null) || (type != null && !type
                        .equals(newSmsItem.mType)))
                    return false;
                if ((body == null && newSmsItem.mBody != null) || (body != null && !body
                        .equals(newSmsItem.mBody)))
                    return false;
                if (!isSameAddress(address, newSmsItem.mAddress))
                    return false;
            } catch (Throwable th) {
                throwable = th;
                throw th;
            } finally {
                if (c != null) {
                    if (throwable != null) {
                        try {
                            c.close();
                        } catch (Throwable closeError) {
                            throwable.addSuppressed(closeError);
                        }
                    } else {
                        c.close();
                    }
                }
            }
            CandidateItem candidateItem = new CandidateItem("chat", existingLocalId.longValue(), date, newSmsItem.hashCode());
            // This map also holds sms matches, so an im row and an sms row with the same date
            // replace each other.
            mCandidateItemMap.put(Long.valueOf(date), candidateItem);
            return true;
        } catch (Exception e) {
            Log.e("TP/BnRDuplicateChecker", "checkChat4SmsDuplication(): error", e);
            return false;
        }
    }

    /**
     * Searches mCandidateItemMap; the private overload handles gaps and ties.
     */
    public static CandidateItem findClosestItem(long timeStamp) {
        return findClosestItem(timeStamp, mCandidateItemMap);
    }

    public static CandidateItem findClosestSmsItem(long timeStamp) {
        return findClosestItem(timeStamp, mCandidateSmsItemMap);
    }

    /**
     * Picks the candidate whose date is nearest timeStamp. When floorKey or ceilingKey finds
     * nothing, longValue throws; the catch leaves that side at 0, meaning no neighbour. With keys
     * 100 and 200, timeStamp 140 gives distances 40 and 60 and returns 100. With an empty map both
     * sides stay 0 and the result is the entry at key 0, normally null.
     */
    private static CandidateItem findClosestItem(long timeStamp, TreeMap<Long, CandidateItem> CandidateItemMap) {
        NavigableMap<Long, CandidateItem> navigableMap = CandidateItemMap;
        long floor = 0L;
        long ceiling = 0L;
        try {
            floor = navigableMap.floorKey(Long.valueOf(timeStamp)).longValue();
        } catch (Exception e) {
            Log.d("TP/BnRDuplicateChecker", "findClosestItem floorKey e : " + e.getMessage());
        }
        try {
            ceiling = navigableMap.ceilingKey(Long.valueOf(timeStamp)).longValue();
        } catch (Exception e) {
            Log.d("TP/BnRDuplicateChecker", "findClosestItem ceilingKey e : " + e.getMessage());
        }
        // A stored key of 0 is handled the same as a missing neighbour.
        if (floor == 0L)
            return navigableMap.get(Long.valueOf(ceiling));
        if (ceiling == 0L)
            return navigableMap.get(Long.valueOf(floor));
        // Strict comparison, so a tie goes to the later candidate. With keys 100 and 200,
        // timeStamp 150 returns 200.
        if (timeStamp - floor < ceiling - timeStamp)
            return navigableMap.get(Long.valueOf(floor));
        return navigableMap.get(Long.valueOf(ceiling));
    }

    /**
     * Writes timeStamp into the date of the candidate row. An sms candidate updates the sms table;
     * every other type updates im. The affected count is only logged, so a missing row is not
     * reported to the caller.
     */
    public static void updateDuplicateMsgTimeStamp(SQLiteDatabase rcsDb, CandidateItem candidateItem, long timeStamp) {
        int affectedCount;
        String table = candidateItem.getCandidateType();
        long id = candidateItem.getCandidateMsgId();
        String where = "_id = " + id;
        ContentValues cv = new ContentValues(1);
        cv.put("date", Long.valueOf(timeStamp));
        if (table.equalsIgnoreCase("sms")) {
            affectedCount = rcsDb.update("sms", cv, where, null);
        } else {
            affectedCount = rcsDb.update("im", cv, where, null);
        }
        Log.d("TP/BnRDuplicateChecker", "table : " + table + " id : " + id + " updateDuplicatedMsgTimeStamp affectedCount : " + affectedCount);
    }

    /**
     * Takes the matched row out of its buckets so later incoming items cannot match it again; an
     * emptied list is removed. For chat candidates the stored hash is the chat-for-SMS key and
     * ChatItemInfo supplies the im key, so this needs mChatItemInfoMap from a carrier-sync load.
     */
    public static synchronized void removeDuplicateMsgInMap(CandidateItem candidateItem) {
        String table = candidateItem.getCandidateType();
        long id = candidateItem.getCandidateMsgId();
        int hashCode = candidateItem.getCandidateItemMapHashcode();
        if (table.equalsIgnoreCase("sms")) {
            List<Long> list = mSmsItemsMap.get(Integer.valueOf(hashCode));
            list.remove(Long.valueOf(id));
            if (list.isEmpty())
                mSmsItemsMap.remove(Integer.valueOf(hashCode));
        } else {
            List<Long> mChat4SmsList = mChat4SmsItemsMap.get(Integer.valueOf(hashCode));
            mChat4SmsList.remove(Long.valueOf(id));
            if (mChat4SmsList.isEmpty())
                mChat4SmsItemsMap.remove(Integer.valueOf(hashCode));
            ChatItemInfo mChatItemInfo = mChatItemInfoMap.get(Long.valueOf(id));
            List<Long> mChatListImInfo = mChatItemsMap.get(Integer.valueOf(mChatItemInfo.getChatHashCode()));
            mChatListImInfo.remove(Long.valueOf(id));
            if (mChatListImInfo.isEmpty())
                mChatItemsMap.remove(Integer.valueOf(mChatItemInfo.getChatHashCode()));
        }
        Log.d("TP/BnRDuplicateChecker", "table : " + table + " id : " + id + " removeDuplicateMsgInMap");
    }

    /**
     * Opens the readable database from MmsSmsDatabaseHelper and dispatches on table: im goes to
     * the chat check, any other name to the file-transfer check. The matching load method must
     * have run first.
     */
    public static boolean isDuplicationRcs(Context context, String table, ContentValues values) {
        String str;
        MmsSmsDatabaseHelper mDbHelper = MmsSmsDatabaseHelper.getInstance(context);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        if ("im".equals(table)) {
            ChatItemDescription chatItem = new ChatItemDescription(values);
            if (isDuplicatedChatItem(mDb, chatItem)) {
                str = "Duplicated Im item";
                Log.d("TP/BnRDuplicateChecker", str);
                return true;
            }
        } else {
            FtItemDescription ftItem = new FtItemDescription(values);
            if (isDuplicatedFtItem(mDb, ftItem)) {
                str = "Duplicated Ft item";
                Log.d("TP/BnRDuplicateChecker", str);
                return true;
            }
        }
        return false;
    }

    /**
     * Called only from loadExistingChatItems when carrier sync is on.
     */
    private static synchronized void initChatItemInfoMap() {
        if (mChatItemInfoMap == null) {
            mChatItemInfoMap = new HashMap();
        } else {
            mChatItemInfoMap.clear();
        }
    }

    /**
     * Uses the same force and null handling as loadExistingSmsItems, but always scans the whole im
     * table. Under carrier sync the same pass also fills the chat-for-SMS buckets and
     * ChatItemInfo, so both keys of a row are recorded together.
     */
    public static void loadExistingChatItems(SQLiteDatabase db, boolean force) {
        if (db == null) {
            Log.i("TP/BnRDuplicateChecker", "loadChatExistingItems(): failed!");
            return;
        }
        synchronized (sLoadChatSyncObject) {
            if (force || mChatItemsMap == null) {
                if (mChatItemsMap == null) {
                    mChatItemsMap = new HashMap();
                } else {
                    mChatItemsMap.clear();
                }
            } else {
                Log.d("TP/BnRDuplicateChecker", "forceLoad = " + force + " and already loaded Chat Items");
                return;
            }
        }
        // These two maps are reset only when carrier sync is on. Otherwise they keep whatever an
        // earlier load left, or stay null.
        if (mEnableCarrierServerSync) {
            initChatItemInfoMap();
            initLoadedChat4SmsItemMap();
        }
        try (Cursor c = db.query("im", DUPLICATION_CHAT_CHECK_PROJECTION, null, null, null, null, null)) {
            if (c != null) {
                // Column indices are resolved once, outside the loop.
                int mIdIdx = c.getColumnIndex("_id");
                int mImdnIdIdx = c.getColumnIndex("imdn_message_id");
                int mRcsDbIdIdx = c.getColumnIndex("rcsdb_id");
                int mDateIdx = c.getColumnIndex("date");
                int mThreadIdIdx = c.getColumnIndex("thread_id");
                int mTypeIdx = c.getColumnIndex("type");
                int mBodyIdx = c.getColumnIndex("body");
                int mAddressIdx = c.getColumnIndex("address");
                int mSessionIdx = c.getColumnIndex("session_id");
                int chat4SmsHashcode = 0;
                ChatItemInfo mChatItemInfo = null;
                while (c.moveToNext()) {
                    Long id = Long.valueOf(c.getLong(mIdIdx));
                    String imdnId = c.getString(mImdnIdIdx);
                    String rcsDbId = c.getString(mRcsDbIdIdx);
                    String timestamp = c.getString(mDateIdx);
                    String threadId = c.getString(mThreadIdIdx);
                    String type = c.getString(mTypeIdx);
                    String sessionId = c.getString(mSessionIdx);
                    // Every row is filed under its chat hash in every mode; the returned key is
                    // kept for ChatItemInfo.
                    int chatHashcode = loadExistingChatItem(id, imdnId, rcsDbId, timestamp, threadId, type, sessionId);
                    if (mEnableCarrierServerSync) {
                        String body = c.getString(mBodyIdx);
                        String address = c.getString(mAddressIdx);
                        chat4SmsHashcode = loadExistingChat4SmsItem(id, timestamp, type, body, address);
                        mChatItemInfo = new ChatItemInfo(chatHashcode, chat4SmsHashcode);
                        mChatItemInfoMap.put(id, mChatItemInfo);
                    }
                }
            }
        } catch (Exception e) {
            Log.i("TP/BnRDuplicateChecker", "loadExistingChatItems(): failed!");
        }
    }

    /**
     * Builds the description with the same key rules an incoming ContentValues item uses, so
     * matching rows share a key.
     */
    private static int loadExistingChatItem(Long localId, String imdnMessageId, String rcsDbId, String timestamp, String threadId, String type, String sessionId) {
        ChatItemDescription chatItem = new ChatItemDescription(imdnMessageId, rcsDbId, timestamp, threadId, type, sessionId);
        if (!mChatItemsMap.containsKey(Integer.valueOf(chatItem.hashCode())))
            mChatItemsMap.put(Integer.valueOf(chatItem.hashCode()), new ArrayList());
        ((List<Long>)mChatItemsMap.get(Integer.valueOf(chatItem.hashCode()))).add(localId);
        return chatItem.hashCode();
    }

    /**
     * Returns on the first exact match. Under carrier sync, that existing row is also taken out of
     * both buckets so a second incoming copy cannot match it again; this needs ChatItemInfo from a
     * carrier-sync load.
     */
    public static boolean isDuplicatedChatItem(SQLiteDatabase rcsDb, BnRDuplicateChecker.ChatItemDescription chatItem) {
        if (mChatItemsMap.containsKey(Integer.valueOf(chatItem.hashCode())))
            for (Long existingLocalId : mChatItemsMap.get(Integer.valueOf(chatItem.hashCode()))) {
                if (checkChatDuplication(rcsDb, existingLocalId, chatItem)) {
                    if (mEnableCarrierServerSync)
                        removeDuplicateChatInMap(existingLocalId.longValue());
                    return true;
                }
            }
        return false;
    }

    /**
     * Removes id from the chat-for-SMS bucket and the chat bucket that ChatItemInfo recorded at
     * load time, dropping each bucket once it is empty.
     */
    private static void removeDuplicateChatInMap(long id) {
        ChatItemInfo mChatItemInfo = mChatItemInfoMap.get(Long.valueOf(id));
        List<Long> mChat4SmsList = mChat4SmsItemsMap.get(Integer.valueOf(mChatItemInfo.getChat4SmsHashCode()));
        mChat4SmsList.remove(Long.valueOf(id));
        if (mChat4SmsList.isEmpty())
            mChat4SmsItemsMap.remove(Integer.valueOf(mChatItemInfo.getChat4SmsHashCode()));
        List<Long> mChatList = mChatItemsMap.get(Integer.valueOf(mChatItemInfo.getChatHashCode()));
        mChatList.remove(Long.valueOf(id));
        if (mChatList.isEmpty())
            mChatItemsMap.remove(Integer.valueOf(mChatItemInfo.getChatHashCode()));
    }

    /**
     * Mirrors ChatItemDescription's two hash forms. When the stored row has an imdn id, only imdn
     * id, type and thread id must match. When it has none, the new item must lack one too, and
     * rcsdb id, date, thread id and type must all match.
     */
    private static boolean checkChatDuplication(SQLiteDatabase rcsDb, Long existingLocalId, BnRDuplicateChecker.ChatItemDescription newChatItem) {
        try {
            Pair<String, Long> value;
            Cursor c = rcsDb.query("im", DUPLICATION_CHAT_CHECK_PROJECTION, "_id=" + existingLocalId, null, null, null, null);
            if (c == null)
                return false;
            Throwable throwable = null;
            try {
                if (c.getCount() == 0)
                    return false;
                c.moveToFirst();
                String imdnMessageId = c.getString(c.getColumnIndex("imdn_message_id"));
                String rcsDbId = c.getString(c.getColumnIndex("rcsdb_id"));
                String timestamp = c.getString(c.getColumnIndex("date"));
                String threadId = c.getString(c.getColumnIndex("thread_id"));
                String type = c.getString(c.getColumnIndex("type"));
                if (imdnMessageId != null) {
                    if (!imdnMessageId.equals(newChatItem.mImdnMessageId))
                        return false;
                    if ((type == null && newChatItem.mType != null) || (type != null && !type
                            .equals(newChatItem.mType)))
                        return false;
                    if ((threadId == null && newChatItem.mThreadId != null) || (threadId != null && !threadId
                            .equals(newChatItem.mThreadId)))
                        return false;
                } else {
                    if (newChatItem.mImdnMessageId != null)
                        return false;
                    if ((rcsDbId == null && newChatItem.mRcsDbId != null) || (rcsDbId != null && !rcsDbId
                            .equals(newChatItem.mRcsDbId)))
                        return false;
                    if ((timestamp == null && newChatItem.mDate != null) || (timestamp != null && !timestamp
                            .equals(newChatItem.mDate)))
                        return false;
                    if ((threadId == null && newChatItem.mThreadId != null) || (threadId != null && !threadId
                            .equals(newChatItem.mThreadId)))
                        return false;
                    if ((type == null && newChatItem.mType != null) || (type != null && !type
                            .equals(newChatItem.mType)))
                        return false;
                }
                // With session update on, the stored row's session id and thread id are kept for
                // remapping. An empty thread id or session id leaves nothing to remap.
                if (isSupportOgcSessionUpdate() && !TextUtils.isEmpty(threadId)) {
                    String sessionId = c.getString(c.getColumnIndex("session_id"));
                    if (!TextUtils.isEmpty(sessionId)) {
                        // Long.valueOf needs a numeric thread id; any other text throws, and the
                        // outer catch reports no duplicate.
                        value = Pair.create(sessionId, Long.valueOf(threadId));
                    } else {
                        value = null;
                    }
                } else {
                    value = null;
                }
            } catch (Throwable th) {
                throwable = th;
                throw th;
            } finally {
                if (c != null) {
                    if (throwable != null) {
                        try {
                            c.close();
                        } catch (Throwable closeError) {
                            throwable.addSuppressed(closeError);
                        }
                    } else {
                        c.close();
                    }
                }
            }
            // Remaps only when the sessions differ. For example, new session B on thread 7
            // matching stored session A on thread 7 records (B, 7) to (A, 7). An existing key is
            // not overwritten, so the first match wins.
            if (isSupportOgcSessionUpdate() && value != null && !value.first.equals(newChatItem.mSessionId)) {
                Pair<String, Long> key = Pair.create(newChatItem.mSessionId, Long.valueOf(newChatItem.mThreadId));
                if (sImSessionIdThreadIdMap != null && !sImSessionIdThreadIdMap.containsKey(key)) {
                    sImSessionIdThreadIdMap.put(key, value);
                    Log.d("TP/BnRDuplicateChecker", "im key : " + key.first + ", " + key.second);
                    Log.d("TP/BnRDuplicateChecker", "im value : " + value.first + ", " + value.second);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("TP/BnRDuplicateChecker", "checkDuplication(): error", e);
            return false;
        }
    }

    /**
     * Creates or empties mFtItemsMap under the class lock.
     */
    private static synchronized void initLoadedFtItemMap() {
        if (mFtItemsMap == null) {
            mFtItemsMap = new HashMap();
        } else {
            mFtItemsMap.clear();
        }
    }

    /**
     * There is no force flag, unlike the sms and chat loads. Every call empties mFtItemsMap and
     * rescans the whole ft table.
     */
    public static void loadExistingFtItems(SQLiteDatabase db) {
        if (db == null) {
            Log.i("TP/BnRDuplicateChecker", "loadExistingFtItems(): failed!");
            return;
        }
        initLoadedFtItemMap();
        try (Cursor c = db.query("ft", DUPLICATION_FT_CHECK_PROJECTION, null, null, null, null, null)) {
            if (c != null) {
                int mIdIdx = c.getColumnIndex("_id");
                int mRcsDbIdIdx = c.getColumnIndex("rcsdb_id");
                int mDateIdx = c.getColumnIndex("date");
                int mThreadIdIdx = c.getColumnIndex("thread_id");
                int mTypeIdx = c.getColumnIndex("type");
                int mImdnIdIdx = c.getColumnIndex("imdn_message_id");
                int mSessionIdx = c.getColumnIndex("chat_session_id");
                while (c.moveToNext()) {
                    Long id = Long.valueOf(c.getLong(mIdIdx));
                    String rcsDbId = c.getString(mRcsDbIdIdx);
                    String timestamp = c.getString(mDateIdx);
                    String threadId = c.getString(mThreadIdIdx);
                    String type = c.getString(mTypeIdx);
                    String imdnId = c.getString(mImdnIdIdx);
                    String sessionId = c.getString(mSessionIdx);
                    loadExistingFtItem(id, rcsDbId, timestamp, threadId, type, imdnId, sessionId);
                }
            }
        } catch (Exception e) {
            Log.i("TP/BnRDuplicateChecker", "loadExistingFtItems(): failed!");
        }
    }

    /**
     * Files the row under the same FtItemDescription hash that incoming ft values produce.
     */
    private static void loadExistingFtItem(Long localId, String rcsDbId, String timestamp, String threadId, String type, String imdnMessageId, String chatSessionId) {
        FtItemDescription ftItem = new FtItemDescription(rcsDbId, timestamp, threadId, type, imdnMessageId, chatSessionId);
        if (!mFtItemsMap.containsKey(Integer.valueOf(ftItem.hashCode())))
            mFtItemsMap.put(Integer.valueOf(ftItem.hashCode()), new ArrayList());
        ((List<Long>)mFtItemsMap.get(Integer.valueOf(ftItem.hashCode()))).add(localId);
    }

    /**
     * Requires loadExistingFtItems first. Returns on the first exact match without removing that
     * row from its bucket.
     */
    public static boolean isDuplicatedFtItem(SQLiteDatabase rcsDb, BnRDuplicateChecker.FtItemDescription ftItem) {
        if (mFtItemsMap.containsKey(Integer.valueOf(ftItem.hashCode())))
            for (Long existingLocalId : mFtItemsMap.get(Integer.valueOf(ftItem.hashCode()))) {
                if (checkFtDuplication(rcsDb, existingLocalId, ftItem))
                    return true;
            }
        return false;
    }

    /**
     * Uses the same two-form comparison as the chat check, chosen by whether the stored row has an
     * imdn id. It then applies the same session remapping into sFtSessionIdThreadIdMap, using the
     * chat_session_id column.
     */
    private static boolean checkFtDuplication(SQLiteDatabase rcsDb, Long existingLocalId, BnRDuplicateChecker.FtItemDescription newFtItem) {
        try {
            Pair<String, Long> value;
            Cursor c = rcsDb.query("ft", DUPLICATION_FT_CHECK_PROJECTION, "_id=" + existingLocalId, null, null, null, null);
            if (c == null)
                return false;
            Throwable throwable = null;
            try {
                if (c.getCount() == 0)
                    return false;
                c.moveToFirst();
                String rcsDbId = c.getString(c.getColumnIndex("rcsdb_id"));
                String timestamp = c.getString(c.getColumnIndex("date"));
                String threadId = c.getString(c.getColumnIndex("thread_id"));
                String type = c.getString(c.getColumnIndex("type"));
                String imdnMessageId = c.getString(c.getColumnIndex("imdn_message_id"));
                if (imdnMessageId != null) {
                    if (!imdnMessageId.equals(newFtItem.mImdnMessageId))
                        return false;
                    if ((type == null && newFtItem.mType != null) || (type != null && !type
                            .equals(newFtItem.mType)))
                        return false;
                    if ((threadId == null && newFtItem.mThreadId != null) || (threadId != null && !threadId
                            .equals(newFtItem.mThreadId)))
                        return false;
                } else {
                    if ((rcsDbId == null && newFtItem.mRcsDbId != null) || (rcsDbId != null && !rcsDbId
                            .equals(newFtItem.mRcsDbId)))
                        return false;
                    if ((timestamp == null && newFtItem.mDate != null) || (timestamp != null && !timestamp
                            .equals(newFtItem.mDate)))
                        return false;
                    if ((threadId == null && newFtItem.mThreadId != null) || (threadId != null && !threadId
                            .equals(newFtItem.mThreadId)))
                        return false;
                    if ((type == null && newFtItem.mType != null) || (type != null && !type
                            .equals(newFtItem.mType)))
                        return false;
                }
                if (isSupportOgcSessionUpdate() && !TextUtils.isEmpty(threadId)) {
                    String sessionId = c.getString(c.getColumnIndex("chat_session_id"));
                    if (!TextUtils.isEmpty(sessionId)) {
                        value = Pair.create(sessionId, Long.valueOf(threadId));
                    } else {
                        value = null;
                    }
                } else {
                    value = null;
                }
            } catch (Throwable th) {
                throwable = th;
                throw th;
            } finally {
                if (c != null) {
                    if (throwable != null) {
                        try {
                            c.close();
                        } catch (Throwable closeError) {
                            throwable.addSuppressed(closeError);
                        }
                    } else {
                        c.close();
                    }
                }
            }
            if (isSupportOgcSessionUpdate() && value != null && !value.first.equals(newFtItem.mChatSessionId)) {
                Pair<String, Long> key = Pair.create(newFtItem.mChatSessionId, Long.valueOf(newFtItem.mThreadId));
                if (!sFtSessionIdThreadIdMap.containsKey(key)) {
                    sFtSessionIdThreadIdMap.put(key, value);
                    Log.d("TP/BnRDuplicateChecker", "ft key : " + key.first + ", " + key.second);
                    Log.d("TP/BnRDuplicateChecker", "ft value : " + value.first + ", " + value.second);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("TP/BnRDuplicateChecker", "checkFtDuplication(): error", e);
            return false;
        }
    }

    /**
     * Indexes ft rows by imdn id so incoming MMS can be matched against file transfers. Always
     * rebuilds, and skips rows with a null imdn id because they could never match.
     */
    public static synchronized void loadExistingFtImdnIdItems(SQLiteDatabase db) {
        if (db == null) {
            Log.i("TP/BnRDuplicateChecker", "loadExistingFtImdnIdItems(): failed!");
            return;
        }
        if (mFtImdnIdMap == null) {
            mFtImdnIdMap = new HashMap();
        } else {
            mFtImdnIdMap.clear();
        }
        try (Cursor c = db.query("ft", DUPLICATION_CHECK_IMDN_PROJECTION, null, null, null, null, null)) {
            while (c.moveToNext()) {
                Long localId = Long.valueOf(c.getLong(c.getColumnIndex("_id")));
                String imdnMessageId = c.getString(c.getColumnIndex("imdn_message_id"));
                if (imdnMessageId == null)
                    continue;
                if (!mFtImdnIdMap.containsKey(Integer.valueOf(imdnMessageId.hashCode())))
                    mFtImdnIdMap.put(Integer.valueOf(imdnMessageId.hashCode()), new ArrayList());
                ((List<Long>)mFtImdnIdMap.get(Integer.valueOf(imdnMessageId.hashCode()))).add(localId);
            }
        } catch (Exception e) {
            Log.i("TP/BnRDuplicateChecker", "loadExistingFtImdnIdItems(): failed!");
        }
    }

    /**
     * imdnMessageId must be non-null because its hash is taken directly, and
     * loadExistingFtImdnIdItems must have run.
     */
    public static boolean isDuplicateMmsWithFtItem(SQLiteDatabase rcsDb, String imdnMessageId) {
        if (mFtImdnIdMap.containsKey(Integer.valueOf(imdnMessageId.hashCode())))
            for (Long existingLocalId : mFtImdnIdMap.get(Integer.valueOf(imdnMessageId.hashCode()))) {
                if (checkDuplicateMmsWithFt(rcsDb, existingLocalId, imdnMessageId))
                    return true;
            }
        return false;
    }

    /**
     * Confirms the hit by re-reading the row's imdn id, because different ids can share a hash.
     */
    private static boolean checkDuplicateMmsWithFt(SQLiteDatabase rcsDb, Long existingLocalId, String imdnMessageId) {
        try {
            Cursor c = rcsDb.query("ft", DUPLICATION_CHECK_IMDN_PROJECTION, "_id=" + existingLocalId, null, null, null, null);
            if (c == null)
                return false;
            Throwable throwable = null;
            try {
                if (c.getCount() == 0)
                    return false;
                c.moveToFirst();
                String imdnId = c.getString(c.getColumnIndex("imdn_message_id"));
                if (imdnId == null || !imdnId.equals(imdnMessageId))
                    return false;
            } catch (Throwable th) {
                throwable = th;
                throw th;
            } finally {
                if (c != null) {
                    if (throwable != null) {
                        try {
                            c.close();
                        } catch (Throwable closeError) {
                            throwable.addSuppressed(closeError);
                        }
                    } else {
                        c.close();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("TP/BnRDuplicateChecker", "checkFtDuplication(): error", e);
            return false;
        }
    }

    /**
     * Indexes pdu rows by m_id under the class lock. An empty table returns early and leaves the
     * map empty.
     */
    public static synchronized void loadExistingMmsMidItems(SQLiteDatabase db) {
        if (db == null) {
            Log.i("TP/BnRDuplicateChecker", "loadExistingMmsMidItems(): failed!");
            return;
        }
        if (mMmsMidItemsMap == null) {
            mMmsMidItemsMap = new HashMap();
        } else {
            mMmsMidItemsMap.clear();
        }
        try (Cursor c = db.query("pdu", DUPLICATION_MID_CHECK_PROJECTION, null, null, null, null, null)) {
            if (c == null || c.getCount() == 0)
                return;
            while (c.moveToNext()) {
                Long localId = Long.valueOf(c.getLong(c.getColumnIndex("_id")));
                String mid = c.getString(c.getColumnIndex("m_id"));
                // A missing m_id gets a unique key so it never matches another message
                if (mid == null) {
                    mid = UUID.randomUUID().toString();
                }
                if (!mMmsMidItemsMap.containsKey(Integer.valueOf(mid.hashCode())))
                    mMmsMidItemsMap.put(Integer.valueOf(mid.hashCode()), new ArrayList());
                ((List<Long>)mMmsMidItemsMap.get(Integer.valueOf(mid.hashCode()))).add(localId);
            }
        } catch (Exception e) {
            Log.i("TP/BnRDuplicateChecker", "loadExistingMmsMidItems(): failed!");
        }
    }

    /**
     * A null mid never counts as a duplicate. Rows loaded without an m_id sit under a random key,
     * and when re-read they fail the comparison against any non-null mid.
     */
    public static boolean isDuplicateRcsWithMmsItem(SQLiteDatabase rcsDb, String mid) {
        if (mid != null && mMmsMidItemsMap.containsKey(Integer.valueOf(mid.hashCode())))
            for (Long existingLocalId : mMmsMidItemsMap.get(Integer.valueOf(mid.hashCode()))) {
                if (checkRcsDuplicationWithMms(rcsDb, existingLocalId, mid)) {
                    Log.d("TP/BnRDuplicateChecker", "isDuplicateRcsWithMmsItem(): duplicated!");
                    return true;
                }
            }
        return false;
    }

    /**
     * Re-reads m_id for the row to rule out a hash collision.
     */
    private static boolean checkRcsDuplicationWithMms(SQLiteDatabase rcsDb, Long existingLocalId, String mid) {
        try {
            Cursor c = rcsDb.query("pdu", DUPLICATION_MID_CHECK_PROJECTION, "_id=" + existingLocalId, null, null, null, null);
            if (c == null)
                return false;
            Throwable throwable = null;
            try {
                if (c.getCount() == 0)
                    return false;
                c.moveToFirst();
                String existingMid = c.getString(c.getColumnIndex("m_id"));
                if ((existingMid == null && mid != null) || (existingMid != null && !existingMid.equals(mid)))
                    return false;
            } catch (Throwable th) {
                throwable = th;
                throw th;
            } finally {
                if (c != null) {
                    if (throwable != null) {
                        try {
                            c.close();
                        } catch (Throwable closeError) {
                            throwable.addSuppressed(closeError);
                        }
                    } else {
                        c.close();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("TP/BnRDuplicateChecker", "checkRcsDuplicationWithMms(): error", e);
            return false;
        }
    }

    /**
     * Empties the im remap table so mappings from an earlier run are not reported again.
     */
    public static void initImSessionIdThreadIdMap() {
        if (sImSessionIdThreadIdMap == null) {
            sImSessionIdThreadIdMap = new HashMap();
        } else {
            sImSessionIdThreadIdMap.clear();
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later entries and their own changes
     * affect it.
     */
    public static Map<Pair<String, Long>, Pair<String, Long>> getImSessionIdThreadIdMap() {
        return sImSessionIdThreadIdMap;
    }

    public static synchronized void initFtSessionIdThreadIdMap() {
        if (sFtSessionIdThreadIdMap == null) {
            sFtSessionIdThreadIdMap = new HashMap();
        } else {
            sFtSessionIdThreadIdMap.clear();
        }
    }

    public static Map<Pair<String, Long>, Pair<String, Long>> getFtSessionIdThreadIdMap() {
        return sFtSessionIdThreadIdMap;
    }

    /**
     * Builds a new map holding both tables. For a key present in both, the ft mapping wins because
     * it is added second.
     */
    public static HashMap<Pair<String, Long>, Pair<String, Long>> getSessionIdThreadIdMap() {
        HashMap<Pair<String, Long>, Pair<String, Long>> map = new HashMap<>();
        if (sImSessionIdThreadIdMap != null)
            map.putAll(sImSessionIdThreadIdMap);
        if (sFtSessionIdThreadIdMap != null)
            map.putAll(sFtSessionIdThreadIdMap);
        return map;
    }

    /**
     * Nulls every item and candidate map so the next load rebuilds it regardless of force; until
     * then the is-duplicated methods would hit null maps. The two session maps are only emptied,
     * since they are created with the class. The flags are left as they were.
     */
    public static void clearAllItemsMap() {
        if (mSmsItemsMap != null) {
            mSmsItemsMap.clear();
            mSmsItemsMap = null;
        }
        if (mChat4SmsItemsMap != null) {
            mChat4SmsItemsMap.clear();
            mChat4SmsItemsMap = null;
        }
        if (mChatItemsMap != null) {
            mChatItemsMap.clear();
            mChatItemsMap = null;
        }
        if (mFtItemsMap != null) {
            mFtItemsMap.clear();
            mFtItemsMap = null;
        }
        if (mChatItemInfoMap != null) {
            mChatItemInfoMap.clear();
            mChatItemInfoMap = null;
        }
        if (mCandidateItemMap != null) {
            mCandidateItemMap.clear();
            mCandidateItemMap = null;
        }
        if (mCandidateSmsItemMap != null) {
            mCandidateSmsItemMap.clear();
            mCandidateSmsItemMap = null;
        }
        if (mMmsMidItemsMap != null) {
            mMmsMidItemsMap.clear();
            mMmsMidItemsMap = null;
        }
        if (mFtImdnIdMap != null) {
            mFtImdnIdMap.clear();
            mFtImdnIdMap = null;
        }
        if (sImSessionIdThreadIdMap != null)
            sImSessionIdThreadIdMap.clear();
        if (sFtSessionIdThreadIdMap != null)
            sFtSessionIdThreadIdMap.clear();
    }

    /**
     * Holds the key fields of a file transfer, read from a row or from ContentValues, with a
     * precomputed hash used as the bucket key.
     */
    public static class FtItemDescription {
        public String mRcsDbId;

        public String mDate;

        public String mThreadId;

        public String mType;

        public String mImdnMessageId;

        public String mChatSessionId;

        private int mHashCode;

        public FtItemDescription(String rcsDbId, String timestamp, String threadId, String type, String imdnMessageId, String chatSessionId) {
            initialize(rcsDbId, timestamp, threadId, type, imdnMessageId, chatSessionId);
        }

        public FtItemDescription(ContentValues values) {
            String rcsDbId = values.getAsString("rcsdb_id");
            String date = values.getAsString("date");
            String threadId = values.getAsString("thread_id");
            String type = values.getAsString("type");
            String imdnMessageId = values.getAsString("imdn_message_id");
            String chatSessionId = values.getAsString("chat_session_id");
            initialize(rcsDbId, date, threadId, type, imdnMessageId, chatSessionId);
        }

        /**
         * With an imdn id the key is imdn%%type%%thread; for example a, 1 and 5 give a%%1%%5.
         * Without one it is rcsdb%%date%%thread%%type. Null fields become the text null in the
         * string.
         */
        private void initialize(String rcsDbId, String timestamp, String threadId, String type, String imdnMessageId, String chatSessionId) {
            this.mRcsDbId = rcsDbId;
            this.mDate = timestamp;
            this.mThreadId = threadId;
            this.mType = type;
            this.mImdnMessageId = imdnMessageId;
            this.mChatSessionId = chatSessionId;
            String str = rcsDbId + "%%" + timestamp + "%%" + threadId + "%%" + type;
            if (imdnMessageId != null)
                str = imdnMessageId + "%%" + type + "%%" + threadId;
            this.mHashCode = str.hashCode();
        }

        /**
         * Only this int is used as a map key. equals is not overridden; real equality is settled
         * by re-reading the row.
         */
        @Override
        public int hashCode() {
            return this.mHashCode;
        }
    }

    /**
     * Pairs the chat bucket key and the chat-for-SMS bucket key of one im row.
     */
    public static class ChatItemInfo {
        int mChatHashCode;

        int mChat4SmsHashcode;

        public ChatItemInfo(int chatHashCode, int chat4SmsHashcode) {
            this.mChatHashCode = chatHashCode;
            this.mChat4SmsHashcode = chat4SmsHashcode;
        }

        public int getChatHashCode() {
            return this.mChatHashCode;
        }

        public int getChat4SmsHashCode() {
            return this.mChat4SmsHashcode;
        }
    }

    /**
     * Holds the key fields of an im message with a precomputed bucket hash. The thread id reaches
     * the constructors under the name messageIndex.
     */
    public static class ChatItemDescription {
        public String mImdnMessageId;

        public String mRcsDbId;

        public String mDate;

        public String mThreadId;

        public String mType;

        public String mSessionId;

        private int mHashCode;

        public ChatItemDescription(String imdnMessageId, String rcsDbId, String timestamp, String messageIndex, String type, String sessionId) {
            initialize(imdnMessageId, rcsDbId, timestamp, messageIndex, type, sessionId);
        }

        public ChatItemDescription(ContentValues values) {
            String imdnMessageId = values.getAsString("imdn_message_id");
            String rcsDbId = values.getAsString("rcsdb_id");
            String timestamp = values.getAsString("date");
            String messageIndex = values.getAsString("thread_id");
            String type = values.getAsString("type");
            String sessionId = values.getAsString("session_id");
            initialize(imdnMessageId, rcsDbId, timestamp, messageIndex, type, sessionId);
        }

        /**
         * With an imdn id the key is imdn%%type%%thread. Without one, all five fields are joined,
         * starting with the text null for the absent imdn id.
         */
        private void initialize(String imdnMessageId, String rcsDbId, String timestamp, String threadId, String type, String sessionId) {
            this.mImdnMessageId = imdnMessageId;
            this.mRcsDbId = rcsDbId;
            this.mDate = timestamp;
            this.mThreadId = threadId;
            this.mType = type;
            this.mSessionId = sessionId;
            String str = imdnMessageId + "%%" + rcsDbId + "%%" + timestamp + "%%" + threadId + "%%" + type;
            if (imdnMessageId != null)
                str = imdnMessageId + "%%" + type + "%%" + threadId;
            this.mHashCode = str.hashCode();
        }

        @Override
        public int hashCode() {
            return this.mHashCode;
        }
    }

    /**
     * Holds the key fields of an SMS; chat messages are also turned into this type for
     * cross-checks. The date may be shortened before it is stored and hashed.
     */
    public static class SmsItemDescription {
        public String mDate;

        public String mType;

        public String mBody;

        public String mAddress;

        private int mHashCode;

        public SmsItemDescription(String timestamp, String type, String body, String address) {
            initialize(timestamp, type, body, address);
        }

        public SmsItemDescription(ContentValues values) {
            String timestamp = values.getAsString("date");
            String type = values.getAsString("type");
            String body = values.getAsString("body");
            String address = values.getAsString("address");
            initialize(timestamp, type, body, address);
        }

        /**
         * Reads the static flags at construction, so a description built before
         * initDuplicateChecker keeps the old rules.
         */
        private void initialize(String timestamp, String type, String body, String address) {
            this.mDate = timestamp;
            // With server time, compare dates without their last three digits
            if (BnRDuplicateChecker.mEnableSmsServerTime && !BnRDuplicateChecker.mEnableCarrierServerSync)
                if (timestamp != null && timestamp.length() > 3) {
                    this.mDate = timestamp.substring(0, timestamp.length() - 3);
                } else {
                    this.mDate = "0";
                }
            this.mType = type;
            this.mBody = body;
            this.mAddress = address;
            // Under carrier sync the key is type%%body only; for example 1 and hi give 1%%hi.
            // Messages that differ only in date or address then share a bucket and are told apart
            // by the full comparison.
            String str = this.mDate + "%%" + type + "%%" + body;
            if (BnRDuplicateChecker.mEnableCarrierServerSync)
                str = type + "%%" + body;
            this.mHashCode = str.hashCode();
        }

        @Override
        public int hashCode() {
            return this.mHashCode;
        }
    }

    /**
     * Describes a matched existing row: its table kind, its row id, and the bucket key needed to
     * remove it.
     */
    public static class CandidateItem {
        public long mMsgId;

        public String mType;

        public int mItemMapHashCode;

        /**
         * The timestamp argument is not kept; the date exists only as the key under which the
         * candidate is stored.
         */
        public CandidateItem(String table, long id, long timeStamp, int hashCode) {
            this.mType = table;
            this.mMsgId = id;
            this.mItemMapHashCode = hashCode;
        }

        public long getCandidateMsgId() {
            return this.mMsgId;
        }

        public String getCandidateType() {
            return this.mType;
        }

        public int getCandidateItemMapHashcode() {
            return this.mItemMapHashCode;
        }
    }
}
