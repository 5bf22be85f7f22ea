/*
 * Holds the in-memory lookup state for a message restore: thread, recipient and IM-session tables
 * read from a database passed to the load methods (whose thread IDs are the backup IDs looked up
 * later), rows from the live database and an RCS session provider, and maps from backup thread IDs
 * to restored thread IDs. The load methods must run before the lookups that read their maps.
 * getThreadIdBySessionId and getThreadIdByBackupThreadId find or create a target thread and cache
 * it under an "im" or "xms" prefixed key. Thread IDs touched during restore collect in several
 * lists and sets so updateRestoredThreads can refresh each thread once at the end.
 */
package com.android.providers.telephony.backup.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseLongArray;
import android.util.Pair;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.apn.util.SimUtil;
import com.android.providers.telephony.backup.smartswitch.common.RestoreProgress;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.secutil.SqlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BnrCache {
    private static final String TAG = "TP/BnrCache";

    /**
     * Key is (prefix, backup thread ID), with prefix "im" or "xms", so an IM thread and an SMS/MMS
     * thread with the same backup number map separately; only valid restored IDs are stored, and
     * every value is refreshed by updateRestoredThreads.
     */
    public final Map<Pair<String, Long>, Long> mThreadIdByBackupThreadIdMap = new HashMap<>();
    /**
     * Filled by loadBackupThreads with only those threads that resolved to at least one address.
     */
    public final Map<Long, BackupThreadInfo> mBackupThreadInfoMap = new HashMap<>();
    public final HashMap<Long, Long> mMmsMIdByBackupMId = new HashMap<Long, Long>();
    /**
     * Filled by loadOldThreadInfo, keyed by the thread _id of the passed database; read by both
     * thread lookups.
     */
    public final Map<Long, ThreadInfo> mOldThreadTableInfo = new HashMap<>();
    /**
     * Filled by loadOldImThreadInfo, keyed by normal_thread_id; checked before mOldThreadTableInfo
     * in getThreadIdBySessionId.
     */
    public final Map<Long, ImThreadInfo> mOldImThreadTableInfo = new HashMap<>();
    /**
     * One of the sources merged in updateRestoredThreads.
     */
    public final Set<Long> mThreadIdHasDeletedMsg = new HashSet<>();
    public final Map<Long, Long> mGroupIdByBackupGroupIdMap = new HashMap<>();
    public final LongSparseLongArray mSmsIdMap = new LongSparseLongArray();
    /**
     * Receives the thread IDs returned by BnRUtils.updateImFtSessions so those threads are
     * refreshed at the end.
     */
    public final List<Long> mUpdateSessionThreadList = new ArrayList<>();
    /**
     * normal_thread_id to session_id of the live im_threads table, filled by
     * loadExistThreadImTableInfo.
     */
    public final Map<Long, String> mExistImThreadTableInfo = new HashMap<>();
    /**
     * Session _id to chat_id from the RCS session provider, filled by loadRcsImSession.
     */
    public final Map<Long, String> mRcsImSession = new HashMap<>();
    public final Map<Long, Integer> mPinToTopThreads = new HashMap<>();
    public final List<Long> mRestoredMmsInTransaction = new ArrayList<>();
    /**
     * IMSI to subscription ID for slots 0 and 1, rebuilt on each loadSubscriberIdMap call.
     */
    public final Map<String, Integer> mImsiSubIdMap = new HashMap<>();
    public final LongSparseLongArray mThreadIdMap = new LongSparseLongArray();
    /**
     * One of the sources merged in updateRestoredThreads.
     */
    public final List<Long> mRestoredThreads = new ArrayList<>();
    public final List<Long> mClassificationThreads = new ArrayList<>();
    public final Map<Long, Integer> mIsMuteThreads = new HashMap<>();

    /**
     * Reads the live im_threads table through MmsSmsDatabaseHelper; the map is not cleared first,
     * so repeated calls add to it and a repeated thread ID keeps the last session ID read.
     * isExistImThread depends on this having run.
     */
    public void loadExistThreadImTableInfo(Context context) {
        MmsSmsDatabaseHelper helper = MmsSmsDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String[] projection = new String[]{"normal_thread_id", "session_id"};

        try (Cursor cursor = db.query("im_threads", projection, null, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                mExistImThreadTableInfo.put(cursor.getLong(0), cursor.getString(1));
            }
        }
    }

    public boolean isExistImThread(long threadId) {
        // Non-positive IDs return false without a lookup, so the -1 failure value never counts as
        // an existing IM thread.
        return threadId > 0 && mExistImThreadTableInfo.containsKey(threadId);
    }

    /**
     * Reads sessions from the RCS IM provider, skipping rows whose status is -1 or 4; a null
     * cursor leaves the map unchanged.
     */
    public void loadRcsImSession(Context context) {
        Uri uri = Uri.parse("content://com.samsung.rcs.im/session/");
        String[] projection = new String[]{"_id", "chat_id"};
        String selection = "status != ? AND status != ?";
        String[] selectionArgs = new String[]{"-1", "4"};

        try (Cursor cursor = context.getContentResolver().query(
                uri, projection, selection, selectionArgs, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long sessionId = cursor.getLong(0);
                String conversationId = cursor.getString(1);
                mRcsImSession.put(sessionId, conversationId);
            }
        }
    }

    public void updateImFtSessions(Context context) {
        // Passes the session-to-thread map from BnRDuplicateChecker with the flag false and
        // appends every returned thread ID, duplicates included; the later set merge removes them.
        mUpdateSessionThreadList.addAll(
                BnRUtils.updateImFtSessions(
                        context,
                        BnRDuplicateChecker.getSessionIdThreadIdMap(),
                        false));
    }

    public void updateRestoredThreads(SQLiteDatabase db, RestoreProgress rp) {
        // Merging into a HashSet means a thread found in several sources is updated once, e.g.
        // thread 12 in mRestoredThreads and also in mThreadIdByBackupThreadIdMap gives one
        // updateThread call.
        Set<Long> threadIdList = new HashSet<Long>();
        threadIdList.addAll(mRestoredThreads);
        threadIdList.addAll(mThreadIdHasDeletedMsg);
        threadIdList.addAll(mUpdateSessionThreadList);
        threadIdList.addAll(mThreadIdByBackupThreadIdMap.values());

        // Progress is started with the merged count, then advanced by 9 per thread; a null
        // RestoreProgress only skips reporting.
        if (rp != null) {
            rp.beginThreadUpdate(threadIdList.size());
        }

        for (final Long threadId : threadIdList) {
            MmsSmsDatabaseHelper.updateThread(db, threadId);
            if (rp != null) {
                rp.restoreProgressed(9);
            }
        }
    }

    /**
     * Resolves a restored IM thread: cache hit first, then recipient data from the old IM or SMS
     * thread tables, then a lookup by session or chat ID, and finally get-or-create through
     * BnRUtils; synchronized so concurrent callers share one cache entry per backup thread.
     */
    public synchronized BnrCache.GetOrCreatedThread getThreadIdBySessionId(Context context,
                long backupThreadId, String chatId, String chatImsi, boolean newThread,
                String contributionId, boolean fromSsp, boolean isGroupThread) {

        // Stays GET when an existing thread is found by the session query or by the non-creating
        // getOrCreateThreadId call.
        BnrCache.GetOrCreateType getOrCreateType = BnrCache.GetOrCreateType.GET;

        Pair<String, Long> idKey = Pair.create("im", backupThreadId);
        Long threadId = mThreadIdByBackupThreadIdMap.get(idKey);
        if (threadId != null) {
            return new BnrCache.GetOrCreatedThread(threadId,
                    BnrCache.GetOrCreateType.CACHED);
        }

        // IM thread data wins; if neither old table has the ID, recipientAddresses stays null and,
        // unless the session query finds a thread, the result is FAILED with -1.
        ImThreadInfo oldImThreadInfo = mOldImThreadTableInfo.get(backupThreadId);
        int conversationType = 0;
        int backupImType = 0;
        LinkedHashSet<String> recipientAddresses = null;

        if (oldImThreadInfo != null) {
            recipientAddresses = oldImThreadInfo.mAddressList;
            backupImType = oldImThreadInfo.mImType;
            conversationType = oldImThreadInfo.mConversationType;
        }

        ThreadInfo oldSmsThreadInfo = mOldThreadTableInfo.get(backupThreadId);
        // SMS data is used only when IM data gave no address set; more than one address marks it a
        // group: {A, B} gives conversationType 4 and backupImType 3, while {A} keeps the earlier
        // values.
        if (recipientAddresses == null && oldSmsThreadInfo != null) {
            recipientAddresses = oldSmsThreadInfo.getAddressList();
            if (recipientAddresses != null && recipientAddresses.size() > 1) {
                conversationType = 4;
                backupImType = 3;
            }
        }

        boolean forceNewThread = newThread;

        // With no chat ID, only open group chats try a lookup by empty session ID; isGroupThread
        // skips that lookup and uses -1 instead.
        if (TextUtils.isEmpty(chatId)) {
            if (BnRUtils.isOpenGroupChat(conversationType)) {
                threadId = isGroupThread ? -1L :
                        BnRUtils.queryImThreadIdEmptySessionId(context, recipientAddresses,
                                backupImType, conversationType, chatImsi);

                // A failed lookup for an open group chat forces the creation call below.
                if (SqlUtil.isInvalidId(threadId)) {
                    forceNewThread = true;
                }
            } else {
                // Non-group threads without a chat ID skip lookup and go straight to
                // get-or-create.
                threadId = -1L;
            }
        } else {
            threadId = BnRUtils.queryThreadIdBySessionId(context, chatId);
        }

        if (SqlUtil.isInvalidId(threadId)) {
            String imConversationId = null;
            String imContributionId = null;

            // The conversation and contribution IDs come from the old IM info for this chat ID and
            // stay null when no pair is found.
            Pair<String, String> imCIdPair = BnRUtils.getImConversationContributionId(
                    oldImThreadInfo, chatId);
            if (imCIdPair != null) {
                imConversationId = imCIdPair.first;
                imContributionId = imCIdPair.second;
            }

            if (recipientAddresses != null) {
                boolean isGroupChat = false;
                // An open group chat with no addresses gets one empty-string address so
                // getOrCreateThreadId has a recipient to work with.
                if (BnRUtils.isOpenGroupChat(conversationType) && recipientAddresses.size() < 1) {
                    isGroupChat = true;
                    recipientAddresses.add("");
                }
                // The forced path calls with both flags true and always reports CREATE; otherwise
                // a non-creating call runs first and only its failure triggers the creating retry,
                // which alone sets CREATE.
                if (forceNewThread) {
                    threadId = BnRUtils.getOrCreateThreadId(context, recipientAddresses,
                            chatId, chatImsi, imConversationId, imContributionId, "",
                            true, true, "im", conversationType, null, isGroupChat, fromSsp);
                    getOrCreateType = BnrCache.GetOrCreateType.CREATE;
                } else {
                    threadId = BnRUtils.getOrCreateThreadId(context, recipientAddresses,
                            chatId, chatImsi, imConversationId, imContributionId, "",
                            false, false, "im", conversationType, null, isGroupChat, fromSsp);
                    if (SqlUtil.isInvalidId(threadId)) {
                        threadId = BnRUtils.getOrCreateThreadId(context, recipientAddresses,
                                chatId, chatImsi, imConversationId, imContributionId, "",
                                true, false, "im",
                                conversationType, null, isGroupChat, fromSsp);
                        getOrCreateType = BnrCache.GetOrCreateType.CREATE;
                    }
                }
            } else {
                // No address source means nothing can be created.
                threadId = -1L;
                getOrCreateType = BnrCache.GetOrCreateType.FAILED;
            }
        }

        // Only valid IDs are cached, so a failed backup thread is resolved again on the next call.
        if (SqlUtil.isValidId(threadId)) {
            mThreadIdByBackupThreadIdMap.put(Pair.create("im", backupThreadId), threadId);
        }

        return new BnrCache.GetOrCreatedThread(threadId, getOrCreateType);
    }

    /**
     * SMS/MMS counterpart of getThreadIdBySessionId: cache under "xms", then get without create,
     * then create, using the given subscription ID; it expects loadOldThreadInfo to have stored an
     * entry for backupThreadId.
     */
    public synchronized BnrCache.GetOrCreatedThread getThreadIdByBackupThreadId(Context context,
                long backupThreadId, int subId) {
        BnrCache.GetOrCreateType getOrCreateType = BnrCache.GetOrCreateType.GET;

        Pair<String, Long> idKey = Pair.create("xms", backupThreadId);
        Long threadId = mThreadIdByBackupThreadIdMap.get(idKey);
        if (threadId != null) {
            return new BnrCache.GetOrCreatedThread(threadId,
                    BnrCache.GetOrCreateType.CACHED);
        }

        ThreadInfo oldThreadInfo = mOldThreadTableInfo.get(backupThreadId);
        LinkedHashSet<String> recipientAddresses = oldThreadInfo.getAddressList();

        threadId = BnRUtils.getOrCreateThreadId(context, recipientAddresses, false, subId);
        if (SqlUtil.isInvalidId(threadId)) {
            threadId = BnRUtils.getOrCreateThreadId(context, recipientAddresses, true, subId);
            getOrCreateType = BnrCache.GetOrCreateType.CREATE;
        }

        if (SqlUtil.isValidId(threadId)) {
            mThreadIdByBackupThreadIdMap.put(Pair.create("xms", backupThreadId), threadId);
        }

        return new BnrCache.GetOrCreatedThread(threadId, getOrCreateType);
    }

    /**
     * Reads every row of threads in the given database; display_recipient_ids is preferred and
     * recipient_ids used when it is empty. Space-separated recipient IDs become addresses through
     * BnRUtils.getRecipientCache, dropping IDs absent from it; the LinkedHashSet keeps first order
     * and removes repeats, so "3 5 3" with 3→A and 5→B gives [A, B]. An exception ends the loop,
     * keeping rows already stored.
     */
    public void loadOldThreadInfo(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try (Cursor cursor = db.query("threads", new String[] {
                    "_id",
                    "recipient_ids",
                    "display_recipient_ids",
                    "is_mute",
                    "pin_to_top",
                    "classification"
                    },
                null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                //load recipient
                HashMap<Long, String> recipientMap = BnRUtils.getRecipientCache(db);
                do {
                    // The ID is read with getInt and widened to long before use as the map key.
                    long oldThreadId = cursor.getInt(0);
                    String addressIds = cursor.getString(2);
                    if (TextUtils.isEmpty(addressIds)) {
                        addressIds = cursor.getString(1);
                    }

                    LinkedHashSet<String> addressList = new LinkedHashSet<String>();
                    if (addressIds != null && !TextUtils.isEmpty(addressIds.trim())) {
                        String[] oldIds = addressIds.trim().split(" ");
                        for (String oldId : oldIds) {
                            Long oldRecipientId = Long.valueOf(oldId);
                            if (recipientMap.containsKey(oldRecipientId)) {
                                addressList.add(recipientMap.get(oldRecipientId));
                            }
                        }
                    }

                    int isMute = cursor.getInt(3);
                    int pinToTop = cursor.getInt(4);
                    int classification = cursor.getInt(5);

                    ThreadInfo threadInfo = new ThreadInfo(
                            addressList, isMute, pinToTop, classification);
                    mOldThreadTableInfo.put(oldThreadId, threadInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "loadThreadInfo() : " + e);
        }
    }

    /**
     * Builds canonical_addresses _id to address; a row is skipped if either column index is
     * missing, and on an exception the entries read so far are returned.
     */
    private synchronized Map<Long, String> loadRecipientsMap(SQLiteDatabase db) {
        Map<Long, String> recipientsMap = new HashMap<>();
        try (Cursor cursor = db.query(
                "canonical_addresses",
                new String[]{"_id", "address"},
                null,
                null,
                null,
                null,
                null)) {
            while (cursor != null && cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("_id");
                if (idIndex < 0) {
                    continue;
                }
                Long id = cursor.getLong(idIndex);
                int addrIndex = cursor.getColumnIndex("address");
                if (addrIndex < 0) {
                    continue;
                }
                String address = cursor.getString(addrIndex);
                recipientsMap.put(id, address);
            }
        } catch (Exception e) {
            Log.i(TAG, "loadRecipientsMap(): load recipients failed");
        }
        return recipientsMap;
    }

    /**
     * Fills mBackupThreadInfoMap from threads in the given database using recipient_ids only; a
     * row missing any column is skipped, and a token that fails Long.parseLong jumps to the catch,
     * ending the loop with earlier rows kept.
     */
    public synchronized void loadBackupThreads(SQLiteDatabase db) {
        Map<Long, String> recipientsMap = loadRecipientsMap(db);
        String[] projection = {
            "_id",
            "recipient_ids",
            "classification",
            "pin_to_top",
            "is_mute"
        };
        try (Cursor cursor = db.query(
                "threads",
                projection,
                null,
                null,
                null,
                null,
                null)) {
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex("_id");
                if (idIndex < 0) {
                    continue;
                }
                Long threadId = cursor.getLong(idIndex);
                int classificationIndex = cursor.getColumnIndex("classification");
                if (classificationIndex < 0) {
                    continue;
                }
                int classification = cursor.getInt(classificationIndex);
                int pinToTopIndex = cursor.getColumnIndex("pin_to_top");
                if (pinToTopIndex < 0) {
                    continue;
                }
                int pinToTop = cursor.getInt(pinToTopIndex);
                int isMuteIndex = cursor.getColumnIndex("is_mute");
                if (isMuteIndex < 0) {
                    continue;
                }
                int isMute = cursor.getInt(isMuteIndex);
                Set<String> addressSet = new LinkedHashSet<>();
                int recipientIdsIndex = cursor.getColumnIndex("recipient_ids");
                if (recipientIdsIndex < 0) {
                    continue;
                }
                String recipientIds = cursor.getString(recipientIdsIndex);
                if (TextUtils.isEmpty(recipientIds)) {
                    Log.d(TAG, "loadBackupThreads() recipientIds is empty, id = " + threadId);
                } else {
                    String[] oriIds = recipientIds.split(" ");
                    for (String oriId : oriIds) {
                        Long oldRecipientId = Long.parseLong(oriId);
                        if (recipientsMap.containsKey(oldRecipientId)) {
                            addressSet.add(recipientsMap.get(oldRecipientId));
                        }
                    }
                }
                // Threads whose IDs resolved to no address are left out of the map.
                if (!addressSet.isEmpty()) {
                    BackupThreadInfo threadInfo = new BackupThreadInfo();
                    threadInfo.mAddressSet = addressSet;
                    threadInfo.mClassification = classification;
                    threadInfo.mPinToTop = pinToTop;
                    threadInfo.mIsMute = isMute;
                    mBackupThreadInfoMap.put(threadId, threadInfo);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "loadBackupThreads(): load threads failed");
        }
    }

    /**
     * Loads old IM threads, first probing which optional columns exist so the query names only
     * present ones: conversation_type, two session/IMSI slots, and conversation, contribution and
     * session-URI IDs for both slots. The thread _id list of the same database decides the
     * fallback conversation type.
     */
    public void loadOldImThreadInfo(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        boolean addConversationType = BnRUtils.isColumnSupport(db, "im_threads",
                "conversation_type");
        boolean addSessionIdImsi = BnRUtils.isColumnSupport(db, "im_threads", "sim_imsi");
        boolean addImCIdIcontributeId = BnRUtils.isColumnSupport(db, "im_threads",
                "im_conversation_id");

        String[] projection = {
                "normal_thread_id",
                "recipient_ids",
                "display_recipient_ids",
                "im_type",
                "alias",
                "is_mute",
                "pin_to_top",
                "opened"
        };

        List<String> projectionList = new ArrayList<>(Arrays.asList(projection));

        if (addConversationType) {
            projectionList.add("conversation_type");
        }

        if (addSessionIdImsi) {
            projectionList.add("session_id");
            projectionList.add("sim_imsi");
            projectionList.add("session_id2");
            projectionList.add("sim_imsi2");
        }

        if (addImCIdIcontributeId) {
            projectionList.add("im_conversation_id");
            projectionList.add("im_conversation_id2");
            projectionList.add("im_contribution_id");
            projectionList.add("im_contribution_id2");
            projectionList.add("session_uri");
            projectionList.add("session_uri2");
        }

        String[] newProjection = new String[projectionList.size()];
        projectionList.toArray(newProjection);

        try (Cursor cursor = db.query(
                "im_threads", newProjection, null, null, null, null, null);
                Cursor threadCursor = db.query("threads",
                        new String[] {"_id"}, null, null, null, null, null)) {

            // Collected before the IM rows so each row can check whether its thread still exists
            // in threads.
            List<Long> threadIdList = new ArrayList<>();
            while (threadCursor != null && threadCursor.moveToNext()) {
                threadIdList.add(threadCursor.getLong(0));
            }

            if (cursor != null) {
                int threadIdIndex = cursor.getColumnIndex("normal_thread_id");
                int recipientsIndex = cursor.getColumnIndex("recipient_ids");
                int displayRecipientIdsIndex = cursor.getColumnIndex("display_recipient_ids");
                int imTypeIndex = cursor.getColumnIndex("im_type");
                int aliasIndex = cursor.getColumnIndex("alias");
                int isMuteIndex = cursor.getColumnIndex("is_mute");
                int pinToTopIndex = cursor.getColumnIndex("pin_to_top");
                int openedIndex = cursor.getColumnIndex("opened");
                int conversationTypeIndex = cursor.getColumnIndex("conversation_type");

                int sessionIdIndex = cursor.getColumnIndex("session_id");
                int sessionId2Index = cursor.getColumnIndex("session_id2");
                int simImsiIndex = cursor.getColumnIndex("sim_imsi");
                int simImsi2Index = cursor.getColumnIndex("sim_imsi2");

                int imConversationIdIndex = cursor.getColumnIndex("im_conversation_id");
                int imConversationId2Index = cursor.getColumnIndex("im_conversation_id2");
                int imContributionIdIndex = cursor.getColumnIndex("im_contribution_id");
                int imContributionId2Index = cursor.getColumnIndex("im_contribution_id2");
                int sessionUriIndex = cursor.getColumnIndex("session_uri");
                int sessionUri2Index = cursor.getColumnIndex("session_uri2");

                HashMap<Long, String> recipientMap = BnRUtils.getRecipientCache(db);
                while (cursor.moveToNext()) {
                    // Read with getInt and widened, as in loadOldThreadInfo.
                    long oldThreadId = cursor.getInt(threadIdIndex);
                    String addressIds = cursor.getString(displayRecipientIdsIndex);
                    if (TextUtils.isEmpty(addressIds)) {
                        addressIds = cursor.getString(recipientsIndex);
                    }
                    LinkedHashSet<String> addressList = new LinkedHashSet<>();

                    if (addressIds != null && !TextUtils.isEmpty(addressIds.trim())) {
                        String[] oldIds = addressIds.trim().split(" ");
                        for (String oldId : oldIds) {
                            Long oldRecipientId = Long.valueOf(oldId);
                            if (recipientMap.containsKey(oldRecipientId)) {
                                addressList.add(recipientMap.get(oldRecipientId));
                            }
                        }
                    }

                    int imType = cursor.getInt(imTypeIndex);
                    String alias = cursor.getString(aliasIndex);
                    int isMute = cursor.getInt(isMuteIndex);
                    int pinToTop = cursor.getInt(pinToTopIndex);
                    int opened = cursor.getInt(openedIndex);
                    int conversationType = addConversationType ?
                            cursor.getInt(conversationTypeIndex) : 0;
                    // Always gets two entries, index 0 for the first session slot and index 1 for
                    // the second.
                    ArrayList<Pair<String, ContentValues>> sessionIdList = new ArrayList<>();

                    ContentValues sessionValues = new ContentValues();
                    if (addSessionIdImsi) {
                        sessionValues.put("session_id", cursor.getString(sessionIdIndex));
                    }
                    if (addImCIdIcontributeId) {
                        sessionValues.put("im_conversation_id",
                                cursor.getString(imConversationIdIndex));
                        sessionValues.put("im_contribution_id",
                                cursor.getString(imContributionIdIndex));
                        sessionValues.put("session_uri",
                                cursor.getString(sessionUriIndex));
                    }
                    // When sim_imsi is absent both pair members are null, so any conversation or
                    // contribution IDs put into sessionValues are not kept.
                    sessionIdList.add(Pair.create(
                            addSessionIdImsi ? cursor.getString(simImsiIndex) : null,
                            addSessionIdImsi ? sessionValues : null));

                    ContentValues sessionValues2 = new ContentValues();
                    if (addSessionIdImsi) {
                        sessionValues2.put("session_id", cursor.getString(sessionId2Index));
                    }
                    if (addImCIdIcontributeId) {
                        sessionValues2.put(
                                "im_conversation_id",
                                cursor.getString(imConversationId2Index));
                        sessionValues2.put(
                                "im_contribution_id",
                                cursor.getString(imContributionId2Index));
                        sessionValues2.put(
                                "session_uri",
                                cursor.getString(sessionUri2Index));
                    }
                    sessionIdList.add(Pair.create(
                            addSessionIdImsi ? cursor.getString(simImsi2Index) : null,
                            addSessionIdImsi ? sessionValues2 : null));

                    // Group chats without a stored conversation type become open (2),
                    // or recovered (4) when the thread still exists
                    if (conversationType == 0) {
                        if (imType == 2 || imType == 3) {
                            conversationType = 2;
                            if (threadIdList.contains(oldThreadId)) {
                                conversationType = 4;
                            }
                        }
                    }

                    ImThreadInfo threadInfo = new ImThreadInfo(addressList, imType, alias, isMute,
                            pinToTop, opened, conversationType, sessionIdList);

                    mOldImThreadTableInfo.put(oldThreadId, threadInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getImThreadInfo() : " + e);
        }
    }

    /**
     * Reads only the cache, never queries or creates; returns -1 when the (prefix, ID) pair has no
     * entry.
     */
    public long getThreadIdOnlyBackupMap(String prefix, long backupThreadId) {
        Pair<String, Long> idKey = Pair.create(prefix, backupThreadId);
        Long threadId = mThreadIdByBackupThreadIdMap.get(idKey);
        return threadId == null ? -1 : threadId;
    }

    /**
     * Calling identity is cleared so the telephony queries run as this process, and restored after
     * both slots are read; if both slots report the same IMSI, the slot 1 subscription ID
     * overwrites slot 0.
     */
    public void loadSubscriberIdMap(Context context) {
        mImsiSubIdMap.clear();
        long ident = Binder.clearCallingIdentity();
        TelephonyManager tm = SimUtil.getTelephonyManager(context);

        String mImsi = SimUtil.getIMSI(tm, 0);
        mImsiSubIdMap.put(mImsi, SimUtil.getSubId(0));

        String mImsi2 = SimUtil.getIMSI(tm, 1);
        mImsiSubIdMap.put(mImsi2, SimUtil.getSubId(1));
        Binder.restoreCallingIdentity(ident);
    }

    /**
     * GET: found existing; CREATE: creating call made; CACHED: from mThreadIdByBackupThreadIdMap;
     * FAILED: no recipient data.
     */
    public enum GetOrCreateType {
        GET, CREATE, CACHED, FAILED
    }

    /**
     * Immutable pair of the resolved thread ID (-1 on failure) and how it was obtained.
     */
    public static class GetOrCreatedThread {
        public final long id;
        public final GetOrCreateType type;
        public GetOrCreatedThread(long id, GetOrCreateType type) {
            this.id = id;
            this.type = type;
        }
    }
}
