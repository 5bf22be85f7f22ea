/*
 * Holds the SQL strings for the bin side of the message database: CREATE TABLE statements for bin
 * copies of SMS, WAP push, PDU, part, address, CMAS, IM and file-transfer rows, a query that rates
 * a thread's bin status, and a template for a trigger that updates that status on insert. The
 * query produces the status values 0, 1 and 2, and the trigger reads and writes those same values
 * in threads and im_threads, so the two must change together. Nothing here runs SQL; every member
 * only returns or holds text that the caller executes.
 */
package com.android.providers.telephony.bin;

public class BinDbConstants {

    /**
     * Trigger names, one per message kind, of the form getCreateTriggerUpdateBinStatusOnInsert
     * takes as triggerName. The trigger is created with IF NOT EXISTS, and SQLite checks only the
     * name, so passing an existing name with a different table keeps the earlier trigger and
     * creates nothing.
     */
    public static String TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_MMS = "update_bin_status_on_insert_mms";
    public static String TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_SMS = "update_bin_status_on_insert_sms";
    public static String TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_IM = "update_bin_status_on_insert_im";
    public static String TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_FT = "update_bin_status_on_insert_ft";
    public static String TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_WPM = "update_bin_status_on_insert_wpm";
    /**
     * bin_wpm ends with bin_timestamp (default 0) and nine re_ columns from re_original_body to
     * re_count_info, as do bin_sms and bin_pdu. IF NOT EXISTS makes the statement a no-op when the
     * table already exists, so a column added to this string never reaches a table that is already
     * in a database; that takes a separate ALTER TABLE.
     */
    public static String CREATE_BIN_WPM_TABLE_STRING = "CREATE TABLE IF NOT EXISTS bin_wpm (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "thread_id INTEGER," +
            "body TEXT," +
            "date INTEGER," +
            "date_sent INTEGER DEFAULT 0," +
            "read INTEGER DEFAULT 0," +
            "type INTEGER," +
            "locked INTEGER DEFAULT 0," +
            "href TEXT," +
            "si_id TEXT," +
            "created INTEGER," +
            "si_expires INTEGER," +
            "action INTEGER," +
            "sub_id INTEGER DEFAULT -1, " +
            "seen INTEGER DEFAULT 0," +
            "deletable INTEGER DEFAULT 0," +
            "hidden INTEGER DEFAULT 0," +
            "sim_slot INTEGER DEFAULT 0," +
            "sim_imsi TEXT," +
            "favorite INTEGER DEFAULT 0," +
            "using_mode INTEGER DEFAULT 0," +
            "from_address TEXT," +
            "device_name TEXT," +
            "creator TEXT," +
            "correlation_tag TEXT," +
            "object_id TEXT," +
            "cmc_prop TEXT, " +
            "bin_timestamp INTEGER DEFAULT 0," +
            "re_original_body TEXT," +
            "re_body TEXT," +
            "re_original_key TEXT," +
            "re_recipient_address TEXT," +
            "re_content_uri TEXT," +
            "re_content_type TEXT," +
            "re_file_name TEXT," +
            "re_type INTEGER DEFAULT 0," +
            "re_count_info TEXT);";

    /**
     * In bin_sms, status, error_code and sub_id default to -1, while most other integer flags
     * default to 0, so a row inserted without them gets these values. Its thread_id is one of the
     * five bin counts in getThreadBinStatusQuery, and BinMsgController.updateGroupIds passes this
     * table name for the "bin" token.
     */
    public static String CREATE_BIN_SMS_TABLE_STRING = "CREATE TABLE IF NOT EXISTS bin_sms (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "thread_id INTEGER," +
            "address TEXT," +
            "person INTEGER," +
            "date INTEGER," +
            "date_sent INTEGER DEFAULT 0," +
            "protocol INTEGER," +
            "read INTEGER DEFAULT 0," +
            "status INTEGER DEFAULT -1," +
            "type INTEGER," +
            "reply_path_present INTEGER," +
            "subject TEXT," +
            "body TEXT," +
            "service_center TEXT," +
            "locked INTEGER DEFAULT 0," +
            "error_code INTEGER DEFAULT -1," +
            "sub_id INTEGER DEFAULT -1, " +
            "creator TEXT," +
            "seen INTEGER DEFAULT 0," +
            "deletable INTEGER DEFAULT 0," +
            "sim_slot INTEGER DEFAULT 0," +
            "sim_imsi TEXT," +
            "hidden INTEGER DEFAULT 0," +
            "group_id INTEGER," +
            "group_type INTEGER," +
            "delivery_date INTEGER," +
            "app_id INTEGER DEFAULT 0," +
            "msg_id INTEGER DEFAULT 0," +
            "callback_number TEXT," +
            "reserved INTEGER DEFAULT 0," +
            "pri INTEGER DEFAULT 0," +
            "teleservice_id INTEGER DEFAULT 0," +
            "link_url TEXT," +
            "svc_cmd INTEGER DEFAULT 0," +
            "svc_cmd_content TEXT," +
            "roam_pending INTEGER DEFAULT 0,"+
            "spam_report INTEGER DEFAULT 0," +
            "secret_mode INTEGER DEFAULT 0," +
            "safe_message INTEGER DEFAULT 0," +
            "favorite INTEGER DEFAULT 0," +
            "d_rpt_cnt INTEGER DEFAULT 0," +
            "using_mode INTEGER DEFAULT 0," +
            "from_address TEXT," +
            "announcements_subtype INTEGER DEFAULT 0," +
            "announcements_scenario_id TEXT," +
            "device_name TEXT," +
            "correlation_tag TEXT," +
            "object_id TEXT," +
            "cmc_prop TEXT," +
            "bin_timestamp INTEGER DEFAULT 0," +
            "re_original_body TEXT," +
            "re_body TEXT," +
            "re_original_key TEXT," +
            "re_recipient_address TEXT," +
            "re_content_uri TEXT," +
            "re_content_type TEXT," +
            "re_file_name TEXT," +
            "re_type INTEGER DEFAULT 0," +
            "re_count_info TEXT);";

    /**
     * bin_pdu is the only bin table here with an original_pdu_id column, besides the bin_timestamp
     * and re_ columns it shares with the other bin message tables. AUTOINCREMENT on _id means
     * SQLite never hands out the same id twice in this table, even after rows are deleted.
     */
    public static String CREATE_BIN_PDU_TABLE_STRING = "CREATE TABLE IF NOT EXISTS bin_pdu (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "thread_id INTEGER," +
            "date INTEGER," +
            "date_sent INTEGER DEFAULT 0," +
            "msg_box INTEGER," +
            "read INTEGER DEFAULT 0," +
            "m_id TEXT," +
            "sub TEXT," +
            "sub_cs INTEGER," +
            "ct_t TEXT," +
            "ct_l TEXT," +
            "exp INTEGER," +
            "m_cls TEXT," +
            "m_type INTEGER," +
            "v INTEGER," +
            "m_size INTEGER," +
            "pri INTEGER," +
            "rr INTEGER," +
            "rpt_a INTEGER," +
            "resp_st INTEGER," +
            "st INTEGER," +
            "tr_id TEXT," +
            "retr_st INTEGER," +
            "retr_txt TEXT," +
            "retr_txt_cs INTEGER," +
            "read_status INTEGER," +
            "ct_cls INTEGER," +
            "resp_txt TEXT," +
            "d_tm INTEGER," +
            "d_rpt INTEGER," +
            "locked INTEGER DEFAULT 0," +
            "sub_id INTEGER DEFAULT -1, " +
            "seen INTEGER DEFAULT 0," +
            "creator TEXT," +
            "sim_slot INTEGER DEFAULT 0," +
            "sim_imsi TEXT," +
            "deletable INTEGER DEFAULT 0," +
            "hidden INTEGER DEFAULT 0," +
            "app_id INTEGER DEFAULT 0," +
            "msg_id INTEGER DEFAULT 0," +
            "callback_set INTEGER DEFAULT 0," +
            "reserved INTEGER DEFAULT 0," +
            "text_only INTEGER DEFAULT 0," +
            "spam_report INTEGER DEFAULT 0," +
            "secret_mode INTEGER DEFAULT 0," +
            "safe_message INTEGER DEFAULT 0," +
            "favorite INTEGER DEFAULT 0," +
            "d_rpt_st INTEGER DEFAULT 0," +
            "rr_st INTEGER DEFAULT 0," +
            "using_mode INTEGER DEFAULT 0," +
            "from_address TEXT," +
            "device_name TEXT," +
            "correlation_tag TEXT," +
            "object_id TEXT," +
            "cmc_prop TEXT, " +
            "original_pdu_id INTEGER," +
            "bin_timestamp INTEGER DEFAULT 0," +
            "re_original_body TEXT," +
            "re_body TEXT," +
            "re_original_key TEXT," +
            "re_recipient_address TEXT," +
            "re_content_uri TEXT," +
            "re_content_type TEXT," +
            "re_file_name TEXT," +
            "re_type INTEGER DEFAULT 0," +
            "re_count_info TEXT);";

    /**
     * bin_part has neither bin_timestamp nor thread_id, unlike the bin message tables, so
     * getThreadBinStatusQuery never counts its rows. Each row carries mid, and seq defaults to 0.
     */
    public static String CREATE_BIN_PART_TABLE_STRING = "CREATE TABLE IF NOT EXISTS bin_part (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "mid INTEGER," +
            "seq INTEGER DEFAULT 0," +
            "ct TEXT," +
            "name TEXT," +
            "chset INTEGER," +
            "cd TEXT," +
            "fn TEXT," +
            "cid TEXT," +
            "cl TEXT," +
            "ctt_s INTEGER," +
            "ctt_t TEXT," +
            "_data TEXT," +
            "text TEXT," +
            "sef_type INTEGER DEFAULT 0);";

    /** The addr columns plus bin_timestamp. */
    public static String CREATE_BIN_ADDR_TABLE_STRING = "CREATE TABLE IF NOT EXISTS bin_addr (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "msg_id INTEGER," +
            "contact_id INTEGER," +
            "address TEXT," +
            "type INTEGER," +
            "charset INTEGER," +
            "bin_timestamp INTEGER DEFAULT 0);";

    /** The cmas columns plus bin_timestamp. */
    public static String CREATE_BIN_CMAS_TABLE_STRING = "CREATE TABLE IF NOT EXISTS bin_cmas (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "sms_id INTEGER," +
            "thread_id INTEGER," +
            "service_category INTEGER," +
            "using_mode INTEGER DEFAULT 0," +
            "bin_timestamp INTEGER DEFAULT 0);";

    /**
     * bin_im gives thread_id DEFAULT 0, so an insert that omits it stores 0 rather than NULL. Here
     * sub_id, suggestion and maap_traffic_type come after the re_ columns, at the very end of the
     * list.
     */
    public static String CREATE_BIN_IM_TABLE_STRING = "CREATE TABLE IF NOT EXISTS bin_im (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "thread_id INTEGER DEFAULT 0," +
            "transaction_id INTEGER DEFAULT 0," +
            "address TEXT," +
            "date_sent INTEGER DEFAULT 0," +
            "date INTEGER DEFAULT 0," +
            "read INTEGER DEFAULT 0," +
            "status INTEGER DEFAULT 0," +
            "type INTEGER DEFAULT 0," +
            "body TEXT," +
            "display_notification_status INTEGER DEFAULT 0," +
            "seen INTEGER DEFAULT 0," +
            "message_type INTEGER DEFAULT 0," +
            "session_id TEXT," +
            "content_type TEXT," +
            "hidden INTEGER DEFAULT 0," +
            "locked INTEGER DEFAULT 0," +
            "displayed_counter INTEGER DEFAULT 0," +
            "reserved INTEGER DEFAULT 0," +
            "imdn_message_id TEXT," +
            "rcsdb_id TEXT, " +
            "user_alias TEXT," +
            "delivered_timestamp INTEGER DEFAULT 0," +
            "remote_uri TEXT," +
            "service_type INTEGER DEFAULT 0," +
            "sim_slot INTEGER DEFAULT 0," +
            "sim_imsi TEXT," +
            "recipients TEXT," +
            "sticker_id TEXT," +
            "delivered_count INTEGER DEFAULT 0," +
            "timedmsg_expiry INTEGER DEFAULT 0," +
            "secret_mode INTEGER DEFAULT 0," +
            "ext_info TEXT," +
            "app_id INTEGER DEFAULT 0," +
            "msg_id INTEGER DEFAULT 0," +
            "secret_message INTEGER DEFAULT 0," +
            "mcloud_filename TEXT," +
            "favorite INTEGER DEFAULT 0," +
            "using_mode INTEGER DEFAULT 0," +
            "updated_timestamp INTEGER DEFAULT 0," +
            "from_address TEXT," +
            "device_name TEXT," +
            "safe_message INTEGER DEFAULT 0," +
            "safe_image_path TEXT," +
            "spam_report INTEGER DEFAULT 0," +
            "creator TEXT," +
            "correlation_tag TEXT," +
            "object_id TEXT," +
            "cmc_prop TEXT," +
            "is_bot INTEGER DEFAULT 0, " +
            "bin_timestamp INTEGER DEFAULT 0," +
            "re_original_body TEXT," +
            "re_body TEXT," +
            "re_original_key TEXT," +
            "re_recipient_address TEXT," +
            "re_content_uri TEXT," +
            "re_content_type TEXT," +
            "re_file_name TEXT," +
            "re_type INTEGER DEFAULT 0," +
            "re_count_info TEXT," +
            "sub_id INTEGER DEFAULT -1," +
            "suggestion TEXT," +
            "maap_traffic_type TEXT);";

    /**
     * On top of the shared bin columns, bin_ft adds expiry_timestamp and the collage_ group: one
     * TEXT reference plus four integers that default to 0. thread_id has no default here, unlike
     * bin_im, so a row inserted without it holds NULL, and no thread_id= comparison in
     * getThreadBinStatusQuery ever matches it.
     */
    public static String CREATE_BIN_FT_TABLE_STRING = "CREATE TABLE IF NOT EXISTS bin_ft (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "thread_id INTEGER," +
            "transaction_id INTEGER DEFAULT 0," +
            "bytes_transf INTEGER," +
            "file_name TEXT," +
            "file_path TEXT," +
            "file_size INTEGER DEFAULT 0," +
            "thumbnail_path TEXT," +
            "cancel_reason INTEGER," +
            "display_notification_status INTEGER DEFAULT 0," +
            "session_id TEXT," +
            "content_type TEXT," +
            "media_id INTEGER DEFAULT 0," +
            "seen INTEGER DEFAULT 0," +
            "read INTEGER DEFAULT 0," +
            "type INTEGER DEFAULT 0," +
            "address TEXT," +
            "date INTEGER," +
            "date_sent INTEGER," +
            "status INTEGER DEFAULT 0," +
            "hidden INTEGER DEFAULT 0," +
            "locked INTEGER DEFAULT 0," +
            "reject_reason INTEGER," +
            "chat_session_id TEXT," +
            "rcsdb_id INTEGER," +
            "delivered_timestamp INTEGER DEFAULT 0," +
            "remote_uri TEXT," +
            "message_type INTEGER DEFAULT 0," +
            "user_alias TEXT," +
            "displayed_counter INTEGER DEFAULT 0," +
            "reserved INTEGER DEFAULT 0," +
            "service_type INTEGER DEFAULT 0," +
            "sim_slot INTEGER DEFAULT 0," +
            "sim_imsi TEXT," +
            "recipients TEXT," +
            "delivered_count INTEGER DEFAULT 0," +
            "timedmsg_expiry INTEGER DEFAULT 0," +
            "secret_mode INTEGER DEFAULT 0," +
            "ext_info TEXT," +
            "app_id INTEGER DEFAULT 0," +
            "msg_id INTEGER DEFAULT 0," +
            "secret_message INTEGER DEFAULT 0," +
            "ft_mech INTEGER DEFAULT 0," +
            "favorite INTEGER DEFAULT 0," +
            "time_len INTEGER DEFAULT 0," +
            "using_mode INTEGER DEFAULT 0," +
            "updated_timestamp INTEGER DEFAULT 0," +
            "from_address TEXT," +
            "device_name TEXT," +
            "safe_message INTEGER DEFAULT 0," +
            "imdn_message_id TEXT," +
            "safe_image_path TEXT," +
            "spam_report INTEGER DEFAULT 0," +
            "creator TEXT," +
            "sef_type INTEGER DEFAULT 0," +
            "correlation_tag TEXT," +
            "object_id TEXT," +
            "expiry_timestamp INTEGER DEFAULT 0," +
            "cmc_prop TEXT," +
            "is_bot INTEGER DEFAULT 0, " +
            "bin_timestamp INTEGER DEFAULT 0," +
            "re_original_body TEXT," +
            "re_body TEXT," +
            "re_original_key TEXT," +
            "re_recipient_address TEXT," +
            "re_content_uri TEXT," +
            "re_content_type TEXT," +
            "re_file_name TEXT," +
            "re_type INTEGER DEFAULT 0," +
            "re_count_info TEXT," +
            "collage_ref_id TEXT," +
            "collage_total_num INTEGER DEFAULT 0," +
            "collage_seq_num INTEGER DEFAULT 0," +
            "collage_bundle_status INTEGER DEFAULT 0," +
            "collage_msg_status INTEGER DEFAULT 0," +
            "sub_id INTEGER DEFAULT -1," +
            "suggestion TEXT," +
            "maap_traffic_type TEXT);";

    // 1: no messages in the thread, 2: some messages are in the bin, 0: none are
    public static String getThreadBinStatusQuery(String thread_id) {
        // The outer CASE counts only the five live tables, so a thread whose messages have all
        // moved to the bin still yields 1. The inner CASE looks at the five bin tables only when
        // the live count is above 0. For example, 3 live SMS and 1 bin_ft row give 2, 3 live SMS
        // and no bin rows give 0, and no live rows with 4 bin rows give 1. The thread_id text is
        // pasted in ten times, so it must be a valid SQL expression. SQLite refuses to prepare the
        // statement if any index named in INDEXED BY is missing, so all ten indexes must exist
        // first.
        return "SELECT CASE " +
                "WHEN ((SELECT count(*) FROM sms INDEXED BY index_date_ordered_sms WHERE thread_id=" + thread_id + ") " +
                "+ (SELECT count(*) FROM wpm INDEXED BY index_date_ordered_wpm WHERE thread_id=" + thread_id + ") " +
                "+ (SELECT count(*) FROM pdu INDEXED BY index_date_ordered_pdu WHERE thread_id=" + thread_id + ") " +
                "+ (SELECT count(*) FROM im INDEXED BY index_date_ordered_im WHERE thread_id=" + thread_id + ") " +
                "+ (SELECT count(*) FROM ft INDEXED BY index_date_ordered_ft WHERE thread_id=" + thread_id + ") > 0) " +
                "THEN ( " +
                "CASE " +
                "WHEN ((SELECT count(*) FROM bin_sms INDEXED BY index_date_ordered_bin_sms WHERE thread_id=" + thread_id + ") " +
                "+ (SELECT count(*) FROM bin_wpm INDEXED BY index_date_ordered_bin_wpm WHERE thread_id=" + thread_id + ") " +
                "+ (SELECT count(*) FROM bin_pdu INDEXED BY index_date_ordered_bin_pdu WHERE thread_id=" + thread_id + ") " +
                "+ (SELECT count(*) FROM bin_im INDEXED BY index_date_ordered_bin_im WHERE thread_id=" + thread_id + ") " +
                "+ (SELECT count(*) FROM bin_ft INDEXED BY index_date_ordered_bin_ft WHERE thread_id=" + thread_id + ") > 0) " +
                "THEN 2 " +
                "ELSE 0 " +
                "END) " +
                "ELSE 1 " +
                "END";
    }

    /**
     * Puts a ? in each of the ten thread_id spots, so the caller must bind ten arguments, each the
     * same thread id.
     */
    public static String getThreadBinStatusQuery() {
        return getThreadBinStatusQuery("?");
    }

    /**
     * The trigger body only moves a status from 1 to 2. A thread whose bin_status is 0 or 2 is
     * left alone, and a thread_id that matches no row changes nothing. It updates threads by _id
     * and im_threads by normal_thread_id, both using the inserted row's thread_id, so the table it
     * is attached to needs a thread_id column for NEW.thread_id to resolve.
     */
    public static String getCreateTriggerUpdateBinStatusOnInsert(String triggerName, String table) {
        return "CREATE TRIGGER IF NOT EXISTS " + triggerName + " AFTER INSERT ON " + table +
                " FOR EACH ROW BEGIN " +
                " UPDATE threads SET bin_status = 2 WHERE _id = NEW.thread_id AND bin_status = 1; " +
                "UPDATE im_threads SET bin_status = 2 WHERE normal_thread_id = NEW.thread_id AND bin_status = 1; " +
                "END;";
    }
}
