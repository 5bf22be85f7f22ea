package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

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
        assertSame(helper, MmsSmsDatabaseHelper.getInstance(mContext));
        mDb = helper.getWritableDatabase();
    }

    private long count(String sql) {
        return DatabaseUtils.longForQuery(mDb, sql, null);
    }

    private String text(String sql) {
        return DatabaseUtils.stringForQuery(mDb, sql, null);
    }

    private long insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof String) {
                values.put((String) pairs[i], (String) value);
            } else {
                values.put((String) pairs[i], ((Number) value).longValue());
            }
        }
        return mDb.insertOrThrow(table, null, values);
    }

    /** A thread with its chat row, as the provider creates them before any message. */
    private long newThread() {
        long tid = insert("threads", "recipient_ids", "1");
        insert("im_threads", "normal_thread_id", tid);
        return tid;
    }

    private long threadCount(long tid) {
        return count("SELECT message_count FROM threads WHERE _id = " + tid);
    }

    @Test
    public void opensFreshWithSchema() {
        assertEquals(MmsSmsDatabaseHelper.getDatabaseVersion(), mDb.getVersion());
        // Queries name the date indexes with INDEXED BY, and the bin tables come from the bin code.
        assertEquals(0, count("SELECT count(*) FROM sms INDEXED BY index_date_ordered_sms"
                + " WHERE thread_id = 1"));
        assertEquals(0, count("SELECT count(*) FROM bin_addr, bin_cmas, view_threads,"
                + " view_im_threads_exclude_device_identifiers"));
        mDb.execSQL("INSERT INTO words(words) VALUES('rebuild')");
    }

    @Test
    public void insertTriggersKeepThreadSummary() {
        long tid = newThread();
        insert("sms", "thread_id", tid, "body", "hi", "date", 1000, "type", 1, "read", 0);
        assertEquals(1, threadCount(tid));
        assertEquals(1, count("SELECT unread_count FROM threads WHERE _id = " + tid));
        insert("pdu", "thread_id", tid, "sub", "mms", "date", 2, "msg_box", 2, "read", 1);
        assertEquals("mms", text("SELECT snippet FROM threads WHERE _id = " + tid));
        assertEquals(2000, count("SELECT date FROM threads WHERE _id = " + tid));
        insert("im", "thread_id", tid, "body", "chat", "date", 3000, "type", 2);
        assertEquals("chat", text("SELECT snippet FROM threads WHERE _id = " + tid));

        MmsSmsDatabaseHelper.dropTriggersInsertMessages(mDb);
        MmsSmsDatabaseHelper.dropTriggersInsertMessages(mDb);
        insert("wpm", "thread_id", tid, "body", "push", "date", 4000, "type", 1);
        assertEquals(2, threadCount(tid));
        MmsSmsDatabaseHelper.createTriggersInsertMessages(mDb);
        MmsSmsDatabaseHelper.createTriggersInsertMessages(mDb);
        insert("sms", "thread_id", tid, "body", "again", "date", 5000, "type", 2);
        assertEquals(4, threadCount(tid));
    }

    @Test
    public void smsDeleteTriggersRemoveCmasAndWords() {
        long tid = newThread();
        long first = insert("sms", "thread_id", tid, "body", "a", "date", 1, "type", 1);
        long second = insert("sms", "thread_id", tid, "body", "b", "date", 2, "type", 1);
        for (long id : new long[] {first, second}) {
            insert("cmas", "sms_id", id, "thread_id", tid);
            insert("words", "source_id", id, "table_to_use", 1, "index_text", "w");
        }
        mDb.delete("sms", "_id = " + second, null);
        assertEquals(1, count("SELECT count(*) FROM cmas"));
        assertEquals(1, count("SELECT count(*) FROM words"));
        assertEquals("a", text("SELECT snippet FROM threads WHERE _id = " + tid));

        MmsSmsDatabaseHelper.dropSmsTableDeleteTriggers(mDb);
        MmsSmsDatabaseHelper.dropSmsTableDeleteTriggers(mDb);
        mDb.delete("sms", "_id = " + first, null);
        assertEquals(1, count("SELECT count(*) FROM cmas"));
        assertEquals(1, threadCount(tid));
        MmsSmsDatabaseHelper.createSmsTableDeleteTriggers(mDb);
        MmsSmsDatabaseHelper.createSmsTableDeleteTriggers(mDb);
        insert("sms", "thread_id", tid, "body", "c", "date", 3, "type", 1);
        mDb.delete("sms", null, null);
        // The last message is gone, so the thread goes with it.
        assertEquals(0, count("SELECT count(*) FROM threads"));
        assertEquals(0, count("SELECT count(*) FROM im_threads"));
    }

    @Test
    public void pduDeleteTriggersRemoveParts() {
        long tid = newThread();
        insert("sms", "thread_id", tid, "body", "text", "date", 1, "type", 1);
        long pdu = insert("pdu", "thread_id", tid, "date", 2, "msg_box", 1, "read", 0);
        long part = insert("part", "mid", pdu, "ct", "image/jpeg");
        insert("addr", "msg_id", pdu, "address", "123");
        insert("pending_msgs", "msg_id", pdu, "err_type", 10);
        insert("words", "source_id", part, "table_to_use", 2, "index_text", "w");
        assertEquals(1, count("SELECT has_attachment FROM threads WHERE _id = " + tid));
        assertEquals(1, count("SELECT count(*) FROM thread_parts WHERE part_id = " + part
                + " AND thread_id = " + tid));

        mDb.delete("pdu", "_id = " + pdu, null);
        assertEquals(0, count("SELECT (SELECT count(*) FROM part) + (SELECT count(*) FROM addr)"
                + " + (SELECT count(*) FROM pending_msgs) + (SELECT count(*) FROM words)"
                + " + (SELECT count(*) FROM thread_parts)"));
        assertEquals(0, count("SELECT has_attachment FROM threads WHERE _id = " + tid));
        assertEquals(1, threadCount(tid));

        pdu = insert("pdu", "thread_id", tid, "date", 3, "msg_box", 1);
        insert("part", "mid", pdu, "ct", "text/plain");
        MmsSmsDatabaseHelper.dropTriggersDeleteOnPdu(mDb);
        MmsSmsDatabaseHelper.dropTriggersDeleteOnPdu(mDb);
        mDb.delete("pdu", "_id = " + pdu, null);
        assertEquals(1, count("SELECT count(*) FROM part"));
        assertEquals(2, threadCount(tid));
        MmsSmsDatabaseHelper.createTriggersDeleteOnPdu(mDb);
        MmsSmsDatabaseHelper.createTriggersDeleteOnPdu(mDb);
    }

    @Test
    public void imFtDeleteTriggersUpdateChatThread() {
        long tid = newThread();
        long im = insert("im", "thread_id", tid, "body", "hello", "date", 1, "type", 1, "read", 0);
        long ft = insert("ft", "thread_id", tid, "file_name", "a.jpg", "date", 2, "type", 2);
        assertEquals(1, count("SELECT has_attachment FROM im_threads"));
        mDb.delete("ft", "_id = " + ft, null);
        assertEquals("hello", text("SELECT snippet FROM im_threads"));
        assertEquals(0, count("SELECT has_attachment FROM im_threads"));
        assertEquals(1, count("SELECT unread_count FROM im_threads"));

        MmsSmsDatabaseHelper.dropTriggersDeleteOnImFt(mDb);
        MmsSmsDatabaseHelper.dropTriggersDeleteOnImFt(mDb);
        mDb.delete("im", "_id = " + im, null);
        assertEquals(1, count("SELECT message_count FROM im_threads"));
        MmsSmsDatabaseHelper.createTriggersDeleteOnImFt(mDb);
        MmsSmsDatabaseHelper.createTriggersDeleteOnImFt(mDb);
        im = insert("im", "thread_id", tid, "body", "again", "date", 3, "type", 1);
        mDb.delete("im", "_id = " + im, null);
        assertEquals(0, count("SELECT count(*) FROM threads"));
    }

    @Test
    public void spamPduDeleteTriggerRemovesSpamPartsAndAddresses() {
        long spam = insert("spam_pdu", "thread_id", 1, "spam_type", 1);
        insert("spam_part", "mid", spam, "ct", "text/plain");
        insert("spam_addr", "msg_id", spam, "address", "123");
        mDb.delete("spam_pdu", null, null);
        assertEquals(0, count("SELECT (SELECT count(*) FROM spam_part)"
                + " + (SELECT count(*) FROM spam_addr)"));

        MmsSmsDatabaseHelper.dropTriggerDeleteOnSpamPdu(mDb);
        MmsSmsDatabaseHelper.dropTriggerDeleteOnSpamPdu(mDb);
        spam = insert("spam_pdu", "thread_id", 1);
        insert("spam_part", "mid", spam, "ct", "text/plain");
        mDb.delete("spam_pdu", null, null);
        assertEquals(1, count("SELECT count(*) FROM spam_part"));
        MmsSmsDatabaseHelper.createTriggerDeleteOnSpamPdu(mDb);
        MmsSmsDatabaseHelper.createTriggerDeleteOnSpamPdu(mDb);
    }

    @Test
    public void spamRestoreDropsOnlyThatTypesTrigger() {
        long tid = newThread();
        MmsSmsDatabaseHelper.dropTriggersSpamRestoreByMessageType(mDb, "SMS");
        MmsSmsDatabaseHelper.dropTriggersSpamRestoreByMessageType(mDb, "PART");
        long pdu = insert("pdu", "thread_id", tid, "date", 1, "msg_box", 1);
        insert("sms", "thread_id", tid, "body", "restored", "date", 9000, "type", 1);
        insert("part", "mid", pdu, "ct", "image/png");
        // The pdu insert trigger is still there; the sms and part ones are not.
        assertEquals(1, threadCount(tid));
        assertEquals(0, count("SELECT has_attachment FROM threads"));
        assertEquals(0, count("SELECT count(*) FROM thread_parts"));

        MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(mDb, "SMS");
        MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(mDb, "PART");
        MmsSmsDatabaseHelper.createTriggersSpamRestoreByMessageType(mDb, "ADDR");
        insert("part", "mid", pdu, "ct", "image/png");
        assertEquals(1, count("SELECT has_attachment FROM threads"));
        insert("sms", "thread_id", tid, "body", "next", "date", 9500, "type", 1);
        assertEquals(3, threadCount(tid));
    }

    @Test
    public void updateThreadRecomputesSummaryAndDeletesEmptyThreads() {
        long tid = newThread();
        long empty = newThread();
        MmsSmsDatabaseHelper.dropTriggersInsertMessages(mDb);
        insert("sms", "thread_id", tid, "body", "old", "date", 1000, "type", 1, "read", 0);
        insert("sms", "thread_id", tid, "body", "failed", "date", 2000, "type", 5, "read", 1);
        insert("sms", "thread_id", tid, "body", "draft", "date", 9000, "type", 3);
        long pdu = insert("pdu", "thread_id", tid, "sub", "new", "sub_cs", 106, "date", 3,
                "msg_box", 1, "read", 0);
        insert("part", "mid", pdu, "ct", "image/jpeg");
        insert("ft", "thread_id", tid, "file_name", "f.png", "date", 500, "type", 1, "read", 1);
        insert("bin_sms", "thread_id", tid, "body", "binned", "date", 100);

        assertEquals(1, MmsSmsDatabaseHelper.updateThread(mDb, tid));
        assertEquals("3 new 106 3000 2 0 1 1 2", text("SELECT message_count || ' ' || snippet"
                + " || ' ' || snippet_cs || ' ' || date || ' ' || unread_count || ' ' || read"
                + " || ' ' || error || ' ' || has_attachment || ' ' || bin_status"
                + " FROM threads WHERE _id = " + tid));
        // The chat row shows the newer mms too; its counts are its own.
        assertEquals("1 new 3000 0 1", text("SELECT message_count || ' ' || snippet || ' '"
                + " || date || ' ' || unread_count || ' ' || has_attachment FROM im_threads"
                + " WHERE normal_thread_id = " + tid));

        // With only the bin left, the thread stays with bin_status 1; without it, it goes.
        MmsSmsDatabaseHelper.dropTriggersDeleteOnPdu(mDb);
        MmsSmsDatabaseHelper.dropSmsTableDeleteTriggers(mDb);
        MmsSmsDatabaseHelper.dropTriggersDeleteOnImFt(mDb);
        for (String table : new String[] {"sms", "pdu", "ft"}) {
            mDb.delete(table, null, null);
        }
        assertEquals(1, MmsSmsDatabaseHelper.updateThread(mDb, tid, true, false, false));
        assertEquals(1, count("SELECT bin_status FROM threads WHERE _id = " + tid));
        mDb.delete("bin_sms", null, null);
        assertEquals(1, count("SELECT count(*) FROM threads WHERE _id = " + empty));
        MmsSmsDatabaseHelper.updateAllThreads(mDb, null, null);
        assertEquals(0, count("SELECT (SELECT count(*) FROM threads)"
                + " + (SELECT count(*) FROM im_threads)"));
    }

    @Test
    public void updateFilesDirectoriesRebasesPaths() {
        String parts = mContext.getDir("parts", Context.MODE_PRIVATE).getPath() + "/";
        String ftFiles = mContext.getDir("ft_files", Context.MODE_PRIVATE).getPath() + "/";
        insert("part", "mid", 1, "ct", "image/jpeg", "_data", "/old/app_parts/PART_1.jpg");
        insert("ft", "thread_id", 1, "file_path", parts + "kept.png",
                "thumbnail_path", "/old/app_ft_files/thmb_a.jpg");
        insert("bin_ft", "thread_id", 1, "file_path", "/old/app_parts/b.png");

        MmsSmsDatabaseHelper.updateFilesDirectories(mContext, mDb, true);
        assertEquals(parts + "PART_1.jpg", text("SELECT _data FROM part"));
        assertEquals(parts + "kept.png", text("SELECT file_path FROM ft"));
        assertEquals(ftFiles + "thmb_a.jpg", text("SELECT thumbnail_path FROM ft"));
        assertEquals(parts + "b.png", text("SELECT file_path FROM bin_ft"));
    }
}
