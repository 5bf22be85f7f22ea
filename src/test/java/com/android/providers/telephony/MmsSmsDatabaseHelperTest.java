/*
 * Checks, under Robolectric, that the schema built by the mms-sms database helper keeps each
 * thread's summary in step with its messages, and removes dependent rows when a message is
 * deleted. setUp opens the helper's writable database. Each test then writes rows either with raw
 * inserts or through content resolver routes, and reads single values back with count and text.
 * Several tests drop a group of triggers with the helper's static methods, show that the cleanup
 * or counting stops, and then recreate the triggers. In those tests the order of drop, write and
 * recreate is what the assertions depend on.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmsSmsDatabaseHelperTest {
    private Context mContext;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        MmsSmsDatabaseHelper helper = MmsSmsDatabaseHelper.getInstance(mContext);
        // Raw inserts and deletes below use this handle and bypass the providers, so any change to
        // threads they cause comes from the schema's triggers.
        mDb = helper.getWritableDatabase();
    }

    /**
     * longForQuery reads column 0 of the first row and throws if the query yields no row. A
     * missing row therefore fails the test rather than reading as zero.
     */
    private long count(String sql) {
        return DatabaseUtils.longForQuery(mDb, sql, null);
    }

    /**
     * Same single-value read as count, returned as a String; a NULL value gives null.
     */
    private String text(String sql) {
        return DatabaseUtils.stringForQuery(mDb, sql, null);
    }

    /**
     * Reads arguments as name, value, name, value. Strings are stored as strings, and any other
     * value must be a Number, which is widened to long, so int codes such as type 1 go in as
     * longs. An odd argument count throws ArrayIndexOutOfBoundsException, and any other value type
     * throws ClassCastException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof String) {
                values.put((String) pairs[i], (String) value);
            } else {
                values.put((String) pairs[i], ((Number) value).longValue());
            }
        }
        return values;
    }

    /**
     * insertOrThrow raises SQLException on a rejected row instead of returning -1, so a schema
     * that refuses a column fails here.
     */
    private long insert(String table, Object... pairs) {
        return mDb.insertOrThrow(table, null, values(pairs));
    }

    /** A thread with its chat row, as the provider creates them before any message. */
    private long newThread() {
        // One recipient id is enough for a valid row; the returned id is used as thread_id by the
        // messages each test adds later.
        long tid = insert("threads", "recipient_ids", "1");
        // The chat row points back through normal_thread_id. Later tests expect it to disappear
        // with the thread when the last message goes.
        insert("im_threads", "normal_thread_id", tid);
        return tid;
    }

    /**
     * message_count is the value cached on the thread row, not a count of messages, so it shows
     * what the triggers maintained.
     */
    private long threadCount(long tid) {
        return count("SELECT message_count FROM threads WHERE _id = " + tid);
    }

    /**
     * INDEXED BY makes SQLite reject the statement if the named index does not exist, so the zero
     * proves the index exists, not that the table is empty.
     */
    @Test
    public void opensFreshWithSchema() {
        // Queries name the date indexes with INDEXED BY, and the bin tables come from the bin code.
        assertEquals(0, count("SELECT count(*) FROM sms INDEXED BY index_date_ordered_sms"
                + " WHERE thread_id = 1"));
        // The cross join only compiles if every listed table and view exists. All of them are
        // empty on a new database, so the product is zero.
        assertEquals(0, count("SELECT count(*) FROM bin_addr, bin_cmas, view_threads,"
                + " view_im_threads_exclude_device_identifiers"));
        // This is the full-text rebuild command form, with the table named as its own column; the
        // test only needs it to run without error.
        mDb.execSQL("INSERT INTO words(words) VALUES('rebuild')");
    }

    @Test
    public void providersKeepThreadSummary() {
        ContentResolver cr = mContext.getContentResolver();
        long tid;
        // With createthread=true the route makes the thread and answers its id as column 0 of the
        // first row.
        try (Cursor c = cr.query(Uri.parse("content://mms-sms/thread-by-sessionId?session_id=s1"
                + "&createthread=true&recipient=5551234"), null, null, null, null)) {
            c.moveToFirst();
            tid = c.getLong(0);
        }
        cr.insert(Telephony.Sms.CONTENT_URI, values("thread_id", tid, "address", "5551234",
                "body", "old", "date", 1000, "type", 1, "read", 0));
        // Type 5 is the failed box and this row is already read, so it raises message_count and
        // error but not unread_count.
        cr.insert(Telephony.Sms.CONTENT_URI, values("thread_id", tid, "address", "5551234",
                "body", "failed", "date", 2000, "type", 5, "read", 1));
        // The pdu date is 3, in seconds, and the summary below shows 3000, so pdu dates are
        // compared in milliseconds and this mms is the newest message.
        Uri pdu = cr.insert(Telephony.Mms.CONTENT_URI, values("thread_id", tid, "sub", "new",
                "date", 3, "msg_box", 1, "read", 0));
        cr.insert(Uri.withAppendedPath(pdu, "part"), values("ct", "image/jpeg"));
        // Traced: three messages; snippet and date from the mms subject at 3000, which beats 2000
        // and 1000; unread 2, from the first sms and the mms; error 1, from the failed sms;
        // attachment 1, from the jpeg part.
        assertEquals("3 new 3000 2 1 1", text("SELECT message_count || ' ' || snippet || ' '"
                + " || date || ' ' || unread_count || ' ' || error || ' ' || has_attachment"
                + " FROM threads WHERE _id = " + tid));
        Uri ft = cr.insert(Uri.parse("content://im/ft"), values("thread_id", tid,
                "file_name", "f.png", "date", 500, "type", 1, "read", 1));
        // The chat row shows the newer mms too; its counts are its own.
        assertEquals("1 new 3000 0 1", text("SELECT message_count || ' ' || snippet || ' '"
                + " || date || ' ' || unread_count || ' ' || has_attachment FROM im_threads"
                + " WHERE normal_thread_id = " + tid));
        // A sent chat at 4000 is newer than every other message, so the thread snippet and date
        // move to it.
        Uri chat = cr.insert(Uri.parse("content://im/chat"), values("thread_id", tid,
                "body", "chat", "date", 4000, "type", 2));
        assertEquals("chat 4000", text("SELECT snippet || ' ' || date FROM threads"
                + " WHERE _id = " + tid));

        // Chat items go first so that the thread survives on its sms and mms; the chat row stays
        // but its own count falls to zero.
        cr.delete(chat, null, null);
        cr.delete(ft, null, null);
        assertEquals(0, count("SELECT message_count FROM im_threads"));
        // Deleting the mms also takes its jpeg part, so the thread's attachment flag clears while
        // the sms remain.
        cr.delete(Telephony.Mms.CONTENT_URI, null, null);
        assertEquals(0, count("SELECT has_attachment FROM threads"));
        cr.delete(Telephony.Sms.CONTENT_URI, null, null);
        // The last message is gone, so the thread goes with it.
        assertEquals(0, count("SELECT (SELECT count(*) FROM threads)"
                + " + (SELECT count(*) FROM im_threads)"));
    }

    /**
     * The cmas and words rows are tied to an sms only through sms_id and source_id, so these
     * deletes depend on the sms delete triggers to clean them up.
     */
    @Test
    public void smsDeleteTriggersRemoveCmasAndWords() {
        long tid = newThread();
        long first = insert("sms", "thread_id", tid, "body", "a", "date", 1, "type", 1);
        long second = insert("sms", "thread_id", tid, "body", "b", "date", 2, "type", 1);
        for (long id : new long[] {first, second}) {
            insert("cmas", "sms_id", id, "thread_id", tid);
            // table_to_use 1 marks the words row as belonging to an sms; the pdu test uses 2 for a
            // part.
            insert("words", "source_id", id, "table_to_use", 1, "index_text", "w");
        }
        // One of each dependent row is left, so the triggers match by sms id. The snippet falls
        // back to the older body.
        mDb.delete("sms", "_id = " + second, null);
        assertEquals(1, count("SELECT count(*) FROM cmas"));
        assertEquals(1, count("SELECT count(*) FROM words"));
        assertEquals("a", text("SELECT snippet FROM threads WHERE _id = " + tid));

        // With the delete triggers gone, deleting the first sms leaves its cmas row, and
        // message_count stays at 1. The same triggers are therefore also what update the summary.
        MmsSmsDatabaseHelper.dropSmsTableDeleteTriggers(mDb);
        mDb.delete("sms", "_id = " + first, null);
        assertEquals(1, count("SELECT count(*) FROM cmas"));
        assertEquals(1, threadCount(tid));
        MmsSmsDatabaseHelper.createSmsTableDeleteTriggers(mDb);
        insert("sms", "thread_id", tid, "body", "c", "date", 3, "type", 1);
        // Triggers are back, so deleting every sms, "c" included, empties the thread, and the
        // thread is removed.
        mDb.delete("sms", null, null);
        // The last message is gone, so the thread goes with it.
        assertEquals(0, count("SELECT count(*) FROM threads"));
        assertEquals(0, count("SELECT count(*) FROM im_threads"));
    }

    @Test
    public void pduDeleteTriggersRemoveParts() {
        long tid = newThread();
        // This sms keeps the thread alive after the pdu goes, so its counters can still be read.
        insert("sms", "thread_id", tid, "body", "text", "date", 1, "type", 1);
        long pdu = insert("pdu", "thread_id", tid, "date", 2, "msg_box", 1, "read", 0);
        long part = insert("part", "mid", pdu, "ct", "image/jpeg");
        insert("addr", "msg_id", pdu, "address", "123");
        insert("pending_msgs", "msg_id", pdu, "err_type", 10);
        // table_to_use 2 ties this words row to the part through source_id.
        insert("words", "source_id", part, "table_to_use", 2, "index_text", "w");
        // The image part sets has_attachment and adds a thread_parts row linking the part to the
        // thread.
        assertEquals(1, count("SELECT has_attachment FROM threads WHERE _id = " + tid));
        assertEquals(1, count("SELECT count(*) FROM thread_parts WHERE part_id = " + part
                + " AND thread_id = " + tid));

        // One pdu delete must clear all five tables, so their summed count is zero.
        mDb.delete("pdu", "_id = " + pdu, null);
        assertEquals(0, count("SELECT (SELECT count(*) FROM part) + (SELECT count(*) FROM addr)"
                + " + (SELECT count(*) FROM pending_msgs) + (SELECT count(*) FROM words)"
                + " + (SELECT count(*) FROM thread_parts)"));
        assertEquals(0, count("SELECT has_attachment FROM threads WHERE _id = " + tid));
        // The count drops from 2 to 1, leaving the sms alone.
        assertEquals(1, threadCount(tid));

        pdu = insert("pdu", "thread_id", tid, "date", 3, "msg_box", 1);
        insert("part", "mid", pdu, "ct", "text/plain");
        // After the pdu delete triggers are dropped, the text part is left behind and
        // message_count stays at 2: the sms plus the deleted pdu.
        MmsSmsDatabaseHelper.dropTriggersDeleteOnPdu(mDb);
        mDb.delete("pdu", "_id = " + pdu, null);
        assertEquals(1, count("SELECT count(*) FROM part"));
        assertEquals(2, threadCount(tid));
    }

    @Test
    public void deletingTheLastPushMessageDeletesItsThread() {
        long tid = newThread();
        // A push message counts toward its thread like any other message.
        insert("wpm", "thread_id", tid, "body", "push", "date", 1, "type", 1);
        assertEquals(1, threadCount(tid));
        mDb.delete("wpm", null, null);
        assertEquals(0, count("SELECT count(*) FROM threads"));
    }

    @Test
    public void spamPduDeleteTriggerRemovesSpamPartsAndAddresses() {
        // No thread row exists for thread_id 1; the spam tables accept it anyway in this test.
        long spam = insert("spam_pdu", "thread_id", 1, "spam_type", 1);
        insert("spam_part", "mid", spam, "ct", "text/plain");
        insert("spam_addr", "msg_id", spam, "address", "123");
        mDb.delete("spam_pdu", null, null);
        assertEquals(0, count("SELECT (SELECT count(*) FROM spam_part)"
                + " + (SELECT count(*) FROM spam_addr)"));

        // Once the trigger is dropped, deleting the spam pdu leaves its part behind.
        MmsSmsDatabaseHelper.dropTriggerDeleteOnSpamPdu(mDb);
        spam = insert("spam_pdu", "thread_id", 1);
        insert("spam_part", "mid", spam, "ct", "text/plain");
        mDb.delete("spam_pdu", null, null);
        assertEquals(1, count("SELECT count(*) FROM spam_part"));
    }

    @Test
    public void spamRestoreDropsOnlyThatTypesTrigger() {
        long tid = newThread();
        // Only the SMS and PART triggers are dropped here.
        MmsSmsDatabaseHelper.dropTriggersSpamRestoreByMessageType(mDb, "SMS");
        MmsSmsDatabaseHelper.dropTriggersSpamRestoreByMessageType(mDb, "PART");
        long pdu = insert("pdu", "thread_id", tid, "date", 1, "msg_box", 1);
        insert("sms", "thread_id", tid, "body", "restored", "date", 9000, "type", 1);
        insert("part", "mid", pdu, "ct", "image/png");
        // The pdu insert trigger is still there; the sms and part ones are not.
        assertEquals(1, threadCount(tid));
        // The sms insert did not add to the count, and the image part set neither has_attachment
        // nor a thread_parts row.
        assertEquals(0, count("SELECT has_attachment FROM threads"));
        assertEquals(0, count("SELECT count(*) FROM thread_parts"));

        MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(mDb, "SMS");
        MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(mDb, "PART");
        MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(mDb, "ADDR");
        // With PART recreated, the same kind of insert now sets the attachment flag.
        insert("part", "mid", pdu, "ct", "image/png");
        assertEquals(1, count("SELECT has_attachment FROM threads"));
        // The expected count is 3 rather than 2. The recreated sms trigger recounts the thread,
        // picking up the pdu, the sms inserted while the trigger was missing, and this one.
        insert("sms", "thread_id", tid, "body", "next", "date", 9500, "type", 1);
        assertEquals(3, threadCount(tid));
    }

    @Test
    public void updateFilesDirectoriesRebasesPaths() {
        // getDir names the folder with an app_ prefix, so the rows below can use app_parts and
        // app_ft_files under a different base path.
        String parts = mContext.getDir("parts", Context.MODE_PRIVATE).getPath() + "/";
        String ftFiles = mContext.getDir("ft_files", Context.MODE_PRIVATE).getPath() + "/";
        // A path under another base ending in app_parts/ is expected to be moved onto the current
        // parts folder, keeping its file name.
        insert("part", "mid", 1, "ct", "image/jpeg", "_data", "/old/app_parts/PART_1.jpg");
        // file_path is already under the current folder and must come back unchanged; the
        // thumbnail moves into the ft_files folder.
        insert("ft", "thread_id", 1, "file_path", parts + "kept.png",
                "thumbnail_path", "/old/app_ft_files/thmb_a.jpg");
        // Paths in bin_ft are rebased as well.
        insert("bin_ft", "thread_id", 1, "file_path", "/old/app_parts/b.png");

        MmsSmsDatabaseHelper.updateFilesDirectories(mContext, mDb, true);
        assertEquals(parts + "PART_1.jpg", text("SELECT _data FROM part"));
        assertEquals(parts + "kept.png", text("SELECT file_path FROM ft"));
        assertEquals(ftFiles + "thmb_a.jpg", text("SELECT thumbnail_path FROM ft"));
        assertEquals(parts + "b.png", text("SELECT file_path FROM bin_ft"));
    }
}
