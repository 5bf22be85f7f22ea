/*
 * Writes fixed sample rows straight into the telephony database tables (sms, pdu with its part
 * rows, im, ft, threads, canonical_addresses, addr) and works out a thread id that doesn't clash
 * with existing ones. Each insert method builds one ContentValues and calls SQLiteDatabase.insert.
 * The MMS methods insert the pdu row first and use its returned row id as the mid of a SMIL part
 * and a content part, so that insert must come first. Every message is stored as read and seen,
 * with the given creator package, SIM value and timestamp, and with tags suffixed by the caller's
 * id. getNewThreadId combines two lookups into the next free thread id.
 */
package com.android.providers.telephony.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;

public class StorePresetDataUtils {

    /**
     * Returns the new row id from insert, or -1 if the insert fails.
     */
    static long insertCanonicalAddresses(SQLiteDatabase db, String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);

        return db.insert("canonical_addresses", null, values);
    }

    /**
     * Writes the thread with an explicit _id, so the caller must supply an unused id such as the
     * result of getNewThreadId.
     */
    static void insertThread(SQLiteDatabase db, long threadId, long timeStamp,
            String addresIds) {
        ContentValues values = new ContentValues();
        values.put("_id", threadId);
        // Drops the millisecond remainder so the thread date lands on a whole second, e.g. 125678
        // becomes 125000; recipient_ids and display_recipient_ids get the same string.
        values.put("date", timeStamp - timeStamp % 1000);
        values.put("recipient_ids", addresIds);
        values.put("display_recipient_ids", addresIds);

        db.insert("threads", null, values);
    }

    static void insertSms(SQLiteDatabase db, String pkgName, String simImsi, long timeStamp,
            long id, String address, long threadId, String body) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("address", address);
        // SMS rows keep the timestamp in milliseconds as given, unlike the pdu rows below, which
        // store seconds.
        values.put("date", timeStamp);
        values.put("date_sent", 0);
        values.put("read", 1);
        values.put("seen", 1);
        values.put("body", body);
        values.put("creator", pkgName);
        values.put("type", 2);
        values.put("sim_imsi", simImsi);
        // Appending the caller's id keeps correlation tags distinct per message as long as each
        // call gets a fresh id.
        values.put("correlation_tag", "d24fa4c7fe8f9f3_sms_cotag_" + id);

        db.insert("sms", null, values);

    }

    static void insertMmsText(SQLiteDatabase db, String pkgName, String simImsi, long timeStamp,
            long id, String address, long threadId, String subject, String body) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        // pdu dates are in seconds; integer division truncates, so 125678 ms becomes 125.
        values.put("date", timeStamp / 1000);
        values.put("date_sent", 0);
        values.put("msg_box", 2);
        values.put("read", 1);
        values.put("seen", 1);
        values.put("m_id", "40mL2E90Z03EU00_mid_" + id);
        values.put("sub", subject);
        values.put("sub_cs", 106);
        values.put("ct_t", "application/vnd.wap.multipart.related");
        values.put("exp", 604800);
        values.put("m_cls", "personal");
        values.put("m_type", 128);
        values.put("v", 18);
        values.put("m_size", 270);
        values.put("pri", 129);
        values.put("rr", 129);
        values.put("resp_st", 128);
        values.put("tr_id", "T1779df6ea34_mms_trid_" + id);
        values.put("d_rpt", 129);
        values.put("creator", pkgName);
        values.put("sim_imsi", simImsi);
        values.put("text_only", 1);
        values.put("correlation_tag", "d24fa4c7fe8f9f3_mms_cotag_" + id);

        // The returned row id links the two part rows below to this pdu through mid; if the insert
        // fails it is -1 and the parts are still written with that value.
        long pduId = db.insert("pdu", null, values);

        // The SMIL layout part goes in with seq -1 and the text part below with seq 0; both point
        // at the pdu through mid.
        ContentValues partSl = new ContentValues();
        partSl.put("mid", pduId);
        partSl.put("seq", -1);
        partSl.put("ct", "application/smil");
        partSl.put("cid", "<smil>");
        partSl.put("cl", "smil.xml");
        partSl.put("text",
                "<smil><head><layout><root-layout/><region id=\"Text\" top=\"0\" left=\"0\" "
                + "height=\"100%\" width=\"100%\"/></layout></head><body><par dur=\"5000ms\">"
                + "<text src=\"text.000000.txt\" region=\"Text\" /></par></body></smil>");
        db.insert("part", null, partSl);

        ContentValues partTxt = new ContentValues();
        partTxt.put("mid", pduId);
        partTxt.put("seq", 0);
        partTxt.put("ct", "text/plain");
        partTxt.put("chset", 106);
        partTxt.put("cid", "<text.000000>");
        partTxt.put("cl", "text.000000");
        partTxt.put("text", body);
        db.insert("part", null, partTxt);
    }

    static void insertMmsImage(SQLiteDatabase db, String pkgName, String simImsi, long timeStamp,
            long id, String address, long threadId, String fileName, String filePath) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("date", timeStamp / 1000);
        values.put("date_sent", 0);
        values.put("msg_box", 2);
        values.put("read", 1);
        values.put("seen", 1);
        values.put("m_id", "40mL2E90Z03EU00_mid_" + id);
        values.put("sub_cs", 106);
        values.put("ct_t", "application/vnd.wap.multipart.related");
        values.put("exp", 604800);
        values.put("m_cls", "personal");
        values.put("m_type", 128);
        values.put("v", 18);
        values.put("m_size", 521673);
        values.put("pri", 129);
        values.put("rr", 129);
        values.put("resp_st", 128);
        values.put("tr_id", "T1779df6ea34_mms_trid_" + id);
        values.put("d_rpt", 129);
        values.put("creator", pkgName);
        values.put("sim_imsi", simImsi);
        values.put("text_only", 0);
        values.put("correlation_tag", "d24fa4c7fe8f9f3_mms_cotag_" + id);

        // Same pdu layout as insertMmsText but with text_only 0, no subject and a larger m_size;
        // the content part below points at the media file through _data.
        long pduId = db.insert("pdu", null, values);

        ContentValues partSl = new ContentValues();
        partSl.put("mid", pduId);
        partSl.put("seq", -1);
        partSl.put("ct", "application/smil");
        partSl.put("cid", "<smil>");
        partSl.put("cl", "smil.xml");
        partSl.put("text",
                "<smil><head><layout><root-layout/><region id=\"Image\" fit=\"meet\" top=\"0\" "
                + "left=\"0\" height=\"100%\" width=\"100%\"/></layout></head><body><par "
                + "dur=\"5000ms\"><img src=\"Resized_20210214_093553.jpeg\" region=\"Image\" />"
                + "</par></body></smil>");
        db.insert("part", null, partSl);

        ContentValues partImage = new ContentValues();
        partImage.put("mid", pduId);
        partImage.put("seq", 0);
        partImage.put("ct", "image/jpeg");
        partImage.put("name", "=?UTF-8?B?UmVzaXplZF8yMDIxMDIxNF8wOTM1NTMuanBlZw==?=");
        // cid wraps the file name in angle brackets, e.g. "a.jpg" gives "<a.jpg>", while cl keeps
        // it bare.
        partImage.put("cid", "<" + fileName + ">");
        partImage.put("cl", fileName);
        partImage.put("_data", filePath);

        db.insert("part", null, partImage);
    }

    static void insertMmsVideo(SQLiteDatabase db, String pkgName, String simImsi, long timeStamp,
            long id, String address, long threadId, String fileName, String filePath) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("date", timeStamp / 1000);
        values.put("date_sent", 0);
        values.put("msg_box", 2);
        values.put("read", 1);
        values.put("seen", 1);
        values.put("m_id", "40mL2E90Z03EU00_mid_" + id);
        values.put("sub_cs", 106);
        values.put("ct_t", "application/vnd.wap.multipart.related");
        values.put("exp", 604800);
        values.put("m_cls", "personal");
        values.put("m_type", 128);
        values.put("v", 18);
        values.put("m_size", 188305);
        values.put("pri", 129);
        values.put("rr", 129);
        values.put("resp_st", 128);
        values.put("tr_id", "T1779df6ea34_mms_trid_" + id);
        values.put("d_rpt", 129);
        values.put("creator", pkgName);
        values.put("sim_imsi", simImsi);
        values.put("text_only", 0);
        values.put("correlation_tag", "d24fa4c7fe8f9f3_mms_cotag_" + id);

        // Mirrors insertMmsImage apart from m_size and the video/mp4 content type of the part
        // below.
        long pduId = db.insert("pdu", null, values);

        ContentValues partSl = new ContentValues();
        partSl.put("mid", pduId);
        partSl.put("seq", -1);
        partSl.put("ct", "application/smil");
        partSl.put("cid", "<smil>");
        partSl.put("cl", "smil.xml");
        partSl.put("text",
                "<smil><head><layout><root-layout/><region id=\"Image\" fit=\"meet\" top=\"0\" "
                + "left=\"0\" height=\"100%\" width=\"100%\"/></layout></head><body><par "
                + "dur=\"5000ms\"><img src=\"Resized_20210214_093553.jpeg\" region=\"Image\" />"
                + "</par></body></smil>");
        db.insert("part", null, partSl);

        ContentValues partVideo = new ContentValues();
        partVideo.put("mid", pduId);
        partVideo.put("seq", 0);
        partVideo.put("ct", "video/mp4");
        partVideo.put("name", "=?UTF-8?B?UmVzaXplZF8yMDIxMDIxNF8wOTM1NTMuanBlZw==?=");
        partVideo.put("cid", "<" + fileName + ">");
        partVideo.put("cl", fileName);
        partVideo.put("_data", filePath);

        db.insert("part", null, partVideo);
    }

    static void insertIm(SQLiteDatabase db, String pkgName, String simImsi, long timeStamp,
            long id, String address, long threadId, String body) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("address", address);
        // IM rows use the single timestamp for date, date_sent, delivered and updated times, and
        // the caller's id becomes rcsdb_id.
        values.put("date", timeStamp);
        values.put("date_sent", timeStamp);
        values.put("read", 1);
        values.put("seen", 1);
        values.put("status", 3);
        values.put("type", 2);
        values.put("body", body);
        values.put("display_notification_status", 1);
        values.put("message_type", 30);
        values.put("content_type",  "text/plain");
        values.put("displayed_counter", 1);
        values.put("rcsdb_id", id);
        values.put("delivered_timestamp", timeStamp);
        values.put("service_type", 1);
        values.put("sim_imsi", simImsi);
        values.put("recipients", address);
        values.put("updated_timestamp", timeStamp);
        values.put("creator", pkgName);

        db.insert("im", null, values);
    }

    static void insertFtImage(SQLiteDatabase db, String pkgName, String simImsi, long timeStamp,
            long id, String address, long threadId, long size, String type,
            String fileName, String filePath, String thumbPath) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        // bytes_transf is set equal to file_size; session_id and rcsdb_id both take the caller's
        // id.
        values.put("bytes_transf", size);
        values.put("file_name", fileName);
        values.put("file_path", filePath);
        values.put("file_size", size);
        values.put("thumbnail_path", thumbPath);
        values.put("display_notification_status", 1);
        values.put("session_id", id);
        values.put("content_type", type);
        values.put("read", 1);
        values.put("seen", 1);
        values.put("type", 2);
        values.put("address", address);
        values.put("date", timeStamp);
        values.put("date_sent", timeStamp);
        values.put("status", 3);
        values.put("rcsdb_id", id);
        values.put("delivered_timestamp", timeStamp);
        values.put("message_type", 30);
        values.put("displayed_counter", 1);
        values.put("service_type", 1);
        values.put("sim_imsi", simImsi);
        values.put("recipients", address);
        values.put("updated_timestamp", timeStamp);
        values.put("creator", pkgName);

        db.insert("ft", null, values);
    }

    static void insertFtVideo(SQLiteDatabase db, String pkgName, String simImsi, long timeStamp,
            long id, String address, long threadId, long size, String type,
            String fileName, String filePath, String thumbPath) {
        // Same column set as insertFtImage; only the arguments passed in differ.
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("bytes_transf", size);
        values.put("file_name", fileName);
        values.put("file_path", filePath);
        values.put("file_size", size);
        values.put("thumbnail_path", thumbPath);
        values.put("display_notification_status", 1);
        values.put("session_id", id);
        values.put("content_type", type);
        values.put("read", 1);
        values.put("seen", 1);
        values.put("type", 2);
        values.put("address", address);
        values.put("date", timeStamp);
        values.put("date_sent", timeStamp);
        values.put("status", 3);
        values.put("rcsdb_id", id);
        values.put("delivered_timestamp", timeStamp);
        values.put("message_type", 30);
        values.put("displayed_counter", 1);
        values.put("service_type", 1);
        values.put("sim_imsi", simImsi);
        values.put("recipients", address);
        values.put("updated_timestamp", timeStamp);
        values.put("creator", pkgName);

        db.insert("ft", null, values);
    }

    /**
     * A MAX aggregate yields one row even for an empty table, so the default of 1 survives only if
     * the cursor is null or empty; tableName is concatenated into the SQL, so it must be a plain
     * table name.
     */
    static long getMaxId(SQLiteDatabase db, String tableName) {
        long maxId = 1;

        try (Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM " + tableName, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                maxId = cursor.getLong(0);
            }
        }

        return maxId;
    }

    static long getIncrementThreadId(SQLiteDatabase db) {
        long incrementId = 1;

        // Reads the AUTOINCREMENT counters SQLite keeps in sqlite_sequence for both thread tables
        // and adds 1, e.g. counters 7 and 12 give 13. This counter can exceed the current max _id
        // when the top rows were deleted.
        try (Cursor cursor = db.rawQuery(
                "SELECT MAX(seq) FROM SQLITE_SEQUENCE WHERE name = 'threads' "
                + "OR name = 'im_threads'", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                incrementId += cursor.getLong(0);
            }
        }

        return incrementId;
    }

    static long getMaxThreadId(SQLiteDatabase db) {
        long maxId1 = 1;
        long maxId2 = 1;

        // Each query contributes its maximum plus one, e.g. threads max 9 and im_threads max 4
        // give 10 and 5, so 10 is returned.
        try (Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM threads", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                maxId1 = cursor.getLong(0) + 1;
            }
        }

        try (Cursor cursor = db.rawQuery("SELECT MAX(normal_thread_id) FROM im_threads", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                maxId2 = cursor.getLong(0) + 1;
            }
        }

        return Math.max(maxId1, maxId2);

    }

    static long getNewThreadId(SQLiteDatabase db) {
        long incId = getIncrementThreadId(db);
        long maxId = getMaxThreadId(db);

        Log.v("TP/StorePresetDataUtils", "getNewThreadId() : incThreadId = " + incId
                + ", maxThreadId = " + maxId);

        // Taking the larger value keeps the new id above both any live thread id and any id
        // already handed out by AUTOINCREMENT, e.g. 13 and 10 give 13.
        return Math.max(incId, maxId);
    }

    static void insertAddress(SQLiteDatabase db, long msgId, String selfAddr) {
        // A null or empty selfAddr inserts nothing at all, not even the sender row the set
        // overload writes.
        if (!TextUtils.isEmpty(selfAddr)) {
            HashSet<String> theirAddrs = new HashSet<String>();
            theirAddrs.add(selfAddr);
            insertAddress(db, msgId, theirAddrs);
        }
    }

    /**
     * Writes one sender row with a fixed address, then one recipient row per address; the HashSet
     * drops duplicates and iterates in no set order. A null or empty set yields only the sender
     * row.
     */
    static void insertAddress(SQLiteDatabase db, long msgId, HashSet<String> theirAddrs) {

        int TYPE_FROM = 137;
        insertAddressInner(db, TYPE_FROM, msgId, "0101112222");

        if (theirAddrs != null && !theirAddrs.isEmpty()) {
            for (String address : theirAddrs) {
                Log.d("TP/StorePresetDataUtils", "test to address = " + address);
                int TYPE_TO = 151;
                insertAddressInner(db, TYPE_TO, msgId, address);
            }
        }
    }

    /**
     * Adds one addr row tying the address and type to the given message id.
     */
    private static void insertAddressInner(SQLiteDatabase db, int type, long msgId,
            String address) {
        ContentValues values = new ContentValues();
        values.put("msg_id", msgId);
        values.put("type", type);
        values.put("address", address);
        db.insert("addr", null, values);
    }
}
