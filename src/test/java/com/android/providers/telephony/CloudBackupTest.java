/*
 * Exercises cloud backup and restore of SMS, MMS, chat and file-transfer rows by running Shell on
 * a command placed in the "cmd" system property, the same record command a cloud client issues.
 * Each test seeds rows, either directly in the helper's database or through the content resolver,
 * and snapshots chosen columns ordered by date. It then backs up to a temporary file, empties the
 * message tables, restores, and compares against the snapshot. The initial-sync flag in BnRUtils
 * is static and outlives a test, so tearDown clears it after each one.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import com.android.providers.telephony.backup.utils.BnRUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Cloud backup and restore, driven by the Shell's record command as the cloud app would. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * Gives each test fresh files to back up into; they are removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();
    /**
     * Seeding and checks read and write the tables directly through this database rather than
     * through provider URIs.
     */
    private final SQLiteDatabase mDb = MmsSmsDatabaseHelper.getInstance(mContext)
            .getWritableDatabase();

    @After
    public void tearDown() {
        // Without this reset, the test that sets the flag would make every later backup in the
        // same process refuse.
        BnRUtils.setDoingInitSync(false);
    }

    /**
     * Commands joined with "; " run in one Shell invocation, as backUpAndRestore and the
     * initial-sync test do.
     */
    private void shell(String cmd) throws Exception {
        System.setProperty("cmd", cmd);
        new Shell().run();
    }

    /**
     * Each row becomes its column values, each followed by '|', sorted by date. Lists compare by
     * content and order and never by _id, which restore reassigns. Every queried table needs a
     * date column. Columns are split on "," only, so they must not contain spaces. Example: a
     * thread with columns "date,message_count,snippet,pin_to_top" gives "1700000100000|2|bye|0|".
     */
    private List<String> rows(String table, String columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mDb.query(table, columns.split(","), null, null, null, null, "date")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // A NULL column comes back as null and is appended as "null".
                    row.append(c.getString(i)).append('|');
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private Uri insertSms(String address, String body, int type, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("date", date);
        values.put("read", 1);
        return mResolver.insert(Uri.parse("content://sms/"), values);
    }

    /** An MMS from 5551111: a text part, and an image part whose file is named as the app names it. */
    private byte[] insertMms() throws Exception {
        // These values go on the pdu row, and then the variable is reused for the parts.
        ContentValues values = new ContentValues();
        values.put("sub", "photo");
        values.put("read", 1);
        // MMS dates are in seconds, while SMS dates in this class are in milliseconds.
        Uri mms = insertMms("5551111", 1700000000L, values);
        values = new ContentValues();
        // Parts point to their message through mid, taken from the id at the end of the returned
        // URI.
        values.put("mid", mms.getLastPathSegment());
        values.put("ct", "text/plain");
        values.put("text", "look");
        mDb.insert("part", null, values);
        File file = new File(mContext.getDir("parts", 0), "PART_1700000000000_a.png");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(file.toPath(), bytes);
        // The image part reuses the text part's values, so it keeps the same mid.
        values.put("ct", "image/png");
        values.put("cl", "a.png");
        values.put("_data", file.getPath());
        // Without this removal the image part would also carry the text "look".
        values.remove("text");
        mDb.insert("part", null, values);
        return bytes;
    }

    /** A received MMS from address, dated date (seconds), with the given further values. */
    private Uri insertMms(String address, long date, ContentValues values) {
        // The thread comes from the address, so MMS from the same address land in one thread.
        values.put("thread_id", Telephony.Threads.getOrCreateThreadId(mContext, address));
        values.put("msg_box", 1);
        values.put("m_type", 132);
        values.put("date", date);
        Uri mms = mResolver.insert(Uri.parse("content://mms/"), values);
        ContentValues addr = new ContentValues();
        addr.put("address", address);
        addr.put("type", 137);
        addr.put("charset", 106);
        // The sender is stored as its own row under the message's addr URI, not on the pdu row.
        mResolver.insert(Uri.withAppendedPath(mms, "addr"), addr);
        return mms;
    }

    private byte[] imageBytes() throws Exception {
        try (Cursor c = mDb.query("part", new String[] {"_id"}, "ct='image/png'", null, null,
                null, null)) {
            assertTrue(c.moveToFirst());
            try (InputStream in = mResolver.openInputStream(
                    Uri.parse("content://mms/part/" + c.getLong(0)))) {
                return in.readAllBytes();
            }
        }
    }

    private void emptyMessages() {
        // Threads are emptied too, so restore has to rebuild them. Files on disk are left in
        // place.
        for (String table : new String[] {"sms", "pdu", "part", "addr", "im", "ft", "threads"}) {
            mDb.delete(table, null, null);
        }
    }

    @Test
    public void smsIsBackedUpAndRestoredIntoItsThreadOnceOnly() throws Exception {
        insertSms("5551234", "hello", 1, 1700000000000L);
        insertSms("5551234", "bye", 2, 1700000100000L);
        List<String> before = rows("sms", "address,body,type,date,read");
        File file = tmp.newFile();

        shell("record backup SMS " + file);
        emptyMessages();
        shell("record restore SMS " + file);

        assertEquals(before, rows("sms", "address,body,type,date,read"));
        // The restored thread takes the latest message's date (1700000100000) and body ("bye"),
        // and it counts both messages.
        assertEquals(List.of("1700000100000|2|bye|0|"),
                rows("threads", "date,message_count,snippet,pin_to_top"));
        // Restoring the same file a second time must not duplicate the rows, so the SMS count
        // stays at two.
        shell("record restore SMS " + file);
        assertEquals(2, rows("sms", "_id").size());
    }

    /** Backs up the MMS through the named client, empties the tables, restores. */
    private void backUpAndRestoreMms(String client) throws Exception {
        byte[] bytes = insertMms();
        List<String> before = rows("pdu", "sub,msg_box,m_type,date,read");
        File file = tmp.newFile();

        // The client name picks the backup path; "MMS" and "MMS2" are held to the same checks.
        shell("record backup " + client + " " + file);
        emptyMessages();
        shell("record restore " + client + " " + file);

        assertEquals(before, rows("pdu", "sub,msg_box,m_type,date,read"));
        assertArrayEquals(bytes, imageBytes());
        // Both parts belong to one message, so exactly one thread is expected.
        assertEquals(1, rows("threads", "_id").size());
    }

    @Test
    public void mmsIsRestoredWithItsPartFile() throws Exception {
        backUpAndRestoreMms("MMS");
    }

    @Test
    public void mmsTravelsThroughTheCloudProtocolWithItsPartFile() throws Exception {
        backUpAndRestoreMms("MMS2");
    }

    @Test
    public void mmsWhoseAttachmentCannotBeReadIsSkippedAndTheOthersAreBackedUp() throws Exception {
        byte[] bytes = insertMms();
        // The snapshot is taken before the second MMS exists, so only the first message is
        // expected back.
        List<String> before = rows("pdu", "sub,msg_box,m_type,date,read");
        Uri mms = insertMms("5552222", 1700000100L, new ContentValues());
        ContentValues values = new ContentValues();
        values.put("mid", mms.getLastPathSegment());
        values.put("ct", "image/png");
        // This attachment names a file that is never written, so it cannot be read at backup time.
        values.put("_data", new File(mContext.getDir("parts", 0), "PART_gone.png").getPath());
        mDb.insert("part", null, values);
        File file = tmp.newFile();

        shell("record backup MMS2 " + file);
        emptyMessages();
        shell("record restore MMS2 " + file);

        // The unreadable MMS is dropped whole, pdu row included, while the readable one is
        // restored.
        assertEquals(before, rows("pdu", "sub,msg_box,m_type,date,read"));
        assertArrayEquals(bytes, imageBytes());
    }

    /** A chat and a file transfer with a thumbnail, in the thread of session s1 with 5552222. */
    private File insertChatAndFileTransfer() throws Exception {
        // Creates the thread for session s1 through BnRUtils. The update below stamps the session
        // and im_type onto its im_threads row, which it finds by normal_thread_id.
        long threadId = BnRUtils.getOrCreateThreadId(mContext, Set.of("5552222"), "s1", null,
                null, true, false, "im", 0, true);
        ContentValues values = new ContentValues();
        values.put("session_id", "s1");
        values.put("im_type", 1);
        mDb.update("im_threads", values, "normal_thread_id=" + threadId, null);
        values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("session_id", "s1");
        values.put("address", "5552222");
        values.put("service_type", 1);
        values.put("type", 1);
        values.put("read", 1);
        values.put("date", 1700000000000L);
        values.put("updated_timestamp", 1700000000000L);
        values.put("body", "hi");
        mDb.insert("im", null, values);
        File thumb = new File(mContext.getDir("ft_files", 0), "t.png");
        Files.write(thumb.toPath(), new byte[] {5, 6});
        // The transfer reuses the chat's values, so it shares the thread, session, address, type,
        // read flag and timestamps, but not the body.
        values.remove("body");
        values.put("chat_session_id", "s1");
        values.put("status", 10);
        values.put("date", 1700000100000L);
        values.put("content_type", "image/png");
        values.put("thumbnail_path", thumb.getPath());
        mDb.insert("ft", null, values);
        return thumb;
    }

    /** Backs up the chat client and the file-transfer client, empties the tables, restores. */
    private void backUpAndRestore(String chatClient, String ftClient) throws Exception {
        File thumb = insertChatAndFileTransfer();
        List<String> chats = rows("im", "address,body,type,date,read");
        List<String> fts = rows("ft", "address,content_type,type,date,status");
        File chat = tmp.newFile();
        File ft = tmp.newFile();

        // The chat and file-transfer backups run in one Shell invocation, each written to its own
        // file.
        shell("record backup " + chatClient + " " + chat + "; record backup " + ftClient + " " + ft);
        emptyMessages();
        // Deleting the thumbnail means only the restore can bring back its bytes checked below.
        thumb.delete();
        shell("record restore " + chatClient + " " + chat + "; record restore " + ftClient + " "
                + ft);

        assertEquals(chats, rows("im", "address,body,type,date,read"));
        assertEquals(fts, rows("ft", "address,content_type,type,date,status"));
        assertArrayEquals(new byte[] {5, 6}, Files.readAllBytes(thumb.toPath()));
        // The chat and the transfer must be restored into one shared thread.
        assertEquals(1, rows("threads", "_id").size());
    }

    @Test
    public void chatAndFileTransferAreRestoredIntoTheirSessionThread() throws Exception {
        backUpAndRestore("RCS_CHAT", "RCS_FT");
    }

    @Test
    public void previousClientsRestoreChatAndFileTransferWithTheirFiles() throws Exception {
        backUpAndRestore("CHAT", "FT");
    }

    @Test
    public void nothingIsBackedUpWhileInitialSyncRuns() throws Exception {
        insertMms();
        // tearDown resets this flag after the test.
        BnRUtils.setDoingInitSync(true);
        // Unlike tmp.newFile, these files are not created in advance, so exists() shows whether a
        // backup wrote anything.
        File sms = new File(tmp.getRoot(), "sms");
        File mms = new File(tmp.getRoot(), "mms");

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Shell reports the refusals on standard output, so output is captured and restored in
        // finally.
        System.setOut(new PrintStream(printed));
        try {
            shell("record backup SMS " + sms + "; record backup MMS2 " + mms);
        } finally {
            System.setOut(out);
        }

        assertTrue(printed.toString(), printed.toString().contains("SMS initialize: error 324"));
        assertTrue(printed.toString(), printed.toString().contains("MMS2 backup refused: error 324"));
        assertFalse(sms.exists());
        assertFalse(mms.exists());
    }

    @Test
    public void restoredMmsThreadsKeepTheirClassification() throws Exception {
        // Runs a full cycle for each client and empties the tables at the end, so the second pass
        // starts from an empty database.
        for (String client : new String[] {"MMS", "MMS2"}) {
            insertMms();
            insertMms("5552222", 1700000100L, new ContentValues());
            long threadId = Telephony.Threads.getOrCreateThreadId(mContext, "5552222");
            ContentValues values = new ContentValues();
            values.put("classification", 1);
            // Only the thread of 5552222 gets classification 1; the other thread keeps its
            // default, and both must survive restore.
            mDb.update("threads", values, "_id=" + threadId, null);
            List<String> before = rows("threads", "recipient_ids,classification");
            File file = tmp.newFile();

            shell("record backup " + client + " " + file);
            emptyMessages();
            shell("record restore " + client + " " + file);

            // The client name is the assertion message, so a failure shows which client lost the
            // classification.
            assertEquals(client, before, rows("threads", "recipient_ids,classification"));
            emptyMessages();
        }
    }
}
