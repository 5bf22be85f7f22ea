/*
 * Robolectric tests of the telephony carriers provider's APN handling through its special URIs.
 * They cover plain insert and query, a per-subscription preferred APN, no_update deletes,
 * rebuilding from the device APN file, persistent APN changes, restore, and refusal of unknown
 * paths. insertApn adds rows with numeric 26201 and the given edited and owned_by. apn() builds
 * XML entries for the same mcc and mnc. Device files go through DeviceFiles and are cleaned after
 * each test.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarriersProviderTest {
    private static final Uri NO_UPDATE = Uri.parse("content://telephony/carriers/no_update");
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final DeviceFiles mFiles = new DeviceFiles();

    @After
    public void tearDown() {
        mFiles.clean();
    }

    /**
     * One XML apn entry for mcc 262 and mnc 01. The update_db test shows the provider stores it as
     * numeric 26201.
     */
    private static String apn(String carrier, String apn) {
        return "<apn carrier=\"" + carrier + "\" mcc=\"262\" mnc=\"01\" apn=\"" + apn + "\"/>";
    }

    /**
     * The new row's _id is the last path segment of the returned URI. The apn column gets the
     * lower-cased name, so "MMS" becomes "mms".
     */
    private long insertApn(Uri uri, String name, int edited, int ownedBy) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("numeric", "26201");
        values.put("apn", name.toLowerCase());
        values.put("edited", edited);
        values.put("owned_by", ownedBy);
        return Long.parseLong(mResolver.insert(uri, values).getLastPathSegment());
    }

    /**
     * Counts the carriers rows that match where; a null where counts every row.
     */
    private int count(String where) {
        try (Cursor c = mResolver.query(Telephony.Carriers.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertedApnsAreFoundByNumeric() {
        insertApn(Telephony.Carriers.CONTENT_URI, "Internet", 0, 1);
        insertApn(Telephony.Carriers.CONTENT_URI, "MMS", 0, 1);
        try (Cursor c = mResolver.query(Telephony.Carriers.CONTENT_URI, new String[] {"name"},
                "numeric=?", new String[] {"26201"}, "name")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Internet", c.getString(0));
        }
    }

    @Test
    public void preferredApnIsSetReadAndCleared() {
        // Inserted through no_update with edited 1, which the preferred-APN query later returns as
        // the string "1".
        long id = insertApn(NO_UPDATE, "Internet", 1, 1);
        // subId/3 ties the preference to subscription 3.
        Uri prefer = Uri.parse("content://telephony/carriers/preferapn_no_update/subId/3");
        ContentValues values = new ContentValues();
        values.put("apn_id", id);
        mResolver.insert(prefer, values);
        try (Cursor c = mResolver.query(prefer, new String[] {"_id", "name", "apn", "edited"},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(id, c.getLong(0));
            assertEquals("1", c.getString(3));
        }
        // Deleting the preference removes one row, and the query that follows finds none.
        assertEquals(1, mResolver.delete(prefer, null, null));
        try (Cursor c = mResolver.query(prefer, null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test
    public void deleteWithNoUpdateRemovesMatchingRows() {
        insertApn(NO_UPDATE, "Internet", 0, 1);
        insertApn(NO_UPDATE, "Mine", 1, 1);
        // Only Internet matches edited = '0', so Mine stays.
        assertEquals(1, mResolver.delete(NO_UPDATE, "numeric = '26201' AND edited = '0'", null));
        assertEquals(1, count("name='Mine'"));
    }

    @Test
    public void updateDbKeepsEditedApnsAndLoadsTheDeviceApnFile() throws Exception {
        mFiles.put("/system/etc/apns-conf.xml",
                "<apns>" + apn("Internet", "internet.t") + apn("MMS", "mms.t") + "</apns>");
        insertApn(NO_UPDATE, "Old", 0, 1);
        insertApn(NO_UPDATE, "Mine", 1, 1);
        // A delete on update_db rebuilds the table. Unedited Old goes, edited Mine stays, and the
        // two file entries come in unedited, giving 3 rows.
        mResolver.delete(Uri.parse("content://telephony/carriers/update_db"), null, null);
        assertEquals(3, count(null));
        assertEquals(1, count("name='Mine'"));
        assertEquals(1, count("name='MMS' AND apn='mms.t' AND numeric='26201' AND edited=0"));
    }

    @Test
    public void persistentApnChangesAreAddedOnceAsEditedApns() throws Exception {
        mFiles.put("/efs/sec_efs/apn-changes.xml", "<apns>" + apn("Mine", "mine.t") + "</apns>");
        Uri changes = Uri.parse("content://telephony/carriers/persistent_apn_changes");
        // Both calls report 1, but the second adds no row. The entry appears once, marked edited.
        assertEquals(1, mResolver.update(changes, new ContentValues(), null, null));
        assertEquals(1, mResolver.update(changes, new ContentValues(), null, null));
        assertEquals(1, count("name='Mine' AND apn='mine.t' AND numeric='26201' AND edited=1"));
        assertEquals(1, count(null));
    }

    @Test
    public void restoreKeepsOnlyOwnerApnsUnlessByodReset() {
        insertApn(NO_UPDATE, "Mine", 1, 1);
        insertApn(NO_UPDATE, "Owner", 0, 0);
        Uri restore = Uri.parse("content://telephony/carriers/restore");
        // The first restore removes one of the two rows and keeps the other.
        assertEquals(1, mResolver.delete(restore, null, null));
        assertEquals(1, count(null));

        // mNeedByodReset is static, so the test sets it directly. The next restore then removes
        // the remaining row and clears the flag.
        TelephonyProvider.mNeedByodReset = true;
        assertEquals(1, mResolver.delete(restore, null, null));
        assertEquals(0, count(null));
        assertFalse(TelephonyProvider.mNeedByodReset);
    }

    @Test
    public void unknownUriIsRefused() {
        // An unmatched path under carriers throws IllegalArgumentException instead of returning
        // null.
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(
                Uri.parse("content://telephony/carriers/nothing"), null, null, null, null));
    }
}
