/*
 * Answers content requests for the mms-sms authority over the shared message database that
 * MmsSmsDatabaseHelper supplies in onCreate. query sends each matched URI either to a
 * SQLiteQueryBuilder over threads, im_threads or a union of the SMS and MMS tables, or to a helper
 * that builds its own cursor. Thread lookups turn recipient addresses into sorted
 * canonical_addresses ids with getAddressIds, then into a threads row with getOrCreateThread. For
 * chat sessions they go on to an im_threads row that points at that threads row. Deletes and
 * updates accept only a few URIs, call routes named methods to the bin, preset store and spam
 * restore helpers, and static helpers stamp new messages and send change notifications.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.bin.BinMsgController;
import com.android.providers.telephony.secutil.MmsProviderUtil;
import com.android.providers.telephony.secutil.MmsSmsProviderUtil;
import com.android.providers.telephony.secutil.SecProviderUtil;
import com.android.providers.telephony.secutil.SmsProviderUtil;
import com.android.providers.telephony.store.StorePresetData;
import com.samsung.android.feature.SemCscFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The conversation provider (authority mms-sms): the thread list, the messages of a thread, the
 * thread ids of a set of recipients, the lists, counts and database copies of the secutil
 * helpers, and the calls of the recycle bin, the preset store and the spam restore.
 */
public class MmsSmsProvider extends ContentProvider {
    private static final String TAG = "TP/MmsSmsProvider";
    private static final String AUTHORITY = "mms-sms";

    /**
     * Unmatched URIs give NO_MATCH, which query turns into IllegalArgumentException and delete and
     * update into UnsupportedOperationException.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int URI_CONVERSATIONS = 0;
    private static final int URI_CONVERSATIONS_MESSAGES = 1;
    private static final int URI_THREAD_ID = 2;
    private static final int URI_THREAD_BY_SESSION_ID = 3;
    private static final int URI_IM_INFO_BY_SESSION_ID = 4;
    private static final int URI_ADDRESS_IDS = 5;
    private static final int URI_SPAM_MESSAGES = 6;
    private static final int URI_INTEGRATED_CONVERSATIONS = 7;
    private static final int URI_MINI_CONVERSATIONS = 8;
    private static final int URI_THREADS_INFO = 9;
    private static final int URI_CATEGORIES_INFO = 10;
    private static final int URI_UNREAD_COUNT = 11;
    private static final int URI_WAP_PUSH_MESSAGES = 12;
    private static final int URI_IM_MARK_AS_READ = 13;
    private static final int URI_MSG_BACKUP = 14;
    private static final int URI_MSG_RESTORE = 15;
    private static final int URI_PROCESSING_RESTORE_MSG = 16;
    private static final int URI_DATABASE_VERSION = 17;
    private static final int URI_MESSAGE_BNR_INFORMATION = 18;
    private static final int URI_OGC_ICON = 19;
    private static final int URI_OGC_ICON_ID = 20;

    static {
        URI_MATCHER.addURI(AUTHORITY, "conversations", URI_CONVERSATIONS);
        // A '#' segment matches only digits, so conversations/integrated and conversations/mini
        // reach their own codes rather than URI_CONVERSATIONS_MESSAGES.
        URI_MATCHER.addURI(AUTHORITY, "conversations/#", URI_CONVERSATIONS_MESSAGES);
        URI_MATCHER.addURI(AUTHORITY, "threadID", URI_THREAD_ID);
        URI_MATCHER.addURI(AUTHORITY, "thread-by-sessionId", URI_THREAD_BY_SESSION_ID);
        URI_MATCHER.addURI(AUTHORITY, "im-info-by-sessionid", URI_IM_INFO_BY_SESSION_ID);
        URI_MATCHER.addURI(AUTHORITY, "address_ids", URI_ADDRESS_IDS);
        URI_MATCHER.addURI(AUTHORITY, "spam-messages", URI_SPAM_MESSAGES);
        URI_MATCHER.addURI(AUTHORITY, "conversations/integrated", URI_INTEGRATED_CONVERSATIONS);
        URI_MATCHER.addURI(AUTHORITY, "conversations/mini", URI_MINI_CONVERSATIONS);
        URI_MATCHER.addURI(AUTHORITY, "threads-info", URI_THREADS_INFO);
        URI_MATCHER.addURI(AUTHORITY, "categories-info", URI_CATEGORIES_INFO);
        URI_MATCHER.addURI(AUTHORITY, "unread-count/#", URI_UNREAD_COUNT);
        URI_MATCHER.addURI(AUTHORITY, "wap-push-messages", URI_WAP_PUSH_MESSAGES);
        URI_MATCHER.addURI(AUTHORITY, "im-mark-as-read", URI_IM_MARK_AS_READ);
        URI_MATCHER.addURI(AUTHORITY, "msg-backup", URI_MSG_BACKUP);
        URI_MATCHER.addURI(AUTHORITY, "msg-restore", URI_MSG_RESTORE);
        URI_MATCHER.addURI(AUTHORITY, "processing-restoremsg", URI_PROCESSING_RESTORE_MSG);
        URI_MATCHER.addURI(AUTHORITY, "database-version", URI_DATABASE_VERSION);
        URI_MATCHER.addURI(AUTHORITY, "message-bnr-information", URI_MESSAGE_BNR_INFORMATION);
        URI_MATCHER.addURI(AUTHORITY, "ogc-icon", URI_OGC_ICON);
        URI_MATCHER.addURI(AUTHORITY, "ogc-icon/#", URI_OGC_ICON_ID);
    }

    /**
     * The sms columns that a backup restores into the sms table.
     */
    public static final Set<String> SMS_COLUMNS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("_id", "thread_id", "address", "person", "date", "date_sent",
                    "protocol", "read", "status", "type", "reply_path_present", "subject", "body",
                    "service_center", "locked", "error_code", "sub_id", "creator", "seen",
                    "deletable", "sim_slot", "sim_imsi", "hidden", "group_id", "group_type",
                    "delivery_date", "app_id", "msg_id", "callback_number", "reserved", "pri",
                    "teleservice_id", "link_url", "svc_cmd", "svc_cmd_content", "roam_pending",
                    "spam_report", "secret_mode", "safe_message", "favorite", "d_rpt_cnt",
                    "using_mode", "from_address", "announcements_subtype",
                    "announcements_scenario_id", "device_name", "correlation_tag", "object_id",
                    "cmc_prop")));

    /**
     * The pdu columns that a backup restores into the pdu table.
     */
    public static final Set<String> MMS_COLUMNS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("_id", "thread_id", "date", "date_sent", "msg_box", "read", "m_id",
                    "sub", "sub_cs", "ct_t", "ct_l", "exp", "m_cls", "m_type", "v", "m_size",
                    "pri", "rr", "rpt_a", "resp_st", "st", "tr_id", "retr_st", "retr_txt",
                    "retr_txt_cs", "read_status", "ct_cls", "resp_txt", "d_tm", "d_rpt", "locked",
                    "sub_id", "creator", "sim_slot", "sim_imsi", "deletable", "hidden", "app_id",
                    "msg_id", "callback_set", "reserved", "text_only", "spam_report",
                    "secret_mode", "safe_message", "favorite", "d_rpt_st", "rr_st", "using_mode",
                    "from_address", "device_name", "correlation_tag", "object_id", "cmc_prop")));

    /**
     * Written by onCreate and read through getEnableTmbPhase2 from any thread; volatile so that
     * write is seen without locking, and false until onCreate runs.
     */
    private static volatile boolean sEnableTmbPhase2 = false;

    /**
     * Set once in onCreate; every request opens the writable database through it, reads included.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * A stopwatch for log lines; sStart/sEnd time the current thread.
     */
    public static class TimeChecker {
        /**
         * Per-thread start mark for sStart and sEnd, so concurrent binder threads time themselves
         * without clashing, while the instance fields serve start and end on one object.
         */
        private static final ThreadLocal<Long> sStartTime = new ThreadLocal<>();
        private long mStartTime;
        private long mElapsed;

        public void start() {
            mStartTime = SystemClock.elapsedRealtime();
        }

        /**
         * Stores the span since start(); if start() was never called, mStartTime is 0 and the span
         * is the whole elapsedRealtime.
         */
        public String end() {
            mElapsed = SystemClock.elapsedRealtime() - mStartTime;
            return getElapsed();
        }

        /**
         * Returns the last stored span, which is "0ms" before any end().
         */
        public String getElapsed() {
            return mElapsed + "ms";
        }

        public static void sStart() {
            sStartTime.set(SystemClock.elapsedRealtime());
        }

        /**
         * Without a prior sStart on this thread the result is "0ms"; the mark stays set, so a
         * second sEnd measures from the same start.
         */
        public static String sEnd() {
            Long start = sStartTime.get();
            return (start == null ? 0 : SystemClock.elapsedRealtime() - start) + "ms";
        }
    }

    /**
     * Bytes read one to one as ISO-8859-1 characters, the form in which a subject of charset 106
     * is stored.
     */
    public static String toIsoString(byte[] bytes) {
        // Each byte becomes the char of the same value, 0 to 255, so getBytes(ISO_8859_1) on the
        // result gives back the original bytes.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public static boolean isPhoneNumberEx(String address) {
        return Telephony.Mms.isPhoneNumber(address);
    }

    /**
     * A change of read state is told to the default SMS app unless it made the change itself.
     */
    public static void handleReadChangedBroadcast(int count, Context context, String callingPkg) {
        // Nothing is sent when no row changed, e.g. a count of 0 from an update that matched
        // nothing.
        if (count > 0) {
            ProviderUtil.notifyIfNotDefaultSmsApp(Telephony.MmsSms.CONTENT_URI, callingPkg, context);
        }
    }

    public static void notifyChangeMmsSmsContentUri(Context context) {
        context.getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_URI, null);
    }

    /**
     * Stamps a message being inserted: the caller's package as its creator when
     * ProviderUtil.shouldSetCreator says so, and the slot and IMSI of its sub_id when
     * SecProviderUtil.shouldAddImsiAndSlot says so.
     */
    static void putCreatorAndSim(Context context, ContentValues values, int callingUid,
            String callingPkg) {
        if (ProviderUtil.shouldSetCreator(values, callingUid)) {
            values.put("creator", callingPkg);
        }
        if (SecProviderUtil.shouldAddImsiAndSlot(values)) {
            // The value is unboxed here, so sub_id must be present whenever shouldAddImsiAndSlot
            // holds; slot and IMSI both come from this one id.
            int subId = values.getAsInteger("sub_id");
            values.put("sim_slot", TelephonyUtil.getSimSlotId(context, subId));
            values.put("sim_imsi", TelephonyUtil.getImsiFromSubId(context, subId));
        }
    }

    /**
     * Tells observers of the message and of the conversations that a message changed. A restore
     * app's changes are not told here: it notifies once when it is done.
     */
    static void notifyChange(Context context, Uri uri, String callingPkg) {
        if (SecProviderUtil.shouldSkipInsertedMessage(callingPkg)) {
            return;
        }
        // The message URI is told first, then the mms-sms root, then the conversations list, and
        // last the notice for changes made by a package other than the default SMS app.
        context.getContentResolver().notifyChange(uri, null);
        notifyChangeMmsSmsContentUri(context);
        context.getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
        ProviderUtil.notifyIfNotDefaultSmsApp(uri, callingPkg, context);
    }

    /**
     * Splits an address list separated by spaces or ';' into its recipients; null when there
     * is none.
     */
    public static List<String> getValidRecipients(String addresses) {
        List<String> recipients = new ArrayList<>();
        if (addresses != null) {
            // The pattern splits on each single space or ';', so "a; b" yields "a", "", "b" and
            // the empty piece is dropped, giving [a, b]; input of only separators gives null.
            for (String address : addresses.split("[ ;]")) {
                if (!address.isEmpty()) {
                    recipients.add(address);
                }
            }
        }
        return recipients.isEmpty() ? null : recipients;
    }

    public static boolean getEnableTmbPhase2() {
        return sEnableTmbPhase2;
    }

    @Override
    public boolean onCreate() {
        // The database file itself is opened by the first getWritableDatabase call in a request,
        // as SQLiteOpenHelper does.
        mOpenHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        // Read once here; later requests use this cached value.
        sEnableTmbPhase2 = MmsSmsProviderUtil.isEnableTmbPhase2(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The access-restriction flag and the request's SQL pieces go to hasInValidQuerySql; when
        // it rejects them the caller gets null instead of a cursor.
        if (ProviderUtil.hasInValidQuerySql(ProviderUtil.isAccessRestricted(getContext(),
                getCallingPackage(), Binder.getCallingUid()), projection, selection, sortOrder)) {
            return null;
        }
        // The writable handle is taken even for reads because the thread-id branches below may
        // insert rows.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = URI_MATCHER.match(uri);
        Log.d(TAG, "query match : " + match);
        switch (match) {
            case URI_CONVERSATIONS:
                qb.setTables("threads");
                // Only a null sort order is replaced; an empty string is passed through as given.
                if (sortOrder == null) {
                    sortOrder = "date DESC";
                }
                break;
            case URI_CONVERSATIONS_MESSAGES:
                qb.setTables(getMessagesTable("sms", "pdu"));
                // The '#' pattern makes the segment all digits, and parsing it keeps the clause
                // numeric, e.g. conversations/42 adds thread_id=42, which the builder ANDs with
                // the caller's selection.
                qb.appendWhere("thread_id=" + Long.parseLong(uri.getLastPathSegment()));
                break;
            case URI_SPAM_MESSAGES:
                qb.setTables(getMessagesTable("spam_sms", "spam_pdu"));
                break;
            case URI_IM_INFO_BY_SESSION_ID:
                qb.setTables("im_threads");
                qb.appendWhere("session_id=");
                // appendWhereEscapeString quotes the value, so session id abc becomes
                // session_id='abc'; a missing parameter becomes the text null through
                // String.valueOf.
                qb.appendWhereEscapeString(String.valueOf(uri.getQueryParameter("session_id")));
                break;
            case URI_THREAD_ID:
                // Returns at once, so this and the other helper-built cursors below get no
                // notification URI from the final lines.
                return getThreadId(db, uri);
            case URI_THREAD_BY_SESSION_ID:
                return getThreadBySessionId(db, uri);
            case URI_ADDRESS_IDS: {
                // One row with one column: the space-joined id string, which holds -1 for any
                // address not yet in canonical_addresses because create is false here.
                MatrixCursor cursor = new MatrixCursor(new String[] {"recipient_ids"}, 1);
                cursor.addRow(new Object[] {
                        getAddressIds(db, uri.getQueryParameters("recipient"), false)});
                return cursor;
            }
            case URI_INTEGRATED_CONVERSATIONS: {
                // Paged when sortOrder ends with a LIMIT, else the whole list.
                Cursor cursor = MmsSmsProviderUtil.getIntegratedConversationsLimit(mOpenHelper,
                        projection, selection, selectionArgs, sortOrder,
                        MmsSmsProviderUtil.getThreadsTable(true), getImThreadsTable());
                return cursor != null ? cursor
                        : MmsSmsProviderUtil.getIntegratedSimpleConversations(mOpenHelper,
                                projection, selection, selectionArgs, sortOrder,
                                MmsSmsProviderUtil.getThreadsTable(true), getImThreadsTable());
            }
            case URI_MINI_CONVERSATIONS:
                return MmsSmsProviderUtil.getMiniConversations(mOpenHelper,
                        MmsSmsProviderUtil.getThreadsTable(false));
            case URI_THREADS_INFO:
                return MmsSmsProviderUtil.getThreadsInfo(uri, db,
                        MmsSmsProviderUtil.getThreadsTable(true), getImThreadsTable());
            case URI_CATEGORIES_INFO:
                return MmsSmsProviderUtil.getCategoriesInfo(db);
            case URI_UNREAD_COUNT: {
                MatrixCursor cursor = new MatrixCursor(new String[] {"unread_count"}, 1);
                // The thread id comes from the '#' segment, e.g. unread-count/7 gives one row with
                // the unread total of thread 7.
                cursor.addRow(new Object[] {MmsSmsProviderUtil.getThreadUnreadCount(db,
                        Long.parseLong(uri.getLastPathSegment()), true)});
                return cursor;
            }
            case URI_WAP_PUSH_MESSAGES:
                return MmsSmsProviderUtil.getWapPushMessages(mOpenHelper, "wpm", projection,
                        selection, selectionArgs, sortOrder);
            case URI_MSG_BACKUP:
                // An IOException from the backup is logged and reported as a null cursor rather
                // than thrown to the caller.
                try {
                    return MmsSmsProviderUtil.msgBackup(getContext(), uri,
                            mOpenHelper.getDatabaseName());
                } catch (IOException e) {
                    Log.e(TAG, "msgBackup failed", e);
                    return null;
                }
            case URI_MSG_RESTORE:
                // The caller always gets null here; nothing msgRestore produces is passed back
                // through this query.
                MmsSmsProviderUtil.msgRestore(getContext(), mOpenHelper, uri,
                        mOpenHelper.getDatabaseName());
                return null;
            case URI_PROCESSING_RESTORE_MSG:
                return MmsSmsProviderUtil.getProcessRestoreMsg(getContext(), uri);
            case URI_DATABASE_VERSION:
                return MmsSmsProviderUtil.getDatabaseVersion(
                        MmsSmsDatabaseHelper.getDatabaseVersion());
            case URI_MESSAGE_BNR_INFORMATION:
                return MmsSmsProviderUtil.getMessageBnrInformation(getContext());
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only the four builder cases reach here; the caller's selection is ANDed with any
        // appendWhere text, and the notification URI lets observers of the request URI requery.
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * The chat threads listed with the SMS/MMS threads; a caller that may not read device
     * identifiers gets them without the SIM identities.
     */
    private String getImThreadsTable() {
        return ImProvider.getImThreadsTable(SecProviderUtil.hasReadPrivilegedPhoneStatePermission(
                getContext(), getCallingPackage()), false);
    }

    /**
     * The SMS and MMS rows of both tables in one list, told apart by transport_type; an MMS date
     * in seconds is given in milliseconds like an SMS date.
     */
    private static String getMessagesTable(String smsTable, String pduTable) {
        // UNION ALL keeps every row of both tables, and columns line up by position with the names
        // of the first SELECT, so each side pads with NULL what it lacks; an MMS date of 5 becomes
        // 5000, matching SMS dates in milliseconds.
        return "(SELECT 'sms' AS transport_type, _id, thread_id, address, body, NULL AS sub, date,"
                + " read, type, NULL AS msg_box FROM " + smsTable
                + " UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, sub, date * 1000, read,"
                + " NULL, msg_box FROM " + pduTable + ")";
    }

    /**
     * The canonical_addresses ids of the recipients, sorted and joined by spaces, e.g. "3 7".
     * Without create, an unknown address gives -1 and no row is added. When the CSC feature sets
     * a caller-id matching length, a phone number matches a row by that many last digits.
     */
    private static String getAddressIds(SQLiteDatabase db, List<String> recipients,
            boolean create) {
        // A TreeSet both sorts and drops duplicates, so recipients resolving to 7, 3, 7 give "3
        // 7"; the same people in any order give the same string, which is what
        // threads.recipient_ids is matched against.
        TreeSet<Long> ids = new TreeSet<>();
        // getCliDigit turns the feature value into a digit count; a count of zero or less keeps
        // exact address matching.
        int digits = MmsSmsProviderUtil.getCliDigit(SemCscFeature.getInstance().getInteger(
                "CscFeature_RIL_CallerIdMatchingDigit"));
        for (String address : recipients) {
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            long id = -1;
            // Only phone-like addresses use suffix matching; e-mail addresses and other text
            // always compare whole.
            boolean byDigits = digits > 0 && Telephony.Mms.isPhoneNumber(address);
            // substr with a negative start takes the last characters, so with ?2 = 7 the stored
            // 5551234567 and the input +15551234567 both reduce to 1234567 and match.
            try (Cursor cursor = db.query("canonical_addresses", new String[] {"_id"},
                    byDigits ? "substr(address, -?2) = substr(?1, -?2)" : "address=?",
                    byDigits ? new String[] {address, String.valueOf(digits)}
                            : new String[] {address}, null, null, null)) {
                // When several rows match, the first row returned is used; the query sets no
                // order.
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            }
            // The insert itself returns -1 on failure, which callers then treat like an unknown
            // address.
            if (id < 0 && create) {
                ContentValues values = new ContentValues(1);
                values.put("address", address);
                id = db.insert("canonical_addresses", null, values);
            }
            // Every recipient's id is added, so one unknown address puts -1 among the ids even
            // when the others are found; callers check the string for it.
            ids.add(id);
        }
        // An empty recipient list, or one of only empty strings, gives "".
        return TextUtils.join(" ", ids);
    }

    /**
     * The threads row of exactly these recipients, made when missing unless createthread=false;
     * an empty cursor when there is none.
     */
    private synchronized Cursor getThreadId(SQLiteDatabase db, Uri uri) {
        // Creation is on by default; only the exact text false turns it off.
        boolean create = !"false".equals(uri.getQueryParameter("createthread"));
        // This method and getThreadBySessionId are synchronized on the provider, so two requests
        // for the same recipients cannot both miss the lookup and each insert a thread.
        String ids = getAddressIds(db, uri.getQueryParameters("recipient"), create);
        // An empty id string or any -1 id gives -1, which toCursor turns into a cursor with no
        // rows.
        return toCursor(ids.isEmpty() || ids.contains("-1") ? -1
                : getOrCreateThread(db, ids, create, false, uri));
    }

    /**
     * The thread of usingmode (0 when not given) of the recipients, see getThreadId; a new one
     * takes the CMAS alert type of its recipients as its type.
     */
    private static long getOrCreateThread(SQLiteDatabase db, String recipientIds, boolean create,
            boolean forceCreate, Uri uri) {
        // Threads are keyed by recipients and mode together, so the same recipients can have a
        // separate thread for each mode.
        String usingMode = String.valueOf(MmsSmsProviderUtil.getQueryParamUsingMode(uri));
        if (!forceCreate) {
            // Sorted by _id so that, when several rows match, the oldest thread wins.
            try (Cursor cursor = db.query("threads", new String[] {"_id"},
                    "recipient_ids=? AND using_mode=?", new String[] {recipientIds, usingMode},
                    null, null, "_id")) {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            }
        }
        // Reached only when the lookup found nothing or forceCreate skipped it.
        if (!create) {
            return -1;
        }
        ContentValues values = new ContentValues();
        // The new thread's date is the creation time in milliseconds, and recipient_ids and
        // display_recipient_ids start equal.
        values.put("date", System.currentTimeMillis());
        values.put("recipient_ids", recipientIds);
        values.put("display_recipient_ids", recipientIds);
        values.put("using_mode", usingMode);
        values.put("type", MmsSmsProviderUtil.getCmasAlertType(uri.getQueryParameters("recipient")));
        // insert returns the new row id, or -1 on error, which reaches the caller as an empty
        // cursor.
        return db.insert("threads", null, values);
    }

    /**
     * The chat thread (im_threads.normal_thread_id) of an open group chat's session, or else of
     * the recipients and conversation type. A new one shares the threads row of the same
     * recipients, unless force_createthread=true, the session decides or there are no recipients.
     */
    private synchronized Cursor getThreadBySessionId(SQLiteDatabase db, Uri uri) {
        boolean create = !"false".equals(uri.getQueryParameter("createthread"));
        // Only the exact text true forces a fresh thread.
        boolean forceCreate = "true".equals(uri.getQueryParameter("force_createthread"));
        String sessionId = uri.getQueryParameter("session_id");
        String conversationType = uri.getQueryParameter("conversationType");
        conversationType = conversationType == null ? "0" : conversationType;
        // With no_recipients=true no addresses are resolved and ids is empty, which later forces a
        // new threads row instead of matching other threads without recipients.
        String ids = "true".equals(uri.getQueryParameter("no_recipients")) ? ""
                : getAddressIds(db, uri.getQueryParameters("recipient"), create);
        // An unknown address with createthread=false stops here with an empty cursor.
        if (ids.contains("-1")) {
            return toCursor(-1);
        }
        long threadId = -1;
        // Session lookup needs both force_groupchat=true and a non-empty session id; otherwise the
        // match is by recipient ids and conversation type, which defaults to "0".
        boolean bySession = "true".equals(uri.getQueryParameter("force_groupchat"))
                && !TextUtils.isEmpty(sessionId);
        if (!forceCreate) {
            // Skipped under forceCreate; the oldest im_threads row by _id supplies the threads id.
            try (Cursor cursor = db.query("im_threads", new String[] {"normal_thread_id"},
                    bySession ? "session_id=?" : "recipient_ids=? AND conversation_type=?",
                    bySession ? new String[] {sessionId} : new String[] {ids, conversationType},
                    null, null, "_id")) {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            }
        }
        if (threadId < 0 && create) {
            // forceCreate, a session lookup or an empty id list skip the threads lookup, so those
            // chats never share a threads row; otherwise a chat with recipients "3 7" reuses the
            // SMS thread of "3 7".
            threadId = getOrCreateThread(db, ids, true, forceCreate || bySession || ids.isEmpty(),
                    uri);
            // The chat row keeps the session and SIM details from query parameters; absent
            // parameters are stored as null.
            ContentValues values = new ContentValues();
            values.put("normal_thread_id", threadId);
            values.put("date", System.currentTimeMillis());
            values.put("recipient_ids", ids);
            values.put("display_recipient_ids", ids);
            values.put("conversation_type", conversationType);
            values.put("session_id", sessionId);
            values.put("sim_imsi", uri.getQueryParameter("sim_imsi"));
            values.put("from_address", uri.getQueryParameter("fromAddress"));
            values.put("im_conversation_id", uri.getQueryParameter("im_conversation_id"));
            values.put("im_contribution_id", uri.getQueryParameter("im_contribution_id"));
            db.insert("im_threads", null, values);
        }
        // The cursor carries the threads id from getOrCreateThread, not the id of the new
        // im_threads row.
        return toCursor(threadId);
    }

    private static Cursor toCursor(long threadId) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id"}, 1);
        // Ids of 0 or less, including -1 for none, give a cursor with the column but no rows.
        if (threadId > 0) {
            cursor.addRow(new Object[] {threadId});
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.d(TAG, "call method : " + method + ", arg : " + arg);
        switch (method) {
            case "store_preset_data":
                return StorePresetData.execute(mOpenHelper, getCallingPackage(), extras);
            // Spam messages moved back by a restore: extras restoreThreadId, messageType and the
            // id maps; the result maps the restored ids.
            case "spam_restore":
                return MmsSmsProviderUtil.improveRestoreSpam(getContext(), mOpenHelper, extras);
            // The bin: arg is the message-type token, extras the selection (key -> row id).
            case "bin_move":
                // A missing new_thread_id reads as 0 from Bundle.getLong, and null extras also
                // pass 0.
                return BinMsgController.move(mOpenHelper.getWritableDatabase(), arg, extras,
                        extras == null ? 0 : extras.getLong("new_thread_id"));
            case "bin_restore":
                return BinMsgController.restore(mOpenHelper.getWritableDatabase(), arg, extras);
            case "bin_delete":
                return BinMsgController.delete(mOpenHelper.getWritableDatabase(), arg, extras);
            case "bin_update_group_ids": {
                Bundle result = new Bundle();
                // The two maps arrive as serialized HashMaps under threads and groups, and the
                // count returned goes back as result_count.
                result.putInt("result_count", BinMsgController.updateGroupIds(
                        mOpenHelper.getWritableDatabase(), arg,
                        (HashMap<Long, Long>) extras.getSerializable("threads"),
                        (HashMap<Long, ArrayList<Long>>) extras.getSerializable("groups")));
                return result;
            }
            default:
                // Any other name goes to ContentProvider.call, whose base form returns null.
                return super.call(method, arg, extras);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert through this authority throws.
        throw new UnsupportedOperationException("Cannot insert into " + uri);
    }

    /**
     * Deletes the matching SMS and MMS of all conversations, or of content://mms-sms/
     * conversations/<thread_id>; their threads follow them. content://mms-sms/ogc-icon deletes the
     * icon files of the matching chat threads.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String callingPkg = getCallingPackage();
        // A selection rejected for the calling package deletes nothing and returns 0.
        if (ProviderUtil.hasInValidSelectionSql(getContext(), callingPkg, selection)) {
            return 0;
        }
        switch (URI_MATCHER.match(uri)) {
            case URI_OGC_ICON:
                // Icon deletes return their own count, and no notification is sent from here.
                return MmsSmsProviderUtil.deleteOgcIcon(mOpenHelper.getWritableDatabase(),
                        selection, selectionArgs);
            case URI_CONVERSATIONS_MESSAGES:
                // e.g. conversations/12 with selection read=1 becomes (thread_id=12) AND (read=1);
                // with a null selection only the thread clause remains.
                selection = DatabaseUtils.concatenateWhere(
                        "thread_id=" + Long.parseLong(uri.getLastPathSegment()), selection);
                // fall through
            case URI_CONVERSATIONS:
                // A bare conversations URI keeps the caller's selection, which may be null and
                // then covers all messages.
                break;
            default:
                throw new UnsupportedOperationException("Cannot delete " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // MMS rows go first, then SMS rows with the same selection, and the two counts are summed.
        int count = MmsProviderUtil.deleteAllConversationMessages(getContext(), db, selection,
                selectionArgs, uri) + SmsProviderUtil.deleteSmsAll(false, db, selection,
                selectionArgs);
        // Observers are told only when at least one row was deleted.
        if (count > 0) {
            notifyChange(getContext(), uri, callingPkg);
        }
        return count;
    }

    /**
     * im-mark-as-read?transaction_Id=&sent_time= (values receipient) counts a display report of
     * the sent chat messages; ogc-icon/<thread_id> (values menustring) gives the chat thread a
     * new icon file.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
            case URI_IM_MARK_AS_READ:
                // The helper's count is returned as is, and no notification is sent from here.
                return MmsSmsProviderUtil.imMarkAsRead(mOpenHelper, uri, values, selection);
            case URI_OGC_ICON_ID:
                // The last segment is the thread id as text, e.g. ogc-icon/5 passes "5".
                return MmsSmsProviderUtil.updateOgcIcon(getContext(),
                        mOpenHelper.getWritableDatabase(), uri.getLastPathSegment(), values);
            default:
                throw new UnsupportedOperationException("Cannot update " + uri);
        }
    }
}
