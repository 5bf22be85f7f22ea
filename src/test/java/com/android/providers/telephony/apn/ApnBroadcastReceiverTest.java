/*
 * Tests the APN broadcast receiver by sending broadcasts to the Robolectric application, draining
 * the loopers, and then reading the carriers table, shared preferences, system properties, sent
 * broadcasts and written files. Setup gives every test write access to APN settings, an operator
 * numeric, region properties and an APN list file in the database directory; tearDown deletes the
 * files that DeviceFiles wrote. Helpers add network-name rows for the PLMN, simulate a loaded SIM,
 * list APN names sorted by name, and collect the actions of every broadcast sent. Each test
 * changes one input, such as a chosen network name, a carrier feature property or a stored flag,
 * and checks which APNs and flags result.
 */
package com.android.providers.telephony.apn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.provider.Telephony;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.DeviceFiles;
import com.android.providers.telephony.TelephonyProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApnBroadcastReceiverTest {
    /**
     * Files the receiver reads or writes, such as the APN list, nwk_info.db and fastdormancy.xml,
     * live in this directory.
     */
    private static final String DB_DIR = DeviceFiles.APP_DIR + "/databases/";
    /**
     * Three APNs share numeric 26201; two carry the first network name and one carries the second,
     * so choosing a name decides which APNs are copied.
     */
    private static final String APN_INFO = "<apns>"
            + "<apn name=\"Internet\" apn=\"internet.t\" mcc=\"262\" mnc=\"01\" numeric=\"26201\""
            + " type=\"default\" nwkname=\"T-Mobile\"/>"
            + "<apn name=\"MMS\" apn=\"mms.t\" mcc=\"262\" mnc=\"01\" numeric=\"26201\""
            + " type=\"mms\" nwkname=\"T-Mobile\"/>"
            + "<apn name=\"Web\" apn=\"internet.c\" mcc=\"262\" mnc=\"01\" numeric=\"26201\""
            + " type=\"default\" nwkname=\"congstar\"/>"
            + "</apns>";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();
    /**
     * Tracks each file put during a test so that clean() in tearDown can remove it and no test
     * sees another test's files.
     */
    private final DeviceFiles mFiles = new DeviceFiles();

    @Before
    public void setUp() throws Exception {
        shadowOf(mApp).grantPermissions("android.permission.WRITE_APN_SETTINGS");
        // This numeric matches the APN list and the plmn of the network rows added below.
        SystemProperties.set("gsm.sim.operator.numeric", "26201");
        SystemProperties.set("ro.csc.main_operator", "EUR");
        SystemProperties.set("ro.csc.country_code", "EUR");
        mFiles.put(DB_DIR + "apninfo.xml", APN_INFO);
    }

    @After
    public void tearDown() {
        mFiles.clean();
    }

    /**
     * Each call adds one candidate network name for PLMN 26201 on slot 0; two calls give two names
     * to choose from.
     */
    private void addNetwork(String nwkname) {
        ContentValues values = new ContentValues();
        values.put("plmn", "26201");
        values.put("nwkname", nwkname);
        values.put("sim_slot", 0);
        mResolver.insert(NwkInfoProvider.URI_NWKINFO, values);
    }

    /**
     * The receiver acts on a loaded SIM only with nwk_info.db present and the slot flag set, as
     * the next test shows by leaving both out; idling the main looper runs the queued receiver
     * work.
     */
    private void simLoaded() throws Exception {
        mFiles.put(DB_DIR + "nwk_info.db", "");
        mApp.getSharedPreferences("nwkinfo", 0).edit().putInt("nwkinfo_update_slot1", 1).commit();
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED").putExtra("phone", 0).putExtra("subscription", 1));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sorting by name makes the comparisons with List.of independent of insertion order.
     */
    private List<String> names(String where) {
        List<String> names = new ArrayList<>();
        try (Cursor c = mResolver.query(Telephony.Carriers.CONTENT_URI, new String[] {"name"},
                where, null, "name")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /**
     * Collects every broadcast action sent since the test began, including the ones the test
     * itself sent.
     */
    private List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void simLoadedAppliesTheOneMatchingNetworkProfile() throws Exception {
        addNetwork("T-Mobile");
        simLoaded();
        // Only the two APNs whose network name matches the single network row are copied to slot
        // 0, and that name is stored in the preferences.
        assertEquals(List.of("Internet", "MMS"), names("numeric='26201' AND sim_slot=0"));
        assertEquals("T-Mobile", mApp.getSharedPreferences("simprof.preferences_name", 0)
                .getString("simprof.key.nwkname", null));
    }

    @Test
    public void simLoadedWithoutNetworkInfoDbOnlyMarksTheSlot() throws Exception {
        addNetwork("T-Mobile");
        // No nwk_info.db and no subscription extra: nothing is copied and the slot flag ends at 0.
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED").putExtra("phone", 0));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), names(null));
        // The default of -1 tells an unset key apart from a stored 0.
        assertEquals(0, mApp.getSharedPreferences("nwkinfo", 0).getInt("nwkinfo_update_slot1", -1));
    }

    @Test
    public void showSelectApnPopupOffersEachMatchingNetworkThenReportsDone() {
        addNetwork("T-Mobile");
        addNetwork("congstar");
        // Two network names for one PLMN make the receiver open the selection activity.
        mApp.sendBroadcast(new Intent("com.samsung.android.intent.action.SHOW_SELECT_APN_POPUP")
                .putExtra("slotId", 0).putExtra("subId", 1));
        ShadowLooper.idleMainLooper();
        Intent popup = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ShowSelectApnPopUpActivity.class.getName(), popup.getComponent().getClassName());
        // The names reach the activity in the order their rows were added.
        assertArrayEquals(new String[] {"T-Mobile", "congstar"},
                popup.getStringArrayExtra("nwkname"));
        // Advancing the main looper clock by 100 ms runs delayed work; after that, both completion
        // actions must have been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(sentActions().containsAll(List.of(
                "com.samsung.intent.action.SIM_PROFILE_UPDATE_DONE",
                "com.samsung.intent.action.SET_PREFERREDAPN_UPDATED")));
    }

    @Test
    public void selectedNetworkNameIsApplied() {
        // Choosing index 1, the second name, copies only that name's single APN to slot 0.
        mApp.sendBroadcast(new Intent("com.samsung.android.intent.action.NWKNAME_SELECT_DONE")
                .putExtra("slotId", 0).putExtra("selectNwknameIndex", 1)
                .putExtra("selectedNwkname", "congstar"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Web"), names("sim_slot=0"));
    }

    @Test
    public void choosingSingtelPostpaidTurnsOnItsVoiceClass() {
        // This property is set before the broadcast; choosing the name below must then set the
        // voice class property to true.
        SystemProperties.set("persist.ril.ims.eutranParam", "3");
        mApp.sendBroadcast(new Intent("com.samsung.android.intent.action.NWKNAME_SELECT_DONE")
                .putExtra("slotId", 0).putExtra("selectNwknameIndex", 0)
                .putExtra("selectedNwkname", "Singtel (Postpaid)"));
        ShadowLooper.idleMainLooper();
        assertEquals("true", SystemProperties.get("persist.radio.ss.voiceclass_1"));
    }

    @Test
    public void cancelledSelectionChangesNothing() {
        // Index -1 with an empty name is a cancelled choice: even after delayed work runs, no APN
        // is written and no completion broadcast is sent.
        mApp.sendBroadcast(new Intent("com.samsung.android.intent.action.NWKNAME_SELECT_DONE")
                .putExtra("slotId", 0).putExtra("selectNwknameIndex", -1)
                .putExtra("selectedNwkname", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of(), names(null));
        assertTrue(!sentActions().contains("com.samsung.intent.action.SIM_PROFILE_UPDATE_DONE"));
    }

    /**
     * edited and ownedBy let the tests tell apart rows that a reload keeps and rows it drops: the
     * FOTA test keeps the edited row, and the CSC test removes a row owned by 0.
     */
    private void insertApn(String name, String numeric, String apn, int edited, int ownedBy) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("numeric", numeric);
        values.put("apn", apn);
        values.put("edited", edited);
        values.put("owned_by", ownedBy);
        mResolver.insert(Telephony.Carriers.CONTENT_URI, values);
    }

    /** Runs the work the receiver queued on the main looper and on its handler threads. */
    private static void idleAll() {
        // The main looper runs first so the receiver can queue work on its handler threads.
        ShadowLooper.idleMainLooper();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // A last pass runs anything the handler-thread work posted back to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /** A carrier APN profile of 29 fields; system properties keep it under 92 bytes. */
    private static String profile(String type) {
        // Index 1 is read as the apn and index 15 as the type, as the carrier-change test shows.
        // The string is 28 commas plus a, 26201, T and the type, so profile("emergency") is 28 + 1
        // + 5 + 1 + 9 = 44 characters.
        String[] f = new String[29];
        java.util.Arrays.fill(f, "");
        f[1] = "a";
        f[11] = "26201";
        f[15] = type;
        f[22] = "T";
        return String.join(",", f);
    }

    @Test
    public void simCardsWithCanCapabilityKeepTheirApnsOnTheSecondSlot() {
        // Two phones; the operator numeric property lists one value per slot, separated by a
        // comma.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        SystemProperties.set("gsm.sim.operator.numeric", "26201,26201");
        // With this capability set, a choice made for slot 1 must still put its APN on slot 1.
        SystemProperties.set("carrier.0.CarrierFeature_RIL_ConfigNetworkTypeCapability", "EUR-CAN");
        mApp.sendBroadcast(new Intent("com.samsung.android.intent.action.NWKNAME_SELECT_DONE")
                .putExtra("slotId", 1).putExtra("selectNwknameIndex", 0)
                .putExtra("selectedNwkname", "congstar"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Web"), names("sim_slot=1"));
    }

    @Test
    public void simReadyWithPreferApnByImsiForgetsTheStoredImsi() {
        // Inserting through preferapn_no_update stores an imsi0 key; a SIM ready broadcast with
        // this feature on must remove it.
        SystemProperties.set("carrier.0.CarrierFeature_RIL_SupportPreferApnByImsi", "true");
        ContentValues values = new ContentValues();
        values.put("apn_id", 1);
        mResolver.insert(Uri.parse("content://telephony/carriers/preferapn_no_update"), values);
        assertTrue(mApp.getSharedPreferences("preferred-apn", 0).contains("imsi0"));
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "READY").putExtra("phone", 0));
        ShadowLooper.idleMainLooper();
        assertFalse(mApp.getSharedPreferences("preferred-apn", 0).contains("imsi0"));
    }

    @Test
    public void carrierChangedRebuildsApnsFromTheCarrierProfilesAndWritesFastDormancy()
            throws Exception {
        SystemProperties.set("mdc.singlesku", "true");
        SystemProperties.set("mdc.unified", "true");
        SystemProperties.set("persist.sys.sec_cid", "1234");
        // Two profiles are joined with a vertical bar; the carrier id written to the row comes
        // from the sec_cid property set above.
        SystemProperties.set("carrier.0.CarrierFeature_RIL_ApnProfiles",
                profile("emergency") + "|" + profile("bip"));
        // The fast dormancy file written from this feature is checked at the end for the plmn and
        // lcdonfdtime attributes.
        SystemProperties.set("carrier.0.CarrierFeature_RIL_FastDormancyInfo", "T,,,,,XEU");
        Intent changed = new Intent("com.samsung.carrier.action.CARRIER_CHANGED")
                .putExtra("com.samsung.carrier.extra.CARRIER_PHONE_ID", 0)
                .putExtra("com.samsung.carrier.extra.CARRIER_STATE", "LOADED");
        // Android makes a receiver per broadcast, which reads the features set above; Robolectric
        // made the registered one before the test began.
        assertEquals(ApnBroadcastReceiver.class,
                shadowOf(mApp).getReceiversForIntent(changed).get(0).getClass());
        new ApnBroadcastReceiver().onReceive(mApp, changed);
        ShadowLooper.idleMainLooper();
        try (Cursor c = mResolver.query(Telephony.Carriers.CONTENT_URI,
                new String[] {"apn", "type", "carrier_id"}, null, null, null)) {
            // The two profiles end up as a single row whose type lists both, in profile order.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("a", c.getString(0));
            assertEquals("emergency,bip", c.getString(1));
            assertEquals(1234, c.getInt(2));
        }
        String fd = new String(Files.readAllBytes(new File(DB_DIR + "fastdormancy.xml").toPath()));
        assertTrue(fd, fd.contains("plmn=\"26201\"") && fd.contains("lcdonfdtime=\"5\""));
    }

    @Test
    public void fotaUpdateFlagsEverySlotAndReloadsTheApns() {
        // After the FOTA reload, only the edited row is left, and the FOTA flag is stored as 1.
        insertApn("Old", "26201", "old", 0, 1);
        insertApn("Mine", "26201", "mine", 1, 1);
        mApp.sendBroadcast(new Intent("com.samsung.android.intent.action.FOTA_UPDATE"));
        idleAll();
        assertEquals("1", mApp.getSharedPreferences("simprof.preferences_name", 0)
                .getString("simprof.key.fota_flag", null));
        assertEquals(List.of("Mine"), names(null));
    }

    @Test
    public void cscUpdateOnAProvisionedUsaModelRestoresAllApns() {
        // With a USA country code and a provisioned device, a CSC update clears every APN,
        // including one owned by 0, resets the reset flag and drops the stored network name.
        SystemProperties.set("ro.csc.country_code", "USA");
        Settings.Global.putInt(mResolver, Settings.Global.DEVICE_PROVISIONED, 1);
        insertApn("Owner", "26201", "owner", 0, 0);
        mApp.getSharedPreferences("simprof.preferences_name", 0).edit()
                .putString("simprof.key.nwkname", "T-Mobile").commit();
        mApp.sendBroadcast(new Intent("com.samsung.intent.action.CSC_SHOW_SIM_PROFILE"));
        idleAll();
        assertEquals(List.of(), names(null));
        assertFalse(TelephonyProvider.mNeedByodReset);
        assertFalse(mApp.getSharedPreferences("simprof.preferences_name", 0)
                .contains("simprof.key.nwkname"));
    }

    @Test
    public void cscRecoveryMarksBothSlotsAndReoffersThePopupOfTheSlotNotUpdated() {
        // Slot 1 is stored as not updated; after recovery, slot 2 is marked 1 and the popup is
        // broadcast again for slot 0 only.
        mApp.getSharedPreferences("nwkinfo", 0).edit().putInt("nwkinfo_update_slot1", 0).commit();
        mApp.sendBroadcast(new Intent("com.samsung.intent.action.CSC_SHOW_SIM_PROFILE")
                .putExtra("force", false));
        idleAll();
        assertEquals(1, mApp.getSharedPreferences("nwkinfo", 0).getInt("nwkinfo_update_slot2", -1));
        Intent popup = null;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.samsung.android.intent.action.SHOW_SELECT_APN_POPUP".equals(intent.getAction())) {
                // Fails if more than one popup broadcast was sent.
                assertNull(popup);
                popup = intent;
            }
        }
        assertEquals(0, popup.getIntExtra("slotId", -1));
    }

    @Test
    public void apnTestLogsWhichExpectedApnsArePresent() throws Exception {
        // The log starts empty at LOG_PATH, so everything read back was written by the receiver.
        File log = mFiles.put(ApnBroadcastReceiver.LOG_PATH, "");
        // Only numeric 45005 has an APN, so the log must show a success for it and a failure for
        // the expected APN of 45008.
        insertApn("SKT", "45005", "lte.sktelecom.com", 0, 1);
        mApp.sendBroadcast(new Intent("com.samsung.android.intent.action.APN_TEST"));
        ShadowLooper.idleMainLooper();
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("[SUCCESS] Numeric = 45005 expectedApn= lte.sktelecom.com"));
        assertTrue(text, text.contains("[FAIL] Numeric = 45008 expectedApn= lte.ktfwing.com"));
    }
}
