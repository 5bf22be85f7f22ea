package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/** The message recycle bin, reached through the mms-sms provider's call. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {
    private ContentResolver mResolver;
    /**
     * The same database the provider opens, taken from the helper's shared instance, so rows
     * written here are the rows the provider's calls see.
     */
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        mResolver = context.getContentResolver();
        mDb = MmsSmsDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Builds one row from alternating column names and values, storing each value as a string, and
     * returns its row id; insertOrThrow fails the test on any constraint error.
     */
    private long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return mDb.insertOrThrow(table, null, values);
    }

    /**
     * Returns the first column of the first row as a long, so it serves both for counts and for
     * single values such as a status.
     */
    private long count(String sql) {
        return DatabaseUtils.longForQuery(mDb, sql, null);
    }

    private Bundle call(String method, String token, Bundle extras) {
        return mResolver.call(Uri.parse("content://mms-sms"), method, token, extras);
    }

    /** Runs method on the row id, selected under the key "k", and returns the result. */
    private Bundle call(String method, String token, long id) {
        // The id goes in as a string; carry reads the copy's id back from result_id_map under this
        // same key.
        Bundle selection = new Bundle();
        selection.putString("k", String.valueOf(id));
        return call(method, token, selection);
    }

    /** Moves or restores the row id and returns the id of its copy. */
    private long carry(String method, String token, long id) {
        // result_id_map maps each selection key to the new id as a string; for example, a move
        // that creates bin row 9 yields "k" -> "9".
        HashMap<?, ?> ids = (HashMap<?, ?>) call(method, token, id)
                .getSerializable("result_id_map");
        return Long.parseLong((String) ids.get("k"));
    }

    private long binStatus(long threadId) {
        return count("SELECT bin_status FROM threads WHERE _id = " + threadId);
    }

    @Test
    public void smsMovesToTheBinComesBackFailedAndIsDeletedForGood() {
        // The received sms (type 1) stays in the thread, while the outgoing one (type 4) is binned
        // together with its cmas row.
        long thread = insert("threads", "recipient_ids", "1");
        long kept = insert("sms", "thread_id", thread, "body", "kept", "type", 1, "date", 1000);
        long sms = insert("sms", "thread_id", thread, "body", "out", "type", 4, "date", 2000);
        insert("cmas", "sms_id", sms, "thread_id", thread);

        // The move must delete the live row, give the bin copy a non-zero bin_timestamp and re-key
        // the cmas row to the bin id. It must also set the thread's bin_status to 2 and leave the
        // thread snippet on the message that remains.
        long bin = carry("bin_move", "sms", sms);
        assertEquals(0, count("SELECT count(*) FROM sms WHERE _id = " + sms));
        assertEquals(1, count("SELECT count(*) FROM bin_sms WHERE bin_timestamp > 0 AND _id = " + bin));
        assertEquals(1, count("SELECT count(*) FROM bin_cmas WHERE sms_id = " + bin));
        assertEquals(2, binStatus(thread));
        assertEquals("kept", DatabaseUtils.stringForQuery(mDb,
                "SELECT snippet FROM threads WHERE _id = " + thread, null));

        // Restore writes type 5 where the original had 4, brings the cmas row back under the new
        // id and clears the thread's bin_status.
        long back = carry("bin_restore", "sms", bin);
        assertEquals(5, count("SELECT type FROM sms WHERE _id = " + back));
        assertEquals(1, count("SELECT count(*) FROM cmas WHERE sms_id = " + back));
        assertEquals(0, binStatus(thread));

        // With the received message gone, the binned one is the thread's only message and
        // bin_status is expected to be 1; deleting it for good also removes the emptied thread.
        mDb.delete("sms", "_id = " + kept, null);
        bin = carry("bin_move", "sms", back);
        assertEquals(1, binStatus(thread));
        assertEquals(1, call("bin_delete", "sms", bin).getInt("result_count"));
        assertEquals(0, count("SELECT count(*) FROM bin_sms"));
        assertEquals(0, count("SELECT count(*) FROM threads WHERE _id = " + thread));
    }

    @Test
    public void mmsMovesWithItsPartAndAddressAndLosesTheFileOnDelete() throws Exception {
        long thread = insert("threads", "recipient_ids", "1");
        // A pdu in box 4 with one image part whose _data names a real temporary file, plus one
        // address row.
        long pdu = insert("pdu", "thread_id", thread, "msg_box", 4, "date", 20, "sub", "s");
        File file = File.createTempFile("part", ".jpg");
        insert("part", "mid", pdu, "ct", "image/jpeg", "_data", file.getPath());
        insert("addr", "msg_id", pdu, "address", "5551234", "type", 151);

        // Part and address rows move with the pdu and are re-keyed to the bin id, and bin_pdu
        // keeps the pdu's former id in original_pdu_id.
        long bin = carry("bin_move", "mms", pdu);
        assertEquals(0, count("SELECT count(*) FROM part WHERE mid = " + pdu));
        assertEquals(1, count("SELECT count(*) FROM bin_part WHERE mid = " + bin));
        assertEquals(1, count("SELECT count(*) FROM bin_addr WHERE msg_id = " + bin));
        assertEquals(pdu, count("SELECT original_pdu_id FROM bin_pdu WHERE _id = " + bin));

        // Restore writes msg_box 5 in place of 4, brings the address back under the new id, and
        // leaves the thread's has_attachment at 1.
        long back = carry("bin_restore", "mms", bin);
        assertEquals(5, count("SELECT msg_box FROM pdu WHERE _id = " + back));
        assertEquals(1, count("SELECT count(*) FROM addr WHERE msg_id = " + back));
        assertEquals(1, count("SELECT has_attachment FROM threads WHERE _id = " + thread));

        // The part's file must survive both the move and the restore; only bin_delete removes it.
        bin = carry("bin_move", "mms", back);
        assertTrue(file.exists());
        assertEquals(1, call("bin_delete", "mms", bin).getInt("result_count"));
        assertFalse(file.exists());
        assertEquals(0, count("SELECT count(*) FROM bin_part"));
    }

    @Test
    public void chatMovesRestoresAndIsDeleted() {
        long thread = insert("threads", "recipient_ids", "1");
        // The im_threads row points at the thread through normal_thread_id; its bin_status,
        // checked below, is 1 while the message is binned and 0 after the restore.
        insert("im_threads", "normal_thread_id", thread);
        long im = insert("im", "thread_id", thread, "body", "hi", "type", 4, "date", 5);

        long bin = carry("bin_move", "im", im);
        assertEquals(0, count("SELECT count(*) FROM im"));
        assertEquals(1, count("SELECT bin_status FROM im_threads"));
        long back = carry("bin_restore", "im", bin);
        // The restored row is expected to have status 4, though it was inserted with type 4 and no
        // status.
        assertEquals(4, count("SELECT status FROM im WHERE _id = " + back));
        assertEquals(0, count("SELECT bin_status FROM im_threads"));
        // Moves the restored row again and deletes that bin copy for good in one step.
        assertEquals(1, call("bin_delete", "im", carry("bin_move", "im", back))
                .getInt("result_count"));
        assertEquals(0, count("SELECT count(*) FROM bin_im"));
    }

    @Test
    public void fileTransferLosesItsFilesOnlyWhenDeletedForGood() throws Exception {
        long thread = insert("threads", "recipient_ids", "1");
        File file = File.createTempFile("file", ".jpg");
        File thumbnail = File.createTempFile("thumb", ".jpg");
        // The row names two real temporary files, the transferred file and its thumbnail, and is
        // inserted with status 2.
        long ft = insert("ft", "thread_id", thread, "file_name", "f", "file_path", file.getPath(),
                "thumbnail_path", thumbnail.getPath(), "type", 1, "status", 2, "date", 6);

        // A move followed by a restore leaves both files in place and gives the row status 4.
        long back = carry("bin_restore", "ft", carry("bin_move", "ft", ft));
        assertEquals(4, count("SELECT status FROM ft WHERE _id = " + back));
        long bin = carry("bin_move", "ft", back);
        assertTrue(file.exists());
        assertEquals(1, call("bin_delete", "ft", bin).getInt("result_count"));
        assertFalse(file.exists());
        assertFalse(thumbnail.exists());
    }

    @Test
    public void rcsMultipartCarriesEveryPartOfTheChat() {
        long thread = insert("threads", "recipient_ids", "1");
        // The im and ft rows share rcsdb_id 7; the selection names only the im row, by chat URI,
        // under the key "100".
        long im = insert("im", "thread_id", thread, "body", "hi", "type", 2, "rcsdb_id", 7);
        insert("ft", "thread_id", thread, "file_name", "f", "type", 2, "rcsdb_id", 7);
        Bundle selection = new Bundle();
        selection.putString("100", "content://im/chat/" + im);

        String bin = (String) ((HashMap<?, ?>) call("bin_move", "rcs_multipart", selection)
                .getSerializable("result_id_map")).get("100");
        assertTrue(bin.startsWith("content://bin_im/"));
        assertEquals(0, count("SELECT count(*) FROM im") + count("SELECT count(*) FROM ft"));
        assertEquals(1, count("SELECT count(*) FROM bin_ft WHERE rcsdb_id = 7"));

        // Restoring by the bin URI brings back both the im and the ft row.
        selection.putString("100", bin);
        call("bin_restore", "rcs_multipart", selection);
        assertEquals(2, count("SELECT count(*) FROM im") + count("SELECT count(*) FROM ft"));
    }

    @Test
    public void restoreDeletesTheLiveCopyOfTheSameMessage() {
        long thread = insert("threads", "recipient_ids", "1");
        long sms = insert("sms", "thread_id", thread, "type", 1, "correlation_tag", "t1");
        long bin = carry("bin_move", "sms", sms);
        // A second live sms with the same correlation_tag appears after the first one was binned.
        long copy = insert("sms", "thread_id", thread, "type", 1, "correlation_tag", "t1");

        // Restore deletes that live copy and reports its id in deleted_id_map as a set of longs,
        // leaving a single sms row.
        Bundle result = call("bin_restore", "sms", bin);
        assertEquals(new HashSet<>(Arrays.asList(copy)), result.getSerializable("deleted_id_map"));
        assertEquals(1, count("SELECT count(*) FROM sms"));
    }

    @Test
    public void groupIdsAreRemapped() {
        // Rows go straight into bin_sms; groups maps a group's head id to all its member ids, and
        // threads maps old thread id 3 to new id 4.
        long head = insert("bin_sms", "thread_id", 3, "group_id", 1);
        long member = insert("bin_sms", "thread_id", 3, "group_id", 1, "hidden", 1);
        HashMap<Long, ArrayList<Long>> groups = new HashMap<>();
        groups.put(head, new ArrayList<>(Arrays.asList(head, member)));
        HashMap<Long, Long> threads = new HashMap<>();
        threads.put(3L, 4L);
        Bundle extras = new Bundle();
        extras.putSerializable("groups", groups);
        extras.putSerializable("threads", threads);

        // With token "bin", both members get thread_id 4 and group_id equal to head, so the count
        // is 2; another token changes nothing and reports 0.
        assertEquals(2, call("bin_update_group_ids", "bin", extras).getInt("result_count"));
        assertEquals(2, count("SELECT count(*) FROM bin_sms WHERE thread_id = 4 AND group_id = "
                + head));
        assertEquals(0, call("bin_update_group_ids", "other", extras).getInt("result_count"));
    }

    @Test
    public void unknownTokenDoesNothing() {
        long sms = insert("sms", "thread_id", 1, "type", 1);
        // An unknown token makes call return null and leaves the sms row where it was.
        assertNull(call("bin_move", "fax", sms));
        assertEquals(1, count("SELECT count(*) FROM sms"));
    }
}
