package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QTextProviderTest {
    private static final Uri QTEXT = Uri.parse("content://qtext");
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns how many rows a plain query of the table yields; try-with-resources closes the
     * cursor before the count is used.
     */
    private int count() {
        try (Cursor c = mResolver.query(QTEXT, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void fillsFromArrayThenAddsEditsAndWipes() {
        String[] texts = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.mms_quick_text);
        try (Cursor c = mResolver.query(QTEXT, null, null, null, null)) {
            // Nothing has been inserted yet, so the query alone must yield one row per array
            // entry, in array order, which puts texts[0] in row 0.
            assertEquals(texts.length, c.getCount());
            c.moveToFirst();
            assertEquals(texts[0], c.getString(c.getColumnIndexOrThrow("content")));
        }
        ContentValues values = new ContentValues();
        values.put("content", "See you soon");
        assertNotNull(mResolver.insert(QTEXT, values));
        // With N array texts, the new text makes N+1 rows, and the update below must reach each of
        // them.
        assertEquals(texts.length + 1, count());

        // A null where clause edits every text of the current locale.
        values.put("content", "Edited");
        assertEquals(texts.length + 1, mResolver.update(QTEXT, values, null, null));
        // This leaves N rows once the newest text is gone, so the N+1 that deleteAll reports also
        // counts the marker row.
        assertEquals(1, mResolver.delete(QTEXT, "_id = (SELECT max(_id) FROM qtext)", null));
        // deleteAll also removes the row that marks the locale as filled.
        assertEquals(texts.length + 1, mResolver.delete(Uri.parse("content://qtext/deleteAll"), null, null));
    }

    @Test
    public void carrierPresetReplacesTheDefaultTexts() {
        ContentValues preset = new ContentValues();
        // The preset's Locale must equal the configuration's locale, or the query would load the
        // array defaults instead.
        preset.put("Locale", RuntimeEnvironment.getApplication().getResources().getConfiguration()
                .locale.toString());
        preset.put("QT1", "Call me");
        preset.put("QT2", "Busy");
        mResolver.insert(Uri.parse("content://qtext/preinstall"), preset);
        try (Cursor c = mResolver.query(QTEXT, null, null, null, null)) {
            // Two preset texts, QT1 then QT2, give exactly two rows, with QT2's text last.
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("Busy", c.getString(c.getColumnIndexOrThrow("content")));
        }
    }

    @Test
    public void keepsTheCallersSortOrder() {
        String[] texts = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.mms_quick_text);
        // Descending _id must put the last array entry first, so the provider has to pass this
        // sort order on rather than impose its own.
        try (Cursor c = mResolver.query(QTEXT, null, null, null, "_id DESC")) {
            c.moveToFirst();
            assertEquals(texts[texts.length - 1], c.getString(c.getColumnIndexOrThrow("content")));
        }
    }

    @Test
    public void rejectsUnknownUrisAndWhereOnOneText() {
        // An unknown path throws IllegalArgumentException, while an update that names one text by
        // id and also passes a where clause throws UnsupportedOperationException.
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.insert(Uri.parse("content://qtext/other"), new ContentValues()));
        assertThrows(UnsupportedOperationException.class,
                () -> mResolver.update(Uri.parse("content://qtext/1"), new ContentValues(), "1", null));
    }
}
