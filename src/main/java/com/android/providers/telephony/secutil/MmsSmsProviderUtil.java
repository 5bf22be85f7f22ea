/*
 * Static helpers for the telephony message provider. They build and run SQL that merges the
 * message thread table with the chat thread table, derive small flags and counts from addresses,
 * URIs and ContentValues, and copy the message database and attachment folders for backup, restore
 * and spam restore. Query helpers either return a cursor from a caller-supplied SQLiteOpenHelper
 * or SQLiteDatabase, or build an in-memory MatrixCursor. Some SQL builders return text with %s
 * slots that a later String.format fills. The spam-restore path drops restore triggers inside a
 * transaction, copies rows out of the spam_* tables, recreates the triggers in a finally block and
 * then deletes the copied spam rows. No mutable state is held; the only fields are constants.
 */
package com.android.providers.telephony.secutil;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SemSQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.BaseColumns;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.android.providers.telephony.ImProvider;
import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.seccommon.MessageConstant;
import com.android.providers.telephony.seccommon.MessageFeature;
import com.samsung.android.feature.SemCscFeature;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Holds static methods only; every method takes its database, context or URI as an argument, so
 * calls do not depend on each other's order except where a method calls another here.
 */
public class MmsSmsProviderUtil {
    private static final String TAG = "TP/MmsSmsProvider";

    /**
     * Subfolder under the app's external files directory that msgBackup uses when is_date_path is
     * "true". The trailing separator lets the caller's folder name be appended directly.
     */
    private static final String FOLDER_NAME_VERIFY_DB = "verify_db" + File.separator;
    /**
     * Reads only _id, so in getIntegratedConversationsLimit column 0 of each row is a thread id.
     */
    private static final String[] THREAD_ID_PROJECTION = { BaseColumns._ID };

    // Without a fixed CSC matching digit, fall back to the SIM based length or 0.
    public static int getCliDigit(int match_nums){
        // The caller's value comes back unchanged unless the configured integer is exactly -1. For
        // example, passing 11 while the feature reads 8 still returns 11, because the feature
        // value itself is never returned.
        if (SemCscFeature.getInstance().getInteger("CscFeature_RIL_CallerIdMatchingDigit") == -1) {
            if (SemCscFeature.getInstance().getBoolean("CscFeature_Contact_EnableDynCallerIdMatchingDigitWithAutoSim")) {
                match_nums = getLTNContactsMatchLength();
            } else {
                match_nums = 0;
            }
        }
        Log.d(TAG,"set contact matching CLI digits:" + match_nums);
        return match_nums;
    }

    /**
     * Maps the SIM operator to a digit count. The first three characters are parsed as an integer
     * MCC and the next two as an MNC. The method returns 7 when the SIM is absent or unknown, when
     * the operator string is null or empty, or when the MCC has no case. For example, "73401"
     * gives mcc 734 and mnc 1, which returns 7, while "73404" returns 10.
     */
    private static int getLTNContactsMatchLength() {
        int simState = TelephonyManager.getDefault().getSimState();
        int retNums = 7;
        // Both the absent and the unknown state skip the lookup and keep the default of 7.
        if (simState != TelephonyManager.SIM_STATE_ABSENT &&
                simState != TelephonyManager.SIM_STATE_UNKNOWN) {
            String mccMnc = TelephonyManager.getDefault().getSimOperator();
            if (mccMnc != null && mccMnc.length() > 0) {
                // substring(3, 5) needs at least five characters, and only the first five are
                // read. A six-digit operator such as "334020" yields mnc "02", parsed as 2, which
                // returns 8.
                int mcc = Integer.parseInt(mccMnc.substring(0, 3));
                // Integer parsing drops leading zeros, so an MNC of "05" compares equal to 5 in
                // the checks below.
                int mnc = Integer.parseInt(mccMnc.substring(3, 5));

                switch(mcc){
                    case 455:
                    case 466:
                        return 9;
                    case 334:
                        // Example: "33405" gives mnc 5 and returns 7; "33401" gives mnc 1 and
                        // returns 8.
                        if(mnc == 50 || mnc == 5 || mnc == 30 || mnc == 3 || mnc == 9) {
                                return 7;
                        }
                        return 8;
                    case 368:
                        return 8;
                    case 744:
                        // Example: "74405" returns 8, "74404" returns 9, and any other MNC under
                        // this MCC returns 7.
                        if(mnc == 5) {
                                return 8;
                        } else if (mnc == 4) {
                                return 9;
                        } else {
                                return 7;
                        }
                    case 454:
                    case 712:
                    case 730:
                    case 724:
                    case 736:
                    case 710:
                    case 704:
                    case 706:
                    case 740:
                        return 8;
                    case 748:
                        // Example: "74801" returns 8; every other MNC under this MCC returns 7.
                        if (mnc == 1) {
                                return 8;
                        } else {
                                return 7;
                        }
                    case 460:
                        return 11;
                    case 734:
                        // Example: "73402" returns 7 and "73410" returns 10.
                        if(mnc == 1 || mnc == 2 || mnc == 3) {
                                return 7;
                        }
                        return 10;
                    case 732:
                    case 330:
                    case 370:
                        return 10;
                    // An MCC with no case returns the default held in retNums, which is 7.
                    default:
                        return retNums;

                }
            }
        }

        return retNums;

    }

    /**
     * Returns true only when the property holds both substrings, in any position. A missing
     * property reads as empty and gives false.
     */
    public static boolean isRcsUsaOpen() {
        String preLoad = SystemProperties.get("ro.simbased.changetype");
        Log.d(TAG, "checkRcsUsaOpen : " + preLoad);
        if (TextUtils.isEmpty(preLoad))
            return false;

        if (preLoad.contains("XAA") && preLoad.contains("SED"))
            return true;

        return false;
    }

    // A null address is treated as an e-mail address.
    private static boolean isEmailAddress(String address) {
        if (address == null) {
            return true;
        }
        // Any '@' anywhere in the string counts; its position and the text around it are not
        // checked.
        return address.indexOf('@') != -1;
    }

    /**
     * Only ASCII letters count. Digits, symbols and non-Latin letters all give false, and so do
     * null and the empty string.
     */
    public static boolean containsAlpha(String str) {
        if (str == null || str.length() == 0)
            return false;
        int n = str.length();

        for (int i = 0; i < n; i++){
            char c = str.charAt(i);
            if ((('a' <= c) && (c <= 'z')) || (('A' <= c) && (c <= 'Z'))){
                return true;
            }
        }
        return false;
    }

    // for MMS and SCS /IM DB integration
    public static String getTableIntegratedThreadsQuery(final String xmsTable, final String imTable) {
        String queryStr;
        // The inner UNION tags chat rows with im_count equal to message_count and xms_count 0, and
        // message rows the other way round. GROUP BY _id then folds a thread id present in both
        // tables into one row. The counts are summed. xms_thread_id and im_thread_id are also
        // summed, and since sum skips NULL each ends up holding the one non-null id. Example:
        // thread 5 with 3 chat and 2 message rows gives message_count 5, im_count 3, xms_count 2,
        // and both thread id columns 5. The two LEFT JOINs then add columns that exist in only one
        // table.
        queryStr =" (SELECT _id, date, sum(message_count) as message_count, sum(xms_count) as xms_count, sum(im_count) as im_count," +
                " recipient_ids, snippet, snippet_cs, read, error, type, has_attachment, sum(unread_count) as unread_count ," +
                " message_type, display_recipient_ids, translate_mode, sum(secret_mode) as secret_mode, safe_message," +
                " sum(xms_thread_id) AS xms_thread_id, sum(im_thread_id) AS im_thread_id, chat_type, pa_uuid, pa_thread," +
                " menustring, pin_to_top, using_mode, from_address, message_date, sum(is_mute) AS is_mute, pa_ownnumber," +
                " snippet_type FROM " +
                " (SELECT normal_thread_id as _id, date, message_count, 0 as xms_count, message_count as im_count," +
                " recipient_ids, snippet, snippet_cs, read, error, 0 as type, has_attachment, unread_count, " +
                "message_type, display_recipient_ids, translate_mode, secret_mode, 0 as safe_message," +
                " NULL AS xms_thread_id, normal_thread_id AS im_thread_id, chat_type, pa_uuid, pa_thread," +
                " menustring, pin_to_top, using_mode, from_address, message_date, is_mute, pa_ownnumber," +
                " snippet_type FROM " + imTable + " UNION " +
                " SELECT _id, date, message_count, message_count as xms_count, 0 as im_count, recipient_ids, snippet, snippet_cs," +
                " read, error, type, has_attachment, unread_count, message_type, display_recipient_ids, translate_mode, secret_mode, safe_message," +
                " _id AS xms_thread_id, NULL AS im_thread_id, chat_type, pa_uuid, pa_thread," +
                " menustring, pin_to_top, using_mode, from_address, message_date, is_mute, pa_ownnumber," +
                " snippet_type FROM " + xmsTable +
                " ) GROUP by _id ORDER BY message_date) " +
                " LEFT JOIN (SELECT normal_thread_id, im_type, session_id, session_id2, read_status, alias, opened, " +
                "delete_expiry, thread_service_type, conversation_type FROM " + imTable + " ) " +
                "on _id = normal_thread_id" + " LEFT JOIN (SELECT _id AS threads_join_id, reply_all, group_snippet, alert_expired," +
                " classification FROM " + xmsTable  + " ) ON _id = threads_join_id";

        return queryStr;
    }

    // for MMS and SCS /IM DB integration with paging support
    public static String getTableIntegratedThreadsLimitQuery(final String xmsTable, final String imTable) {
        String queryStr;
        // Same text as getTableIntegratedThreadsQuery, plus two %s slots placed after each table
        // inside the UNION: the first for the chat table and the second for the message table.
        // getIntegratedConversationsLimit fills them with String.format in that order.
        queryStr =" (SELECT _id, date, sum(message_count) as message_count, sum(xms_count) as xms_count, sum(im_count) as im_count," +
                " recipient_ids, snippet, snippet_cs, read, error, type, has_attachment, sum(unread_count) as unread_count ," +
                " message_type, display_recipient_ids, translate_mode, sum(secret_mode) as secret_mode, safe_message," +
                " sum(xms_thread_id) AS xms_thread_id, sum(im_thread_id) AS im_thread_id, chat_type, pa_uuid, pa_thread," +
                " menustring, pin_to_top, using_mode, from_address, message_date, sum(is_mute) AS is_mute, pa_ownnumber," +
                " snippet_type FROM " +
                " (SELECT normal_thread_id as _id, date, message_count, 0 as xms_count, message_count as im_count," +
                " recipient_ids, snippet, snippet_cs, read, error, 0 as type, has_attachment, unread_count," +
                " message_type, display_recipient_ids, translate_mode, secret_mode, 0 as safe_message," +
                " NULL AS xms_thread_id, normal_thread_id AS im_thread_id, chat_type, pa_uuid, pa_thread, " +
                "menustring, pin_to_top, using_mode, from_address, message_date, is_mute, pa_ownnumber," +
                " snippet_type FROM " + imTable +
                " %s " + " UNION " +
                " SELECT _id, date, message_count, message_count as xms_count, 0 as im_count, recipient_ids, snippet, snippet_cs," +
                " read, error, type, has_attachment, unread_count, message_type, display_recipient_ids, translate_mode, secret_mode, safe_message," +
                " _id AS xms_thread_id, NULL AS im_thread_id, chat_type, pa_uuid, pa_thread," +
                " menustring, pin_to_top, using_mode, from_address, message_date, is_mute, pa_ownnumber," +
                " snippet_type FROM " + xmsTable +
                " %s " + " ) GROUP by _id ORDER BY message_date) " +
                " LEFT JOIN (SELECT normal_thread_id, im_type, session_id, session_id2, read_status, alias," +
                " opened, delete_expiry, thread_service_type, conversation_type FROM " + imTable + ") " +
                "on _id = normal_thread_id" + " LEFT JOIN (SELECT _id AS threads_join_id, reply_all, group_snippet, alert_expired, " +
                "classification FROM " + xmsTable  + ") ON _id = threads_join_id";


        return queryStr;
    }



    public static Cursor getMiniConversations(SQLiteOpenHelper dbHelper, final String tableName) {
        final String table;
        // The correlated subqueries below refer to threads._id, so view_threads must be aliased as
        // threads. Any other table name is used as given and has to be named threads itself for
        // those references to resolve.
        if ("view_threads".equals(tableName)) {
            table = tableName + " AS threads";
        } else {
            table = tableName;
        }

        // The date, snippet and snippet_c columns are each recomputed from the newest row across
        // sms, pdu and wpm that has type (msg_box for pdu) other than 3. pdu dates are multiplied
        // by 1000 so they compare with the millisecond dates of the other two tables. sms and wpm
        // supply 0 as their charset. Only threads with message_count above 0 are returned, newest
        // first.
        String sql = String.format(Locale.ENGLISH, "select threads._id, " +
                        "( select date from " +
                        "       (select body, date from sms where type!=3 and thread_id=threads._id " +
                        "       union select sub, date*1000 from pdu where msg_box!=3 and thread_id=threads._id " +
                        "       union select body, date from wpm where type!=3 and thread_id=threads._id " +
                        "       order by date desc limit 1)) as date, " +
                        "threads.message_count, threads.recipient_ids, " +
                        "( select body from " +
                        "       (select body, date from sms where type!=3 and thread_id=threads._id " +
                        "       union select sub, date*1000 from pdu where msg_box!=3 and thread_id=threads._id " +
                        "       union select body, date from wpm where type!=3 and thread_id=threads._id " +
                        "       order by date desc limit 1)) as snippet, " +
                        "( select snippet_cs from " +
                        "       (select 0 as snippet_cs, date from sms where type!=3 and thread_id=threads._id " +
                        "       union select sub_cs, date*1000 from pdu where msg_box!=3 and thread_id=threads._id " +
                        "       union select 0 as snippet_cs, date from wpm where type!=3 and thread_id=threads._id order by date desc limit 1)) as snippet_c, " +
                        "threads.read, threads.error, threads.has_attachment, threads.unread_count " +
                        "from %s where message_count > 0 order by date desc    ",
                table);

        // The SQL has no ? placeholders, so an empty argument array is passed.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, MessageConstant.MmsSmsConstant.EMPTY_STRING_ARRAY);
        return cursor;
    }

    // Only the first recipient decides the alert type.
    public static int getCmasAlertType(List<String> recipients) {
        int cmasMessageType = 0;

        Log.d(TAG, "getCmasAlertType is = " + cmasMessageType);

        // An empty list returns 0. A first recipient that is null or contains '@' also returns 0,
        // because the loop breaks before any marker is checked. The markers are tried in the order
        // written, so a recipient holding two markers takes the earlier one. For example,
        // "#CMAS#Severe" gives 102.
        Iterator<String> it = recipients.iterator();
        while (it.hasNext()) {
            String recipient = it.next();
            if (isEmailAddress(recipient)) {
                break;
            }
            if (recipient.contains("#CMAS#Presidential")
                    || recipient.contains("#Emergency Alert#Presidential")) {
                cmasMessageType = 100;
            } else if (recipient.contains("#CMAS#Extreme")
                    || recipient.contains("#Emergency Alert#Extreme")) {
                cmasMessageType = 101;
            } else if (recipient.contains("#CMAS#Severe")
                    || recipient.contains("#Emergency Alert#Severe")) {
                cmasMessageType = 102;
            } else if (recipient.contains("#CMAS#Amber")
                    || recipient.contains("#Emergency Alert#Amber")) {
                cmasMessageType = 103;
            } else if (recipient.contains("#CMAS#Test")
                    || recipient.contains("#Emergency Alert#Test")) {
                cmasMessageType = 104;
            } else if (recipient.contains("#CMAS#CMASALL")
                    || recipient.contains("#Emergency Alert#Alerts")) {
                cmasMessageType = 110;
            } else {
                cmasMessageType = 0;
            }
            // The unconditional break means later recipients are never examined.
            break;
        }
        return cmasMessageType;
    }

    /**
     * Returns a one-row, one-column cursor. For example, version 83 yields a single row holding 83
     * under database_version.
     */
    public static Cursor getDatabaseVersion(int version) {
        MatrixCursor c = new MatrixCursor(new String[]{
                "database_version"
        }, 1);
        c.addRow(new Object[]{
                version
        });
        return c;
    }

    // Close and reopen the database so that it is loaded again.
    public static void dbReload(SQLiteOpenHelper dbHelper) {
        // After the helper is closed, the next getReadableDatabase opens the files on disk again.
        // This is why msgRestore calls this method after it overwrites the database file.
        dbHelper.close();
        dbHelper.getReadableDatabase();
    }

    /**
     * Classifies each address by its first four characters into one of two prefix kinds, or
     * neither, and reports whether the old and new kinds differ. Only addresses longer than four
     * characters are examined, so a bare four-character prefix counts as neither. Example: old
     * "*22#0101" gives (1,0) and new "0101234" gives (0,0), so the result is true. Two addresses
     * that both start with "*281" give false.
     */
    public static boolean checkHaveOrphanSktTwoPhone(String oldAddress, String newAddress) {
        int oldCFU = 0, newCFU = 0;
        int oldCFF = 0, newCFF = 0;
        // Skip the processing for a null old address.
        if (oldAddress != null && oldAddress.length() > 4) {
            // Check old address first
            if (oldAddress.charAt(0) == '*' && oldAddress.charAt(1) == '2'
                    && oldAddress.charAt(2) == '2' && oldAddress.charAt(3) == '#') {
                oldCFU = 1;
                oldCFF = 0;
            } else if (oldAddress.charAt(0) == '*' && oldAddress.charAt(1) == '2'
                    && oldAddress.charAt(2) == '8' && oldAddress.charAt(3) == '1') {
                oldCFU = 0;
                oldCFF = 1;
            }
        }
        // Skip the processing for a null new address.
        if (newAddress != null && newAddress.length() > 4) {
            // Check new address next
            if (newAddress.charAt(0) == '*' && newAddress.charAt(1) == '2'
                    && newAddress.charAt(2) == '2' && newAddress.charAt(3) == '#') {
                newCFU = 1;
                newCFF = 0;
            } else if (newAddress.charAt(0) == '*' && newAddress.charAt(1) == '2'
                    && newAddress.charAt(2) == '8' && newAddress.charAt(3) == '1') {
                newCFU = 0;
                newCFF = 1;
            }
        }
        // The two flags of one address are never both 1, so comparing both pairs compares the
        // three possible classes.
        if (oldCFU != newCFU || oldCFF != newCFF) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when exactly one of the two addresses starts with "*77". Only addresses longer
     * than three characters are examined, so "*77" alone counts as not prefixed, and null counts
     * the same way.
     */
    public static boolean checkHaveOrphanKtTwoNumberPlus(String oldAddress, String newAddress) {
        boolean oldPlus = false;
        boolean newPlus = false;
        // Skip the processing for a null old address.
        if (oldAddress != null && oldAddress.length() > 3) {
            if (oldAddress.charAt(0) == '*' && oldAddress.charAt(1) == '7'
                    && oldAddress.charAt(2) == '7') {
                oldPlus = true;
            }
        }
        // Skip the processing for a null new address.
        if (newAddress != null && newAddress.length() > 3) {
            if (newAddress.charAt(0) == '*' && newAddress.charAt(1) == '7'
                    && newAddress.charAt(2) == '7') {
                newPlus = true;
            }
        }
        return oldPlus != newPlus;
    }

    /**
     * Joins the ids with single spaces in the set's own iteration order. An empty set gives "".
     * For example, a sorted set {3, 7} gives "3 7".
     */
    public static String getSpaceSeparatedNumbers(Set<Long> numbers) {
        Iterator<Long> iter = numbers.iterator();
        StringBuilder idString = new StringBuilder();
        int i = 0;
        while (iter.hasNext()) {
            if (i++ != 0) {
                idString.append(' ');
            }
            idString.append(iter.next());
        }
        return idString.toString();
    }

    public static Cursor getIntegratedSimpleConversations(SQLiteOpenHelper dbHelper,
            String[] projection, String selection, String[] selectionArgs, String sortOrder,
            String xmsTable, String imTable) {
        // The selection is applied outside the merged subquery, so it can name any summed or
        // joined column. selectionArgs bind only to that selection, because the merged query text
        // has no placeholders. A null or empty projection selects all columns.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder mQueryBuilder = new StringBuilder(120);
        mQueryBuilder.append("SELECT ");
        if (projection != null && projection.length != 0) {
            SQLiteQueryBuilder.appendColumns(mQueryBuilder, projection);
        } else {
            mQueryBuilder.append("* ");
        }
        mQueryBuilder.append("FROM ");
        mQueryBuilder.append(getTableIntegratedThreadsQuery(xmsTable, imTable));
        if (!TextUtils.isEmpty(selection)) {
            mQueryBuilder.append(" WHERE ");
            mQueryBuilder.append(selection);
        }

        if (!TextUtils.isEmpty(sortOrder)) {
            mQueryBuilder.append(" ORDER BY ");
            mQueryBuilder.append(sortOrder);
        }
        return db.rawQuery(mQueryBuilder.toString(), selectionArgs);
    }

    private static String getTableNormalThreadIds(final String imTableStr) {
        // The first %s takes a WHERE clause and the second an ORDER BY clause. Either can be left
        // empty. classification is a constant 0 for these rows.
        return "(SELECT normal_thread_id, 0 as classification from " + imTableStr + " %s %s)";
    }

    /**
     * Two-phase paging over the merged threads. It returns null unless sortOrder contains "LIMIT".
     * It first collects up to LIMIT thread ids from the message table and up to LIMIT from the
     * chat table, each with the caller's selection and ordering. It then runs the merged query
     * restricted to those ids, and applies the caller's selection and full sortOrder outside.
     * Example: "date DESC LIMIT 20" gives up to 40 candidate ids, and the outer LIMIT 20 trims the
     * final rows.
     */
    public static Cursor getIntegratedConversationsLimit(SQLiteOpenHelper dbHelper,
          String[] projection, String selection, String[] selectionArgs, String sortOrder, String xmsTable, String imTable){

        String limit = null ;
        if (!TextUtils.isEmpty(sortOrder)) {
            // lastIndexOf is case-sensitive, and an index of 0 is rejected. So "limit 10", and a
            // sortOrder that is only "LIMIT 10", both end with a null return.
            int idx = sortOrder.lastIndexOf("LIMIT");
            if(idx > 0)
                limit = sortOrder.substring(idx) ;
        }
        if (TextUtils.isEmpty(limit)) {
            Log.v(TAG , "getIntegratedConversationsLimit has no limit");
            return null;
        }

        // The limit clause rides at the end of this ORDER BY text, because db.query and the im
        // subquery both place the order string verbatim after ORDER BY. Example: "message_date
        // DESC, _id DESC LIMIT 20".
        String orderThreadQuery = "message_date DESC, _id DESC " + limit;
        // On schema version 83 and above, pinned threads sort first, so they win a place inside
        // the limit.
        if (MmsSmsDatabaseHelper.getDatabaseVersion() >= 83) orderThreadQuery = "pin_to_top DESC, " + orderThreadQuery;

        Log.d(TAG, "getIntegratedConversationsLimit() sortOrder = " + sortOrder + ", orderThreadQuery = " + orderThreadQuery);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder idList = new StringBuilder();

        // A failure here is logged and the chat-table pass still runs, so the id list may hold
        // chat ids only.
        try (Cursor cursor = db.query(xmsTable, THREAD_ID_PROJECTION, selection, selectionArgs, null, null, orderThreadQuery)) {
            while (cursor != null && cursor.moveToNext()) {
                if (idList.length() > 0) {
                    idList.append(", ");
                }
                idList.append(cursor.getLong(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "getIntegratedConversationsLimit e : " + e.getMessage());
        }

        // Both clauses stay empty when absent, so the format call below yields plain text with
        // blank slots.
        String normalWhereClause = "", normalOrderClause = "";
        if(!TextUtils.isEmpty(selection))
            normalWhereClause = "WHERE " + selection;
        if(!TextUtils.isEmpty(orderThreadQuery))
            normalOrderClause = "ORDER BY " + orderThreadQuery;

        String normalIdsQuery = String.format(Locale.ENGLISH, getTableNormalThreadIds(imTable), normalWhereClause, normalOrderClause);

        // The caller's selectionArgs are reused because the same selection text appears exactly
        // once in this query. The chat table therefore has to carry every column that the
        // selection and ordering name.
        String selXmsThreads = "SELECT normal_thread_id FROM " + normalIdsQuery;

        try (Cursor cursor = db.rawQuery(selXmsThreads, selectionArgs)) {
            while (cursor != null && cursor.moveToNext()) {
                if (idList.length() > 0) {
                    idList.append(", ");
                }
                idList.append(cursor.getLong(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "getIntegratedConversationsLimit e : " + e.getMessage());
        }

        // Neither pass produced an id, so there is nothing to page and null is returned.
        if (idList.length() == 0) {
            return null;
        }

        String tempIdStr = idList.toString();
        Log.v(TAG , "idList="+tempIdStr);

        // The same id list filters both sides. A thread id found only in the message table still
        // pulls in any chat row with that normal_thread_id, so merged threads keep both halves.
        String werClsForNormalThread = "WHERE normal_thread_id IN (" + tempIdStr + ")";
        String werClsForSCSThread = "WHERE _id IN (" + tempIdStr + ")";

        // The chat clause fills the first %s and the message clause the second, matching the order
        // in getTableIntegratedThreadsLimitQuery.
        String sql = String.format(Locale.ENGLISH, getTableIntegratedThreadsLimitQuery(xmsTable, imTable),
                werClsForNormalThread, werClsForSCSThread);

        StringBuilder query = new StringBuilder(120);
        query.append("SELECT ");
        if (projection != null && projection.length != 0) {
            SQLiteQueryBuilder.appendColumns(query, projection);
        } else {
            query.append("* ");
        }
        query.append("FROM ");
        query.append(sql);
        // The inner id filters contain literal numbers and no placeholders, so selectionArgs line
        // up with this single outer copy of the selection.
        if (!TextUtils.isEmpty(selection)) {
            query.append(" WHERE ");
            query.append(selection);
        }

        // The original sortOrder, LIMIT included, caps the rows actually returned.
        if (!TextUtils.isEmpty(sortOrder)) {
            query.append(" ORDER BY ");
            query.append(sortOrder);
        }

        return db.rawQuery(query.toString(), selectionArgs);
    }

    public static Cursor getWapPushMessages(SQLiteOpenHelper dbHelper, String table,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // A plain pass-through to db.query on the given table, with no grouping or having clause.
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public static String joinSmsAndServiceCategory(String tableName) {
        // Builds a FROM clause, not a full query. For example, "sms" yields "sms LEFT JOIN (SELECT
        // sms_id, service_category FROM CMAS) as cmas ON sms._id = cmas.sms_id". Rows with no CMAS
        // entry keep NULL in service_category.
        String queryStr = tableName + " LEFT JOIN (SELECT sms_id, service_category FROM " +
                "CMAS" + ") as cmas ON " +
                tableName + "." + "_id" + " = cmas.sms_id";

        return queryStr;
    }

    // 0: other update, 1: read update, 2: seen update
    public static int getUpdateThreadType(ContentValues values, String selection) {
        int updateThreadType = 0;

        // A non-zero type needs exactly one key in values, and a selection that contains the same
        // word ignoring case. The match is a substring test, so "unread" also contains "read".
        // Example: values {read=1} with selection "read = 0" gives 1, while values {read=1,
        // seen=1} gives 0.
        if (values != null && values.size() == 1 && !TextUtils.isEmpty(selection)) {
            if (values.containsKey("read") && selection.toLowerCase().contains("read")) {
                updateThreadType = 1;
            } else if (values.containsKey("seen") && selection.toLowerCase().contains("seen")) {
                updateThreadType = 2;
            } else {
                updateThreadType = 0;
            }
        } else {
            updateThreadType = 0;
        }

        Log.d(TAG, "getUpdateThreadType "+updateThreadType);
        return updateThreadType;
    }

    public static boolean isUpdateReadSeen(int type) {
        // True for the read code 1 and the seen code 2 returned by getUpdateThreadType.
        return type == 1 || type == 2;
    }

    /**
     * Adds the unread_count of the threads row whose _id is tid and, when integrated is true, the
     * im_threads row whose normal_thread_id is tid. A missing row or a failed query counts as 0.
     * Example: 2 on the threads side and 3 on the chat side gives 5.
     */
    public static int getThreadUnreadCount(SQLiteDatabase mDb, long tid, boolean integrated) {
        int xms_count = 0;
        try (Cursor cursor = mDb.query("threads", new String[] { "unread_count" }, "_id = " + tid, null, null, null, null)) {
            if(cursor != null && cursor.moveToFirst()) {
                xms_count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "getThreadUnReadCount e=" + e);
        }

        int im_count = 0;
        if (integrated) {
            try (Cursor cursor = mDb.query("im_threads", new String[] { "unread_count" }, "normal_thread_id = " + tid, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    im_count = cursor.getInt(0);
                }
            } catch (Exception e) {
                Log.e(TAG, "getThreadUnReadCount im_threads e=" + e);
            }
        }
        Log.i(TAG, "ThreadUnreadCount xms =" + xms_count + " im =" + im_count);
        return xms_count + im_count;
    }

    /**
     * Builds a one-column cursor listing the package names of restores now in progress, between
     * zero and four rows. Initial sync and cloud restore are checked independently. The
     * internal-restore check then takes precedence. Otherwise the isRestoring flag chooses which
     * pair of checks runs: the "restoring message" checks when the flag is set, and the "doing
     * restore" checks when it is not.
     */
    public static MatrixCursor getProcessRestoreMsg(final Context context, Uri uri) {
        // Only the exact value "true" turns the flag on; a missing parameter or any other text
        // leaves it false.
        final boolean isRestoring = "true".equals(uri.getQueryParameter("isRestoring"));
        MatrixCursor cursor = new MatrixCursor(new String[] { "process-restoremsg" }, 1);
        if (BnRUtils.isDoingInitSync()) {
            cursor.addRow(new Object[] { "com.samsung.android.messaging" });
        }
        if (BnRUtils.isDoingSCloudRestore(context)) {
            cursor.addRow(new Object[] { "com.samsung.android.scloud" });
        }
        if (BnRUtils.isInternalRestore()) {
            cursor.addRow(new Object[] { "com.sec.android.easyMover" });
        } else if (isRestoring) {
            if (BnRUtils.isSsmRestoringMessage(context)) {
                cursor.addRow(new Object[] { "com.sec.android.easyMover" });
            }
            if (BnRUtils.isSspRestoringMessage(context)) {
                cursor.addRow(new Object[] { "com.wssnps" });
            }
        } else {
            if (BnRUtils.isDoingSsmRestore(context)) {
                cursor.addRow(new Object[] { "com.sec.android.easyMover" });
            }
            if (BnRUtils.isDoingSspRestore(context)) {
                cursor.addRow(new Object[] { "com.wssnps" });
            }
        }
        return cursor;
    }

    /**
     * Runs two passes. The first groups thread ids by category id from thread_categories. The
     * second emits one row per categories row, with its thread ids joined by ";". Example:
     * category 2 linked to threads 5 and 9 gets "5;9", and a category with no links gets "". The
     * SELECT * pass reads _id, name, is_enable and order_num by position as columns 0 to 3.
     */
    public static Cursor getCategoriesInfo(SQLiteDatabase db) {
        LongSparseArray<ArrayList<String>> categoryThreadIds = new LongSparseArray<>();
        try (Cursor cursor = db.rawQuery("SELECT category_id, thread_id from thread_categories", null)){
            while (cursor != null && cursor.moveToNext()) {
                final long categoryId = cursor.getLong(0);
                final String threadId = cursor.getString(1);
                ArrayList<String> threadIds = categoryThreadIds.get(categoryId);
                if (threadIds == null) {
                    threadIds = new ArrayList<>();
                }
                threadIds.add(threadId);
                // The put is needed for a newly created list; for an existing one it stores the
                // same reference again.
                categoryThreadIds.put(categoryId, threadIds);
            }
        }
        String[] columnNames = {"_id", "name", "is_enable", "order_num", "thread_ids"};
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        try (Cursor cursor = db.rawQuery("SELECT * from categories", null)) {
            while (cursor != null && cursor.moveToNext()) {
                String threadIdsStr = "";
                // The int id is widened to long for the LongSparseArray lookup, which matches the
                // keys stored in the first pass.
                ArrayList<String> threadIds = categoryThreadIds.get(cursor.getInt(0));
                if (threadIds != null) {
                    threadIdsStr = TextUtils.join(";", threadIds);
                }
                Log.d(TAG, "threadIds : " + threadIdsStr);
                matrixCursor.addRow(new Object[] {
                        cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3), threadIdsStr});
            }
        }
        return matrixCursor;
    }

    /**
     * thread_ids may repeat as a query parameter, and each value may hold comma-separated ids. No
     * parameter at all returns null. All canonical addresses are loaded into memory first so that
     * recipient ids can be resolved per row without further queries.
     */
    public static Cursor getThreadsInfo(Uri uri, SQLiteDatabase db, String xmsTable, String imTable) {
        List<String> threadIds = uri.getQueryParameters("thread_ids");
        if (threadIds.isEmpty())
            return null;

        LongSparseArray<String> addressesInfo = new LongSparseArray<>();
        try (Cursor cursor = db.rawQuery("SELECT _id, address from canonical_addresses", null)) {
            while (cursor != null && cursor.moveToNext()) {
                addressesInfo.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        String[] columnNames = {"thread_id", "thread_type", "recipients", "session_id", "session_id2", "im_type", "conversation_type"};
        // Every id passes through Long.parseLong, so only numbers reach the IN lists. A
        // non-numeric id throws NumberFormatException out of this method.
        final String threadIdList = toNumericIdList(threadIds);
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        // Chat rows are tagged 'im' and message rows 'xms'. Message rows get null session ids and
        // 0 for both type columns. Sorting by thread_type puts all 'im' rows before 'xms' rows,
        // and then orders by id. An id present in both tables yields two rows. Only rows with
        // using_mode 0 are read.
        try (Cursor cursor = db.rawQuery("SELECT _id, thread_type, recipient_ids, session_id, session_id2, im_type, conversation_type "
                + "FROM ( "
                + "SELECT normal_thread_id as _id, recipient_ids, session_id, session_id2, im_type, conversation_type, 'im' as thread_type "
                + "FROM " + imTable + " "
                + " WHERE using_mode = 0 AND normal_thread_id IN (" + threadIdList + ") "
                + "UNION "
                + "SELECT _id, recipient_ids, null as session_id, null as session_id2, 0 as im_type, 0 as conversation_type, 'xms' as thread_type "
                + "FROM " + xmsTable + " "
                + " WHERE using_mode = 0 AND _id IN (" + threadIdList + ")"
                + ") ORDER BY thread_type, _id", null)) {
            while (cursor != null && cursor.moveToNext()) {
                String addressesStr = cursor.getString(2);
                Long recipientId;
                StringBuilder sb = new StringBuilder();
                // Each space-separated recipient id is mapped to its address. An id with no
                // address adds nothing, but the separator is still added whenever there are
                // several ids. Example: "3 8" with 3 mapped to A and 8 to B gives "A;B;", while a
                // single "3" gives "A".
                if (!TextUtils.isEmpty(addressesStr.trim())) {
                    String[] addressIds = addressesStr.trim().split(" ");
                    for (String addressId : addressIds) {
                        recipientId = Long.valueOf(addressId);
                        if (addressesInfo.get(recipientId) != null) {
                            sb.append(addressesInfo.get(recipientId));
                        }
                        if (addressIds.length > 1) {
                            sb.append(";");
                        }
                    }
                }
                matrixCursor.addRow(new Object[] {
                        cursor.getLong(0),
                        cursor.getString(1),
                        sb.toString(),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getInt(6)});
            }
        }
        return matrixCursor;
    }

    /**
     * Flattens the parameter values into one comma list, skipping blank values and trimming each
     * id. Example: ["1, 2", " ", "7"] gives "1,2,7". An empty segment such as in "1,,2" makes
     * parseLong throw.
     */
    private static String toNumericIdList(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (value.trim().isEmpty()) {
                continue;
            }
            for (String id : value.split(",")) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(Long.parseLong(id.trim()));
            }
        }
        return sb.toString();
    }

    public static Cursor getMessageBnrInformation(final Context context) {
        String[] columnNames = {
                "support_open_group_chat", "duplicated_open_group_chat", "support_ft_original_file_bnr",
                "support_only_parsing_file_bnr", "support_progress_interval", "support_period_ft_original_file_bnr", "support_ft_original_file_async_bnr" };
        MatrixCursor matrixCursor = new MatrixCursor(columnNames, 1);
        // Five flags are always 1. Only the fourth and seventh depend on a runtime check.
        matrixCursor.addRow(new Object[] { 1, 1, 1, (MessageFeature.isAmPreloaded(context) ? 1 : 0), 1, 1, (SecProviderUtil.isSepOver135() ? 1 : 0) });

        return matrixCursor;
    }

    /**
     * True only when the stored version text contains "RCS_TMB_PHASE2". A null result from the
     * lookup gives false.
     */
    public static boolean isEnableTmbPhase2(Context context) {
        String phaseVersion = getRcsPhaseVersion(context);
        return !TextUtils.isEmpty(phaseVersion) && phaseVersion.contains("RCS_TMB_PHASE2");
    }

    /**
     * Reads rcs_phase_version from the first row of the settings content provider at this URI. A
     * missing column makes getColumnIndexOrThrow throw IllegalArgumentException. That exception
     * and the other listed ones are printed, and null is returned. A null cursor or no rows also
     * returns null.
     */
    private static String getRcsPhaseVersion(final Context context) {
        Uri uriPhaseVersion = Uri.parse("content://com.sec.ims.settings/global");
        String phaseVersion = null;
        try (Cursor cursor = context.getContentResolver().query(uriPhaseVersion, null, null, null, null)) {
            if (cursor != null && cursor.moveToNext()){
                phaseVersion = cursor.getString(
                        cursor.getColumnIndexOrThrow("rcs_phase_version"));
            }
        } catch (SQLiteException | IllegalStateException | UnsupportedOperationException | IllegalArgumentException
                | CursorIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return phaseVersion;
    }

    /**
     * Marks outgoing chat and file messages as displayed up to a receipt. The method finds the
     * thread and type of the message with the given transaction id, then reads the thread's
     * read_status. parseReadStatus then returns the recipient's previous and new sent times. When
     * the new time is later, every type 2 row in im and ft with date_sent in (old, new] gets its
     * counter incremented and its status set. Example: stored "A:100," with receipt sent_time 250
     * updates rows dated 101 to 250 and returns 1.
     */
    public static int imMarkAsRead(SQLiteOpenHelper dbHelper, Uri uri, ContentValues values, String selection) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        // Both statements end in "AND ", because the caller's selection and then the date range
        // are appended later.
        String displayNotiUpdate = "UPDATE im" +
                " SET displayed_counter = displayed_counter +1, status=3 " +
                " WHERE type=2" +
                " AND display_notification_status NOT IN(20,21,22,23) AND ";
        String ftDispNotiUpdate = "UPDATE ft" +
                " SET displayed_counter = displayed_counter +1, status=9 " +
                " WHERE type=2" +
                " AND display_notification_status NOT IN(20,21,22,23) AND ";
        Long thread_id = (long) -1;
        String trans_id = uri.getQueryParameter("transaction_Id");
        String receipient = values.getAsString("receipient");
        String sent_time = uri.getQueryParameter("sent_time");

        // A non-empty selection gets a trailing AND so the date clause can follow it directly.
        selection = TextUtils.isEmpty(selection) ? "" : selection + " AND ";
        Log.d(TAG, "imMarkAsRead, transId:"+ trans_id + " sent_time=" + sent_time + " selection=" + selection);

        int smsType = -1;
        String imSql = "SELECT thread_id, type FROM im WHERE transaction_id = ? " +
                " UNION SELECT thread_id, type FROM ft WHERE transaction_id = ?";

        // The transaction id is bound twice, once for each side of the UNION, and only the first
        // row found is used. With no match, thread_id stays -1 and smsType stays -1.
        try (Cursor cursor = db.rawQuery(imSql, new String[] {trans_id, trans_id})) {
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                thread_id = cursor.getLong(0);
                smsType = cursor.getInt(1);
            }
        }

        // do nothing for Inbox message
        if(smsType == 1) {
            Log.d(TAG, "imMarkAsRead, inbox msg, do nothing.");
            return count;
        }

        String read_status = null;
        // Only read_status is taken from the row. A missing thread leaves it null, which
        // parseReadStatus treats as the initial state.
        try (Cursor cursor = db.rawQuery("SELECT recipient_ids, read_status" +
                " FROM im_threads WHERE normal_thread_id= ?", new String[] {thread_id.toString()})) {
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                read_status = cursor.getString(cursor.getColumnIndex("read_status"));
            }
        }

        ReadStatus readStatus = parseReadStatus(dbHelper, thread_id, read_status, receipient, sent_time);

        displayNotiUpdate += selection;
        ftDispNotiUpdate += selection;
        // An equal or earlier sent time changes no rows, so a repeated or late receipt does not
        // increment the counters again.
        if(readStatus.mNewSentTime > readStatus.mOldSentTime) {
            displayNotiUpdate += "date_sent>" + readStatus.mOldSentTime + " and date_sent<=" + readStatus.mNewSentTime + " and thread_id=" + thread_id;
            db.execSQL(displayNotiUpdate);
            ftDispNotiUpdate += "date_sent>" + readStatus.mOldSentTime + " and date_sent<=" + readStatus.mNewSentTime + " and thread_id=" + thread_id;
            db.execSQL(ftDispNotiUpdate);
            count = 1;
        }

        return count;
    }

    /**
     * Carries the recipient's previously stored sent time, which is 0 when none was stored, and
     * the incoming sent time back to imMarkAsRead.
     */
    private static class ReadStatus {
        public ReadStatus(long oldSend, long newSend, String recipient) {
            this.mOldSentTime = oldSend;
            this.mNewSentTime = newSend;
            this.mRecipient = recipient;
        }
        long mOldSentTime;
        long mNewSentTime;
        String mRecipient;
    }

    /**
     * read_status holds entries of the form "recipient:time,". The matching recipient's time is
     * replaced with the incoming one, or a new entry is appended when the recipient has none. The
     * result is written back to im_threads only when the text changed. Example: "A:100,B:50," with
     * B and "300" becomes "A:100,B:300," and returns old 50 and new 300. An empty status with A
     * and "300" becomes "A:300," with old 0.
     */
    private static ReadStatus parseReadStatus(SQLiteOpenHelper dbHelper, Long threadId, String readStatus, String recipient, String strSentTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // sent_time must be a decimal number; a null or non-numeric value makes Long.parseLong
        // throw.
        long newSent = Long.parseLong(strSentTime);
        long oldSent = 0;
        boolean isMatched = false;
        String parsedStatus;
        if(!TextUtils.isEmpty(readStatus) ) {
            String[] statusLines = readStatus.split(",");
            StringBuilder result = new StringBuilder();
            for (String line : statusLines) {
                String[] data = line.split(":");
                // The match is exact and case-sensitive, and the stored time is replaced even when
                // the incoming one is smaller.
                if (recipient.equals(data[0])) {
                    isMatched = true;
                    oldSent = Long.parseLong(data[1]);
                    data[1] = strSentTime;
                }
                result.append(data[0]);
                result.append(":");
                result.append(data[1]);
                result.append(",");
            }

            if(!isMatched) {
                result.append(recipient);
                result.append(":");
                result.append(strSentTime);
                result.append(",");
            }
            parsedStatus = result.toString();
        } else {//initial status
            parsedStatus = recipient + ":" + newSent + ",";
        }

        // update parsedStatus to imThreads database
        if(TextUtils.isEmpty(readStatus) || !readStatus.equals(parsedStatus)) {
            ContentValues statusValues = new ContentValues();
            statusValues.put("read_status", parsedStatus);
            String imThreadWhere = "normal_thread_id=" + threadId;
            int imCount = db.update("im_threads", statusValues, imThreadWhere, null);
            Log.d(TAG, "parseReadStatus, read_status is changed. update imThreads updated rows=" + imCount);
        }

        return new ReadStatus(oldSent, newSent, recipient);
    }

    /**
     * Copies the message database and the attachment folders into a target folder, then returns
     * one granted content URI per copied file. The method returns null, and closes its cursor,
     * when the folder is missing or cannot be created, when only the database was requested, or
     * when setting file permissions throws. Files.walk reaches nested files, so each file in the
     * copied trees appears as its own row.
     */
    public static Cursor msgBackup(final Context context, Uri uri, final String databaseName) throws IOException {
        MatrixCursor pathUriCursor = new MatrixCursor(new String[] { "uri" });
        // The live database, which the helper keeps in device-protected storage.
        final String srcDbPath = context.createDeviceProtectedStorageContext().getDatabasePath(databaseName).getAbsolutePath();
        final String appPartsDirPath = context.getDir("parts", Context.MODE_PRIVATE).getPath() + File.separator;
        final String appFtFilesDirPath = context.getDir("ft_files", Context.MODE_PRIVATE).getPath() + File.separator;
        String backupDirPath = uri.getQueryParameter("target_directory_path");
        final boolean isDatePath = "true".equals(uri.getQueryParameter("is_date_path"));
        // With is_date_path set, the parameter is taken as a folder name under the external files
        // directory's verify_db folder, and gains a trailing separator.
        if (isDatePath)
            backupDirPath = getExternalFilesDirPath(context) + File.separator + FOLDER_NAME_VERIFY_DB + backupDirPath + File.separator;

        if (backupDirPath == null || !FileUtil.checkOrCreateDirectory(backupDirPath, true)) {
            pathUriCursor.close();
            return null;
        }

        // A non-zero result is only logged; the folder copies below still run.
        int backupResult = SemSQLiteDatabase.semBackupDatabaseFile(srcDbPath, backupDirPath + databaseName);

        if (backupResult != 0)
            Log.d(TAG, "msgBackup semBackupDatabaseFile fail : " + backupResult);

        // Returns null after the database file has been written, so a database-only request gets
        // no URI cursor.
        if ("true".equals(uri.getQueryParameter("backup_database_only"))) {
            pathUriCursor.close();
            return null;
        }

        File dbFile = new File(backupDirPath + databaseName);
        try {
            // The true second argument limits each permission to the owner.
            dbFile.setReadable(true, true);
            dbFile.setWritable(true, true);
            dbFile.setExecutable(true, true);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            pathUriCursor.close();
            return null;
        }

        // Everything in the live database's directory goes to tp_database. msgRestore does not
        // copy this folder back.
        FileUtil.directoryCopy(srcDbPath.substring(0, srcDbPath.lastIndexOf("/")) + File.separator, backupDirPath + "tp_database/", true);
        FileUtil.directoryCopy(appPartsDirPath, backupDirPath + "app_parts/", true);
        FileUtil.directoryCopy(appFtFilesDirPath, backupDirPath + "app_ft_files/", true);

        // Files.walk reports read errors by throwing UncheckedIOException from the stream.
        // Unwrapping it rethrows the underlying IOException declared by this method. The
        // try-with-resources closes the walk.
        try (Stream<Path> paths = Files.walk(Paths.get(new File(backupDirPath).toURI()))) {
            paths.filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .map(getGrantedUriFromFile(context, backupDirPath))
                    .map(uriStr -> new Object[]{uriStr})
                    .forEach(pathUriCursor::addRow);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }


        return pathUriCursor;
    }

    /**
     * The path query parameter is the file's path with the backup folder prefix removed. Example:
     * backup folder "/x/b/" and file "/x/b/app_parts/p1" give "app_parts/p1". The FileProvider
     * authority is the package name plus ".file", and FileProvider requires that authority to be
     * declared for the app. Read and write access is granted to one fixed package.
     */
    private static Function<File, Uri> getGrantedUriFromFile(final Context context, final String backupDir) {
        return file -> {
            String path = file.getAbsolutePath().replace(backupDir, "");
            Uri grantedUri = FileProvider.getUriForFile(context, context.getPackageName() + ".file", file)
                    .buildUpon().appendQueryParameter("path", path).build();
            context.grantUriPermission("com.samsung.android.messaging", grantedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return grantedUri;
        };
    }

    /**
     * Reverses msgBackup. The database file under source_directory_path overwrites the live
     * database, and the app_parts and app_ft_files folders are copied back. The helper is then
     * reloaded so later queries see the restored file. The source path is joined to names without
     * a separator, so it must end in one. A missing parameter returns with nothing changed.
     */
    public static void msgRestore(Context context, SQLiteOpenHelper dbHelper, Uri uri, final String databaseName) {
        // The live database, which the helper keeps in device-protected storage.
        final String srcDbPath = context.createDeviceProtectedStorageContext().getDatabasePath(databaseName).getAbsolutePath();
        final String appPartsDirPath = context.getDir("parts", Context.MODE_PRIVATE).getPath() + File.separator;
        final String appFtFilesDirPath = context.getDir("ft_files", Context.MODE_PRIVATE).getPath() + File.separator;
        final String restoreDbPath = uri.getQueryParameter("source_directory_path");
        if (restoreDbPath == null)
            return;

        // A non-zero result is only logged; the folder copies and reload still run.
        int restoreResult = SemSQLiteDatabase.semRestoreDatabaseFile(restoreDbPath + databaseName, srcDbPath);

        if (restoreResult != 0)
            Log.d(TAG, "msgRestore semRestoreDatabaseFile fail : " + restoreResult);
        FileUtil.directoryCopy(restoreDbPath + "app_parts/", appPartsDirPath, false);
        FileUtil.directoryCopy(restoreDbPath + "app_ft_files/", appFtFilesDirPath, false);

        dbReload(dbHelper);
    }

    /**
     * Moves spam-folder messages back into the live tables for one restored thread. messageType
     * picks the path: SMS, CHAT and FT share one path, MMS has its own, and any other type copies
     * nothing and leaves the result empty. remoteLocalMessageIds maps each local spam message id
     * to its remote id, and its keys pick the spam rows to move. The returned bundle maps remote
     * ids to the new local ids.
     */
    @SuppressLint("UseSparseArrays")
    public static Bundle improveRestoreSpam(final Context context, SQLiteOpenHelper dbHelper, Bundle bundle) {
        Bundle result = new Bundle();

        HashMap<Long, Long> mapRemoteLocalMessage = new HashMap<>();
        HashMap<Long, Long> mapRemoteLocalPart = new HashMap<Long, Long>();
        HashMap<Long, Long> mapSpamToNew = new HashMap<Long, Long>();

        long restoredThreadId = bundle.getLong("restoreThreadId");

        String messageType = bundle.getString("messageType");
        @SuppressWarnings("unchecked")
        HashMap<Long, Long> mapLocalRemoteMessage = (HashMap<Long, Long>) bundle
                .getSerializable("remoteLocalMessageIds");

        // A missing map leaves the id list null, which is passed on as it is to the selection
        // builder.
        ArrayList<Long> localMessageIds = mapLocalRemoteMessage != null ? new ArrayList<>(mapLocalRemoteMessage.keySet())
                : null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if ("SMS".equals(messageType) || "CHAT".equals(messageType)
                || "FT".equals(messageType)) {
            improveRestoreSpamMessage(context, db, restoredThreadId, messageType, result, localMessageIds, mapRemoteLocalMessage, mapLocalRemoteMessage);

        } else if ("MMS".equals(messageType)) {
            improveRestoreSpamMessageMms(db, restoredThreadId, result, bundle, localMessageIds, mapRemoteLocalMessage,
                    mapRemoteLocalPart, mapLocalRemoteMessage, mapSpamToNew);
        }
        // getLong returns 0 for a missing key, so the thread summary is refreshed only when a
        // positive id was supplied.
        if (restoredThreadId > 0)
            MmsSmsDatabaseHelper.updateThread(db, restoredThreadId);
        return result;
    }

    /**
     * Copies the selected spam rows of one message type into the matching live table. Each copied
     * row loses _id and spam_type and is assigned the restored thread. FT rows that have a file
     * name also get their stored path updated. Each remote id is recorded against the new local
     * id. Example: local spam id 12 mapped to remote 900, re-inserted as 45, is recorded as 900 to
     * 45.
     */
    private static void improveRestoreSpamMessage(final Context context, SQLiteDatabase db, long restoredThreadId, String messageType, Bundle result,
          ArrayList<Long> localMessageIds, HashMap<Long, Long> mapRemoteLocalMessage, HashMap<Long, Long> mapLocalRemoteMessage) {

        Log.d(TAG, "improveRestoreSpamMessage() start messageType = " + messageType);
        String transientSel = SecProviderUtil.getSelectionIdsIn(BaseColumns._ID, localMessageIds);

        String tableName;
        String spamTableName;

        if ("SMS".equals(messageType)) {
            tableName = "sms";
            spamTableName = "spam_sms";
        } else if ("CHAT".equals(messageType)) {
            tableName = "im";
            spamTableName = "spam_im";
        } else if ("FT".equals(messageType)) {
            tableName = "ft";
            spamTableName = "spam_ft";
        } else {
            return;
        }

        // Dropping the triggers, the inserts and recreating the triggers all run inside this one
        // transaction. The finally block recreates the triggers before endTransaction, so they
        // come back whether the copy commits or rolls back.
        db.beginTransaction();
        MmsSmsDatabaseHelper.dropTriggersSpamRestoreByMessageType(db, messageType);

        try (Cursor cursor = db.query(spamTableName, null, transientSel, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues spamValue = SecProviderUtil.getContentValues(cursor);
                Long spamMsgId = spamValue.getAsLong(BaseColumns._ID);
                if (spamMsgId == null)
                    continue;

                spamValue.remove(BaseColumns._ID);
                spamValue.remove("spam_type");
                spamValue.put("thread_id", restoredThreadId);
                if ("FT".equals(messageType) && spamValue.getAsString("file_name") != null) {
                    ImProvider.updateNewFtOriginalPath(context, spamValue.getAsString("file_name"), spamValue);
                }

                long newMsgId = db.insert(tableName, null, spamValue);

                // Spam ids with no remote mapping are still copied, but they are left out of the
                // returned map.
                Long mid = mapLocalRemoteMessage.get(spamMsgId);
                if (mid != null)
                    mapRemoteLocalMessage.put(mid, newMsgId);

            }
            db.setTransactionSuccessful();
        } finally {
            MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(db, messageType);
            db.endTransaction();
        }
        Log.d(TAG, "SPAM_RESTORE_METHOD " + messageType + " addCount = " + mapRemoteLocalMessage.size());
        // The delete runs only after the copy committed, reuses the same id selection, and is
        // outside that transaction.
        long deleteCount = db.delete(spamTableName, transientSel, null);

        Log.d(TAG, "SPAM_RESTORE_METHOD " + messageType + " deleteCount = " + deleteCount);
        result.putSerializable("localRemoteMessageIds", mapRemoteLocalMessage);
    }

    /**
     * MMS restore in four transactions. It copies spam_pdu rows into pdu, then spam_part rows into
     * part, then spam_addr rows into addr, and finally deletes the copied spam rows. Each step
     * drops its own triggers and recreates them in finally. mapSpamToNew links each spam message
     * id to its new pdu id, and the part and addr steps use it to repoint their parent message
     * columns. The result bundle holds the remote-to-local maps for messages and parts.
     */
    @SuppressLint("UseSparseArrays")
    private static void improveRestoreSpamMessageMms(SQLiteDatabase db, long restoredThreadId, Bundle result, Bundle bundle,
            ArrayList<Long> localMessageIds, HashMap<Long, Long> mapRemoteLocalMessage, HashMap<Long, Long> mapRemoteLocalPart,
            HashMap<Long, Long> mapLocalRemoteMessage, HashMap<Long, Long> mapSpamToNew) {
        Log.d(TAG, "improveRestoreSpamMessageMms() start!!!");
        bundle.getString("restoreAddress");

        // MMS
        HashMap<Long, ContentValues> mapNewMessageValues = new HashMap<Long, ContentValues>();

        String transientSel = SecProviderUtil.getSelectionIdsIn(BaseColumns._ID, localMessageIds);
        // Kept for the final delete, because transientSel is reassigned to the mid and msg_id
        // selections below.
        final String spamMmsSel = transientSel;

        db.beginTransaction();
        MmsSmsDatabaseHelper.dropTriggersSpamRestoreByMessageType(db, "MMS");
        try (Cursor cursor = db.query("spam_pdu", null, transientSel, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues newValue = SecProviderUtil.getContentValues(cursor);
                Long spamMsgId = newValue.getAsLong(BaseColumns._ID);
                if (spamMsgId == null)
                    continue;

                // Looks up the remote id for this spam message, which is later recorded against
                // the new pdu id.
                long mid = mapLocalRemoteMessage.get(spamMsgId);
                newValue.remove(BaseColumns._ID);
                newValue.remove("spam_type");
                newValue.put("thread_id", restoredThreadId);
                long newMsgId = db.insert("pdu", null, newValue);

                mapRemoteLocalMessage.put(mid, newMsgId);

                mapSpamToNew.put(spamMsgId, newMsgId);

                mapNewMessageValues.put(newMsgId, newValue);
            }
            db.setTransactionSuccessful();
        } finally {
            MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(db, "MMS");
            db.endTransaction();
        }

        Log.d(TAG, "improveRestoreSpamMessageMms() addCount = " + mapRemoteLocalMessage.size());

        // PART
        transientSel = SecProviderUtil.getSelectionIdsIn("mid", localMessageIds);

        @SuppressWarnings("unchecked")
        HashMap<Long, Long> mapLocalRemotePart = (HashMap<Long, Long>) bundle.getSerializable("remoteLocalPartIds");

        db.beginTransaction();
        MmsSmsDatabaseHelper.dropTriggersSpamRestoreByMessageType(db, "PART");
        try (Cursor cursor = db.query("spam_part", null, transientSel, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues newValue = SecProviderUtil.getContentValues(cursor);

                String contentType = newValue.getAsString("ct");

                Long spamPartId = newValue.getAsLong(BaseColumns._ID);
                Long spamMsgId = newValue.getAsLong("mid");
                if (spamPartId == null || spamMsgId == null)
                    continue;

                // Parts are selected by the same local message ids, so their mid is expected to be
                // one of the pdu rows just copied.
                Long localMsgId = mapSpamToNew.get(spamMsgId);
                newValue.remove(BaseColumns._ID);
                newValue.put("mid", localMsgId);
                long partId = db.insert("part", null, newValue);

                // SMIL parts are copied but left out of the part id map. Other parts are recorded
                // as remote part id to new part id when remoteLocalPartIds maps the spam part id.
                if (!"application/smil".equals(contentType)) {
                    if (mapLocalRemotePart != null) {
                        Long oldPartId = mapLocalRemotePart.get(spamPartId);

                        if (oldPartId != null) {
                            mapRemoteLocalPart.put(oldPartId, partId);
                        }
                    }
                }

            }
            db.setTransactionSuccessful();
        } finally {
            MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(db, "PART");
            db.endTransaction();
        }
        Log.d(TAG, "improveRestoreSpamMessageMms() after part");
        // ADDR
        transientSel = SecProviderUtil.getSelectionIdsIn("msg_id", localMessageIds);

        db.beginTransaction();
        MmsSmsDatabaseHelper.dropTriggersSpamRestoreByMessageType(db, "ADDR");
        try (Cursor cursor = db.query("spam_addr", null, transientSel, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues newValue = SecProviderUtil.getContentValues(cursor);
                Long spamMsgId = newValue.getAsLong("msg_id");
                if (spamMsgId == null) {
                    continue;
                }
                // Addresses whose message was not copied in the pdu step are skipped and not
                // inserted.
                Long localMsgId = mapSpamToNew.get(spamMsgId);
                if (localMsgId == null) {
                    continue;
                }
                newValue.remove(BaseColumns._ID);
                newValue.put("msg_id", localMsgId);
                db.insert("addr", null, newValue);

            }
            db.setTransactionSuccessful();
        } finally {
            MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(db, "ADDR");
            db.endTransaction();
        }
        Log.d(TAG, "improveRestoreSpamMessageMms() after addr");

        try {
            // The final phase deletes the spam pdu, part and addr rows for the same local ids, all
            // in one transaction with the SPAM_MMS triggers dropped.
            String where_spam = spamMmsSel;

            db.beginTransaction();
            MmsSmsDatabaseHelper.dropTriggersSpamRestoreByMessageType(db, "SPAM_MMS");
            long deleteCount = db.delete("spam_pdu", where_spam, null);
            Log.d(TAG, "improveRestoreSpamMessageMms() SPAM MMS deleteCount = " + deleteCount);

            where_spam = SecProviderUtil.getSelectionIdsIn("mid", localMessageIds);

            deleteCount = db.delete("spam_part", where_spam, null);
            Log.d(TAG, "improveRestoreSpamMessageMms() SPAM PART deleteCount = " + deleteCount);

            where_spam = SecProviderUtil.getSelectionIdsIn("msg_id", localMessageIds);
            deleteCount = db.delete("spam_addr", where_spam, null);
            Log.d(TAG, "improveRestoreSpamMessageMms() SPAM ADDR deleteCount = " + deleteCount);
            db.setTransactionSuccessful();
        } finally {
            MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(db, "SPAM_MMS");
            db.endTransaction();
        }

        // Part ids are stored under localRemotePartIds, next to the message map, for the caller to
        // remap its attachments.
        result.putSerializable("localRemoteMessageIds", mapRemoteLocalMessage);
        result.putSerializable("localRemotePartIds", mapRemoteLocalPart);
    }

    private static String getExternalFilesDirPath(Context context) {
        String path = "";
        try {
            // getExternalFilesDir with "" returns the app's external files root. Any exception is
            // logged, and "" is returned so the caller still builds a path.
            path = context.getApplicationContext().getExternalFilesDir(
                    "").getPath();
        } catch (Exception e) {
            Log.e(TAG, "getExternalFilesDirPath() e = ", e);
        }
        return path;
    }

    /**
     * A missing or empty usingmode gives 0, and non-numeric text gives 0 after a log line.
     * Example: "?usingmode=1" gives 1.
     */
    public static int getQueryParamUsingMode(Uri uri) {
        String param = uri.getQueryParameter("usingmode");
        int result = 0;
        try {
            result = !TextUtils.isEmpty(param) ? Integer.parseInt(param) : 0;
        } catch (NumberFormatException e) {
            Log.e(TAG, "updatePinToTopOrder param : " + param);
        }
        return result;
    }

    // START: Two phone registration for KT
    public static void updateTwoPhoneRegister(Context context, Uri uri, ContentValues values, String callingPkg) {
        // The broadcast goes out only for this one calling package and only on eng or userdebug
        // builds. It also needs both two_phone_number and register_option to be present in values.
        if ("com.samsung.android.messaging".equals(callingPkg) && isEngOrUserDebug()) {
            String twoPhoneNumber = values.getAsString("two_phone_number");
            Integer register = values.getAsInteger("register_option");
            if (twoPhoneNumber != null && register != null) {
                sendBroadcastTwoPhoneRegister(context, twoPhoneNumber, register);
            }
        }
    }
    // END: Two phone registration for KT

    public static int updateOgcIcon(final Context context, SQLiteDatabase db, final String threadId, final ContentValues values) {
        // Builds a unique file path under ft_files and creates an empty file there. It then points
        // the thread's menustring at that path in im_threads and returns the number of rows
        // updated. An IOException returns 0. A false result from createNewFile, meaning the file
        // already exists, throws IllegalStateException out of this method.
        String destFilePath = getOgcIconPath(context, values.getAsString("menustring"));
        File imgFile = new File(destFilePath);
        try {
            if(!imgFile.createNewFile()) {
                throw new IllegalStateException("Unable to create new ogc icon : " + destFilePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        // The caller's ContentValues are emptied and refilled, so any other keys it carried are
        // dropped before the update.
        values.clear();
        values.put("menustring", destFilePath);      // replaced to destination path
        Log.d(TAG, "updateOgcIcon() !!!! originalPath = " + destFilePath);

        return db.update("im_threads", values, "normal_thread_id" + " = " + threadId, null);
    }

    /**
     * The prefix is the name up to its first dot, cut to at most 20 characters; a name without a
     * dot is used whole, and an empty name gives "". Example: "logo.png" gives
     * ".../icon_logo_<millis>.jpeg". The current-time suffix keeps repeated calls from reusing a
     * name.
     */
    private static String getOgcIconPath(Context context, String originalFileName) {
        String filePrefix = "";
        if (TextUtils.isEmpty(originalFileName)) {
            Log.d(TAG, "invalid fileName = " + originalFileName);
        } else {
            int firstIndexOfDot = originalFileName.indexOf('.');
            filePrefix = originalFileName;
            if (firstIndexOfDot >= 0) {
                filePrefix = originalFileName.substring(0, Math.min(firstIndexOfDot, 20));
            }
        }
        String destFilePath = context.getDir("ft_files", Context.MODE_PRIVATE).getPath() + "/icon_"
                + filePrefix + "_" + System.currentTimeMillis() + ".jpeg";
        return destFilePath;
    }

    /**
     * Deletes the file named by menustring for each im_threads row the selection matches and
     * counts the deletions that succeed. Empty paths are skipped, and an error on one row is
     * logged without stopping the loop. The rows themselves are not changed.
     */
    public static int deleteOgcIcon(SQLiteDatabase db, String selection, String[] selectionArgs) {
        int deletedFileCnt = 0;
        try (Cursor cursor = db.query("im_threads", new String[] {"menustring"},
                selection, selectionArgs, null, null, null)) {
            if (cursor != null) {
                int messageStringColumnIndex = cursor.getColumnIndexOrThrow("menustring");
                while (cursor.moveToNext()) {
                    try {
                        String menuString = cursor.getString(messageStringColumnIndex);
                        if (!TextUtils.isEmpty(menuString)) {
                            File delFile = new File(menuString);
                            if (delFile.delete()) {
                                deletedFileCnt++;
                            }
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, t.getMessage(), t);
                    }
                }
            }
        }

        Log.d(TAG, "deleteOgcIcon() deletedFileCnt = " + deletedFileCnt);
        return deletedFileCnt;
    }

    private static boolean isEngOrUserDebug() {
        String buildType = Build.TYPE;
        // Build.TYPE names the build variant; only the two development variants return true.
        return ("eng".equals(buildType) || "userdebug".equals(buildType));
    }

    /**
     * The broadcast is explicit, aimed at a single package. FLAG_RECEIVER_INCLUDE_BACKGROUND lets
     * that package's manifest receivers get it even under background delivery limits.
     */
    private static void sendBroadcastTwoPhoneRegister(final Context context, String twoPhoneNumber, int register) {
        Log.d(TAG, "sendForTwoPhoneRegister - twoPhoneNumber = "+ twoPhoneNumber +", register = "+ register);
        Intent twoPhone = new Intent("com.kt.menu.action.TWO_CALL_REG_CHANGED");
        twoPhone.setPackage("com.kt.olleh.servicemenu");
        twoPhone.putExtra("PhoneNum", twoPhoneNumber);
        twoPhone.putExtra("Register", register);
        twoPhone.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        context.sendBroadcast(twoPhone);
    }

    public static String getThreadsTable(boolean integrated) {
        // Integrated mode reads the threads table, and the other mode reads view_threads.
        // getMiniConversations aliases view_threads back to threads.
        return integrated ? "threads" : "view_threads";
    }
}
