package com.android.providers.telephony.backup.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.FileUtils;
import android.os.UserHandle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;
import android.util.LongArray;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.Toast;

import com.android.providers.telephony.ImProvider;
import com.android.providers.telephony.MmsProvider;
import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.MmsSmsProvider;
import com.android.providers.telephony.R;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.BnRPreferences;
import com.android.providers.telephony.backup.common.ImThreadInfo;
import com.android.providers.telephony.backup.common.RestoreStatus;
import com.android.providers.telephony.backup.common.ThreadInfo;
import com.android.providers.telephony.backup.scloud.BnrClientCommonInterface;
import com.android.providers.telephony.bin.binmsg.BinMsgUtil;
import com.android.providers.telephony.seccommon.MessageFeature;
import com.android.providers.telephony.secutil.MmsProviderUtil;
import com.android.providers.telephony.secutil.SecProviderUtil;
import com.android.providers.telephony.secutil.SqlUtil;
import com.samsung.android.feature.SemCscFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BnRUtils {
    private static final String TAG = "TP/BnRUtils";

    /**
     * Static, so the flag is shared by every caller in the process and keeps its value until
     * setDoingInitSync is called again.
     */
    private static boolean sDoingInitSync = false;
    private static boolean sInternalRestore = false;
    private static final SparseArray<List<String>> sChatColumnsFilter = new SparseArray<>();
    private static final SparseArray<List<String>> sFtColumnsFilter = new SparseArray<>();
    private static final SparseArray<List<String>> sImThreadsColumnsFilter = new SparseArray<>();
    public static boolean isCheckedChatCols = false;
    public static boolean isCheckedFTCols = false;

    /**
     * isExternalStoragePermissionsDenied checks both entries; denial of either one counts as
     * denied.
     */
    private static final String[] PERMISSIONS_EXTERNAL_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Builds a JSONObject from the cursor's current row using each column's stored type. NULL
     * columns are left out rather than written as JSON null, and a failed put only logs and skips
     * that column.
     */
    public static JSONObject getJSONObject(Cursor cursor) {
        JSONObject retval = new JSONObject();
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; ++i) {
            try {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL:
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        retval.put(names[i], cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        // REAL values are read with getFloat, so they are narrowed to float
                        // precision before being stored.
                        retval.put(names[i], cursor.getFloat(i));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        retval.put(names[i], cursor.getString(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        // JSONObject.wrap turns the byte array into a JSONArray of numbers, not
                        // the Base64 text that toJSON produces.
                        retval.put(names[i], JSONObject.wrap(cursor.getBlob(i)));
                        break;
                }
            } catch (JSONException e) {
                Log.d(TAG, "fail to put : " + names[i]);
            }
        }
        return retval;
    }

    /**
     * Copies the current row into ContentValues by column type, skipping NULL columns so an insert
     * of these values leaves them to the table defaults.
     */
    public static ContentValues getContentValues(Cursor cursor) {
        ContentValues retval = new ContentValues();
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; ++i) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    retval.put(names[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    retval.put(names[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    retval.put(names[i], cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    retval.put(names[i], cursor.getBlob(i));
                    break;
            }
        }
        // Dropping _id lets an insert of these values get a fresh row id instead of colliding with
        // an existing row; getContentValuesWithId keeps it.
        if (retval.containsKey("_id")) {
            retval.remove("_id");
        }
        return retval;
    }

    /**
     * Same conversion as getContentValues but keeps _id, for callers that must preserve or match
     * the original row id.
     */
    public static ContentValues getContentValuesWithId(Cursor cursor) {
        ContentValues retval = new ContentValues();
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; ++i) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    retval.put(names[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    retval.put(names[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    retval.put(names[i], cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    retval.put(names[i], cursor.getBlob(i));
                    break;
            }
        }
        return retval;
    }

    /**
     * Only columns named in columnSet are copied; any other column is skipped even when it has a
     * value, and _id survives only if the set lists it.
     */
    public static ContentValues getContentValuesWithId(Cursor cursor, Set<String> columnSet) {
        ContentValues retval = new ContentValues();
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; ++i) {
            if (!columnSet.contains(names[i])) {
                continue;
            }
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    retval.put(names[i], cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    retval.put(names[i], cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    retval.put(names[i], cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    retval.put(names[i], cursor.getBlob(i));
                    break;
            }
        }
        return retval;
    }

    /**
     * Returns true only for the exact string "phone,server"; null and every other value yield
     * defValue. Example: "server" with defValue false returns false.
     */
    public static boolean isPhoneAndServerTime(String groupSyncClockMode, boolean defValue) {
        if (groupSyncClockMode == null) {
            return defValue;
        }
        if ("phone,server".equals(groupSyncClockMode)) {
            return true;
        }
        return defValue;
    }

    /**
     * Maps "phone" to false and "server" to true regardless of defValue; null and any other value,
     * such as "phone,server", return defValue.
     */
    public static boolean isServerTime(String value, boolean defValue) {
        if (value == null) {
            return defValue;
        }
        if ("phone".equals(value)) {
            return false;
        }
        if ("server".equals(value)) {
            return true;
        }
        return defValue;
    }

    /**
     * Reads a carrier configuration string and enables op backup sync when it parses to an integer
     * of 3 or more. Example: "3" gives true, "2" gives false.
     */
    public static boolean getEnableOpBackupSync() {
        SemCscFeature cscFeature = SemCscFeature.getInstance();
        String propValue = cscFeature.getString("CscFeature_Message_ConfigOpBackupSync");
        boolean retVal = false;
        try {
            // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text,
            // so a missing setting lands in the catch and the result stays false.
            int opBackupSync = Integer.parseInt(propValue);
            if (opBackupSync >= 3) {
                retVal = true;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "getEnableOpBackupSync e : " + e.getMessage());
        }
        return retVal;
    }

    /**
     * Same result as getEnableOpBackupSync, with a log line; isSupportOgcSessionUpdate depends on
     * it.
     */
    public static boolean getEnableCarrierServerSync() {
        boolean enable = getEnableOpBackupSync();
        Log.d(TAG, "getEnableCarrierServerSync : " + enable);
        return enable;
    }

    /**
     * Loads every canonical_addresses row into a map from row id to address. A query error is
     * logged, and the map holds whatever rows were read before it, possibly none.
     */
    public static HashMap<Long, String> getRecipientCache(SQLiteDatabase db) {
        HashMap<Long, String> recipientCache = new HashMap<Long, String>();

        try (Cursor cursor = db.query("canonical_addresses",
                new String[]{"_id", "address"},
                null, null, null, null, null)){
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        long canonicalAddressId = cursor.getLong(0);
                        String address = cursor.getString(1);
                        recipientCache.put(canonicalAddressId, address);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getRecipientCache() : " + e);
        }
        return recipientCache;
    }

    /**
     * Returns normal_thread_id of the first im_threads row with a matching session_id, or -1 when
     * nothing matches or the query fails.
     */
    public static long queryThreadIdBySessionId(Context context, String sessionId) {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getReadableDatabase();
        long ret = -1;
        String selection = "session_id=?";
        try (Cursor cursor = db.query("im_threads",
                new String[] { "normal_thread_id" },
                selection, new String[] { String.valueOf(sessionId) }, null, null, null)
        ) {
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "im_thread query error : " +e.getMessage());
        }
        return ret;
    }

    /**
     * Picks the conversation and contribution ids stored with the slot whose session_id equals
     * sessionId. Slots 0 and 1 of mSimImsiSessionValuePairs are tried in that order, so slot 0
     * wins when both match.
     */
    public static Pair<String, String> getImConversationContributionId(ImThreadInfo info, String sessionId) {
        String im_conversation_id = null;
        String im_contribution_id = null;
        if (info != null) {
            String id0 = null;
            ContentValues simCv0 = null;
            String id1 = null;
            ContentValues simCv1 = null;
            if (info.mSimImsiSessionValuePairs.get(0) != null) {
                simCv0 = info.mSimImsiSessionValuePairs.get(0).second;
                id0 = simCv0 != null ? simCv0.getAsString("session_id") : null;
            }
            if (info.mSimImsiSessionValuePairs.get(1) != null) {
                simCv1 = info.mSimImsiSessionValuePairs.get(1).second;
                id1 = simCv1 != null ? simCv1.getAsString("session_id") : null;
            }
            if (sessionId != null && simCv0 != null && sessionId.equals(id0)) {
                im_conversation_id = simCv0.getAsString("im_conversation_id");
                im_contribution_id = simCv0.getAsString("im_contribution_id");
            } else if (sessionId != null && simCv1 != null && sessionId.equals(id1)) {
                im_conversation_id = simCv1.getAsString("im_conversation_id");
                im_contribution_id = simCv1.getAsString("im_contribution_id");
            }
        }
        // Both members are null when info or sessionId is null or when neither slot matches.
        return Pair.create(im_conversation_id, im_contribution_id);
    }

    /**
     * Returns slot 1's values when its session_id equals sessionId and slot 0's values otherwise,
     * even when slot 0 does not match or sessionId is null. Returns null when info is null or the
     * chosen slot holds no values.
     */
    public static ContentValues getRcsConversationInfo(ImThreadInfo info, String sessionId) {
        ContentValues cv = null;
        if (info != null) {
            ContentValues simCv0 = info.mSimImsiSessionValuePairs.get(0).second;
            ContentValues simCv1 = info.mSimImsiSessionValuePairs.get(1).second;

            String id1 = simCv1 != null ? simCv1.getAsString("session_id") : null;
            if (sessionId != null && sessionId.equals(id1)) {
                cv = simCv1;
            } else {
                cv = simCv0;
            }
        }
        return cv;
    }

    /**
     * Copies the chosen slot's conversation id, contribution id and session URI into json. Putting
     * a null value removes the key in org.json, so absent fields are left out rather than written
     * as null.
     */
    public static void setRcsConversationInfo(JSONObject json, ImThreadInfo info, String sessionId) throws JSONException {
        ContentValues cv = getRcsConversationInfo(info, sessionId);
        if (cv != null) {
            json.put("im_conversation_id", cv.getAsString("im_conversation_id"));
            json.put("im_contribution_id", cv.getAsString("im_contribution_id"));
            json.put("session_uri", cv.getAsString("session_uri"));
        }
    }

    /**
     * Resolves a thread for SMS/MMS recipients by querying the mms-sms threadID URI with one
     * repeated recipient parameter per address. createthread carries isSms, so only SMS calls ask
     * the provider to create a missing thread.
     */
    public static long getOrCreateThreadId(Context context, Set<String> recipients,
            boolean isSms, int usingMode) {
        Log.d(TAG, "getOrCreateThreadId ");
        Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
        uriBuilder.appendQueryParameter("createthread", String.valueOf(isSms));
        // usingmode is sent only when non-zero, so mode 0 leaves the provider's default in place.
        if (usingMode != 0) {
            uriBuilder.appendQueryParameter("usingmode",
                    Integer.toString(usingMode));
        }
        if (recipients != null) {
            for (String recipient : recipients) {
                // An address in display-name form is reduced to its bare address part, so the same
                // mailbox resolves to the same thread.
                if (Telephony.Mms.isEmailAddress(recipient)) {
                    recipient = Telephony.Mms.extractAddrSpec(recipient);
                }
                uriBuilder.appendQueryParameter("recipient", recipient);
            }
        }
        Uri uri = uriBuilder.build();
        long threadId = -1;
        // The provider answers with a one-column cursor whose first _id is the thread id; no row
        // or an exception leaves the result at -1.
        try (Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                uri, new String[]{"_id"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                threadId = cursor.getLong(0);
            } else {
                Log.e(TAG, "getOrCreateThreadId returned no rows!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getOrCreateThreadId() : " + e);
        }
        // Failure is only logged here: unlike the session-id variant, this one returns -1 instead
        // of throwing.
        if (isSms && threadId == -1L) {
            Log.e(TAG, "Unable to find or allocate a thread ID.");
        }
        return threadId;
    }

    /**
     * Delegates with no fromAddress and noRecipients false.
     */
    public static long getOrCreateThreadId(Context context, Set<String> recipients, String sessionId, String simImsi,
                                           String subject, boolean createThread, boolean isAdhocGroup, String imType, int conversationType, boolean updateSession) {
        return getOrCreateThreadId(context, recipients, sessionId, simImsi,
                subject, createThread, isAdhocGroup, imType, conversationType, null, false, updateSession);
    }

    /**
     * Delegates with null conversation and contribution ids.
     */
    public static long getOrCreateThreadId(Context context, Set<String> recipients, String sessionId, String simImsi,
                                           String subject, boolean createThread, boolean isAdhocGroup, String imType, int conversationType,
                                           String fromAddress, boolean noRecipients, boolean updateSession) {
        return getOrCreateThreadId(context, recipients, sessionId, simImsi, null, null,
                subject, createThread, isAdhocGroup, imType, conversationType, fromAddress,
                noRecipients, updateSession);
    }

    /**
     * Resolves or creates an IM thread through the thread-by-sessionId URI, adding each supplied
     * argument as a query parameter. Returns the first _id of the result or -1, and turns -1 into
     * IllegalArgumentException when createThread is true.
     */
    public static long getOrCreateThreadId(Context context, Set<String> recipients, String sessionId, String simImsi,
            String im_conversation_id, String im_contribution_id, String subject, boolean createThread,
            boolean isAdhocGroup, String imType, int conversationType,
            String fromAddress, boolean noRecipients, boolean updateSession) {
        Log.d(TAG, "getOrCreateThreadId sessionId " + sessionId);
        Log.d(TAG, "getOrCreateThreadId conversationType " + conversationType);

        final Uri.Builder uriBuilder = Uri.parse("content://mms-sms/thread-by-sessionId").buildUpon();

        // The session id and force_groupchat travel only for conversation types 2, 3 and 5 (see
        // isOpenGroupChat); for other types the session id is not sent at all.
        if (isOpenGroupChat(conversationType)) {
            uriBuilder.appendQueryParameter("force_groupchat", "true");
            if (!TextUtils.isEmpty(sessionId)) {
                uriBuilder.appendQueryParameter("session_id", sessionId);
            }
        }
        if (!TextUtils.isEmpty(simImsi)) {
            uriBuilder.appendQueryParameter("sim_imsi", simImsi);
        }

        if (subject != null) {
            uriBuilder.appendQueryParameter("subject", subject);
        }
        if (imType != null) {
            uriBuilder.appendQueryParameter("type", imType);
        }
        if (conversationType != 0) {
            uriBuilder.appendQueryParameter("conversationType", String.valueOf(conversationType));
        }
        if (fromAddress != null) {
            uriBuilder.appendQueryParameter("fromAddress", fromAddress);
        }

        // createthread and force_createthread are always sent; isAdhocGroup alone drives the
        // forced creation.
        uriBuilder.appendQueryParameter("createthread", String.valueOf(createThread));
        uriBuilder.appendQueryParameter("force_createthread",
                Boolean.toString(isAdhocGroup));
        if (recipients != null) {
            for (String recipient : recipients) {
                if (Telephony.Mms.isEmailAddress(recipient)) {
                    recipient = Telephony.Mms.extractAddrSpec(recipient);
                }
                uriBuilder.appendQueryParameter("recipient", recipient);
            }
        }

        // no_recipients is sent only as true and updateSession only as false, so the provider sees
        // them only when they differ from their implied defaults.
        if (noRecipients == true) {
            uriBuilder.appendQueryParameter("no_recipients", "true");
        }
        if (!updateSession) {
            uriBuilder.appendQueryParameter("updateSession", "false");
        }
        if (TextUtils.isEmpty(im_conversation_id) == false) {
            Log.d(TAG, "getOrCreateThreadId imConversationId : " + im_conversation_id);
            uriBuilder.appendQueryParameter("im_conversation_id", im_conversation_id);
        }
        if (TextUtils.isEmpty(im_contribution_id) == false) {
            Log.d(TAG, "getOrCreateThreadId imContributionId : " + im_contribution_id);
            uriBuilder.appendQueryParameter("im_contribution_id", im_contribution_id);
        }

        Uri uri = uriBuilder.build();
        long threadId = -1;
        try (Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                     uri, new String[]{"_id"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                threadId = cursor.getLong(0);
            } else {
                Log.e(TAG, "getOrCreateThreadId returned no rows!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getOrCreateThreadId() : " + e);
        }

        // Callers that asked for creation get an exception instead of -1; callers passing
        // createThread false must handle -1 themselves.
        if (createThread && threadId == -1) {
            throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
        }
        return threadId;
    }

    /**
     * Finds an IM thread that has no session id for the given recipients, IM type, conversation
     * type and SIM. The recipients are first turned into a recipient_ids string through the
     * address_ids URI, which is then matched against im_threads.display_recipient_ids.
     */
    public static long queryImThreadIdEmptySessionId(Context context, LinkedHashSet<String> addressList,
                                                     int imType, int conversationType, String simImsi) {
        long threadId = -1;
        final Uri.Builder uriBuilder = Uri.parse("content://mms-sms/address_ids").buildUpon();
        if (addressList != null) {
            for (String recipient : addressList) {
                if (Telephony.Mms.isEmailAddress(recipient)) {
                    recipient = Telephony.Mms.extractAddrSpec(recipient);
                }
                uriBuilder.appendQueryParameter("recipient", recipient);
            }
        }

        String recipientId = null;
        // This provider query has no catch block, so an exception from it reaches the caller
        // instead of producing -1.
        try (Cursor cursor = context.getContentResolver().query(uriBuilder.build(),
                     new String [] {"recipient_ids"},
                     null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                recipientId = cursor.getString(0);
            }
        }

        // A recipient_ids string containing "-1" is treated, as the log says, as recipients not
        // yet created, and the thread search is skipped, returning -1.
        if (recipientId != null && !recipientId.contains("-1")) {
            String[] whereArgs = new String[]{
                    recipientId,
                    String.valueOf(imType),
                    String.valueOf(conversationType),
                    simImsi};

            SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getReadableDatabase();

            // session_id counts as empty when NULL or "". Each in(?) binds a single value, so it
            // acts as an equality test.
            String sql = "SELECT normal_thread_id from im_threads WHERE display_recipient_ids = ? "
                    + " AND (session_id is null OR session_id = \"\")"
                    + " AND im_type in(?)"
                    + " AND conversation_type in(?)"
                    + " AND sim_imsi = ?";
            try (Cursor cursor = db.rawQuery(sql, whereArgs)){
                if (cursor != null && cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            } catch (Exception ex) {
                Log.e (TAG, "groupChatThreadId with empty session_id by recipients e : " + ex.getMessage());
            }
        } else {
            Log.d (TAG, "recipientId is not created yet");
        }
        return threadId;
    }

    /**
     * A null address list becomes an empty set with both types 0. More than one address sets
     * imType 3 and conversationType 4, and zero or one address keeps both at 0.
     */
    public static ImThreadInfo makeImThreadInfo(ThreadInfo threadInfo) {
        LinkedHashSet<String> addrList = threadInfo.getAddressList();
        int imType = 0;
        int conversationType = 0;

        if (addrList == null) {
            addrList = new LinkedHashSet<>();
        } else if (addrList.size() > 1) {
            imType = 3;
            conversationType = 4;
        }
        return new ImThreadInfo(addrList, imType, threadInfo.getThreadPinToTop(),
                threadInfo.getThreadMute(), conversationType);
    }

    /**
     * Reports whether tableName already has a row with the same transaction_id and date as values,
     * with both compared as strings. A query failure is logged and reported as no duplicate.
     */
    public static boolean isDuplication(Context context, String tableName, ContentValues values) {
        final SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getReadableDatabase();
        String selection = "transaction_id=? AND date=?";
        String[] selectionArgs = new String[] {
                String.valueOf(values.get("transaction_id")),
                String.valueOf(values.get("date"))};

        boolean isDupl = false;

        try (Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null)) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isDupl = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "isDuplication() : " + e);
        }
        return isDupl;
    }

    /**
     * True only for two fixed caller package names; restoreFinish uses it to decide whether both
     * restore status values are cleared.
     */
    private static boolean isSmartSwitch(String callerPackage) {
        return "com.sec.android.easyMover".equals(callerPackage) ||
                "com.wssnps".equals(callerPackage);
    }

    public static void restoreFinish(Context context, String opt, String callerPackage) {
        restoreFinish(context, opt, isSmartSwitch(callerPackage));
    }

    /**
     * Logs completion and sends the finish broadcast only where SMS classification is enabled. For
     * the two fixed callers it clears both status values. It always ends with the start-sync
     * broadcast for user id 0, which takes the plain sendBroadcast path.
     */
    public static void restoreFinish(Context context, String opt, boolean isSmartSwitch) {
        BnRLogger.printBnRFileLogger(opt, BnRLogger.LoggerMsg.getRestoreFinished());
        if (getEnableSmsClassification()) {
            sendBroadcastFinishRestoreMessage(context);
        }

        if (isSmartSwitch) {
            setRestoreStatusNone();
        }

        sendBroadcastStartSyncMessage(context, opt, 0);
    }

    /**
     * Notifies observers of the combined message URI and of the conversations URI, then fires the
     * read-changed broadcast, so lists refresh after bulk changes.
     */
    public static void notifyChange(Context context) {
        ContentResolver cr = context.getContentResolver();
        MmsSmsProvider.notifyChangeMmsSmsContentUri(context);
        cr.notifyChange(Uri.parse("content://mms-sms/conversations/"), null);
        MmsSmsProvider.handleReadChangedBroadcast(1,
                context, null);
    }

    /**
     * Recursively deletes file and everything beneath it, adding one to cnt for each entry whose
     * delete returned true, directories included. Example: a directory holding two files and an
     * empty subdirectory gives 4 when every delete succeeds.
     */
    private static int delete(File file, int cnt) {
        if (file.isDirectory()) {
            File[] childFileList = file.listFiles();
            if (childFileList != null) {
                for (File childFile : childFileList) {
                    if (childFile.isDirectory()) {
                        cnt = delete(childFile, cnt);
                    } else {
                        boolean result = childFile.delete();
                        if (result) {
                            cnt++;
                        }
                    }
                }
            } else {
                // listFiles returns null when the directory cannot be listed; the directory delete
                // below is still tried and fails while the directory is not empty.
                Log.d(TAG, "delete() childFileList is null");
            }
        }
        boolean result = file.delete();
        if (result) {
            cnt++;
        }

        return cnt;
    }

    /**
     * Returns how many files and directories were removed; 0 also covers a path that did not
     * exist.
     */
    public static int delete(File file) {
        int cnt = delete(file, 0);

        Log.d(TAG, "delete() cnt : " + cnt);
        return cnt;
    }

    public static int delete(String path) {
        return delete(new File(path));
    }

    /**
     * The boolean from renameTo is ignored, so a failed move is silent; only exceptions are
     * logged.
     */
    public static void rename(String oldPath, String newPath) {
        try {
            File oldFile = new File(oldPath);
            File newFile = new File(newPath);
            oldFile.renameTo(newFile);
        } catch (Exception e) {
            Log.d(TAG, "BnRUtils rename exception = " + e.getMessage());
        }
    }

    /**
     * Unboxes value, using def when the map had no entry.
     */
    private static int toInt(Integer value, int def) {
        return (value != null) ? value : def;
    }

    public static JSONObject toJSON(Cursor cursor) throws JSONException {
        return toJSON(cursor, null);
    }

    /**
     * Serializes the current row to JSON. NULL and REAL columns are left out, and blobs become
     * Base64 text. Without mapColumnType, integers are written as decimal strings. With it,
     * integers are written as JSON numbers, and a mapped type replaces the stored type of any
     * non-null column.
     */
    public static JSONObject toJSON(Cursor cursor, HashMap<String, Integer> mapColumnType) throws JSONException {
        final String[] columeNames = cursor.getColumnNames();

        JSONObject json = new JSONObject();

        for (String columnName : columeNames) {
            final int idx = cursor.getColumnIndex(columnName);

            // Invalid idx
            if (idx == -1) {
                continue;
            }

            int cursorType = cursor.getType(idx);

            // Apply the caller's type override to non-null values
            int overrideType = mapColumnType == null ? -1 : toInt(mapColumnType.get(columnName), -1);
            // Example: with {"date": FIELD_TYPE_STRING}, a non-null integer date is read through
            // getString and written as text, while a NULL date is still left out because the
            // override is skipped.
            if (cursorType != Cursor.FIELD_TYPE_NULL && overrideType != -1) {
                cursorType = overrideType;
            }

            switch (cursorType) {
                case Cursor.FIELD_TYPE_NULL:
                    continue;
                case Cursor.FIELD_TYPE_INTEGER:
                    // The two branches give different JSON for the same value: 1234 becomes "1234"
                    // without a map and 1234 with one, so readers must accept both forms.
                    if (mapColumnType == null) {
                        json.put(columnName, Long.toString(cursor.getLong(idx)));
                    } else {
                        json.put(columnName, cursor.getLong(idx));
                    }
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    // float values are not exported
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    json.put(columnName, cursor.getString(idx));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    byte[] bytes = cursor.getBlob(idx);
                    // Base64.DEFAULT inserts line breaks into longer output, and they are kept
                    // inside the stored JSON string.
                    String value = Base64.encodeToString(bytes, Base64.DEFAULT);
                    json.put(columnName, value);
                    break;
                // Reached only when an override maps a column to a value outside the five cursor
                // types; the column is logged and left out.
                default:
                    Log.e(TAG, "No such column : " + columnName);
                    break;
            }
        }
        return json;
    }

    /**
     * True when MessageFeature.isAtt holds or the sales code is "AIO".
     */
    private static boolean isAttGroup() {
        return MessageFeature.isAtt()
                || "AIO".equals(MessageFeature.getSalesCode());
    }

    /**
     * Active open group chat support follows the same carrier-group check; setThreadInfoValue
     * consults it in its first branch.
     */
    public static boolean isSupportOgcActive() {
        return isAttGroup();
    }

    /**
     * Fills im_threads values for a restored thread: opened is always 1, and session_uri is always
     * written, even when null. The branches are tried in order, and only the first match sets
     * im_type and conversation_type; if none matches, both stay unset.
     */
    public static void setThreadInfoValue(ContentValues values, int imType, int conversationType,
            String sessionId, String imContributionId, String sessionUri, boolean isDeleted, boolean rcsSessionExists) {
        values.put("opened", 1);
        values.put("session_uri", sessionUri);

        // The first branch needs the carrier-group check, a thread not deleted, and both a
        // contribution id and a session URI; the given types are then kept as they are.
        if (isSupportOgcActive() && !isDeleted &&
                !TextUtils.isEmpty(imContributionId) && !TextUtils.isEmpty(sessionUri)) {
            Log.d(TAG, "imContributionId, sessionUri are valid");
            values.put("im_type", imType);
            values.put("conversation_type", conversationType);
        } else if (TextUtils.isEmpty(sessionId)) {
            Log.d(TAG, "empty sessionId - reserved message");
            values.put("im_type", imType);
            values.put("conversation_type", conversationType);
        } else if (imType == 3 && conversationType == 2) {
            if (rcsSessionExists) {
                Log.d(TAG, "rcsImSession already exist, sessionId : " + sessionId);
                values.put("im_type", imType);
                values.put("conversation_type", conversationType);
            } else {
                values.put("im_type", 2);
                values.put("conversation_type", 3);
            }
        } else if (isOpenGroupChat(conversationType)) {
            values.put("im_type", 2);
            values.put("conversation_type", 3);
        }
    }

    /**
     * DIGITS[i] is 10 to the power i, for i from 0 to 12.
     */
    private static final long[] DIGITS = {1, 10, 100, 1_000, 10_000, 100_000, 1_000_000, 10_000_000,
            100_000_000, 1_000_000_000, 10_000_000_000L, 100_000_000_000L, 1_000_000_000_000L};
    /**
     * Scales a timestamp to 13 digits. The loop finds the largest power of ten not above
     * timestamp, at index idx, and multiplies by 10^(12 - idx). Example: 1_600_000_000 has idx 9,
     * is multiplied by 1_000 and becomes 1_600_000_000_000. Values of 13 or more digits are
     * multiplied by 1, and zero or negatives match no entry and come back unchanged.
     */
    public static long normalTimestamp(long timestamp) {
        for (int idx = DIGITS.length - 1; idx >= 0; --idx) {
            if (timestamp >= DIGITS[idx]) {
                timestamp *= DIGITS[12 - idx];
                break;
            }
        }
        return timestamp;
    }

    /**
     * Copies src into dst through file channels, creating or truncating dst. Returns false only
     * when an exception is thrown; an empty source leaves an empty dst and still returns true.
     */
    public static boolean fileCopy(File src, File dst) {
        try (FileInputStream inputStream = new FileInputStream(src);
             FileOutputStream outputStream = new FileOutputStream(dst);
             FileChannel inChannel = inputStream.getChannel();
             FileChannel outChannel = outputStream.getChannel();
        ){
            long size = inChannel.size();
            long ret;
            if (size > 0) {
                ret = inChannel.transferTo(0, inChannel.size(), outChannel);
                // A non-positive transfer count is only logged; the method still returns true.
                if (ret <= 0) {
                    Log.e(TAG, "fileCopy transferTo return negative");
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }
        return true;
    }

    public static boolean fileCopy(String src, String dst) {
        return fileCopy(new File(src), new File(dst));
    }

    /**
     * Returns true when file is an existing directory that can be listed, or when mkdirs creates
     * it. A directory whose listing fails, a path that exists as a regular file, a null file and a
     * failed mkdirs all return false.
     */
    public static boolean checkOrCreateDirectory(File file, boolean changePermission) {
        if (file == null) {
            return false;
        }

        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            if (fileList == null) {
                Log.d(TAG, "checkOrCreateDirectory partFiles is null");
                return false;
            }
            return true;
        }

        try {
            if (file.mkdirs()) {
                // The owner-only flags grant read, write and execute to the owner alone, and only
                // on a directory this call just created; an existing directory keeps its
                // permissions. Their results are ignored.
                if (changePermission) {
                    file.setReadable(true, true);
                    file.setWritable(true, true);
                    file.setExecutable(true, true);
                }
                return true;
            }
            Log.d(TAG, "directory create fail");
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return false;
        }

        return false;
    }

    public static boolean checkOrCreateDirectory(String directoryName, boolean changePermission) {
        return checkOrCreateDirectory(new File(directoryName), changePermission);
    }

    /**
     * Closing the shared helper drops its open connection, so the following getReadableDatabase
     * reopens the file and later queries see a database replaced on disk.
     */
    public static void doDBReload(Context context) {
        MmsSmsDatabaseHelper.getInstance(context).close();
        MmsSmsDatabaseHelper.getInstance(context).getReadableDatabase();
        Log.d(TAG, "mms-sms dbReload done");
    }

    public static List<String> loadColumnFilter(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)){
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } catch (Exception e) {
            Log.d(TAG, "loadColumnFilter(): load columns failed!", e);
        }
        return columns.isEmpty() ? null : columns;
    }

    /**
     * Checks whether column exists in the im, ft or im_threads table, caching each table's column
     * list per database version in the static filters. Any other table name returns false.
     */
    public static boolean isColumnSupport(SQLiteDatabase db, String table, String column) {
        int version = db.getVersion();
        boolean isSupport = false;
        if ("im".equals(table)) {
            if (sChatColumnsFilter.get(version) == null) {
                sChatColumnsFilter.put(version, loadColumnFilter(db, "im"));
            }
            if (sChatColumnsFilter.get(version) != null) {
                isSupport = sChatColumnsFilter.get(version).contains(column);
            }
        } else if ("ft".equals(table)) {
            if (sFtColumnsFilter.get(version) == null) {
                sFtColumnsFilter.put(version, loadColumnFilter(db, "ft"));
            }
            if (sFtColumnsFilter.get(version) != null) {
                isSupport = sFtColumnsFilter.get(version).contains(column);
            }
        } else if ("im_threads".equals(table)) {
            if (sImThreadsColumnsFilter.get(version) == null) {
                sImThreadsColumnsFilter.put(version,
                        loadColumnFilter(db, "im_threads"));
            }
            if (sImThreadsColumnsFilter.get(version) != null) {
                isSupport = sImThreadsColumnsFilter.get(version).contains(column);
            }
        }
        return isSupport;
    }

    /**
     * Empties every spam table and returns the summed deleted row count.
     * ImProvider.deleteDirectory runs on spam_ft before its rows are removed, and its result is
     * not counted.
     */
    private static int deleteSpamAll(Context context, final SQLiteDatabase db) {
        int affectedRows = 0;
        affectedRows += db.delete("spam_sms", null,  null);
        affectedRows += MmsProviderUtil.deleteSpamMessages(db, null, null);
        affectedRows += db.delete("spam_rate", null, null);
        affectedRows += db.delete("spam_drm", null, null);

        ImProvider.deleteDirectory(db, "spam_ft", null, null);
        affectedRows += db.delete("spam_ft", null, null);
        affectedRows += db.delete("spam_im", null, null);
        affectedRows += db.delete("spam_filter", null, null);
        return affectedRows;
    }

    /**
     * Opens the database file at file_path directly, not through the helper. It strips CMAS and
     * emergency-alert SMS, all cmas and raw rows, then rebuilds the words index. A failure is
     * logged and swallowed, and changes made before it stay in place.
     */
    public static void removeUnwantedMessages(String file_path) {
        Log.d(TAG, "removeUnwantedMessages Start");
        try(SQLiteDatabase db = SQLiteDatabase.openDatabase(file_path, null,
                SQLiteDatabase.OPEN_READWRITE)){
            int affectedRows = 0;

            // Thread ids are gathered before the delete because afterwards no SMS row would still
            // point at them; each gathered thread is then passed to updateThread.
            final Set<Long> deleteThreadIds = new ArraySet<>();
            final String whereCmas = "address LIKE '#CMAS#%' OR address LIKE '#Emergency Alert#%'";
            try (Cursor cursor = db.query("sms",
                    new String[]{"DISTINCT thread_id"},
                    whereCmas, null, null, null, null)){
                while (cursor != null && cursor.moveToNext()) {
                    deleteThreadIds.add(cursor.getLong(0));
                }
            } catch (Exception e) {
                Log.e(TAG, "removeUnwantedMessages query delete thread ids failed!", e);
            }

            affectedRows += db.delete("sms", whereCmas, null);
            affectedRows += db.delete("cmas", null, null);
            Log.d(TAG, "removeUnwantedMessages CMAS, affectedRows=" + affectedRows);
            if (deleteThreadIds.size() > 0) {
                Log.d(TAG, "removeUnwantedMessages deleteThreadIds.size : " + deleteThreadIds.size());
                for (long deleteThreadId : deleteThreadIds) {
                    affectedRows += MmsSmsDatabaseHelper.updateThread(db, deleteThreadId,
                            true, false, false);
                }
            }
            affectedRows += db.delete("raw", null, null);
            // Inserting 'rebuild' into the words column is the SQLite full-text rebuild command,
            // which regenerates the index after the deletes.
            db.execSQL("INSERT INTO words(words) VALUES('rebuild')");
            Log.d(TAG, "removeUnwantedMessages End, affectedRows=" + affectedRows);
        } catch (Exception e) {
            Log.e(TAG, "removeUnwantedMessages failed!", e);
        }
    }

    /**
     * Deletes hidden and auxiliary messages from the live database and returns the total row
     * count. Spam tables, pending messages and hidden IM/FT rows go only when their flag is set.
     * Hidden SMS, hidden MMS and all wpm rows are always removed.
     */
    public static int deleteAllMessage(Context context, boolean isDeleteSpam, boolean isDeletePending,
            boolean isDeleteIm) {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        int affectedRows = 0;

        if (isDeleteSpam) {
            Log.d(TAG, "deleteSpamAll");
            affectedRows += deleteSpamAll(context, db);
        }

        if (isDeletePending) {
            Log.d(TAG, "deletePendingMessage");
            affectedRows += db.delete("pending_msgs", null, null);
        }

        Log.d(TAG, "delete hidden Sms");
        // Hidden SMS are removed only when they are outside any group (group_id NULL or 0).
        String uni_where = "hidden = 1 AND (group_id is NULL OR group_id = 0)";
        affectedRows += db.delete("sms", uni_where, null);

        Log.d(TAG, "delete hidden Mms");
        // Hidden MMS with secret_mode 1 are kept.
        uni_where = "hidden = 1 AND secret_mode != 1";
        affectedRows += MmsProvider.deleteMessages(db, uni_where, null);

        Log.d(TAG, "delete Wpm");
        affectedRows += db.delete("wpm", null, null);

        if (isDeleteIm) {
            uni_where = "hidden = 1";
            affectedRows += ImProvider.deleteIm(db, uni_where, null);
            affectedRows += ImProvider.deleteFT(db, uni_where, null);
        }
        return affectedRows;
    }

    /**
     * Clears the whole bot_service_id_sms_number table; any error, including failure to open the
     * database, is logged and ignored.
     */
    public static void deleteBotThreadIdSmsNumber(Context context) {
        try {
            SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
            db.delete("bot_service_id_sms_number", null, null);
        } catch (Exception e) {
            Log.e(TAG, "delete bot thread id sms number e : " + e.getMessage());
        }
    }

    /**
     * Removes messages that a restore does not keep and returns the total deleted row count. SMS
     * go first: whole groups whose group_type is set and not 2, then types other than 1 and 2 and
     * CMAS addresses. MMS outside boxes 1 and 2 or with m_type 130 or 135 follow, then IM rows of
     * other types, FT rows failing the status rules, card content, rows with a from_address, and
     * all cmas rows.
     */
    public static int deleteUnsupportedMessage(Context context) {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        int affectedRows = 0;

        try (Cursor cursor = db.rawQuery("SELECT DISTINCT group_id from sms where group_id IS NOT NULL"
                + " AND group_id > 0 AND (group_type IS NOT NULL AND group_type != 2)", null)) {
            List<String> groupIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                groupIds.add(cursor.getString(cursor.getColumnIndex("group_id")));
            }
            // Every SMS sharing one of these group ids is deleted, so a group goes as a whole once
            // any of its rows qualifies.
            if (groupIds.size() > 0) {
                affectedRows += db.delete("sms", "group_id IN (" +
                        TextUtils.join(",", groupIds) + ")", null);
            }
        } catch (Exception e) {
            Log.e(TAG, "delete group sms not in sentbox fail e : " + e.getMessage());
        }

        affectedRows += db.delete("sms", "(type != 1 AND type != 2) OR "
                + "address LIKE '#CMAS#%' OR "
                + "address LIKE '#Emergency Alert#%'", null);
        affectedRows += MmsProvider.deleteMessages(db, "msg_box != 1 AND msg_box != 2", null);
        affectedRows += MmsProvider.deleteMessages(db, "m_type = 130 OR m_type = 135", null);
        affectedRows += ImProvider.deleteIm(db, "type != 1 AND type != 2", null);
        // FT rows are kept only with status 3 or 10, or when type 2, status 5 and reserved 1. The
        // next delete also drops those type-2 rows unless their file path lies under one of the
        // two listed app directories.
        affectedRows += ImProvider.deleteFT(db,
                "NOT ((status = 3 OR status = 10) OR (type = 2 AND status = 5 AND reserved = 1))",
                null);
        affectedRows += ImProvider.deleteFT(db, "(type = 2 AND status = 5 AND reserved = 1) AND ("
                + "file_path not like '%/Android/data/com.samsung.android.messaging%'"
                + " AND file_path not like '%/data/user_de/0/com.android.providers.telephony/app_parts%')",
                null);
        affectedRows += ImProvider.deleteIm(db, "content_type LIKE 'application/vnd.sec.card%'", null);

        // The column is checked first so that the delete never names a from_address column the im
        // table lacks; isColumnSupport caches the answer per schema version.
        if (isColumnSupport(db, "im", "from_address")) {
            affectedRows += ImProvider.deleteIm(db,
                    "from_address IS NOT NULL AND from_address != ''", null);
        }

        if (isColumnSupport(db, "ft", "from_address")) {
            affectedRows += ImProvider.deleteFT(db,
                    "from_address IS NOT NULL AND from_address != ''", null);
        }
        affectedRows += db.delete("cmas", null, null);

        return affectedRows;
    }

    /**
     * Deletes SMS rows matching where and returns how many SMS were deleted. Ids are collected
     * first so the same set can be removed from sms, cmas and words while the SMS delete triggers
     * are dropped; finally recreates the triggers even when the delete fails.
     */
    private static int deleteSmsOutOfDate(SQLiteDatabase db, String where) {
        List<Long> thSmsIds = new ArrayList<>();
        int count = 0;
        try (Cursor cursor = db.query("sms", new String[] { "_id" },
                where, null, null, null, null)){
            while (cursor != null && cursor.moveToNext()) {
                thSmsIds.add(cursor.getLong(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteSmsOutOfDate() : get deleting sms failed!", e);
        }

        if (!thSmsIds.isEmpty()) {
            String inIdsQuery = " IN (" + TextUtils.join(",", thSmsIds) + ")";
            db.beginTransaction();
            try {
                // With the triggers dropped, their cleanup is done explicitly in the next lines:
                // cmas rows by sms_id and words rows with table_to_use=1.
                MmsSmsDatabaseHelper.dropSmsTableDeleteTriggers(db);
                count = db.delete("sms", "_id" + inIdsQuery, null);
                db.delete("cmas", "sms_id" + inIdsQuery, null);
                db.delete("words", "table_to_use=1 AND source_id" + inIdsQuery, null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "deleteSmsOutOfDate() : delete sms failed!", e);
            } finally {
                MmsSmsDatabaseHelper.createSmsTableDeleteTriggers(db);
                db.endTransaction();
            }
        }
        Log.d(TAG, "deleteSmsOutOfDate cnt : " + count);
        return count;
    }

    /**
     * Same pattern for MMS: pdu ids are collected, then parts, addr rows and pdu rows are deleted
     * in one transaction while the pdu delete triggers are dropped, and finally recreates them.
     * Only the pdu count is returned.
     */
    private static int deleteMmsOutOfDate(SQLiteDatabase db, String where) {
        List<Long> thMmsIds = new ArrayList<>();
        int count = 0;
        try (Cursor cursor = db.query("pdu", new String[] { "_id" },
                                      where, null, null, null, null)){
            while (cursor != null && cursor.moveToNext()) {
                thMmsIds.add(cursor.getLong(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteMmsOutOfDate(): Failed to collecting pdu ids", e);
        }

        if (!thMmsIds.isEmpty()) {
            String inIdsQuery = " IN (" + TextUtils.join(",", thMmsIds) + ")";
            db.beginTransaction();
            try {
                MmsSmsDatabaseHelper.dropTriggersDeleteOnPdu(db);
                MmsProvider.deleteConversationParts(db, "mid" + inIdsQuery, null);
                db.delete("addr", "msg_id" + inIdsQuery, null);
                count = db.delete("pdu", "_id" + inIdsQuery, null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "deleteMmsOutOfDate() : delete mms failed!", e);
            } finally {
                MmsSmsDatabaseHelper.createTriggersDeleteOnPdu(db);
                db.endTransaction();
            }
        }
        Log.d(TAG, "deleteMmsOutOfDate cnt : " + count);
        return count;
    }

    /**
     * Empties all eight bin tables. Part and FT files are removed first, while their rows still
     * exist; the row count is only logged.
     */
    public static void deleteBinMessage(Context context) {
        String[] tables = {
                "bin_sms",
                "bin_pdu",
                "bin_part",
                "bin_addr",
                "bin_cmas",
                "bin_wpm",
                "bin_im",
                "bin_ft"
        };

        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        BinMsgUtil.deletePartFile(db, "bin_part", null, null);
        BinMsgUtil.deleteFtFiles(db, "bin_ft", null, null);

        int count = 0;
        for (int i = 0; i < tables.length; ++i) {
            count += db.delete(tables[i], null, null);
        }
        Log.d(TAG, "deleteBinMessage affectRow : " + count);
    }

    /**
     * Deletes messages dated outside [start, end], both given in seconds, and returns the total
     * count. SMS, IM and FT dates are compared in milliseconds, MMS dates in seconds.
     */
    public static int deleteMessageOutOfDate(Context context, long start, long end) {
        // start 0 with end Long.MAX_VALUE / 1000 means the full range, so nothing is deleted and
        // the database is not opened.
        if (start == 0 && end == Long.MAX_VALUE / 1000) {
            return 0;
        }

        // Example: start 1_000 and end 2_000 give "date < 1000000 OR date > 2000000" for SMS, IM
        // and FT, and "date < 1000 OR date > 2000" for MMS.
        String selectionMillis = "date < " + start * 1000 + " OR " +
                "date > " + end * 1000;
        String selectionSeconds = "date < " + start + " OR " +
                "date > " + end;
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        int count = 0;
        count += deleteSmsOutOfDate(db, selectionMillis);
        count += deleteMmsOutOfDate(db, selectionSeconds);
        count += ImProvider.deleteIm(db, selectionMillis, null);
        count += ImProvider.deleteFT(db, selectionMillis, null);
        Log.d(TAG, "deleteMsgOutOfDate cnt : " + count);
        return count;
    }

    /**
     * One RCS file-transfer attachment for backup, written by getFtFileInfoSet and read back by
     * getFtFileInfoMap, which restores only id, path, date, size and relative path.
     */
    public static class RcsFtFileInfo extends FileInfo {
        public String mRelativePath;
        public String mOriginalFileUri;
        public String mThumbnailPath;

        /**
         * Empty instance whose fields getFtFileInfoMap assigns from JSON.
         */
        public RcsFtFileInfo() {
        }

        public RcsFtFileInfo(long id, String filePath, String thumbnailPath, long date, long fileSize) {
            super(id, filePath, date, fileSize);
            // The relative path prefixes the file name derived from filePath, and the
            // original-file URI embeds the row id.
            mRelativePath = "MESSAGE_FT_" + mFileName;
            mOriginalFileUri = "content://im/ft_original/" + id;
            mThumbnailPath = thumbnailPath;
        }

        /**
         * Writes the keys that getFtFileInfoMap reads, plus file_name and original_file_uri, which
         * that reader skips. The thumbnail path is not written, and a failed put only logs.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("_id", mId);
                json.put("file_path", mFilePath);
                json.put("date", mDate);
                json.put("file_size", mFileSize);
                json.put("relative_path", mRelativePath);
                json.put("file_name", mFileName);
                json.put("original_file_uri", mOriginalFileUri);
            } catch (JSONException e) {
                Log.e(TAG, "toJson : " + e.getMessage());
            }
            return json;
        }

        /**
         * Copies the thumbnail into directory dst under its own file name; an empty or missing
         * thumbnail is skipped.
         */
        public void copyThumbnailTo(String dst) {
            BnRUtils.copyTo(mThumbnailPath, dst);
        }
    }

    /**
     * Holder for an MMS part file; getMmsFileInfoSet sets only mFilePath, so the other fields keep
     * their defaults.
     */
    public static class MmsFileInfo extends FileInfo {
        MmsFileInfo() {}
    }

    /**
     * Shared attachment fields. No equals or hashCode is defined, so the HashSets built from these
     * objects keep one entry per instance.
     */
    public static abstract class FileInfo {
        public long mId, mDate, mFileSize;
        public String mFilePath, mFileName;

        public FileInfo() {
        }

        public FileInfo(long id, String filePath, long date, long fileSize) {
            mId = id;
            mFilePath = filePath;
            mDate = date;
            mFileSize = fileSize;
            // The file name is derived once here; a later change to mFilePath does not update it.
            mFileName = BnRFileUtil.getFileName(filePath);
        }

        /**
         * Copies mFilePath into directory dst; a null or empty path, such as one cleared by
         * getFtFileInfoSet, copies nothing.
         */
        public void copyTo(String dst) {
            BnRUtils.copyTo(mFilePath, dst);
        }
    }

    /**
     * Reads a JSON file shaped as {"RCS_FT_ATTACHMENTS": [ {...}, ... ]} into a map keyed by _id.
     * A missing file, a different first key or a parse error returns what was read so far,
     * possibly nothing, and a repeated _id keeps the last entry.
     */
    public static HashMap<Long, RcsFtFileInfo> getFtFileInfoMap(String path) {
        HashMap<Long, RcsFtFileInfo> retVal = new HashMap<>();
        File file = new File(path);
        if (!file.exists()) {
            Log.d(TAG, "RCS_FT_ATTACHMENTS does not exist");
            return retVal;
        }

        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis);
             JsonReader reader = new JsonReader(isr)) {
            reader.beginObject();
            // Only the first name of the top-level object is checked; any other first key ends
            // parsing with an empty map.
            if ("RCS_FT_ATTACHMENTS".equals(reader.nextName())) {
                Log.d(TAG, "title : RCS_FT_ATTACHMENTS");
            } else {
                Log.d(TAG, "fail()");
                return retVal;
            }

            reader.beginArray();
            while (reader.hasNext()) {
                RcsFtFileInfo info = new RcsFtFileInfo();
                reader.beginObject();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "_id":
                            info.mId = reader.nextLong();
                            break;
                        case "file_path":
                            info.mFilePath = reader.nextString();
                            break;
                        case "date":
                            info.mDate = reader.nextLong();
                            break;
                        case "file_size":
                            info.mFileSize = reader.nextInt();
                            break;
                        case "relative_path":
                            info.mRelativePath = reader.nextString();
                            break;
                        // Keys such as file_name and original_file_uri are skipped, so files
                        // written by toJson parse cleanly.
                        default:
                            reader.skipValue();
                            break;
                    }
                }
                reader.endObject();
                // An entry without _id is stored under key 0.
                retVal.put(info.mId, info);
            }
            reader.endArray();
            reader.endObject();
        } catch (IOException e) {
            Log.d(TAG, "startRestoreWithJson()", e);
        } catch (Exception e) {
            Log.d(TAG, "exception e : " + e.getMessage());
        }

        return retVal;
    }

    /**
     * Gives status 10 to every FT row whose file_path is null or names a file that is missing or
     * empty. It then gives status 3 to all other rows unless they already have status 5.
     */
    public static void updateFtStatus(Context context) {
        int cnt = 0;

        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        final String[] projection = { "_id", "file_path" };
        final Set<Long> mediaNotExist = new HashSet<>();
        try(Cursor cursor = db.query("ft", projection,
                null, null, null, null, null)) {
            // A null cursor returns before either update, so no status changes.
            if (cursor == null) {
                Log.e(TAG, "failed to updateFtStatus");
                return;
            }

            final int columnIndexId = cursor.getColumnIndex("_id");
            final int columnIndexPath = cursor.getColumnIndex("file_path");
            while (cursor.moveToNext()) {
                final long id = cursor.getInt(columnIndexId);
                final String path = cursor.getString(columnIndexPath);
                if (path == null) {
                    mediaNotExist.add(id);
                    continue;
                }

                File mediaFile = new File(path);
                if (!mediaFile.exists() || mediaFile.length() <= 0) {
                    mediaNotExist.add(id);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to updateFtStatus due to exception");
            e.printStackTrace();
        }

        String where = SecProviderUtil.getSelectionIdsIn("_id", mediaNotExist);
        ContentValues values = new ContentValues(1);
        values.put("status", 10);
        cnt = db.update("ft", values, where, null);
        Log.d(TAG, "updateFtStatus() no media count : " + cnt);

        where = SqlUtil.concatSelectionsAnd(SecProviderUtil.getSelectionIdsNotIn("_id", mediaNotExist),
                "status!=5");
        values.put("status", 3);
        cnt = db.update("ft", values, where, null);
        Log.d(TAG, "updateFtStatus() completed count : " + cnt);
    }

    /**
     * Merges the saved mute states of the SMS, MMS, chat and FT lists. With putAll in that order,
     * a thread in several lists keeps the value from the later list, with FT last.
     */
    public static void restoreIsMuteThreads(Context context, SQLiteDatabase db) {
        Log.d(TAG, "updateIsMuteThreads");
        Map<Long, Integer> isMuteThreads = new HashMap<>();
        isMuteThreads.putAll(BnRPreferences.SCloud.getIsMuteThreadList(context,
                BnRPreferences.Type.SMS));
        isMuteThreads.putAll(BnRPreferences.SCloud.getIsMuteThreadList(context,
                BnRPreferences.Type.MMS));
        isMuteThreads.putAll((BnRPreferences.SCloud.getIsMuteThreadList(context,
                BnRPreferences.Type.CHAT)));
        isMuteThreads.putAll(BnRPreferences.SCloud.getIsMuteThreadList(context,
                BnRPreferences.Type.FT));

        restoreIsMuteThreads(db, new HashMap<>(isMuteThreads));
    }

    /**
     * Writes is_mute to threads and im_threads, grouping entries by value so each distinct value
     * costs one UPDATE per table. Example: {1→1, 2→0, 3→1} sets is_mute 1 on threads 1 and 3 and 0
     * on thread 2, four statements in all.
     */
    public static void restoreIsMuteThreads(SQLiteDatabase db, Map<Long, Integer> isMuteThreads) {
        if (isMuteThreads != null && isMuteThreads.size() > 0) {
            Log.i(TAG, "updateIsMute : " + isMuteThreads.size() +
                    " threads to update");
            isMuteThreads.entrySet().stream()
                    // group thread ids by is_mute value, to reduce updating count
                    .collect(Collectors.groupingBy(Map.Entry::getValue))
                    .forEach((isMuteValue, bucket) -> {
                        final ContentValues values = new ContentValues(1);
                        values.put("is_mute", isMuteValue);
                        List<Long> threadIds = bucket.stream().map(
                                Map.Entry::getKey).collect(Collectors.toList());
                        db.update("threads", values,
                                "_id IN (" +
                                        TextUtils.join(",", threadIds) + ")", null);
                        // im_threads rows are matched on normal_thread_id, which holds the threads
                        // table id.
                        db.update("im_threads", values,
                                "normal_thread_id IN (" +
                                        TextUtils.join(",", threadIds) + ")", null);
                    });
        }
    }

    /**
     * Unites the SMS and MMS classification lists; the set drops ids that appear in both.
     */
    public static void restoreClassificationThreads(Context context, SQLiteDatabase db) {
        Log.d(TAG, "updateClassificationThreads");
        Set<Long> classificationThreads = new ArraySet<>();
        classificationThreads.addAll(BnRPreferences.SCloud.getClassificationThreadList(
                context, BnRPreferences.Type.SMS));
        classificationThreads.addAll(BnRPreferences.SCloud.getClassificationThreadList(
                context, BnRPreferences.Type.MMS));

        restoreClassificationThreads(db, new ArrayList<>(classificationThreads));
    }

    /**
     * Sets classification 1 on all listed threads in one UPDATE; a null or empty list does
     * nothing, and no thread is reset to 0 here.
     */
    public static void restoreClassificationThreads(SQLiteDatabase db, List<Long> classificationThreads) {
        if (classificationThreads != null && classificationThreads.size() > 0) {
            Log.i(TAG, "updateClassification : " + classificationThreads.size() +
                    " threads to update");
            ContentValues values = new ContentValues(1);
            values.put("classification", 1);
            db.update("threads", values,
                    "_id IN (" +
                            TextUtils.join(",", classificationThreads) + ")", null);
        }
    }

    /**
     * Recomputes every thread listed as restored for SMS, MMS, chat and FT, plus the
     * session-update list when carrier server sync is enabled. A given listener first gets
     * beginUpdate with the total, then one threadUpdated after each thread's update.
     */
    public static void updateRestoredThreads(Context context, SQLiteDatabase db,
            BnrClientCommonInterface.ThreadUpdateListener listener) {
        if (db == null) {
            Log.d(TAG, "updateRestoredThreads(): failed, db is null");
            return;
        }

        Log.i(TAG, "updateRestoredThreads(): Start");
        Set<Long> restoredThreads = new ArraySet<>();
        restoredThreads.addAll(BnRPreferences.SCloud.getRestoredThreadList(
                context, BnRPreferences.Type.SMS));
        restoredThreads.addAll(BnRPreferences.SCloud.getRestoredThreadList(
                context, BnRPreferences.Type.MMS));
        restoredThreads.addAll(BnRPreferences.SCloud.getRestoredThreadList(
                context, BnRPreferences.Type.CHAT));
        restoredThreads.addAll(BnRPreferences.SCloud.getRestoredThreadList(
                context, BnRPreferences.Type.FT));
        if (BnRUtils.isSupportOgcSessionUpdate()) {
            restoredThreads.addAll(BnRPreferences.SCloud.getUpdateSessionThreadList(context));
        }

        if (restoredThreads.size() == 0) {
            Log.i(TAG, "updateRestoredThreads(): End, Nothing to update");
            return;
        }
        if (listener != null) {
            listener.beginUpdate(restoredThreads.size());
        }

        Log.i(TAG, "updateRestoredThreads(): " +
                restoredThreads.size() + " threads to update");
        for (Long threadId : restoredThreads) {
            MmsSmsDatabaseHelper.updateThread(db, threadId);
            if (listener != null) {
                listener.threadUpdated(threadId);
            }
            Log.v(TAG, "updateRestoredThreads(): updated thread=" + threadId);
        }
        Log.i(TAG, "updateRestoredThreads(): End");
    }

    /**
     * Follows MessageFeature.isChn; restoreFinish sends the finish broadcast only when this is
     * true.
     */
    public static boolean getEnableSmsClassification() {
        boolean enable = MessageFeature.isChn();
        Log.d(TAG, "getEnableSmsClassification : " + enable);
        return enable;
    }

    /**
     * Limited to the messaging app package and to receivers holding the finish-restore permission.
     */
    public static void sendBroadcastFinishRestoreMessage(Context context) {
        Intent intent = new Intent("com.samsung.android.messaging.intent.action.FINISH_RESTORE_MESSAGE");
        intent.setPackage("com.samsung.android.messaging");
        context.sendBroadcast(intent, "com.samsung.android.messaging.permission.FINISH_RESTORE_MESSAGE");
    }

    /**
     * Asks the messaging app to clear its database, tagged with option db_replacing, under the
     * same permission as the finish broadcast.
     */
    public static void sendBroadcastDeleteAppDatabase(Context context) {
        Intent intent = new Intent("com.samsung.android.messaging.intent.action.CLEAR_DB_BEFORE_TP_SYNC");
        intent.setPackage("com.samsung.android.messaging");
        intent.putExtra("tp_bnr_option", "db_replacing");
        context.sendBroadcast(intent, "com.samsung.android.messaging.permission.FINISH_RESTORE_MESSAGE");
    }

    /**
     * Asks the messaging app to sync after a restore, marked sync_only and carrying option.
     * targetUserId 10 sends to the current foreground user; any other value sends as the caller's
     * own user.
     */
    public static void sendBroadcastStartSyncMessage(Context context, String option, int targetUserId) {
        Intent intent = new Intent("com.samsung.android.messaging.intent.action.TP_SYNC_FOR_RESTORE_MESSAGE");
        intent.setPackage("com.samsung.android.messaging");
        intent.putExtra("tp_bnr_option", option);
        intent.putExtra("sync_only", true);
        if (targetUserId == 10) {
            context.sendBroadcastAsUser(intent, UserHandle.of(ActivityManager.getCurrentUser()),
                    "com.samsung.android.messaging.permission.FINISH_RESTORE_MESSAGE");
        } else  {
            context.sendBroadcast(intent, "com.samsung.android.messaging.permission.FINISH_RESTORE_MESSAGE");
        }

        // When this holds, the same intent is re-targeted to the default SMS package named here
        // and sent without a receiver permission.
        if (MessageFeature.isAmPreloaded(context) &&
                "com.google.android.apps.messaging".equals(Telephony.Sms.getDefaultSmsPackage(context))) {
            intent.setPackage("com.google.android.apps.messaging");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Mirrors the '#CMAS#%' and '#Emergency Alert#%' LIKE patterns used by the SQL deletes; null
     * is never a CMAS address.
     */
    public static boolean isCmasAddress(String address) {
        return address == null ? false :
                address.startsWith("#CMAS#")
                        || address.startsWith("#Emergency Alert#");
    }

    public static void setDoingInitSync(boolean doingInitSync) {
        sDoingInitSync = doingInitSync;
    }

    public static boolean isDoingInitSync() {
        return sDoingInitSync;
    }

    /**
     * A stored pid that differs from the running process of the named package, including when that
     * process is gone, counts as stale, and the saved status is reset before the check. Returns
     * true while not every restore part is recorded as finished.
     */
    public static boolean isDoingSCloudRestore(Context context) {
        int pid = BnRPreferences.SCloud.getPid(context);
        if (pid != BnRPreferences.INVALID_PID &&
                pid != getRunningPid(context, "com.samsung.android.scloud")) {
            BnRPreferences.SCloud.resetBnRStatus(context);
        }
        return !BnRPreferences.SCloud.isAllRestoreFinished(context);
    }

    /**
     * Static flag shared by the whole process, changed only through this setter.
     */
    public static void setInternalRestore(boolean internalRestore) {
        sInternalRestore = internalRestore;
    }

    public static boolean isInternalRestore() {
        return sInternalRestore;
    }

    /**
     * Restore status values for the two fixed callers; static and shared by the process, and reset
     * to NONE by the getters below once the caller's process or restore state is gone.
     */
    private static RestoreStatus sSsmRestoreStatus = RestoreStatus.NONE;
    private static RestoreStatus sSspRestoreStatus = RestoreStatus.NONE;
    public static void setSsmRestoreStatus(RestoreStatus status) {
        sSsmRestoreStatus = status;
    }

    /**
     * A non-NONE status whose process is no longer running is reset to NONE before the answer is
     * given.
     */
    public static boolean isDoingSsmRestore(Context context) {
        if (sSsmRestoreStatus != RestoreStatus.NONE &&
                !isProcessRunning(context, "com.sec.android.easyMover")) {
            sSsmRestoreStatus = RestoreStatus.NONE;
        }
        return sSsmRestoreStatus != RestoreStatus.NONE;
    }

    public static void setSspRestoreStatus(RestoreStatus status) {
        sSspRestoreStatus = status;
    }

    public static boolean isDoingSspRestore(Context context) {
        if (sSspRestoreStatus != RestoreStatus.NONE &&
                !isProcessRunning(context, "com.wssnps")) {
            sSspRestoreStatus = RestoreStatus.NONE;
        }
        return sSspRestoreStatus != RestoreStatus.NONE;
    }

    /**
     * Only an Ssp status of READY is promoted; in every other case the Ssm status becomes RUNNING,
     * whatever it held before.
     */
    public static void setRestoreStatusRunning() {
        if (sSspRestoreStatus == RestoreStatus.READY) {
            sSspRestoreStatus = RestoreStatus.RUNNING;
        } else {
            sSsmRestoreStatus = RestoreStatus.RUNNING;
        }
    }

    public static void setRestoreStatusNone() {
        sSspRestoreStatus = RestoreStatus.NONE;
        sSsmRestoreStatus = RestoreStatus.NONE;
    }

    /**
     * While RUNNING, each call asks the remote provider again; any answer other than "TRUE",
     * including an error, resets the status to NONE.
     */
    public static boolean isSsmRestoringMessage(Context context) {
        if (sSsmRestoreStatus == RestoreStatus.RUNNING && !isRestoringMessage(context)) {
            sSsmRestoreStatus = RestoreStatus.NONE;
        }
        return sSsmRestoreStatus == RestoreStatus.RUNNING;
    }

    public static boolean isSspRestoringMessage(Context context) {
        if (sSspRestoreStatus == RestoreStatus.RUNNING && !isRestoringMessage(context)) {
            sSspRestoreStatus = RestoreStatus.NONE;
        }
        return sSspRestoreStatus == RestoreStatus.RUNNING;
    }

    /**
     * Uses getType on the provider's Restoring URI as a status query; the answer must be exactly
     * "TRUE".
     */
    private static boolean isRestoringMessage(Context context) {
        String isRestoring = null;
        try {
            Uri uri = Uri.parse("content://com.sec.android.easyMover.BnRProvider/Restoring/com.android.providers.telephony");
            isRestoring = context.getContentResolver().getType(uri);
            Log.d(TAG, "messaging isRestoring : " + isRestoring);
        } catch (Exception e) {
            Log.e(TAG, "BnRProvider query fail : " + e.getMessage());
        }
        return "TRUE".equals(isRestoring);
    }

    /**
     * Scans the running app processes for an exact name match; errors are logged and reported as
     * not running.
     */
    private static boolean isProcessRunning(Context context, final String processName) {
        boolean result = false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                if (procList != null) {
                    for (ActivityManager.RunningAppProcessInfo rp : procList) {
                        if (rp.processName.equals(processName)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "failed to check process : " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the pid of the first process with that exact name, or INVALID_PID when none is
     * running or the lookup fails.
     */
    public static int getRunningPid(Context context, final String processName) {
        int pid = BnRPreferences.INVALID_PID;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
                if (procList != null) {
                    for (ActivityManager.RunningAppProcessInfo rp : procList) {
                        if (rp.processName.equals(processName)) {
                            pid = rp.pid;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "failed to check running pid : " + e.getMessage());
        }
        return pid;
    }

    /**
     * Only the one package named in the check triggers the restore-state notification; null and
     * other names do nothing.
     */
    public static void notifyChangeRestoreState(Context context, String packageName) {
        if (packageName != null && packageName.equals("com.samsung.android.scloud")) {
            notifyChangeRestoreState(context);
        }
    }

    /**
     * Notifies observers of processing-restoremsg so they can re-check restore progress.
     */
    public static void notifyChangeRestoreState(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.notifyChange(Uri.parse("content://mms-sms/processing-restoremsg"), null);
    }

    /**
     * Session updates are enabled exactly when carrier server sync is.
     */
    private static boolean isSupportOgcSessionUpdate() {
        return BnRUtils.getEnableCarrierServerSync();
    }

    /**
     * Sets im_type 9 on RCS/IM threads that have no im, ft, bin_im or bin_ft messages.
     */
    public static void updateRcsThreads(SQLiteDatabase db) {
        if (db == null) {
            Log.d(TAG, "updateRcsThreads(): failed, db is null");
            return;
        }
        Log.d(TAG, "updateRcsThreads(): Start");

        ContentValues values = new ContentValues(1);
        values.put("im_type", 9);
        // INDEXED BY makes SQLite use the named index and fail the statement when it is missing,
        // so all four indexes must exist for this update to run.
        int cnt = db.update("im_threads",
                values,
                "(im_type = 3 OR im_type = 2) AND normal_thread_id NOT IN ( "
                        + "SELECT DISTINCT thread_id FROM im INDEXED BY index_date_ordered_im"
                        + " where thread_id NOT NULL "
                        + "UNION "
                        + "SELECT DISTINCT thread_id FROM ft INDEXED BY index_date_ordered_ft"
                        + " where thread_id NOT NULL "
                        + "UNION "
                        + "SELECT DISTINCT thread_id FROM bin_im INDEXED BY index_date_ordered_bin_im"
                        + " where thread_id NOT NULL "
                        + "UNION "
                        + "SELECT DISTINCT thread_id FROM bin_ft INDEXED BY index_date_ordered_bin_ft"
                        + " where thread_id NOT NULL)",
                null);
        Log.d(TAG, "updateRcsThreads(): End, cnt : " + cnt);
    }

    /**
     * Holds the same values isOpenGroupChat accepts; the two must change together.
     */
    private static ArrayList<Integer> getGroupConversationTypeList() {
        ArrayList<Integer> conversationTypes = new ArrayList<>();
        conversationTypes.add(Integer.valueOf(2));
        conversationTypes.add(Integer.valueOf(3));
        conversationTypes.add(Integer.valueOf(5));
        return conversationTypes;
    }

    /**
     * Collects normal_thread_id of every im_threads row with a group conversation type, keeping
     * only positive ids. Query errors are not caught here.
     */
    private static ArrayList<Long> getGroupChatThread(SQLiteDatabase db) {
        ArrayList<Long> groupChatList = new ArrayList<>();
        String selection = "conversation_type IN ( "
                + TextUtils.join(", ", getGroupConversationTypeList()) + ")";
        try (Cursor cursor = db.query("im_threads",
                new String[]{"normal_thread_id"},
                selection,
                null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                final long threadId = cursor.getLong(0);
                if (threadId > 0) {
                    groupChatList.add(threadId);
                }
            }
        }
        return groupChatList;
    }

    /**
     * For each map entry, moves IM and FT rows from one session to another and returns the thread
     * ids touched. With onlyVer the entry is applied in reverse, value to key. In both modes the
     * target thread must be a group chat thread, or the entry is skipped.
     */
    public static ArrayList<Long> updateImFtSessions(Context context,
            Map<Pair<String, Long>, Pair<String, Long>> map, boolean onlyVer) {
        ArrayList<Long> updatedThreads = new ArrayList<>();
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        final ArrayList<Long> groupChatList = getGroupChatThread(db);

        int updatedIm = 0;
        int updatedFt = 0;

        for (Map.Entry<Pair<String, Long>, Pair<String, Long>> entry : map.entrySet()) {
            final Pair<String, Long> oldSession = entry.getKey();
            final Pair<String, Long> newSession = entry.getValue();
            // In onlyVer mode the key's thread becomes the target below, so both modes test the
            // thread that rows move to.
            final long groupChatThreadId = onlyVer ? oldSession.second : newSession.second;
            if (!groupChatList.contains(groupChatThreadId)) {
                continue;
            }
            final String oldSessionId;
            final long oldSessionTid;
            final String newSessionId;
            final long newSessionTid;
            if (onlyVer) {
                oldSessionId = newSession.first;
                oldSessionTid = newSession.second;
                newSessionId = oldSession.first;
                newSessionTid = oldSession.second;
            } else {
                oldSessionId = oldSession.first;
                oldSessionTid = oldSession.second;
                newSessionId = newSession.first;
                newSessionTid = newSession.second;
            }

            {
                ContentValues imValues = new ContentValues();
                imValues.put("session_id", newSessionId);
                imValues.put("thread_id", newSessionTid);
                String where = "session_id=?";
                String[] selectionArgs = new String[] {oldSessionId};
                // IM rows match on session_id and FT rows on chat_session_id, and both take the
                // new session id and thread id.
                int imRows = db.update("im", imValues, where, selectionArgs);
                updatedIm += imRows;

                ContentValues ftValues = new ContentValues();
                ftValues.put("chat_session_id", newSessionId);
                ftValues.put("thread_id", newSessionTid);
                where = "chat_session_id=?";
                int ftRows = db.update("ft", ftValues, where, selectionArgs);
                updatedFt += ftRows;

                Log.d(TAG, "updatedImFt:" + imRows + ftRows
                        + ", sessionId: " + newSessionId
                        + ", threadId:" + newSessionTid
                        + " where : chat_session_id"
                        + "=?" + oldSessionId);
                // When any row moved, the target and source threads are each recorded once, so
                // callers can recompute both. Example: an im row moving from thread 5 to 7 returns
                // [7, 5].
                if ((imRows > 0) || (ftRows > 0)) {
                    if (!updatedThreads.contains(newSessionTid)) {
                        updatedThreads.add(newSessionTid);
                    }
                    if (!updatedThreads.contains(oldSessionTid)) {
                        updatedThreads.add(oldSessionTid);
                    }
                }
            }
        }
        Log.i(TAG, "updateSessions im:" + updatedIm + ", ft:" + updatedFt);
        Log.i(TAG, "updateSessions updatedThreads :" +
                updatedThreads.size());
        return updatedThreads;
    }

    /**
     * Inserts one row inside a transaction and returns its new row id, or -1.
     */
    public static long insertInTransaction(SQLiteDatabase db, String table,
            String nullColumnHack, ContentValues value) {

        ArrayList<ContentValues> values = new ArrayList<>();
        values.add(value);
        return insertInTransaction(db, table, nullColumnHack, values).get(0);
    }

    /**
     * Inserts every value inside one transaction and returns the row ids in iteration order.
     * db.insert reports a failed row as -1 without throwing, so that row does not stop the commit.
     * Only an exception rolls back all inserts, and the first result is then set to -1.
     */
    public static LongArray insertInTransaction(SQLiteDatabase db, String table,
            String nullColumnHack, Collection<ContentValues> values) {
        LongArray result = new LongArray();
        try {
            db.beginTransaction();

            for (ContentValues value : values) {
                result.add(db.insert(table, nullColumnHack, value));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            result.set(0, -1);
            Log.d(TAG, "insert(): insertion error", e);
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Lists FT attachments dated within [startDate, endDate]. Those whose file exists under the
     * provider's private parts directory go into RCS_FT_ATTACHMENTS_INFO_INTERNAL.json inside
     * path. Every row is returned, but rows outside that directory get a null mFilePath so that
     * copyTo skips them.
     */
    public static HashSet<RcsFtFileInfo> getFtFileInfoSet(
            Context context, long startDate, long endDate, String path) throws JSONException {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getReadableDatabase();
        final String[] projection = {"_id", "file_size", "date",
                                     "file_path", "thumbnail_path"};
        final String selection = "date >= " + startDate + " AND " +
                "date <= " + endDate;
        HashSet<RcsFtFileInfo> retVal = new HashSet<>();
        String backupFolderInFiles = BnRFileUtil.getCanonicalPath(
                context.getDir("parts", Context.MODE_PRIVATE),
                "/data/user_de/0/com.android.providers.telephony/app_parts");
        String internalPath = path + File.separator + "RCS_FT_ATTACHMENTS_INFO_INTERNAL.json";
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try (Cursor cursor = db.query("ft",
                                      projection,
                                      selection,
                                      null, null, null, null)){
            // An empty result returns here, before any JSON file is written.
            if (cursor == null || cursor.getCount() == 0) {
                return retVal;
            }

            final int idIndex = cursor.getColumnIndex("_id");
            final int sizeIndex = cursor.getColumnIndex("file_size");
            final int dateIndex = cursor.getColumnIndex("date");
            final int fileIndex = cursor.getColumnIndex("file_path");
            final int thumbnailIndex = cursor.getColumnIndex("thumbnail_path");
            while (cursor.moveToNext()) {
                final String filePath = cursor.getString(fileIndex);
                final String thumbPath = cursor.getString(thumbnailIndex);
                final long id = cursor.getLong(idIndex);
                final long date = cursor.getLong(dateIndex);
                final long size = cursor.getLong(sizeIndex);
                RcsFtFileInfo ftInfo = new RcsFtFileInfo(id, filePath, thumbPath, date, size);
                // A file is exported only when its path starts with the canonical parts directory
                // and the file exists.
                if (!TextUtils.isEmpty(filePath) && filePath.startsWith(backupFolderInFiles) &&
                        new File(filePath).exists()) {
                    jsonArray.put(ftInfo.toJson());
                } else {
                    ftInfo.mFilePath = null;
                }
                retVal.add(ftInfo);
            }
        }
        // The array goes under RCS_FT_ATTACHMENTS, the first key getFtFileInfoMap expects.
        json.put("RCS_FT_ATTACHMENTS", jsonArray);
        BnRFileUtil.makeFile(internalPath, json.toString().getBytes());
        return retVal;
    }

    /**
     * Returns the _data paths of MMS parts whose message date lies in [startDate, endDate],
     * leaving out parts without a path; each entry sets only mFilePath.
     */
    public static HashSet<MmsFileInfo> getMmsFileInfoSet(Context context, long startDate, long endDate) {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getReadableDatabase();
        final String query = "SELECT _data FROM part WHERE mid"
                + " IN (SELECT _id FROM pdu WHERE "
                + "date >= " + startDate + " AND date <= " + endDate + ")";

        HashSet<MmsFileInfo> retVal = new HashSet<>();
        try (Cursor cursor = db.rawQuery(query, null)){
            if (cursor == null || cursor.getCount() == 0) {
                return retVal;
            }

            while (cursor.moveToNext()) {
                final String filePath = cursor.getString(0);
                if (!TextUtils.isEmpty(filePath)) {
                    MmsFileInfo fileInfo = new MmsFileInfo();
                    fileInfo.mFilePath = filePath;
                    retVal.add(fileInfo);
                }
            }
        }
        return retVal;
    }

    /**
     * Sets collage_total_num on every FT row of each collage whose stored total differs from its
     * actual row count. Example: a collage_ref_id with 3 rows and a stored total of 4 gets 3.
     */
    public static void updateCollageTotalNum(Context context) {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
        int updateCount = 0;
        HashMap<String, Integer> collageRefIdCountMap = getCollageRefIdCount(db);
        for (Map.Entry<String, Integer> entry : collageRefIdCountMap.entrySet()) {
            String collageRefId = entry.getKey();
            Integer count = entry.getValue();
            if (!TextUtils.isEmpty(collageRefId) && count != null) {
                final ContentValues values = new ContentValues();
                values.put("collage_total_num", count);
                updateCount += db.update("ft", values,
                        "collage_ref_id=?", new String[] {collageRefId});
            }
        }
        Log.d(TAG, "updateCollageTotalNum cnt : " + updateCount);
    }

    /**
     * Maps each collage_ref_id to its row count when that count differs from collage_total_num.
     * collage_total_num is a bare column under GROUP BY, so SQLite takes it from one row of the
     * group. Errors are logged and the map built so far is returned.
     */
    public static HashMap<String, Integer> getCollageRefIdCount(SQLiteDatabase db) {
        HashMap<String, Integer> collageRefIdCountMap = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT count(*) AS collage_count, "
                + "collage_total_num, collage_ref_id"
                + " FROM ft WHERE collage_ref_id IS NOT NULL GROUP BY "
                + "collage_ref_id", null)) {
            if (c != null) {
                final int idFieldCollageCount = c.getColumnIndex("collage_count");
                final int idFieldCollageRefId = c.getColumnIndex("collage_ref_id");
                final int idFieldCollageTotalNum = c.getColumnIndex("collage_total_num");
                while (c.moveToNext()) {
                    final int collageCount = c.getInt(idFieldCollageCount);
                    final int collageTotalNum = c.getInt(idFieldCollageTotalNum);
                    if (collageCount != collageTotalNum) {
                        collageRefIdCountMap.put(c.getString(idFieldCollageRefId), collageCount);
                    }
                }
                Log.d(TAG, "getCollageRefIdCount size " + collageRefIdCountMap.size());
            }
        } catch (Exception e) {
            Log.e(TAG, "getCollageRefIdCount e : " + e);
        }
        return collageRefIdCountMap;
    }

    /**
     * True when either storage permission is not granted to this process.
     */
    public static boolean isExternalStoragePermissionsDenied(Context context) {
        return Stream.of(PERMISSIONS_EXTERNAL_STORAGE)
                .map(context::checkSelfPermission)
                .anyMatch(result -> result != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Copies src into dstDir under src's own name; empty or missing sources are skipped, and the
     * result of FileUtils.copyFile is ignored.
     */
    private static void copyTo(String src, String dstDir) {
        if (TextUtils.isEmpty(src)) {
            return;
        }
        File srcFile = new File(src);
        if (srcFile.exists()) {
            File dst = new File(dstDir + File.separator + srcFile.getName());
            FileUtils.copyFile(srcFile, dst);
        }
    }

    /**
     * Fixed false; nothing here can switch it on.
     */
    public static boolean isOnlyReplaceDB4Test() {
        return false;
    }

    /**
     * Shows a long toast about MMS files over the backup limit. The plural form follows
     * exceedFileCount. The first format argument is 20 for a single file and the count otherwise,
     * and 20 is also the second argument, matching maxSize in the log. Example: 1 gives (20, 20),
     * and 4 gives (4, 20).
     */
    public static void showExceedNotification(Context context, int exceedFileCount) {
        if (exceedFileCount > 0) {
            final int quantity = exceedFileCount == 1 ? 20 : exceedFileCount;
            Log.d(TAG, "showExceedNotification(): count="
                    + exceedFileCount + ", maxSize=20");
            String message = context.getResources().getQuantityString(R.plurals.mms_file_over_max_backup_size,
                    exceedFileCount, quantity, 20);
            showToastNotification(context, message);
        }
    }

    private static void showToastNotification(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Conversation types 2, 3 and 5 count as open group chats; getGroupConversationTypeList lists
     * the same values.
     */
    public static boolean isOpenGroupChat(int conversationType) {
        return (conversationType == 2)
                || (conversationType == 3)
                || (conversationType == 5);
    }

    /**
     * Fixed false; nothing here can switch it on.
     */
    public static boolean isSupportTwoPhoneBnR() {
        return false;
    }
}
