/*
 * Defines mmssms.db in device-protected storage through one cached helper. onCreate builds every
 * table, index, view and trigger, and onUpgrade is empty. Each thread's summary (message count,
 * latest date and snippet, unread and error counts, attachment flag and bin status) comes from SQL
 * built by threadUpdateSql. The triggers and the static updateThread methods both run that SQL, so
 * a row change and a manual recompute give the same result. A thread row is deleted once no live
 * or bin message refers to it. Callers that bulk-load rows drop specific triggers and re-create
 * them afterwards with the paired drop and create methods.
 */
package com.android.providers.telephony;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.android.providers.telephony.bin.BinCommonDbUtil;
import com.android.providers.telephony.bin.BinDbConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The one open helper of mmssms.db: the schema of every message table, the triggers that keep
 * each thread's summary row current, and the thread summary itself.
 */
public class MmsSmsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The version SQLiteOpenHelper compares with the version stored in the file; a new file runs
     * onCreate.
     */
    static final String DATABASE_NAME = "mmssms.db";
    static final int DATABASE_VERSION = 83;

    /**
     * Cached per application context and guarded by getInstance's class lock.
     */
    private static MmsSmsDatabaseHelper sDeInstance;

    private final Context mAppContext;

    /**
     * Appended to the sms, pdu, im, ft and wpm column lists, so a change here alters all of those
     * tables and their spam copies.
     */
    private static final String RE_COLUMNS = " re_original_body TEXT, re_body TEXT,"
            + " re_original_key TEXT, re_recipient_address TEXT, re_content_uri TEXT,"
            + " re_content_type TEXT, re_file_name TEXT, re_type INTEGER DEFAULT 0,"
            + " re_count_info TEXT";

    // Column lists without _id, shared by the live tables and their spam copies.
    static final String SMS_COLUMNS = "thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
            + " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
            + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT,"
            + " body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
            + " error_code INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1, creator TEXT,"
            + " seen INTEGER DEFAULT 0, deletable INTEGER DEFAULT 0, sim_slot INTEGER DEFAULT 0,"
            + " sim_imsi TEXT, hidden INTEGER DEFAULT 0, group_id INTEGER, group_type INTEGER,"
            + " delivery_date INTEGER, app_id INTEGER DEFAULT 0, msg_id INTEGER DEFAULT 0,"
            + " callback_number TEXT, reserved INTEGER DEFAULT 0, pri INTEGER DEFAULT 0,"
            + " teleservice_id INTEGER DEFAULT 0, link_url TEXT, svc_cmd INTEGER DEFAULT 0,"
            + " svc_cmd_content TEXT, roam_pending INTEGER DEFAULT 0,"
            + " spam_report INTEGER DEFAULT 0, secret_mode INTEGER DEFAULT 0,"
            + " safe_message INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0,"
            + " d_rpt_cnt INTEGER DEFAULT 0, using_mode INTEGER DEFAULT 0, from_address TEXT,"
            + " announcements_subtype INTEGER DEFAULT 0, announcements_scenario_id TEXT,"
            + " device_name TEXT, correlation_tag TEXT, object_id TEXT, cmc_prop TEXT,"
            + RE_COLUMNS;

    /**
     * pdu dates are stored in seconds, unlike sms, im, ft and wpm; xmsRows multiplies them by 1000
     * to compare them.
     */
    static final String PDU_COLUMNS = "thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
            + " msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER,"
            + " ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
            + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER,"
            + " st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
            + " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER,"
            + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0,"
            + " creator TEXT, sim_slot INTEGER DEFAULT 0, sim_imsi TEXT,"
            + " deletable INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0, app_id INTEGER DEFAULT 0,"
            + " msg_id INTEGER DEFAULT 0, callback_set INTEGER DEFAULT 0,"
            + " reserved INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0,"
            + " spam_report INTEGER DEFAULT 0, secret_mode INTEGER DEFAULT 0,"
            + " safe_message INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0,"
            + " d_rpt_st INTEGER DEFAULT 0, rr_st INTEGER DEFAULT 0, using_mode INTEGER DEFAULT 0,"
            + " from_address TEXT, device_name TEXT, correlation_tag TEXT, object_id TEXT,"
            + " cmc_prop TEXT," + RE_COLUMNS;

    /**
     * _data holds the path of the part's file; updateFilesDirectories rewrites its directory
     * prefix.
     */
    static final String PART_COLUMNS = "mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
            + " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
            + " _data TEXT, text TEXT, sef_type INTEGER DEFAULT 0";

    static final String ADDR_COLUMNS = "msg_id INTEGER, contact_id INTEGER, address TEXT,"
            + " type INTEGER, charset INTEGER";

    /**
     * Shared by im and spam_im; spam_im appends spam_type after these columns.
     */
    static final String IM_COLUMNS = "thread_id INTEGER DEFAULT 0, transaction_id INTEGER DEFAULT 0,"
            + " address TEXT, date_sent INTEGER DEFAULT 0, date INTEGER DEFAULT 0,"
            + " read INTEGER DEFAULT 0, status INTEGER DEFAULT 0, type INTEGER DEFAULT 0, body TEXT,"
            + " display_notification_status INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
            + " message_type INTEGER DEFAULT 0, session_id TEXT, content_type TEXT,"
            + " hidden INTEGER DEFAULT 0, locked INTEGER DEFAULT 0,"
            + " displayed_counter INTEGER DEFAULT 0, reserved INTEGER DEFAULT 0,"
            + " imdn_message_id TEXT, rcsdb_id TEXT, user_alias TEXT,"
            + " delivered_timestamp INTEGER DEFAULT 0, remote_uri TEXT,"
            + " service_type INTEGER DEFAULT 0, sim_slot INTEGER DEFAULT 0, sim_imsi TEXT,"
            + " recipients TEXT, sticker_id TEXT, delivered_count INTEGER DEFAULT 0,"
            + " timedmsg_expiry INTEGER DEFAULT 0, secret_mode INTEGER DEFAULT 0, ext_info TEXT,"
            + " app_id INTEGER DEFAULT 0, msg_id INTEGER DEFAULT 0,"
            + " secret_message INTEGER DEFAULT 0, mcloud_filename TEXT,"
            + " favorite INTEGER DEFAULT 0, using_mode INTEGER DEFAULT 0,"
            + " updated_timestamp INTEGER DEFAULT 0, from_address TEXT, device_name TEXT,"
            + " safe_message INTEGER DEFAULT 0, safe_image_path TEXT,"
            + " spam_report INTEGER DEFAULT 0, creator TEXT, correlation_tag TEXT, object_id TEXT,"
            + " cmc_prop TEXT, is_bot INTEGER DEFAULT 0," + RE_COLUMNS
            + ", sub_id INTEGER DEFAULT -1, suggestion TEXT, maap_traffic_type TEXT";

    /**
     * file_path and thumbnail_path hold file paths that updateFilesDirectories moves to this
     * device's directories.
     */
    static final String FT_COLUMNS = "thread_id INTEGER, transaction_id INTEGER DEFAULT 0,"
            + " bytes_transf INTEGER, file_name TEXT, file_path TEXT,"
            + " file_size INTEGER DEFAULT 0, thumbnail_path TEXT, cancel_reason INTEGER,"
            + " display_notification_status INTEGER DEFAULT 0, session_id TEXT,"
            + " content_type TEXT, media_id INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
            + " read INTEGER DEFAULT 0, type INTEGER DEFAULT 0, address TEXT, date INTEGER,"
            + " date_sent INTEGER, status INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0,"
            + " locked INTEGER DEFAULT 0, reject_reason INTEGER, chat_session_id TEXT,"
            + " rcsdb_id INTEGER, delivered_timestamp INTEGER DEFAULT 0, remote_uri TEXT,"
            + " message_type INTEGER DEFAULT 0, user_alias TEXT,"
            + " displayed_counter INTEGER DEFAULT 0, reserved INTEGER DEFAULT 0,"
            + " service_type INTEGER DEFAULT 0, sim_slot INTEGER DEFAULT 0, sim_imsi TEXT,"
            + " recipients TEXT, delivered_count INTEGER DEFAULT 0,"
            + " timedmsg_expiry INTEGER DEFAULT 0, secret_mode INTEGER DEFAULT 0, ext_info TEXT,"
            + " app_id INTEGER DEFAULT 0, msg_id INTEGER DEFAULT 0,"
            + " secret_message INTEGER DEFAULT 0, ft_mech INTEGER DEFAULT 0,"
            + " favorite INTEGER DEFAULT 0, time_len INTEGER DEFAULT 0,"
            + " using_mode INTEGER DEFAULT 0, updated_timestamp INTEGER DEFAULT 0,"
            + " from_address TEXT, device_name TEXT, safe_message INTEGER DEFAULT 0,"
            + " imdn_message_id TEXT, safe_image_path TEXT, spam_report INTEGER DEFAULT 0,"
            + " creator TEXT, sef_type INTEGER DEFAULT 0, correlation_tag TEXT, object_id TEXT,"
            + " expiry_timestamp INTEGER DEFAULT 0, cmc_prop TEXT, is_bot INTEGER DEFAULT 0,"
            + RE_COLUMNS + ", collage_ref_id TEXT, collage_total_num INTEGER DEFAULT 0,"
            + " collage_seq_num INTEGER DEFAULT 0, collage_bundle_status INTEGER DEFAULT 0,"
            + " collage_msg_status INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, suggestion TEXT,"
            + " maap_traffic_type TEXT";

    static final String WPM_COLUMNS = "thread_id INTEGER, body TEXT, date INTEGER,"
            + " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, type INTEGER,"
            + " locked INTEGER DEFAULT 0, href TEXT, si_id TEXT, created INTEGER,"
            + " si_expires INTEGER, action INTEGER, sub_id INTEGER DEFAULT -1,"
            + " seen INTEGER DEFAULT 0, deletable INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0,"
            + " sim_slot INTEGER DEFAULT 0, sim_imsi TEXT, favorite INTEGER DEFAULT 0,"
            + " using_mode INTEGER DEFAULT 0, from_address TEXT, device_name TEXT, creator TEXT,"
            + " correlation_tag TEXT, object_id TEXT, cmc_prop TEXT," + RE_COLUMNS;

    /**
     * Links a cell broadcast alert to its sms row by sms_id; the sms delete trigger removes the
     * link.
     */
    static final String CMAS_COLUMNS = "sms_id INTEGER, thread_id INTEGER,"
            + " service_category INTEGER, using_mode INTEGER DEFAULT 0";

    // Thread columns shared by threads and im_threads.
    private static final String THREAD_COLUMNS = "date INTEGER DEFAULT 0,"
            + " message_date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
            + " recipient_ids TEXT, display_recipient_ids TEXT, snippet TEXT,"
            + " snippet_cs INTEGER DEFAULT 0, snippet_type INTEGER DEFAULT 0,"
            + " read INTEGER DEFAULT 1, unread_count INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
            + " has_attachment INTEGER DEFAULT 0, message_type INTEGER DEFAULT 0,"
            + " translate_mode TEXT, secret_mode INTEGER DEFAULT 0, chat_type INTEGER DEFAULT 0,"
            + " pa_uuid TEXT, pa_thread INTEGER DEFAULT 0, pa_ownnumber TEXT, menustring TEXT,"
            + " pin_to_top INTEGER DEFAULT 0, using_mode INTEGER DEFAULT 0, from_address TEXT,"
            + " is_mute INTEGER DEFAULT 0, bin_status INTEGER DEFAULT 0";

    /**
     * Private: the storage context decides where the file lives, while appContext only identifies
     * the owning application for the cache.
     */
    private MmsSmsDatabaseHelper(Context context, Context appContext) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mAppContext = appContext;
    }

    /** The helper of mmssms.db in device-protected storage, one per application. */
    public static synchronized MmsSmsDatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new helper is built when the application context differs from the cached one.
        // Otherwise every caller shares one helper, and therefore one database connection.
        if (sDeInstance == null || sDeInstance.mAppContext != app) {
            sDeInstance = new MmsSmsDatabaseHelper(context.createDeviceProtectedStorageContext(), app);
        }
        return sDeInstance;
    }

    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the schema from nothing. Tables come first because columnsExcept reads their
        // columns and the triggers refer to them.
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SMS_COLUMNS + ")");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + PDU_COLUMNS + ")");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + PART_COLUMNS + ")");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ADDR_COLUMNS + ")");
        db.execSQL("CREATE TABLE im (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + IM_COLUMNS + ")");
        db.execSQL("CREATE TABLE ft (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FT_COLUMNS + ")");
        db.execSQL("CREATE TABLE wpm (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + WPM_COLUMNS + ")");
        db.execSQL("CREATE TABLE cmas (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + CMAS_COLUMNS + ")");
        // recipient_address is the column of the search provider, which shares this table.
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + THREAD_COLUMNS
                + ", type INTEGER DEFAULT 0, safe_message INTEGER DEFAULT 0, reply_all INTEGER DEFAULT 0,"
                + " group_snippet TEXT, alert_expired INTEGER DEFAULT 0,"
                + " classification INTEGER DEFAULT 0, recipient_address TEXT)");
        db.execSQL("CREATE TABLE im_threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " normal_thread_id INTEGER, " + THREAD_COLUMNS
                + ", im_type INTEGER DEFAULT 0, conversation_type INTEGER DEFAULT 0,"
                + " thread_service_type INTEGER DEFAULT 0, session_id TEXT, session_id2 TEXT,"
                + " sim_imsi TEXT, sim_imsi2 TEXT, im_conversation_id TEXT,"
                + " im_conversation_id2 TEXT, im_contribution_id TEXT, im_contribution_id2 TEXT,"
                + " session_uri TEXT, session_uri2 TEXT, read_status TEXT, alias TEXT,"
                + " opened INTEGER DEFAULT 0, delete_expiry INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " address TEXT)");
        // A full-text table: sms rows are indexed with table_to_use 1 and mms parts with 2, which
        // is what the delete triggers match on.
        db.execSQL("CREATE VIRTUAL TABLE words USING FTS3 (_id INTEGER PRIMARY KEY,"
                + " index_text TEXT, source_id INTEGER, table_to_use INTEGER)");
        // A pending_msgs row with err_type of 10 or more marks its mms as failed in the thread
        // summary.
        db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY, proto_type INTEGER,"
                + " msg_id INTEGER, msg_type INTEGER, err_type INTEGER, err_code INTEGER,"
                + " retry_index INTEGER NOT NULL DEFAULT 0, due_time INTEGER, last_try INTEGER,"
                + " sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, date INTEGER,"
                + " reference_number INTEGER, count INTEGER, sequence INTEGER,"
                + " destination_port INTEGER, address TEXT, sub_id INTEGER DEFAULT -1, pdu TEXT,"
                + " deleted INTEGER DEFAULT 0, message_body TEXT, display_originating_addr TEXT,"
                + " body TEXT)");

        // Spam message tables carry the live column lists plus spam_type; spam_part and spam_addr
        // have no extra column.
        db.execSQL("CREATE TABLE spam_sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SMS_COLUMNS
                + ", spam_type INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE spam_pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + PDU_COLUMNS
                + ", spam_type INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE spam_part (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PART_COLUMNS + ")");
        db.execSQL("CREATE TABLE spam_addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ADDR_COLUMNS + ")");
        db.execSQL("CREATE TABLE spam_im (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + IM_COLUMNS
                + ", spam_type INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE spam_ft (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FT_COLUMNS
                + ", spam_type INTEGER DEFAULT 0)");
        // The code only deletes these rows or copies them whole from a backup.
        for (String table : new String[] {"spam_filter", "spam_rate", "spam_drm", "mychannels",
                "bot_service_id_sms_number"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        }

        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " transport_type TEXT, remote_id INTEGER, group_id INTEGER,"
                + " part_order INTEGER DEFAULT 0, content TEXT, thumbnail TEXT,"
                + " content_type TEXT, size INTEGER DEFAULT 0, file_name TEXT)");
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " is_enable INTEGER DEFAULT 1, order_num INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE thread_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " thread_id INTEGER, category_id INTEGER, category_type INTEGER)");
        db.execSQL("CREATE TABLE thread_parts (thread_id INTEGER, message_type INTEGER,"
                + " part_id INTEGER, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE qtext (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT,"
                + " locale TEXT)");

        // Queries name these with INDEXED BY, so they must exist.
        for (String table : new String[] {"sms", "wpm", "pdu", "im", "ft"}) {
            db.execSQL("CREATE INDEX index_date_ordered_" + table + " ON " + table
                    + " (thread_id, date DESC)");
        }

        db.execSQL("CREATE VIEW view_threads AS SELECT * FROM threads");
        // The column list is read once, when the view is created, so columns added to im or ft
        // later do not appear in these views.
        db.execSQL("CREATE VIEW view_im_exclude_device_identifiers AS SELECT "
                + columnsExcept(db, "im", "sim_imsi") + " FROM im");
        db.execSQL("CREATE VIEW view_ft_exclude_device_identifiers AS SELECT "
                + columnsExcept(db, "ft", "sim_imsi") + " FROM ft");
        // view_im_threads and its exclude_device_identifiers twin share one column list, both
        // without sim_imsi and sim_imsi2.
        String imThreadColumns = columnsExcept(db, "im_threads", "sim_imsi", "sim_imsi2");
        db.execSQL("CREATE VIEW view_im_threads AS SELECT " + imThreadColumns + " FROM im_threads");
        db.execSQL("CREATE VIEW view_im_threads_exclude_device_identifiers AS SELECT "
                + imThreadColumns + " FROM im_threads");

        // The bin tables are created before the triggers, whose bodies query bin_sms and the other
        // bin tables when they fire.
        BinCommonDbUtil.createBinTables(db);
        BinCommonDbUtil.createThreadIdDateIndex(db);
        BinCommonDbUtil.createBinStatusAllTrigger(db);

        // Each trigger stores the thread-summary SQL as it stood when created, so a change to
        // threadUpdateSql reaches only triggers created afterwards.
        createTriggersInsertMessages(db);
        createReadUpdateTriggers(db);
        createSmsTableDeleteTriggers(db);
        createTriggersDeleteOnPdu(db);
        createTriggersDeleteOnImFt(db);
        createTriggerDeleteOnSpamPdu(db);
        createPartTriggers(db);
    }

    /**
     * With no upgrade steps, a version change leaves existing tables, triggers and views as they
     * are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no older version of this schema.
    }

    private static String columnsExcept(SQLiteDatabase db, String table, String... excluded) {
        List<String> columns = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                String name = c.getString(1);
                if (!Arrays.asList(excluded).contains(name)) {
                    columns.add(name);
                }
            }
        }
        return String.join(", ", columns);
    }

    // ---- Thread summary ----

    /** Live, non-draft sms, mms and push messages of a thread: snippet, charset, date, read, incoming, failed. */
    private static String xmsRows(String id) {
        // Each branch produces the same six columns s, cs, d, r, i and e so the branches can be
        // joined with UNION ALL; the names come from the first SELECT. Rows of type 3, or msg_box
        // 3 for mms, are left out. An mms counts as failed when a pending_msgs row for it has
        // err_type 10 or more, and push messages always count as incoming and never as failed. id
        // is spliced in as SQL text.
        return "SELECT body AS s, 0 AS cs, date AS d, read AS r, type = 1 AS i, type = 5 AS e"
                + " FROM sms WHERE thread_id = " + id + " AND type != 3"
                + " UNION ALL SELECT sub, sub_cs, date * 1000, read, msg_box = 1,"
                + " _id IN (SELECT msg_id FROM pending_msgs WHERE err_type >= 10)"
                + " FROM pdu WHERE thread_id = " + id + " AND msg_box != 3"
                + " UNION ALL SELECT body, 0, date, read, 1, 0"
                + " FROM wpm WHERE thread_id = " + id + " AND type != 3";
    }

    /** Live, non-draft chat messages and file transfers of a thread. */
    private static String rcsRows(String id) {
        // File transfers contribute their file name as the snippet; incoming is type 1 and failed
        // is type 5, as for sms.
        return "SELECT body AS s, 0 AS cs, date AS d, read AS r, type = 1 AS i, type = 5 AS e"
                + " FROM im WHERE thread_id = " + id + " AND type != 3"
                + " UNION ALL SELECT file_name, 0, date, read, type = 1, type = 5"
                + " FROM ft WHERE thread_id = " + id + " AND type != 3";
    }

    /**
     * Builds the SET list shared by threads and im_threads. Counts, unread and error come from
     * rows, while date, snippet and charset come from the newest row of allRows. With no rows,
     * date and message_date keep their old values through ifnull, the snippet becomes NULL and
     * snippet_cs 0. read is 1 only when unread_count is 0, so two unread incoming messages give
     * unread_count 2 and read 0. The string ends with a comma so the caller can append bin_status.
     */
    private static String summarySet(String rows, String allRows, String hasAttachment) {
        // A shared tail for the latest-row subqueries; it closes each subquery's opening
        // parenthesis.
        String latest = " FROM (" + allRows + ") ORDER BY d DESC LIMIT 1)";
        String unread = "(SELECT count(*) FROM (" + rows + ") WHERE i AND r = 0)";
        return " SET message_count = (SELECT count(*) FROM (" + rows + ")),"
                + " date = ifnull((SELECT d" + latest + ", date),"
                + " message_date = ifnull((SELECT d" + latest + ", message_date),"
                + " snippet = (SELECT s" + latest + ","
                + " snippet_cs = ifnull((SELECT cs" + latest + ", 0),"
                + " unread_count = " + unread + ","
                + " read = " + unread + " = 0,"
                + " error = (SELECT count(*) FROM (" + rows + ") WHERE e),"
                + " has_attachment = " + hasAttachment + ",";
    }

    /** True when no live message and no message in the bin refers to the thread. */
    private static String isEmpty(String id) {
        // Starts from the constant 1 so every clause can begin with AND, and wraps the whole in
        // parentheses so it can follow an AND.
        StringBuilder sb = new StringBuilder("(1");
        for (String table : new String[] {"sms", "pdu", "wpm", "im", "ft",
                "bin_sms", "bin_pdu", "bin_wpm", "bin_im", "bin_ft"}) {
            sb.append(" AND NOT EXISTS (SELECT 1 FROM ").append(table)
                    .append(" WHERE thread_id = ").append(id).append(")");
        }
        return sb.append(")").toString();
    }

    /**
     * The statements that bring the summary of thread id (an SQL expression) up to date in
     * threads and im_threads, and delete the thread when no message is left, in the bin or out.
     */
    private static String[] threadUpdateSql(String id) {
        // Appended last, after summarySet's trailing comma, in both UPDATE statements.
        String binStatus = " bin_status = ("
                + BinDbConstants.getThreadBinStatusQuery(id)
                + ")";
        // Both rows show the latest message of either kind; the counts stay per kind.
        String allRows = xmsRows(id) + " UNION ALL " + rcsRows(id);
        // Order matters: the two updates run first, then im_threads is deleted before threads.
        // Each delete applies only when isEmpty holds for the id, so an emptied thread loses both
        // rows. updateThread counts the first and fourth statements, the two that act on threads.
        return new String[] {
            "UPDATE threads" + summarySet(xmsRows(id), allRows, "EXISTS (SELECT 1 FROM part WHERE"
                    + " ct NOT IN ('text/plain', 'application/smil') AND mid IN"
                    + " (SELECT _id FROM pdu WHERE thread_id = " + id + "))")
                    + binStatus + " WHERE _id = " + id,
            "UPDATE im_threads" + summarySet(rcsRows(id), allRows, "EXISTS (SELECT 1 FROM ft WHERE"
                    + " thread_id = " + id + ")") + binStatus + " WHERE normal_thread_id = " + id,
            "DELETE FROM im_threads WHERE normal_thread_id = " + id + " AND " + isEmpty(id),
            "DELETE FROM threads WHERE _id = " + id + " AND " + isEmpty(id),
        };
    }

    /** The trigger body that updates the thread id (NEW.thread_id or OLD.thread_id). */
    private static String threadUpdateTriggerBody(String id) {
        // Joins the statements with '; ' for use between BEGIN and END; the last statement also
        // ends with ';'.
        StringBuilder sb = new StringBuilder();
        for (String sql : threadUpdateSql(id)) {
            sb.append(sql).append("; ");
        }
        return sb.toString();
    }

    /**
     * Recomputes the summary of one thread from its live messages, or deletes it when none is
     * left. Returns the number of threads rows changed or deleted.
     */
    public static int updateThread(SQLiteDatabase db, long threadId) {
        // Negative ids are ignored and return 0.
        if (threadId < 0) {
            return 0;
        }
        // ?1 is SQLite's numbered parameter, so one binding fills every place the id appears in
        // the statement.
        String[] sql = threadUpdateSql("?1");
        int changed = 0;
        for (int i = 0; i < sql.length; i++) {
            try (SQLiteStatement statement = db.compileStatement(sql[i])) {
                statement.bindLong(1, threadId);
                int rows = statement.executeUpdateDelete();
                // Only statements 0 and 3 act on threads: a thread left with no message is first
                // updated, then deleted, and counts 2. im_threads changes are not counted.
                if (i == 0 || i == 3) {
                    changed += rows;
                }
            }
        }
        return changed;
    }

    /** The flags are not used: the thread is recomputed the same way. */
    public static int updateThread(SQLiteDatabase db, long threadId, boolean unused1,
            boolean unused2, boolean unused3) {
        return updateThread(db, threadId);
    }

    /**
     * Opens no transaction of its own: a failure midway leaves the earlier threads updated unless
     * the caller holds a transaction.
     */
    public static void updateThreads(SQLiteDatabase db, Set<Long> threadIds) {
        for (long threadId : threadIds) {
            updateThread(db, threadId);
        }
    }

    /**
     * Recomputes every thread when where is null. Otherwise recomputes the threads of the sms
     * rows that match where, then deletes every thread left with no message.
     */
    public static void updateAllThreads(SQLiteDatabase db, String where, String[] whereArgs) {
        // With where, only threads of matching sms rows are recomputed, though the two final
        // deletes still sweep every thread.
        String query = where == null ? "SELECT _id FROM threads"
                : "SELECT DISTINCT thread_id FROM sms WHERE " + where;
        List<Long> ids = new ArrayList<>();
        // Ids are collected and the cursor closed before any update runs.
        try (Cursor c = db.rawQuery(query, whereArgs)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        db.beginTransaction();
        try {
            for (long id : ids) {
                updateThread(db, id);
            }
            // Deletes every empty thread, not just the ones recomputed; a thread with a row in any
            // message or bin table is kept.
            db.execSQL("DELETE FROM im_threads WHERE " + isEmpty("im_threads.normal_thread_id"));
            db.execSQL("DELETE FROM threads WHERE " + isEmpty("threads._id"));
            // All updates and deletes commit together; an exception skips this line and
            // endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Points the stored paths of mms parts and file transfers (and, with bin, of their bin
     * copies) at this device's parts and ft_files directories, keeping each file's name.
     */
    public static void updateFilesDirectories(Context context, SQLiteDatabase db, boolean bin) {
        // The trailing '/' lets the prefix be joined directly to a bare file name.
        String parts = context.getDir("parts", Context.MODE_PRIVATE).getPath() + "/";
        String ftFiles = context.getDir("ft_files", Context.MODE_PRIVATE).getPath() + "/";
        // ft file paths move to the parts directory, and only ft thumbnails move to ft_files.
        String[][] targets = {
            {"part", "_data", parts}, {"ft", "file_path", parts}, {"ft", "thumbnail_path", ftFiles},
        };
        for (String[] t : targets) {
            // With bin, the same rewrite also runs on the bin_ copy, such as part and bin_part.
            for (String table : bin ? new String[] {t[0], "bin_" + t[0]} : new String[] {t[0]}) {
                String c = t[1];
                // RTRIM(c, REPLACE(c, '/', '')) strips from the right every character that is not
                // '/', which leaves the directory with its final slash. REPLACE then removes that
                // directory, leaving the file name, and the new directory is put in front. For
                // example, /old/dir/PART_5 becomes <parts>/PART_5. NULL, empty and already-moved
                // paths are skipped.
                db.execSQL("UPDATE " + table + " SET " + c + " = ? || REPLACE(" + c + ", RTRIM("
                        + c + ", REPLACE(" + c + ", '/', '')), '') WHERE " + c + " IS NOT NULL"
                        + " AND " + c + " != '' AND " + c + " NOT LIKE ? || '%'",
                        new Object[] {t[2], t[2]});
            }
        }
    }

    // ---- Triggers ----

    private static final String[] MESSAGE_TABLES = {"sms", "pdu", "wpm", "im", "ft"};

    /**
     * IF NOT EXISTS keeps an existing trigger, and its older body, in place.
     */
    private static void createInsertTrigger(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS " + table + "_update_thread_on_insert AFTER INSERT"
                + " ON " + table + " BEGIN " + threadUpdateTriggerBody("NEW.thread_id") + "END");
    }

    /**
     * Uses the same <table>_update_thread_on_insert name as createInsertTrigger, so it also
     * removes the part trigger.
     */
    private static void dropInsertTrigger(SQLiteDatabase db, String table) {
        db.execSQL("DROP TRIGGER IF EXISTS " + table + "_update_thread_on_insert");
    }

    /** Inserting a message brings its thread's summary up to date. */
    public static void createTriggersInsertMessages(SQLiteDatabase db) {
        for (String table : MESSAGE_TABLES) {
            createInsertTrigger(db, table);
        }
    }

    public static void dropTriggersInsertMessages(SQLiteDatabase db) {
        for (String table : MESSAGE_TABLES) {
            dropInsertTrigger(db, table);
        }
    }

    /** Marking a message read or unread, or seen, brings its thread's summary up to date. */
    private static void createReadUpdateTriggers(SQLiteDatabase db) {
        for (String table : MESSAGE_TABLES) {
            // UPDATE OF read, seen fires when either column appears in the SET list, even if its
            // value does not change. Updates to other columns do not recompute the thread.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS " + table + "_update_thread_on_read AFTER"
                    + " UPDATE OF read, seen ON " + table + " BEGIN "
                    + threadUpdateTriggerBody("NEW.thread_id") + "END");
        }
    }

    /** Deleting an sms deletes its cmas and words rows and updates its thread. */
    public static void createSmsTableDeleteTriggers(SQLiteDatabase db) {
        // Fires once per deleted row, so a bulk delete recomputes the thread once for each row.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS sms_cleanup_on_delete AFTER DELETE ON sms BEGIN"
                + " DELETE FROM cmas WHERE sms_id = OLD._id;"
                + " DELETE FROM words WHERE table_to_use = 1 AND source_id = OLD._id; "
                + threadUpdateTriggerBody("OLD.thread_id") + "END");
    }

    public static void dropSmsTableDeleteTriggers(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS sms_cleanup_on_delete");
    }

    /** Deleting a pdu deletes its parts, addresses and pending row and updates its thread. */
    public static void createTriggersDeleteOnPdu(SQLiteDatabase db) {
        // The part deletes here fire part_cleanup_on_delete for each removed part.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS pdu_cleanup_on_delete AFTER DELETE ON pdu BEGIN"
                + " DELETE FROM part WHERE mid = OLD._id;"
                + " DELETE FROM addr WHERE msg_id = OLD._id;"
                + " DELETE FROM pending_msgs WHERE msg_id = OLD._id; "
                + threadUpdateTriggerBody("OLD.thread_id") + "END");
    }

    public static void dropTriggersDeleteOnPdu(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS pdu_cleanup_on_delete");
    }

    /** Deleting a chat message, a file transfer or a push message updates its thread. */
    public static void createTriggersDeleteOnImFt(SQLiteDatabase db) {
        // sms and pdu have their own delete triggers with cleanup, so only these three tables get
        // the bare thread update.
        for (String table : new String[] {"im", "ft", "wpm"}) {
            db.execSQL("CREATE TRIGGER IF NOT EXISTS " + table + "_update_thread_on_delete"
                    + " AFTER DELETE ON " + table + " BEGIN "
                    + threadUpdateTriggerBody("OLD.thread_id") + "END");
        }
    }

    public static void dropTriggersDeleteOnImFt(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS im_update_thread_on_delete");
        db.execSQL("DROP TRIGGER IF EXISTS ft_update_thread_on_delete");
        db.execSQL("DROP TRIGGER IF EXISTS wpm_update_thread_on_delete");
    }

    /** Deleting a spam mms deletes its spam parts and addresses. */
    public static void createTriggerDeleteOnSpamPdu(SQLiteDatabase db) {
        // Spam rows have no thread summary, so this trigger only removes child rows.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS spam_pdu_cleanup_on_delete AFTER DELETE ON"
                + " spam_pdu BEGIN DELETE FROM spam_part WHERE mid = OLD._id;"
                + " DELETE FROM spam_addr WHERE msg_id = OLD._id; END");
    }

    public static void dropTriggerDeleteOnSpamPdu(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS spam_pdu_cleanup_on_delete");
    }

    /**
     * A new mms part is listed in thread_parts and updates its thread (has_attachment); a
     * deleted part leaves thread_parts and words.
     */
    private static void createPartTriggers(SQLiteDatabase db) {
        createPartInsertTrigger(db);
        db.execSQL("CREATE TRIGGER IF NOT EXISTS part_cleanup_on_delete AFTER DELETE ON part BEGIN"
                + " DELETE FROM thread_parts WHERE message_type = 1 AND part_id = OLD._id;"
                + " DELETE FROM words WHERE table_to_use = 2 AND source_id = OLD._id; END");
    }

    private static void createPartInsertTrigger(SQLiteDatabase db) {
        // The thread comes from the part's message. A part inserted before its pdu row gets no
        // thread_parts row, and its thread update matches nothing.
        String threadId = "(SELECT thread_id FROM pdu WHERE _id = NEW.mid)";
        // SMIL parts are kept out of thread_parts, while text parts are listed.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS part_update_thread_on_insert AFTER INSERT ON part"
                + " BEGIN INSERT INTO thread_parts (thread_id, message_type, part_id)"
                + " SELECT thread_id, 1, NEW._id FROM pdu WHERE _id = NEW.mid"
                + " AND NEW.ct != 'application/smil'; "
                + threadUpdateTriggerBody(threadId) + "END");
    }

    /** Restoring spam rows of one type: that type's insert or delete trigger is dropped meanwhile. */
    public static void dropTriggersSpamRestoreByMessageType(SQLiteDatabase db, String type) {
        // A type with no mapping leaves every trigger as it is.
        String table = spamRestoreTable(type);
        // SPAM_MMS is checked first because spamRestoreTable maps it to null.
        if ("SPAM_MMS".equals(type)) {
            dropTriggerDeleteOnSpamPdu(db);
        } else if (table != null) {
            // For PART this drops part_update_thread_on_insert through the shared naming.
            dropInsertTrigger(db, table);
        }
    }

    public static void createTriggersSpamRestoreByMessageType(SQLiteDatabase db, String type) {
        String table = spamRestoreTable(type);
        if ("SPAM_MMS".equals(type)) {
            createTriggerDeleteOnSpamPdu(db);
        } else if ("part".equals(table)) {
            createPartInsertTrigger(db);
        } else if (table != null) {
            createInsertTrigger(db, table);
        }
    }

    /** The live table a spam restore type inserts into; addr has no insert trigger. */
    private static String spamRestoreTable(String type) {
        // MMS maps to pdu; ADDR and every other type map to null and are left alone by both
        // callers.
        switch (type) {
            case "SMS": return "sms";
            case "CHAT": return "im";
            case "FT": return "ft";
            case "MMS": return "pdu";
            case "PART": return "part";
            default: return null;
        }
    }
}
