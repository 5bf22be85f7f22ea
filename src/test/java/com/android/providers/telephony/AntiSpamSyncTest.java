/*
 * Robolectric tests of the anti-spam sync that the data-update broadcast starts, run against a
 * local AntiSpamServer. The server's URL is handed over in the antispam.server system property.
 * Each test seeds firewall provider rows, sends the broadcast with a service name and water mark,
 * and waits for the threads it starts. It then compares provider rows, flattened by rows(), with
 * expected strings. The category service pulls categories and pushes marked numbers, and the main
 * service pulls cloud numbers.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import antispam.AntiSpamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AntiSpamSyncTest {
    private static final Uri CATEGORY = Uri.parse("content://firewall/category");
    private static final Uri CLOUD = Uri.parse("content://firewall/cloudantispam");
    private static final Uri MARKED = Uri.parse("content://firewall/markednumber");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private AntiSpamServer server;

    @Before
    public void setUp() throws Exception {
        server = new AntiSpamServer(0);
        // The code under test reads the server address from this property, so it talks to this
        // server and nothing else.
        System.setProperty("antispam.server", server.url());
    }

    @After
    public void tearDown() {
        // Clearing the property before stopping the server keeps later tests from reaching a
        // stopped server.
        System.clearProperty("antispam.server");
        server.stop();
    }

    /** Sends the data-update broadcast and waits for the threads the receiver starts. */
    private void receive(String service, long waterMark) throws InterruptedException {
        // Snapshot of the live threads, so that below only threads started by the broadcast are
        // joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.xiaomi.dataUpdate.RECEIVE")
                .putExtra("service_name", service).putExtra("water_mark", waterMark));
        // Delivers the broadcast to the receiver on the main looper, which may start worker
        // threads.
        ShadowLooper.idleMainLooper();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are skipped. Each new non-daemon thread gets up to ten seconds, so a
            // hung sync makes the assertions fail instead of blocking the test.
            if (!before.contains(t) && !t.isDaemon()) {
                t.join(10000);
            }
        }
    }

    /**
     * Flattens every row, ordered by _id, into values joined by "|" and each ended by ";". Columns
     * "a,b" over two rows give "a1|b1;a2|b2;", and a null value appends "null".
     */
    private String rows(Uri uri, String columns) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = resolver.query(uri, columns.split(","), null, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                sb.append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void syncPullsCategoriesPushesMarksAndPullsCloudNumbers() throws Exception {
        server.addCategory(1, "{\"zh_CN\":\"x\"}");
        server.addCategory(2, "{\"en_US\":\"Scam\"}");
        ContentValues mark = new ContentValues();
        mark.put("number", "10086");
        mark.put("cat_id", 2);
        mark.put("cat_title", "Scam");
        mark.put("source", 1);
        mark.put("account_id", 7);
        resolver.insert(MARKED, mark);

        receive("com.miui.antispam.category", 1);

        // Category 1 keeps its zh_CN title and gains an en_US one, while 2 comes through as
        // served. Both get type 1 and date 1, the same value as the water mark sent.
        assertEquals("1|{\"zh_CN\":\"x\",\"en_US\":\"Harassment\"}|1|1;2|{\"en_US\":\"Scam\"}|1|1;",
                rows(CATEGORY, "_id,title,type,date"));
        // The marked number is pushed once, with its account_id sent as miliaoId, and its local
        // row then reads pushed 1.
        assertEquals(1, server.marks().size());
        assertEquals("10086", server.marks().get(0).getString("markedNo"));
        assertEquals(7, server.marks().get(0).getLong("miliaoId"));
        assertEquals("10086|1;", rows(MARKED, "number,pushed"));

        receive("com.miui.antispam", 1);

        // Only after the second broadcast does the cloud table hold the pulled number, under
        // category 2 with count, date and provider all 1.
        assertEquals("2|10086|1|1|1;", rows(CLOUD, "cat_id,number,count,date,provider"));
    }

    @Test
    public void responseWithNonZeroCodeChangesNothing() throws Exception {
        ContentValues row = new ContentValues();
        row.put("number", "95555");
        row.put("cat_id", 3);
        row.put("count", 4);
        row.put("date", 5);
        // A seeded cloud row that an error reply must leave as it is.
        resolver.insert(CLOUD, row);

        // The server never issued version 5, so it answers code 1.
        receive("com.miui.antispam", 6);

        // The row is unchanged and the receiver logs the error.
        assertEquals("3|95555|4|5;", rows(CLOUD, "cat_id,number,count,date"));
        assertTrue(ShadowLog.getLogsForTag("AntiSpamUpdateReceiver").stream()
                .anyMatch(l -> l.msg.startsWith("Server response error")));
    }
}
