package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchdbProviderTest {
    private static final Uri SEARCH = Uri.parse("content://search");
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void threadsCrud() {
        ContentValues values = new ContentValues();
        values.put("recipient_address", "+15550100");
        values.put("date", 5L);
        // The insert returns a URI ending in the new row id, and the table query must show that
        // same id in _id.
        long id = ContentUris.parseId(mResolver.insert(SEARCH, values));
        try (Cursor c = mResolver.query(SEARCH, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(id, c.getLong(c.getColumnIndexOrThrow("_id")));
            assertEquals("+15550100", c.getString(c.getColumnIndexOrThrow("recipient_address")));
        }
        // Appending the id gives the single-row URI, through which update, query and delete each
        // reach exactly one row.
        Uri row = ContentUris.withAppendedId(SEARCH, id);
        values.put("recipient_address", "+15550199");
        assertEquals(1, mResolver.update(row, values, null, null));
        try (Cursor c = mResolver.query(row, new String[] {"recipient_address"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("+15550199", c.getString(0));
        }
        // Delete reports 1, the one row the id URI names.
        assertEquals(1, mResolver.delete(row, null, null));
    }

    @Test
    public void insertReturnsAUriThatReadsTheRow() {
        ContentValues values = new ContentValues();
        values.put("recipient_address", "+15550100");
        // The URI returned by insert must itself work as a query URI, without the test rebuilding
        // it.
        Uri row = mResolver.insert(SEARCH, values);
        try (Cursor c = mResolver.query(row, new String[] {"recipient_address"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("+15550100", c.getString(0));
        }
    }

    @Test
    public void rejectsWhereOnOneThread() {
        assertThrows(UnsupportedOperationException.class,
                () -> mResolver.update(Uri.parse("content://search/1"), new ContentValues(), "1", null));
    }
}
