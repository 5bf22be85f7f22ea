/*
 * Robolectric tests of CarrierDbProvider under the carrier_engine authority. Its tables are built
 * from a carrier XML placed at device paths through DeviceFiles. carrierXml() describes two
 * carriers, 1 and 2, under mcc 262, each with one sysprop p. Each test builds the provider, picks
 * the current carrier by inserting into current, and reads single columns. They cover the first
 * build, a rebuild through update_xml with its notification, a missing XML, and a remote XML whose
 * signature is invalid.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarrierDbProviderTest {
    private static final String SYSTEM_XML = "/system/etc/carrier.xml";
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final DeviceFiles mFiles = new DeviceFiles();

    @After
    public void tearDown() {
        // Undoes this test's file puts so the next test starts without carrier files.
        mFiles.clean();
    }

    private void put(String path, String content) throws Exception {
        mFiles.put(path, content);
    }

    /**
     * release becomes release_version and sysprop becomes carrier 1's value, while carrier 2's
     * value stays b. With (1, "a") the mccmnc table holds mnc 01 and 02.
     */
    private static String carrierXml(int release, String sysprop) {
        return "<tables database_version=\"2\" release_version=\"" + release + "\">"
                + "<table id=\"carrier_mccmnc\" version=\"1\" size=\"2\">"
                + "<carrier_mccmnc carrier_id=\"1\" mcc=\"262\" mnc=\"01\"/>"
                + "<carrier_mccmnc carrier_id=\"2\" mcc=\"262\" mnc=\"02\"/></table>"
                + "<table id=\"carrier_sysprop\" version=\"1\">"
                + "<carrier_sysprop carrier_id=\"1\" sysprop_name=\"p\" sysprop_value=\"" + sysprop
                + "\"/><carrier_sysprop carrier_id=\"2\" sysprop_name=\"p\" sysprop_value=\"b\"/>"
                + "</table></tables>";
    }

    private List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = mResolver.query(Uri.parse("content://carrier_engine/table/" + table),
                new String[] {column}, null, null, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * Inserting carrier_id into current selects the carrier that the per-carrier tables are read
     * for.
     */
    private void selectCarrier(int id) {
        ContentValues values = new ContentValues();
        values.put("carrier_id", id);
        mResolver.insert(Uri.parse("content://carrier_engine/current"), values);
    }

    @Test
    public void tablesAreBuiltFromTheCarrierXmlAndReadForTheCurrentCarrier() throws Exception {
        put(SYSTEM_XML, carrierXml(1, "a"));
        Robolectric.buildContentProvider(CarrierDbProvider.class).create();
        // mccmnc gives both carriers' rows with no carrier chosen. sysprop is empty until carrier
        // 1 is selected, then gives only its value.
        assertEquals(List.of("01", "02"), column("mccmnc", "mnc"));
        assertEquals(List.of(), column("sysprop", "sysprop_value"));
        selectCarrier(1);
        assertEquals(List.of("a"), column("sysprop", "sysprop_value"));
    }

    @Test
    public void updateXmlRebuildsFromTheChangedFileAndNotifies() throws Exception {
        put(SYSTEM_XML, carrierXml(1, "a"));
        Robolectric.buildContentProvider(CarrierDbProvider.class).create();
        selectCarrier(1);
        // An array, so the anonymous observer can set the flag.
        boolean[] notified = new boolean[1];
        mResolver.registerContentObserver(Uri.parse("content://carrier_engine/notify"), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified[0] = true;
                    }
                });
        // Release 2 with carrier 1's value changed to c, which the rebuild must pick up.
        put(SYSTEM_XML, carrierXml(2, "c"));
        mResolver.update(Uri.parse("content://carrier_engine/update_xml"), new ContentValues(),
                null, null);
        // Runs what was posted to the main looper before the column and flag are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("c"), column("sysprop", "sysprop_value"));
        assertTrue(notified[0]);
    }

    @Test
    public void withoutACarrierXmlCallsReturnNothing() {
        Robolectric.buildContentProvider(CarrierDbProvider.class).create();
        selectCarrier(1);
        // With no carrier XML, a table query gives null even with a carrier selected.
        assertNull(mResolver.query(Uri.parse("content://carrier_engine/table/signal"), null, null,
                null, null));
    }

    @Test
    public void remoteFileWithoutAValidSignatureIsIgnored() throws Exception {
        put(SYSTEM_XML, carrierXml(1, "a"));
        // A higher release under /data/radio paired with a bad signature file. Carrier 1 must
        // still read a from the system file.
        put("/data/radio/carrier.xml", carrierXml(5, "remote"));
        put("/data/radio/carrier.sig", "not a signature");
        Robolectric.buildContentProvider(CarrierDbProvider.class).create();
        selectCarrier(1);
        assertEquals(List.of("a"), column("sysprop", "sysprop_value"));
    }
}
