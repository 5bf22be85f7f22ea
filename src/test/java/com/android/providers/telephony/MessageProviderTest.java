package com.android.providers.telephony;

import static com.android.providers.telephony.ImProviderTest.read;
import static com.android.providers.telephony.ImProviderTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MessageProviderTest {
    private static final Uri MESSAGE = Uri.parse("content://message");
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /** A file transfer with its original and thumbnail written, registered as an attachment. */
    private String register(String transportType) throws Exception {
        Uri ft = mResolver.insert(Uri.parse("content://im/ft"), values("type", 1,
                "file_name", "p.png", "content_type", "image/png"));
        String original;
        String thumbnail;
        try (Cursor c = mResolver.query(ft, new String[] {"file_path", "thumbnail_path"}, null, null, null)) {
            c.moveToFirst();
            original = c.getString(0);
            thumbnail = c.getString(1);
        }
        Files.write(new File(original).toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(thumbnail).toPath(), "thumb".getBytes(StandardCharsets.UTF_8));
        ContentValues values = values("transport_type", transportType, "content", original,
                "thumbnail", thumbnail, "content_type", "image/png", "file_name", "p.png");
        // remote_id is the transfer's row id, taken from its URI and stored as a long.
        values.put("remote_id", Long.parseLong(ft.getLastPathSegment()));
        return mResolver.insert(MESSAGE, values).getLastPathSegment();
    }

    @Test
    public void attachmentMetadataAndFile() throws Exception {
        String id = register("rcs_ft");
        Uri file = Uri.parse("content://message/file/" + id);
        try (Cursor c = mResolver.query(file, null, null, null, null)) {
            c.moveToFirst();
            // _size is the byte length of "picture", which is 7.
            assertEquals(7, c.getLong(c.getColumnIndexOrThrow("_size")));
            assertEquals("p.png", c.getString(c.getColumnIndexOrThrow("title")));
        }
        assertEquals("image/png", mResolver.getType(file));
        assertEquals("picture", read(mResolver, file));
        assertEquals("thumb", read(mResolver, Uri.parse("content://message/thumbnail/" + id)));
    }

    @Test
    public void missingTransferFileFallsBackToItsThumbnail() throws Exception {
        Uri file = Uri.parse("content://message/file/" + register("rcs_ft"));
        try (Cursor c = mResolver.query(file, new String[] {"_data"}, null, null, null)) {
            c.moveToFirst();
            // The file named by _data is deleted, so reading below must fall back to the
            // thumbnail's content.
            new File(c.getString(0)).delete();
        }
        assertEquals("thumb", read(mResolver, file));
    }

    @Test
    public void refusesWritesTextMessagesAndOtherUris() throws Exception {
        String id = register("rcs_ft");
        // Robolectric checks the write app-op before the provider sees the mode, so ask the provider.
        try (ContentProviderClient client = mResolver.acquireContentProviderClient(MESSAGE)) {
            // Write mode is refused with FileNotFoundException.
            assertThrows(FileNotFoundException.class, () -> client.getLocalContentProvider()
                    .openFile(Uri.parse("content://message/file/" + id), "w"));
        }
        // A row registered with transport type "sms" gives no descriptor: null comes back instead
        // of an exception.
        assertNull(mResolver.openFileDescriptor(
                Uri.parse("content://message/file/" + register("sms")), "r"));
        // A path the provider does not know throws UnsupportedOperationException instead of
        // returning an empty cursor.
        assertThrows(UnsupportedOperationException.class,
                () -> mResolver.query(Uri.parse("content://message/other"), null, null, null, null));
    }
}
