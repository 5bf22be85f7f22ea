package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ImProviderTest {
    private static final Uri CHAT = Uri.parse("content://im/chat");
    private static final Uri FT = Uri.parse("content://im/ft");
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * Takes alternating name and value arguments. An Integer is put as an int and any other value
     * is cast to String, so other types throw ClassCastException, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Integer) {
                values.put((String) pairs[i], (Integer) v);
            } else {
                values.put((String) pairs[i], (String) v);
            }
        }
        return values;
    }

    private String column(Uri uri, String column) {
        try (Cursor c = mResolver.query(uri, new String[] {column}, null, null, null)) {
            // Returns null when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = mResolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    static String read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            // Reads the whole stream as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void chatCrud() {
        Uri chat = mResolver.insert(CHAT, values("thread_id", 1, "type", 1, "body", "hi"));
        assertEquals("hi", column(chat, "body"));
        assertEquals(1, mResolver.update(chat, values("read", 1), null, null));
        assertEquals("1", column(chat, "read"));
        assertEquals(1, mResolver.delete(chat, null, null));
        assertEquals(0, count(CHAT, null));
    }

    @Test
    public void aNewDraftReplacesTheThreadsDraft() {
        // The test name treats type 3 as a draft; the second insert for thread 2 must leave just
        // one row, with the newer body.
        mResolver.insert(CHAT, values("thread_id", 2, "type", 3, "body", "first"));
        mResolver.insert(CHAT, values("thread_id", 2, "type", 3, "body", "second"));
        try (Cursor c = mResolver.query(CHAT, new String[] {"body"}, "thread_id = 2", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("second", c.getString(0));
        }
    }

    @Test
    public void multipleDeleteBindsTheSelectionArgs() {
        mResolver.insert(CHAT, values("thread_id", 7, "type", 1, "body", "a"));
        mResolver.insert(CHAT, values("thread_id", 7, "type", 1, "body", "b"));
        mResolver.insert(FT, values("thread_id", 7, "file_name", "x"));
        String[] args = {"7"};
        // With deleteMultipleMessages set, the "?" must be bound from args: both chats of thread 7
        // are deleted here, and the one transfer below.
        assertEquals(2, mResolver.delete(CHAT.buildUpon()
                .appendQueryParameter("deleteMultipleMessages", "true").build(), "thread_id = ?", args));
        assertEquals(1, mResolver.delete(FT.buildUpon()
                .appendQueryParameter("deleteMultipleMessages", "true").build(), "thread_id = ?", args));
    }

    @Test
    public void deletingAThreadsChatsAndFilesLeavesOtherThreads() {
        for (int thread : new int[] {1, 2}) {
            mResolver.insert(CHAT, values("thread_id", thread, "type", 1, "body", "hi"));
            mResolver.insert(FT, values("thread_id", thread, "type", 1, "file_name", "f.txt"));
        }
        // The file path of thread 2's transfer is read before thread 1's rows are deleted.
        File kept = new File(column(Uri.parse("content://im/ft/2"), "file_path"));
        // Each conversations URI deletes only thread 1's rows of its own table, one row each.
        assertEquals(1, mResolver.delete(Uri.parse("content://im/chat/conversations/1"), null,
                null));
        assertEquals(1, mResolver.delete(Uri.parse("content://im/ft/conversations/1"), null,
                null));
        assertTrue(kept.exists());
    }

    @Test
    public void updatingAThreadsFilesLeavesChatsAndOtherThreads() {
        for (int thread : new int[] {1, 2}) {
            mResolver.insert(CHAT, values("thread_id", thread, "type", 1, "body", "hi"));
            mResolver.insert(FT, values("thread_id", thread, "type", 1, "file_name", "f.txt"));
        }
        // Locks only thread 1's transfer; the chats of thread 1 stay unlocked.
        assertEquals(1, mResolver.update(Uri.parse("content://im/ft/conversations/1"),
                values("locked", 1), null, null));
        assertEquals(1, count(FT, "locked = 1 AND thread_id = 1"));
        assertEquals(0, count(CHAT, "locked = 1"));
    }

    @Test
    public void fileTransferMakesServesAndDeletesItsFiles() throws Exception {
        Uri ft = mResolver.insert(FT, values("thread_id", 3, "type", 1, "file_name", "cat.jpg",
                "content_type", "image/jpeg"));
        long id = ContentUris.parseId(ft);
        File original = new File(column(ft, "file_path"));
        File thumbnail = new File(column(ft, "thumbnail_path"));
        // The original is placed in the parts directory and the thumbnail in ft_files.
        assertEquals(mContext.getDir("parts", 0), original.getParentFile());
        assertEquals(mContext.getDir("ft_files", 0), thumbnail.getParentFile());
        // The thumbnail is created empty at insert time, which is why reading it returns "".
        assertTrue(thumbnail.isFile());
        Files.write(original.toPath(), "meow".getBytes(StandardCharsets.UTF_8));
        assertEquals("meow", read(mResolver, Uri.parse("content://im/ft_file/" + id)));
        assertEquals("", read(mResolver, Uri.parse("content://im/ft_thumbnail/" + id)));
        assertEquals("image/jpeg", mResolver.getType(Uri.parse("content://im/ft_file/" + id)));

        // A second file of the same name gets a new one.
        Uri second = mResolver.insert(FT, values("type", 1, "file_name", "cat.jpg"));
        assertTrue(column(second, "file_name").matches("PART_\\d+_cat.jpg"));

        // Deleting the row also removes both of its files.
        assertEquals(1, mResolver.delete(ft, null, null));
        assertFalse(original.exists());
        assertFalse(thumbnail.exists());
    }

    @Test
    public void fileNameOutsideThePartsDirectoryIsRefused() {
        // A name that climbs out of the parts directory with ".." is refused at insert.
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.insert(FT, values("type", 1, "file_name", "../../databases/x")));
    }

    @Test
    public void progressUpdateOnTheTransferList() {
        Uri ft = mResolver.insert(FT, values("file_name", "a"));
        // Progress is updated through the list URI with an _id selection, not through the row URI.
        assertEquals(1, mResolver.update(FT, values("bytes_transf", 10), "_id = ?",
                new String[] {ft.getLastPathSegment()}));
        assertEquals("10", column(ft, "bytes_transf"));
    }

    @Test
    public void spamBox() {
        Uri chat = mResolver.insert(Uri.parse("content://spam_im/chat_inbox"),
                values("type", 2, "body", "spam"));
        // Ids in each spam table start at 1.
        assertEquals("content://spam_im/chat_inbox/1", chat.toString());
        Uri ft = mResolver.insert(Uri.parse("content://spam_im/ft_inbox"), values("file_name", "s.png"));
        assertEquals("content://spam_im/ft_inbox/1", ft.toString());
        // The spam box holds received messages only.
        assertEquals("1", column(chat, "type"));
        assertEquals(1, mResolver.delete(chat, null, null));
        assertEquals(1, mResolver.delete(ft, null, null));
        // Deleting the spam transfer leaves no file behind in ft_files.
        assertEquals(0, mContext.getDir("ft_files", 0).list().length);
    }

    @Test
    public void queuedMessages() {
        mResolver.insert(CHAT, values("thread_id", 4, "type", 4, "service_type", 1, "address", "+1"));
        mResolver.insert(CHAT, values("thread_id", 4, "type", 1, "service_type", 1));
        mResolver.insert(FT, values("thread_id", 4, "type", 4, "status", 1, "service_type", 1,
                "file_name", "q"));
        // Only outbox rows are returned: the queued chat as "im" with its address as recipients,
        // the queued transfer as "ft" with null recipients. The received chat of type 1 is left
        // out. The TreeSet makes the check independent of row order.
        try (Cursor c = mResolver.query(Uri.parse("content://im/queue-messages?box=outbox"),
                new String[] {"transport_type", "recipients"}, null, null, null)) {
            Set<String> rows = new TreeSet<>();
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1));
            }
            assertEquals("[ft null, im +1]", rows.toString());
        }
    }

    @Test
    public void groupReadInfo() {
        // Only the chat with message_type 30 is listed by the read-info URIs, both per thread and
        // overall; no transfer is listed.
        mResolver.insert(CHAT, values("thread_id", 5, "type", 2, "message_type", 30, "body", "read"));
        mResolver.insert(CHAT, values("thread_id", 5, "type", 2, "body", "other"));
        assertEquals(1, count(Uri.parse("content://im/rcs_read_im_threadid/5"), null));
        assertEquals(1, count(Uri.parse("content://im/rcs_read_im"), "body = 'read'"));
        assertEquals(0, count(Uri.parse("content://im/rcs_read_ft"), null));
    }

    @Test
    public void geolocationFile() throws Exception {
        Uri chat = mResolver.insert(CHAT, values("type", 1, "content_type", "text/geolocation"));
        File file = new File(column(chat, "ext_info"));
        Files.write(file.toPath(), "geo:1,2".getBytes(StandardCharsets.UTF_8));
        assertEquals("geo:1,2", read(mResolver, Uri.parse("content://im/geo/" + chat.getLastPathSegment())));
    }

    @Test
    public void filePathMigrations() {
        // The stored path lies outside the parts directory.
        Uri old = mResolver.insert(FT, values("file_name", "a.jpg", "file_path",
                "/data/x/com.samsung.android.messaging.ui.file/root-path/a.jpg"));
        assertEquals(1, mResolver.update(Uri.parse("content://im/migration_invalid_ft_file_path"),
                new ContentValues(), null, null));
        // The invalid-path migration keeps only the file name and moves it under the parts
        // directory, changing one row.
        assertEquals(mContext.getDir("parts", 0) + "/a.jpg", column(old, "file_path"));

        assertEquals(1, mResolver.update(Uri.parse("content://im/migration_ims_ft"),
                new ContentValues(), "_id = ?", new String[] {old.getLastPathSegment()}));
        // After the migration of the selected row, a real file exists at its path.
        assertTrue(new File(column(old, "file_path")).isFile());
    }
}
