/*
 * Tests the temporarymessage provider through the Robolectric application's resolver. One raw row
 * goes through insert, update, query and delete in turn, and each step's count or values are
 * checked; a path the provider does not serve must throw IllegalArgumentException.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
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
public class TemporaryMessageProviderTest {
    private static final Uri RAW = Uri.parse("content://temporarymessage/raw");
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void rawCrud() {
        ContentValues values = new ContentValues();
        values.put("address", "+15550100");
        values.put("pdu", "0791");
        mResolver.insert(RAW, values);
        // The same values, now carrying the deleted flag, are reused for the update, which matches
        // the single inserted row by address.
        values.put("deleted", 1);
        assertEquals(1, mResolver.update(RAW, values, "address = ?", new String[] {"+15550100"}));
        try (Cursor c = mResolver.query(RAW, new String[] {"pdu", "deleted"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("0791", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        // The delete selects on the flag written by the update, so a count of 1 also shows that
        // the update was stored.
        assertEquals(1, mResolver.delete(RAW, "deleted = 1", null));
    }

    @Test
    public void rejectsUnknownUri() {
        // The provider serves raw but not sms, so this delete must throw instead of returning 0.
        assertThrows(IllegalArgumentException.class,
                () -> mResolver.delete(Uri.parse("content://temporarymessage/sms"), null, null));
    }
}
