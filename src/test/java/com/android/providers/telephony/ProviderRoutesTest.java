/*
 * Exercises routes of the sms, mms, spam and mms-sms providers through the application's content
 * resolver, then checks the resulting rows directly in the helper's database. Setup goes through
 * insertSms or raw inserts built by values, which turns every value into a string. Results come
 * back through query, first and row. One test swaps in a SmsManager shadow so the SIM accepts a
 * service centre address. Others read Robolectric's record of notified uris and sent broadcasts.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.content.FileProvider;
import android.os.SystemProperties;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.android.internal.telephony.uicc.IccUtils;
import com.android.providers.telephony.backup.utils.BnRUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;

/** The routes through which the sms, mms and mms-sms providers reach their secutil helpers. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRoutesTest {
    private Context mContext;
    private ContentResolver mResolver;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // Used by count, by raw inserts that set up rows without a provider, and by direct reads
        // of what a provider wrote.
        mDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
    }

    /**
     * Every value is passed through String.valueOf, so numbers go in as text and SQLite's column
     * affinity converts them; a null value would become the text "null".
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * A null selection counts every row of the table.
     */
    private long count(String table, String selection) {
        return DatabaseUtils.queryNumEntries(mDb, table, selection);
    }

    /**
     * A received sms (type 1) with body "hi" and no thread_id; the tests expect the provider to
     * file it under its address's thread. The id is parsed from the returned uri.
     */
    private long insertSms(String address, Object groupId) {
        return ContentUris.parseId(mResolver.insert(Telephony.Sms.CONTENT_URI,
                values("address", address, "body", "hi", "type", 1, "group_id", groupId)));
    }

    /**
     * getOrCreateThreadId asks the mms-sms provider for the address's thread, creating it if
     * needed.
     */
    private long thread(String address) {
        return Telephony.Threads.getOrCreateThreadId(mContext, address);
    }

    @Test
    public void cmasAndSpamSmsAreStoredUnderTheirOwnUris() {
        long smsId = insertSms("5551234", 0);
        Uri cmas = mResolver.insert(Uri.parse("content://sms/cmas"),
                values("sms_id", smsId, "service_category", 4370));
        // The answer is the cmas route with the new row id appended.
        assertEquals("content://sms/cmas/" + ContentUris.parseId(cmas), cmas.toString());
        assertEquals(1, count("cmas", "sms_id=" + smsId + " AND service_category=4370"));
        // Reading the sms row through the provider gives the cmas service_category, so that query
        // joins in the cmas row.
        assertEquals("4370", first("content://sms/" + smsId, "service_category"));

        Uri spam = mResolver.insert(Uri.parse("content://spamsms"),
                values("address", "5550000", "body", "win", "type", 2));
        assertEquals("1", DatabaseUtils.stringForQuery(mDb, "SELECT type FROM spam_sms WHERE _id="
                + ContentUris.parseId(spam), null));
        assertTrue(notified("content://mms-sms/spam-messages/"));
    }

    @Test
    public void failedCmasInsertGivesNoUri() {
        // An unknown column makes the insert fail; the route answers null instead of throwing.
        assertNull(mResolver.insert(Uri.parse("content://sms/cmas"), values("no_column", 1)));
    }

    @Test
    public void smsIsUpdatedByIdAndBySelection() {
        long first = insertSms("5551111", 0);
        insertSms("5551111", 0);
        assertEquals(1, mResolver.update(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI,
                first), values("body", "edited"), null, null));
        // The selection matches both rows of the address, and the update answers 2.
        assertEquals(2, mResolver.update(Telephony.Sms.CONTENT_URI, values("locked", 1),
                "address=?", new String[] {"5551111"}));
        // Only the first row got both the new body and the lock.
        assertEquals(1, count("sms", "body='edited' AND locked=1"));
    }

    @Test
    public void smsOfManyAndOfGroupsAreDeletedWithTheirThread() {
        long first = insertSms("5551111", 7);
        long threadId = thread("5551111");
        insertSms("5551111", 7);
        insertSms("5551111", 8);
        mResolver.insert(Uri.parse("content://sms/cmas"), values("sms_id", first));
        // The selection names one message of group 7, yet two rows are deleted: the whole group
        // goes.
        assertEquals(2, mResolver.delete(Uri.parse("content://sms/group"), "_id=" + first, null));
        assertEquals(1, mResolver.delete(Uri.parse("content://sms/group/8"), null, null));
        // Once all three messages are gone, their thread is removed as well.
        assertEquals(0, count("threads", "_id=" + threadId));

        long one = insertSms("5552222", 0);
        mResolver.insert(Uri.parse("content://sms/cmas"), values("sms_id", one));
        insertSms("5553333", 0);
        // With deleteMultipleMessages and no selection, both remaining sms are deleted, along with
        // their cmas row and their threads.
        assertEquals(2, mResolver.delete(Uri.parse("content://sms?deleteMultipleMessages=true"),
                null, null));
        assertEquals(0, count("cmas", null));
        assertEquals(0, count("threads", null));
    }

    /** A SIM that takes the service centre address it is given. */
    @Implements(SmsManager.class)
    public static class ShadowSimSmsc {
        @Implementation
        protected boolean setSmscAddress(String smsc) {
            return true;
        }
    }

    private boolean notified(String uri) {
        // Looks through every uri the shadow resolver recorded a change notification for.
        return shadowOf(mResolver).getNotifiedUris().stream().anyMatch(
                n -> n.uri.toString().equals(uri));
    }

    @Test
    @Config(shadows = ShadowSimSmsc.class)
    public void smscIsWrittenToTheSimOfItsSlotAndToldToTheMessagingApp() {
        // The 2 in smsc2 selects the slot, and the broadcast carries phone 1, one less than the
        // suffix.
        assertEquals(1, mResolver.update(Uri.parse("content://sms/smsc2"), values("smsc", "+8210"),
                null, null));
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertArrayEquals(new String[] {"+8210"}, told.getStringArrayExtra("smsc"));
        assertEquals(1, told.getIntExtra("phone", -1));
        assertTrue(notified("content://sms/smsc2"));
    }

    @Test
    public void smscRefusedBySimIsNotTold() {
        // Without the shadow the address is not accepted, so the update answers 0 and nothing is
        // broadcast, but the uri is still notified.
        assertEquals(0, mResolver.update(Uri.parse("content://sms/smsc"), values("smsc", "+8210"),
                null, null));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(notified("content://sms/smsc"));
    }

    @Test
    public void simMessagesAreListedAndDeletedByTheirIndex() {
        SmsManager sim = SmsManager.getDefault();
        // Two messages go onto the emulated SIM: one stored as unread, and one sent message built
        // with getSubmitPdu.
        sim.copyMessageToIcc(null, IccUtils.hexStringToBytes(
                "040B915155210300F100004210203040500005E8329BFD06"),
                SmsManager.STATUS_ON_ICC_UNREAD);
        sim.copyMessageToIcc(null, SmsMessage.getSubmitPdu(null, "5551234", "out", false)
                .encodedMessage, SmsManager.STATUS_ON_ICC_SENT);
        // Rows come back in storage order. The first is expected as type 1, unread; the sent one
        // as type 2, read.
        try (Cursor c = query("content://sms/icc")) {
            c.moveToFirst();
            assertEquals("+15551230001 hello 1 0", row(c, "address", "body", "type", "read"));
            c.moveToNext();
            assertEquals("5551234 out 2 1", row(c, "address", "body", "type", "read"));
        }
        // A second delete of index 1 finds nothing, and the remaining message keeps index 2 rather
        // than moving down.
        assertEquals(1, mResolver.delete(Uri.parse("content://sms/icc/1"), null, null));
        assertEquals(0, mResolver.delete(Uri.parse("content://sms/icc/1"), null, null));
        assertEquals("2", first("content://sms/icc", "_id"));
    }

    private static String row(Cursor c, String... columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            // getColumnIndex gives -1 for a missing column and getString then throws, so every
            // named column must be in the cursor.
            sb.append(sb.length() > 0 ? " " : "").append(c.getString(c.getColumnIndex(column)));
        }
        return sb.toString();
    }

    @Test
    public void spamMmsIsStoredAndDeletedWithItsPartsAndAddresses() {
        Uri spam = mResolver.insert(Uri.parse("content://spammms"), values("sub", "prize"));
        // No read value was given, and the stored row has 0.
        assertEquals("0", DatabaseUtils.stringForQuery(mDb, "SELECT read FROM spam_pdu", null));
        // Part and address are added under the spam pdu's uri, but the answers come from spampart
        // and spamaddr.
        Uri part = mResolver.insert(Uri.withAppendedPath(spam, "part"), values("ct", "image/jpeg"));
        Uri addr = mResolver.insert(Uri.withAppendedPath(spam, "addr"),
                values("address", "5550000", "type", 137));
        assertTrue(part.toString().startsWith("content://spammms/spampart/"));
        assertTrue(addr.toString().startsWith("content://spammms/spamaddr/"));
        // The part insert creates a file at the path stored in _data.
        File file = new File(DatabaseUtils.stringForQuery(mDb, "SELECT _data FROM spam_part",
                null));
        assertTrue(file.exists());

        // The pdu, its part and its address.
        assertEquals(3, mResolver.delete(spam, null, null));
        // The delete counted three rows (the pdu, its part and its address) and also removed the
        // part's file.
        assertFalse(file.exists());
        assertEquals(0, count("spam_part", null) + count("spam_addr", null));
    }

    @Test
    public void mmsUpdatesCountReportsAndReachTheSecretChatCopy() {
        long threadId = thread("5551111");
        // secret_mode 1, with m_id m1 and sim_imsi, ties this mms to the im row inserted next,
        // which carries imdn_message_id m1 and the same imsi.
        Uri mms = mResolver.insert(Telephony.Mms.CONTENT_URI, values("thread_id", threadId,
                "m_id", "m1", "msg_box", 2, "sim_imsi", "imsi", "secret_mode", 1));
        mDb.insert("im", null, values("thread_id", threadId, "imdn_message_id", "m1", "type", 2,
                "sim_imsi", "imsi", "read", 0));
        // Marking the mms read also marks its chat copy read.
        assertEquals(1, mResolver.update(mms, values("read", 1), null, null));
        assertEquals(1, count("im", "read=1"));

        // Each delivery report update adds to the count rather than storing the value, so two
        // updates of 1 give 2.
        mResolver.update(mms, values("d_rpt_st", 1), null, null);
        mResolver.update(mms, values("d_rpt_st", 1), null, null);
        assertEquals("2", DatabaseUtils.stringForQuery(mDb, "SELECT d_rpt_st FROM pdu", null));

        // Deleting the mms also deletes its chat copy.
        assertEquals(1, mResolver.delete(mms, null, null));
        assertEquals(0, count("im", null));
    }

    @Test
    public void readUpdateOfEachKindCountsDownItsThread() {
        long threadId = thread("5551111");
        mDb.insert("im_threads", null, values("normal_thread_id", threadId));
        // Each entry gives the table, the column whose value 1 marks a received message, and the
        // uri path used to update it.
        String[][] kinds = {{"sms", "type", "sms"}, {"pdu", "msg_box", "mms"},
                {"im", "type", "im/chat"}, {"ft", "type", "im/ft"}};
        long[] ids = new long[kinds.length];
        // Two unread rows per kind make 8 unread in the thread; only the second id of each kind is
        // kept for updating.
        for (int i = 0; i < kinds.length; i++) {
            mDb.insert(kinds[i][0], null, values("thread_id", threadId, kinds[i][1], 1));
            ids[i] = mDb.insert(kinds[i][0], null, values("thread_id", threadId, kinds[i][1], 1));
        }
        for (int i = 0; i < kinds.length; i++) {
            mResolver.update(Uri.parse("content://" + kinds[i][2] + "/" + ids[i]),
                    values("read", 1), null, null);
            // Each read update lowers the thread's unread count by one, so the expected counts run
            // 7, 6, 5, 4.
            assertEquals(String.valueOf(7 - i),
                    first("content://mms-sms/unread-count/" + threadId, "unread_count"));
        }
    }

    @Test
    public void conversationDeleteTakesItsSmsAndMms() {
        insertSms("5551111", 0);
        long threadId = thread("5551111");
        mResolver.insert(Telephony.Mms.CONTENT_URI, values("thread_id", threadId, "msg_box", 1));
        // This sms goes to another address's thread, which the conversation delete must leave
        // alone.
        insertSms("5552222", 0);
        // The delete answers 2: the sms and the mms of that thread.
        assertEquals(2, mResolver.delete(Uri.parse("content://mms-sms/conversations/" + threadId),
                null, null));
        assertEquals(0, count("threads", "_id=" + threadId));
        assertEquals(1, count("threads", null));
    }

    private Cursor query(String uri, String... projection) {
        // A null projection makes the provider return its default columns.
        return mResolver.query(Uri.parse(uri), projection.length == 0 ? null : projection, null,
                null, null);
    }

    /**
     * Returns the named column of the first row, or null when the cursor is empty.
     */
    private String first(String uri, String column) {
        try (Cursor c = query(uri, column)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    /** A chat thread of the address with one message of the given type and transaction id. */
    private long chatThread(String address, int type, String transactionId) {
        // Without createthread the route is still expected to answer an _id; parseLong throws if
        // no row comes back.
        long threadId = Long.parseLong(first("content://mms-sms/thread-by-sessionId?session_id="
                + address + "&recipient=" + address, "_id"));
        // This chat row is written raw, unread, with the transaction id that mark-as-read routes
        // look up.
        mDb.insert("im", null, values("thread_id", threadId, "body", "yo", "type", type,
                "read", 0, "date", 5, "date_sent", 5, "transaction_id", transactionId));
        return threadId;
    }

    @Test
    public void integratedConversationsListSmsAndChatThreads() {
        insertSms("5551111", 0);
        // 5552222 gets one chat and one sms, while 5551111 has sms only.
        long chat = chatThread("5552222", 1, "t1");
        insertSms("5552222", 0);
        // Sorted by _id, the chat thread comes second, holding one sms-or-mms message and one chat
        // message.
        try (Cursor c = mResolver.query(Uri.parse("content://mms-sms/conversations/integrated"),
                new String[] {"_id", "xms_count", "im_count"}, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToPosition(1);
            assertEquals(chat, c.getLong(0));
            assertEquals(1, c.getInt(1));
            assertEquals(1, c.getInt(2));
        }
        // The sort text carries DESC LIMIT 1, and the route must honour both, giving one row, the
        // chat thread.
        try (Cursor c = mResolver.query(Uri.parse("content://mms-sms/conversations/integrated"),
                new String[] {"_id"}, null, null, "_id DESC LIMIT 1")) {
            assertTrue(c.moveToFirst());
            assertEquals(chat, c.getLong(0));
            assertEquals(1, c.getCount());
        }
        try (Cursor c = query("content://mms-sms/conversations/mini")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("hi", c.getString(c.getColumnIndexOrThrow("snippet")));
        }
        assertEquals("5552222", first("content://mms-sms/threads-info?thread_ids=" + chat,
                "recipients"));
        // Both the sms and the chat message are unread, so the count is 2.
        assertEquals("2", first("content://mms-sms/unread-count/" + chat, "unread_count"));
    }

    @Test
    public void pagedIntegratedConversationsBindTheSelectionArgs() {
        insertSms("5551111", 0);
        chatThread("5552222", 1, "t1");
        // Adding LIMIT makes the route page the query, and the ? in the selection must still be
        // bound to its argument; both threads match using_mode 0.
        try (Cursor c = mResolver.query(Uri.parse("content://mms-sms/conversations/integrated"),
                new String[] {"_id"}, "using_mode = ?", new String[] {"0"}, "_id LIMIT 5")) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void categoriesListTheirThreads() {
        // The first category row gets _id 1, which the thread_categories rows point to; the route
        // joins thread ids with semicolons.
        mDb.insert("categories", null, values("name", "work"));
        mDb.insert("thread_categories", null, values("thread_id", 3, "category_id", 1));
        mDb.insert("thread_categories", null, values("thread_id", 4, "category_id", 1));
        assertEquals("3;4", first("content://mms-sms/categories-info", "thread_ids"));
    }

    @Test
    public void wapPushMessagesAreRead() {
        mDb.insert("wpm", null, values("body", "offer", "href", "http://localhost/"));
        assertEquals("offer", first("content://mms-sms/wap-push-messages", "body"));
    }

    @Test
    public void chatDisplayReportMarksTheSentMessagesUpToItsTime() {
        long threadId = chatThread("5551111", 2, "t1");
        // transaction_Id and sent_time come from the query string, while the reader's address is
        // passed in the receipient value.
        Uri read = Uri.parse("content://mms-sms/im-mark-as-read?transaction_Id=t1&sent_time=9");
        assertEquals(1, mResolver.update(read, values("receipient", "5551111"), null, null));
        // The sent chat row gets status 3 and a displayed counter of 1.
        assertEquals(1, count("im", "status=3 AND displayed_counter=1"));
        // read_status records the reader as address:sent_time followed by a comma.
        assertEquals("5551111:9,", DatabaseUtils.stringForQuery(mDb,
                "SELECT read_status FROM im_threads WHERE normal_thread_id=" + threadId, null));
    }

    @Test
    public void chatDisplayReportOfAReceivedMessageChangesNothing() {
        // Type 1 is a received chat, and a display report for it updates nothing.
        chatThread("5551111", 1, "t1");
        assertEquals(0, mResolver.update(Uri.parse(
                "content://mms-sms/im-mark-as-read?transaction_Id=t1&sent_time=9"),
                values("receipient", "5551111"), null, null));
        assertEquals(0, count("im", "displayed_counter>0"));
    }

    @Test
    public void databaseIsCopiedOutAndBack() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has new folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        long smsId = insertSms("5551111", 0);
        // The copy goes under verify_db/d1 in the external files folder, and the cursor lists
        // FileProvider uris for the copied files.
        try (Cursor c = query("content://mms-sms/msg-backup?is_date_path=true"
                + "&target_directory_path=d1")) {
            assertTrue(c.getCount() > 0);
            c.moveToFirst();
            assertTrue(c.getString(0).startsWith(
                    "content://com.android.providers.telephony.file/verify_db/"));
        }
        // The sms is deleted first so that only the restore can bring it back.
        mResolver.delete(Telephony.Sms.CONTENT_URI, null, null);
        assertEquals(0, count("sms", null));
        File copy = new File(mContext.getExternalFilesDir(null), "verify_db/d1");
        // The restore route answers no cursor; the source path needs its trailing slash.
        assertNull(query("content://mms-sms/msg-restore?source_directory_path=" + copy + "/"));
        // The handle is reopened from the helper before reading, since the restore replaced the
        // database contents.
        mDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        assertEquals(1, count("sms", "_id=" + smsId));
    }

    @Test
    public void backupWithoutTargetGivesNothing() {
        // Without target_directory_path the backup route answers no cursor.
        assertNull(query("content://mms-sms/msg-backup"));
    }

    @Test
    public void spamSmsIsMovedBackToTheRestoredThread() {
        long threadId = thread("5551111");
        long spamId = ContentUris.parseId(mResolver.insert(Uri.parse("content://spamsms"),
                values("address", "5551111", "body", "win")));
        Bundle extras = new Bundle();
        extras.putLong("restoreThreadId", threadId);
        extras.putString("messageType", "SMS");
        HashMap<Long, Long> ids = new HashMap<>();
        // Maps the spam row's id to the remote id 99; the answer maps 99 back to the new local sms
        // id.
        ids.put(spamId, 99L);
        extras.putSerializable("remoteLocalMessageIds", ids);
        Bundle result = mResolver.call(Uri.parse("content://mms-sms"), "spam_restore", null,
                extras);
        long smsId = ((HashMap<Long, Long>) result.getSerializable("localRemoteMessageIds"))
                .get(99L);
        // The message now lives in the restored thread, and the spam table is empty.
        assertEquals(1, count("sms", "_id=" + smsId + " AND thread_id=" + threadId));
        assertEquals(0, count("spam_sms", null));
        assertEquals("win", first("content://mms-sms/conversations", "snippet"));
    }

    @Test
    public void restoreStateAndVersionsAreAnswered() {
        // With the internal restore flag off the route answers no rows, and with it on, one row.
        assertEquals(0, query("content://mms-sms/processing-restoremsg").getCount());
        BnRUtils.setInternalRestore(true);
        try {
            assertEquals(1, query("content://mms-sms/processing-restoremsg").getCount());
        } finally {
            // The flag is reset in finally because it would otherwise stay set for any later test
            // in the same process.
            BnRUtils.setInternalRestore(false);
        }
        assertEquals(String.valueOf(MmsSmsDatabaseHelper.getDatabaseVersion()),
                first("content://mms-sms/database-version", "database_version"));
        assertEquals("1", first("content://mms-sms/message-bnr-information",
                "support_open_group_chat"));
    }

    @Test
    public void chatThreadIconIsStoredAndDeleted() {
        long threadId = chatThread("5551111", 1, "t1");
        // The route stores an icon file for the chat thread and writes its path into menustring.
        assertEquals(1, mResolver.update(Uri.parse("content://mms-sms/ogc-icon/" + threadId),
                values("menustring", "logo.png"), null, null));
        File icon = new File(DatabaseUtils.stringForQuery(mDb,
                "SELECT menustring FROM im_threads", null));
        assertTrue(icon.exists());
        // Deleting the thread's icon through the selection also removes the file.
        assertEquals(1, mResolver.delete(Uri.parse("content://mms-sms/ogc-icon"),
                "normal_thread_id=" + threadId, null));
        assertFalse(icon.exists());
    }

    @Test
    public void threadIdIsKeptApartByUsingMode() {
        String uri = "content://mms-sms/threadID?recipient=5551111";
        // usingmode 0 gives the same thread as no mode, and usingmode 10 gives a separate one for
        // the same recipient.
        long normal = Long.parseLong(first(uri, "_id"));
        assertEquals(String.valueOf(normal), first(uri + "&usingmode=0", "_id"));
        assertNotEquals(String.valueOf(normal), first(uri + "&usingmode=10", "_id"));
    }

    @Test
    public void cmasRecipientGivesItsThreadTheAlertType() {
        // An address with the #CMAS# prefix gives its thread type 100.
        insertSms("#CMAS#Presidential", 0);
        assertEquals(1, count("threads", "type=100"));
    }

    @Test
    public void cliDigitsOfTheCscFeatureMatchANumberByItsLastDigits() {
        // With 7 digits to match, +4915551234 and 015551234 both end in 5551234, so they resolve
        // to one thread.
        SystemProperties.set("CscFeature_RIL_CallerIdMatchingDigit", "7");
        assertEquals(thread("+4915551234"), thread("015551234"));
    }
}
