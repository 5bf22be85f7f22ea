/*
 * Tests the network-info content provider through a ContentResolver under Robolectric. It inserts,
 * bulk-inserts, updates and deletes rows keyed by plmn and nwkname, reloads the table from an XML
 * file through a restore URI, upgrades an old database file and checks that writes need
 * WRITE_APN_SETTINGS. Each check compares rows as "plmn/nwkname/spcode" strings sorted by nwkname,
 * so it fixes both the content and the order.
 */
package com.android.providers.telephony.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.android.internal.util.XmlUtils;
import com.android.providers.telephony.DeviceFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NwkInfoProviderTest {
    private static final Uri NWKINFO = NwkInfoProvider.URI_NWKINFO;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    private final DeviceFiles mFiles = new DeviceFiles();

    @After
    public void tearDown() {
        mFiles.clean();
    }

    /**
     * Sets only plmn and nwkname, so every other column keeps whatever default the provider gives
     * it.
     */
    private static ContentValues network(String plmn, String nwkname) {
        ContentValues values = new ContentValues();
        values.put("plmn", plmn);
        values.put("nwkname", nwkname);
        return values;
    }

    /**
     * Joins the three columns of each row with "/" in nwkname order; a null column prints as
     * "null" through string concatenation, so a row from the restore file reads "26203/o2/null". A
     * null where with no args lists every row.
     */
    private List<String> rows(String where, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mResolver.query(NWKINFO, new String[] {"plmn", "nwkname", "spcode"},
                where, args, "nwkname")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void networksAreInsertedQueriedUpdatedAndDeleted() {
        // Without this grant the insert throws, as the last test shows.
        shadowOf(mApp).grantPermissions("android.permission.WRITE_APN_SETTINGS");
        mResolver.insert(NWKINFO, network("26201", "T-Mobile"));
        // Repeats the plmn and nwkname of the row just inserted, so bulkInsert is expected to
        // report only the one new row and the listing shows no second copy.
        ContentValues duplicate = network("26201", "T-Mobile");
        assertEquals(1, mResolver.bulkInsert(NWKINFO,
                new ContentValues[] {network("26202", "Vodafone"), duplicate}));
        assertEquals(List.of("26201/T-Mobile/", "26202/Vodafone/"), rows(null));

        ContentValues spcode = new ContentValues();
        spcode.put("spcode", "10");
        // The update matches a single row by plmn and returns 1, and the spcode query then finds
        // only that row with its new value.
        assertEquals(1, mResolver.update(NWKINFO, spcode, "plmn=?", new String[] {"26202"}));
        assertEquals(List.of("26202/Vodafone/10"), rows("spcode=?", "10"));

        // Deleting by plmn removes the first row and leaves the updated one untouched.
        assertEquals(1, mResolver.delete(NWKINFO, "plmn=?", new String[] {"26201"}));
        assertEquals(List.of("26202/Vodafone/10"), rows(null));
    }

    @Test
    public void restoreReloadsTheNetworkInfoFileOfTheApnsVersion() throws Exception {
        shadowOf(mApp).grantPermissions("android.permission.WRITE_APN_SETTINGS");
        String version;
        // Reads the version attribute of the root apns element so that the file written next
        // carries the same version.
        try (XmlResourceParser parser =
                mApp.getResources().getXml(com.android.internal.R.xml.apns)) {
            XmlUtils.beginDocument(parser, "apns");
            version = parser.getAttributeValue(null, "version");
        }
        // The file goes under the system root at etc/nwk_info.xml, where the restore looks for it.
        File file = new File(Environment.getRootDirectory(), "etc/nwk_info.xml");
        mFiles.put(file.getPath(), "<NetworkInfos version=\"" + version + "\">"
                + "<NetworkInfo plmn=\"26203\" nwkname=\"o2\" codetype=\"HEX\" sim_slot=\"0\"/>"
                + "</NetworkInfos>");
        // This row is expected to vanish: the restore replaces the table with the file's rows, so
        // only the file's row remains, with no spcode.
        mResolver.insert(NWKINFO, network("26201", "T-Mobile"));
        mResolver.delete(Uri.parse("content://nwkinfo/nwkinfo/restore"), null, null);
        assertEquals(List.of("26203/o2/null"), rows(null));

        // With version 0 in the file, the test expects the restore to empty the table and load
        // nothing from the file.
        mFiles.put(file.getPath(), "<NetworkInfos version=\"0\">"
                + "<NetworkInfo plmn=\"26203\" nwkname=\"o2\"/></NetworkInfos>");
        mResolver.delete(Uri.parse("content://nwkinfo/nwkinfo/restore"), null, null);
        assertEquals(List.of(), rows(null));
    }

    @Test
    public void anOldDatabaseIsUpgradedWithEveryLaterColumn() {
        // Builds an old database at the provider's own path, with fewer columns and version
        // 3000000. The first query opens and upgrades it, and a match on sim_slot = "-1" shows
        // that the kept row got the new column with -1.
        File path = mApp.getDatabasePath("nwk_info.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE nwkinfo(plmn TEXT, nwkname TEXT, dormancy TEXT, mtu INTEGER,"
                + " subsetcode TEXT, spcode TEXT, spname TEXT)");
        old.execSQL("CREATE TABLE dormpolicy(plmn TEXT)");
        old.execSQL("CREATE TABLE carriers(numeric TEXT)");
        old.execSQL("INSERT INTO nwkinfo(plmn, nwkname) VALUES('26201', 'T-Mobile')");
        old.setVersion(3000000);
        // Closed so that the provider opens the file itself and runs the upgrade.
        old.close();
        assertEquals(List.of("26201/T-Mobile/null"), rows("sim_slot=?", "-1"));
    }

    @Test
    public void writesNeedTheApnSettingsPermission() {
        // No permission is granted in this test, so the write must be refused with
        // SecurityException.
        assertThrows(SecurityException.class,
                () -> mResolver.insert(NWKINFO, network("26201", "T-Mobile")));
    }
}
