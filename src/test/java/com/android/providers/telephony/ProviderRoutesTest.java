package com.android.providers.telephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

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
        mDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
    }

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private long count(String table, String selection) {
        return DatabaseUtils.queryNumEntries(mDb, table, selection);
    }

    private long insertSms(String address, Object groupId) {
        return ContentUris.parseId(mResolver.insert(Telephony.Sms.CONTENT_URI,
                values("address", address, "body", "hi", "group_id", groupId)));
    }

    private long thread(String address) {
        return Telephony.Threads.getOrCreateThreadId(mContext, address);
    }

    @Test
    public void cmasAndSpamSmsAreStoredUnderTheirOwnUris() {
        long smsId = insertSms("5551234", 0);
        Uri cmas = mResolver.insert(Uri.parse("content://sms/cmas"),
                values("sms_id", smsId, "service_category", 4370));
        assertEquals("content://sms/cmas/" + ContentUris.parseId(cmas), cmas.toString());
        assertEquals(1, count("cmas", "sms_id=" + smsId + " AND service_category=4370"));

        Uri spam = mResolver.insert(Uri.parse("content://spamsms"),
                values("address", "5550000", "body", "win", "type", 2));
        assertEquals("1", DatabaseUtils.stringForQuery(mDb, "SELECT type FROM spam_sms WHERE _id="
                + ContentUris.parseId(spam), null));
        assertTrue(notified("content://mms-sms/spam-messages/"));
    }

    @Test
    public void failedCmasInsertGivesNoUri() {
        assertNull(mResolver.insert(Uri.parse("content://sms/cmas"), values("no_column", 1)));
    }

    @Test
    public void smsOfManyAndOfGroupsAreDeletedWithTheirThread() {
        long first = insertSms("5551111", 7);
        long threadId = thread("5551111");
        insertSms("5551111", 7);
        insertSms("5551111", 8);
        mResolver.insert(Uri.parse("content://sms/cmas"), values("sms_id", first));
        assertEquals(2, mResolver.delete(Uri.parse("content://sms/group"), "_id=" + first, null));
        assertEquals(1, mResolver.delete(Uri.parse("content://sms/group/8"), null, null));
        assertEquals(0, count("threads", "_id=" + threadId));

        long one = insertSms("5552222", 0);
        mResolver.insert(Uri.parse("content://sms/cmas"), values("sms_id", one));
        insertSms("5553333", 0);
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
        return shadowOf(mResolver).getNotifiedUris().stream().anyMatch(
                n -> n.uri.toString().equals(uri));
    }

    @Test
    @Config(shadows = ShadowSimSmsc.class)
    public void smscIsWrittenToTheSimOfItsSlotAndToldToTheMessagingApp() {
        assertEquals(1, mResolver.update(Uri.parse("content://sms/smsc2"), values("smsc", "+8210"),
                null, null));
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertArrayEquals(new String[] {"+8210"}, told.getStringArrayExtra("smsc"));
        assertEquals(1, told.getIntExtra("phone", -1));
        assertTrue(notified("content://sms/smsc2"));
    }

    @Test
    public void smscRefusedBySimIsNotTold() {
        assertEquals(0, mResolver.update(Uri.parse("content://sms/smsc"), values("smsc", "+8210"),
                null, null));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertTrue(notified("content://sms/smsc"));
    }

    @Test
    public void spamMmsIsStoredAndDeletedWithItsPartsAndAddresses() {
        Uri spam = mResolver.insert(Uri.parse("content://spammms"), values("sub", "prize"));
        assertEquals("0", DatabaseUtils.stringForQuery(mDb, "SELECT read FROM spam_pdu", null));
        Uri part = mResolver.insert(Uri.withAppendedPath(spam, "part"), values("ct", "image/jpeg"));
        Uri addr = mResolver.insert(Uri.withAppendedPath(spam, "addr"),
                values("address", "5550000", "type", 137));
        assertTrue(part.toString().startsWith("content://spammms/spampart/"));
        assertTrue(addr.toString().startsWith("content://spammms/spamaddr/"));
        File file = new File(DatabaseUtils.stringForQuery(mDb, "SELECT _data FROM spam_part",
                null));
        assertTrue(file.exists());

        assertEquals(1, mResolver.delete(spam, null, null));
        assertFalse(file.exists());
        assertEquals(0, count("spam_part", null) + count("spam_addr", null));
    }

    @Test
    public void mmsUpdatesCountReportsAndReachTheSecretChatCopy() {
        long threadId = thread("5551111");
        Uri mms = mResolver.insert(Telephony.Mms.CONTENT_URI, values("thread_id", threadId,
                "m_id", "m1", "msg_box", 2, "sim_imsi", "imsi", "secret_mode", 1));
        mDb.insert("im", null, values("thread_id", threadId, "imdn_message_id", "m1", "type", 2,
                "sim_imsi", "imsi", "read", 0));
        ContentValues read = values("read", 1);
        assertEquals(1, mResolver.update(mms, read, null, null));
        assertEquals(1, count("im", "read=1"));

        mResolver.update(mms, values("d_rpt_st", 1), null, null);
        mResolver.update(mms, values("d_rpt_st", 1), null, null);
        assertEquals("2", DatabaseUtils.stringForQuery(mDb, "SELECT d_rpt_st FROM pdu", null));

        assertEquals(1, mResolver.delete(mms, null, null));
        assertEquals(0, count("im", null));
    }

    @Test
    public void conversationDeleteTakesItsSmsAndMms() {
        insertSms("5551111", 0);
        long threadId = thread("5551111");
        mResolver.insert(Telephony.Mms.CONTENT_URI, values("thread_id", threadId, "msg_box", 1));
        insertSms("5552222", 0);
        assertEquals(2, mResolver.delete(Uri.parse("content://mms-sms/conversations/" + threadId),
                null, null));
        assertEquals(0, count("threads", "_id=" + threadId));
        assertEquals(1, count("threads", null));
    }
}
