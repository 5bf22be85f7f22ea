/*
 * Tests the SMS, MMS, combined conversation and spam content providers through the Robolectric
 * application's ContentResolver. Each test writes rows with the insert helpers, or writes straight
 * into the shared database helper, and then reads them back with the query helpers, which open and
 * close one cursor per call. Threads tie the data together: an SMS is threaded by its address, an
 * MMS is given a thread from getOrCreateThreadId, and deleting a thread's only message removes its
 * conversation. Further tests cover recipient and session lookups that must not create anything,
 * part files on disk, and nested selections refused to a restricted caller.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SmsMmsProvidersTest {
    /**
     * With no selection, column() on this URI reads only the first conversation row, so the tests
     * that read snippet or has_attachment from it hold a single thread.
     */
    private static final Uri CONVERSATIONS = Uri.parse("content://mms-sms/conversations");

    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Every provider in these tests is reached through this application's resolver, not by
        // building provider objects.
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
    }

    /**
     * No thread_id is passed, so the provider must derive the thread from the address, as threadOf
     * checks; type 1 is the inbox type, and the URI of the new row is returned.
     */
    private Uri insertSms(String address, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", 1);
        return mResolver.insert(Uri.parse("content://sms/"), values);
    }

    /**
     * The caller supplies the thread; msg_box 2 is the sent box.
     */
    private Uri insertMms(long threadId, String subject) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("sub", subject);
        values.put("msg_box", 2);
        return mResolver.insert(Uri.parse("content://mms/"), values);
    }

    /**
     * A part is inserted under the message's own URI plus part, which ties it to that message; the
     * part's URI is returned.
     */
    private Uri insertPart(Uri mms, String contentType) {
        ContentValues values = new ContentValues();
        values.put("ct", contentType);
        return mResolver.insert(Uri.withAppendedPath(mms, "part"), values);
    }

    /**
     * Asserts that the message row exists before reading it, so a missing message fails here
     * rather than returning a value.
     */
    private long threadOf(Uri message) {
        try (Cursor c = mResolver.query(message, new String[] {"thread_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * Projects the single column and returns the first row's value as a string, or null when the
     * query yields no row.
     */
    private String column(Uri uri, String column) {
        try (Cursor c = mResolver.query(uri, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * A count of 0 means the thread is no longer listed; the long id is concatenated into the
     * selection, so it needs no quoting.
     */
    private int conversationCount(long threadId) {
        try (Cursor c = mResolver.query(CONVERSATIONS, null, "_id=" + threadId, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void smsGoesToTheThreadOfItsAddressAndLeavesWithIt() {
        // A default SMS package must be set so the provider has a target for the change broadcast
        // checked below.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        Uri sms = insertSms("5551234", "hello");
        long threadId = threadOf(sms);
        // Another app's change is told to the default SMS app.
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Telephony.Sms.Intents.ACTION_EXTERNAL_PROVIDER_CHANGE, told.getAction());
        assertEquals("com.example.sms", told.getPackage());
        assertEquals(sms, told.getData());
        // Asking again for the same address must return the existing thread, not a new one.
        assertEquals(threadId, Telephony.Threads.getOrCreateThreadId(mContext, "5551234"));
        assertEquals("hello", column(CONVERSATIONS, "snippet"));

        // The per-thread conversation URI lists that thread's messages, and transport_type tells
        // SMS rows from MMS rows.
        try (Cursor c = mResolver.query(Uri.withAppendedPath(CONVERSATIONS,
                String.valueOf(threadId)), new String[] {"transport_type", "body"}, null, null,
                null)) {
            assertTrue(c.moveToFirst());
            assertEquals("sms", c.getString(0));
            assertEquals("hello", c.getString(1));
        }

        // Deleting the thread's only message must also take the conversation out of the list.
        assertEquals(1, mResolver.delete(sms, null, null));
        assertEquals(0, conversationCount(threadId));
    }

    @Test
    public void mmsWithPartFileIsReadThroughItsPartAndDeletedWithIt() throws Exception {
        // A thread for a set of two recipients; the order inside the set does not matter, as a
        // later test checks.
        long threadId = Telephony.Threads.getOrCreateThreadId(mContext,
                new HashSet<>(Arrays.asList("5551111", "5552222")));
        Uri mms = insertMms(threadId, "photo");
        // A SMIL part is added ahead of the image part; has_attachment is checked as 1 further
        // down.
        insertPart(mms, "application/smil");
        Uri part = insertPart(mms, "image/jpeg");
        // Writing through the resolver creates the part's backing file, and its path is stored in
        // the _data column read below.
        try (OutputStream out = mResolver.openOutputStream(part)) {
            out.write(new byte[] {1, 2, 3});
        }
        try (InputStream in = mResolver.openInputStream(part)) {
            assertEquals(3, in.readAllBytes().length);
        }
        File file = new File(column(part, "_data"));
        // The file must sit directly in the app's private parts directory.
        assertEquals(mContext.getDir("parts", 0), file.getParentFile());

        try (Cursor c = mResolver.query(Uri.withAppendedPath(CONVERSATIONS,
                String.valueOf(threadId)), new String[] {"transport_type", "sub"}, null, null,
                null)) {
            assertTrue(c.moveToFirst());
            assertEquals("mms", c.getString(0));
            assertEquals("photo", c.getString(1));
        }
        assertEquals("1", column(CONVERSATIONS, "has_attachment"));

        // Only a positive delete count is required; the check that follows is that the part file
        // went with the message.
        assertTrue(mResolver.delete(mms, null, null) > 0);
        assertFalse(file.exists());
        assertEquals(0, conversationCount(threadId));
    }

    @Test
    public void spamBoxesAreServed() {
        // Spam rows are written straight into the spam tables through the shared database helper,
        // so this test exercises only the read side of the providers.
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        ContentValues sms = new ContentValues();
        sms.put("body", "win");
        sms.put("date", 1000L);
        db.insert("spam_sms", null, sms);
        ContentValues pdu = new ContentValues();
        pdu.put("sub", "prize");
        pdu.put("date", 2L);
        long pduId = db.insert("spam_pdu", null, pdu);
        assertEquals("win", column(Uri.parse("content://spamsms"), "body"));
        assertEquals("prize", column(Uri.parse("content://spammms/" + pduId), "sub"));
        // The combined spam view merges both tables: one spam SMS and one spam PDU give 2 rows,
        // sorted by date.
        try (Cursor c = mResolver.query(Uri.parse("content://mms-sms/spam-messages"),
                new String[] {"transport_type"}, null, null, "date")) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void threadIdIsTheSameForTheSameRecipients() {
        // The same two recipients in the other order must map to the same thread, while one of
        // them alone maps to a different thread.
        long first = Telephony.Threads.getOrCreateThreadId(mContext,
                new HashSet<>(Arrays.asList("5551111", "5552222")));
        long again = Telephony.Threads.getOrCreateThreadId(mContext,
                new HashSet<>(Arrays.asList("5552222", "5551111")));
        long other = Telephony.Threads.getOrCreateThreadId(mContext, "5551111");
        assertEquals(first, again);
        assertNotEquals(first, other);

        // address_ids returns the canonical address ids as one space-separated string; for these
        // two addresses that string is 1 2.
        Uri ids = Uri.parse("content://mms-sms/address_ids?recipient=5552222&recipient=5551111");
        assertEquals("1 2", column(ids, "recipient_ids"));
        // Looking up only: an unknown address makes no canonical address and no thread.
        assertTrue(column(Uri.parse("content://mms-sms/address_ids?recipient=5551111"
                + "&recipient=5559999"), "recipient_ids").startsWith("-1 "));
        // With createthread=false and an unknown recipient, no row comes back, so column() returns
        // null.
        assertNull(column(Uri.parse(
                "content://mms-sms/threadID?createthread=false&recipient=5559999"), "_id"));
    }

    @Test
    public void chatThreadIsFoundBySession() {
        // Creates a chat thread keyed by session s1 for two recipients, forced to be a group chat.
        Uri create = Uri.parse("content://mms-sms/thread-by-sessionId?force_groupchat=true"
                + "&session_id=s1&conversationType=3&createthread=true&force_createthread=false"
                + "&recipient=5551111&recipient=5552222");
        long threadId = Long.parseLong(column(create, "_id"));
        // Repeating the same request must return the same id, not create a second thread.
        assertEquals(String.valueOf(threadId), column(create, "_id"));
        // The session-info lookup for s1 points back to the same normal thread id.
        assertEquals(String.valueOf(threadId), column(Uri.parse(
                "content://mms-sms/im-info-by-sessionid/?session_id=s1"), "normal_thread_id"));
        // An unknown session with createthread=false yields no row.
        assertNull(column(Uri.parse("content://mms-sms/thread-by-sessionId?force_groupchat=true"
                + "&session_id=s2&createthread=false&recipient=5551111"), "_id"));
    }

    /**
     * Returns -1 when the provider gives back no cursor at all, which is how a refused query shows
     * here; try-with-resources skips close on a null cursor.
     */
    private int smsCount(String selection, String sortOrder) {
        try (Cursor c = mResolver.query(Uri.parse("content://sms"), null, selection, null,
                sortOrder)) {
            return c == null ? -1 : c.getCount();
        }
    }

    @Test
    public void restrictedCallerIsRefusedNestedQueries() {
        insertSms("5551234", "hello");
        String nested = "_id IN (SELECT _id FROM sms)";
        assertEquals(1, smsCount(nested, null));

        // The automotive feature together with a calling uid that is not the app's own makes the
        // caller restricted.
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE,
                true);
        ShadowBinder.setCallingUid(12345);
        // The same nested selection that counted 1 above now gets no cursor.
        assertEquals(-1, smsCount(nested, null));
        // A delete with a nested selection removes nothing for the restricted caller.
        assertEquals(0, mResolver.delete(Uri.parse("content://mms"), nested, null));
        // A plain selection with a LIMIT/OFFSET sort order is still served to the restricted
        // caller.
        assertEquals(1, smsCount("read=0", "_id ASC LIMIT 10 OFFSET 0"));
    }

    @Test
    public void textPartHasNoFileToOpen() {
        // A text part has no file behind it, unlike the image part in the test above.
        Uri mms = insertMms(Telephony.Threads.getOrCreateThreadId(mContext, "5551111"), "t");
        Uri part = insertPart(mms, "text/plain");
        // Opening the text part must throw FileNotFoundException; reaching fail() means a stream
        // was opened.
        try {
            mResolver.openInputStream(part);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
