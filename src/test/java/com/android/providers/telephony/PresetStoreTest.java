/*
 * Drives the mms-sms provider's store_preset_data call and checks which threads and messages it
 * writes. store fills the extras with a fixed timestamp, group addresses, a subject and a count of
 * 2 for each named message kind, then returns the bundle of ids the call answers. The tests look
 * those ids up in the helper's database to see which threads the rows were filed under.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preset conversation store, reached through the mms-sms provider's call. */
@RunWith(RobolectricTestRunner.class)
public class PresetStoreTest {
    private Context mContext;
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
    }

    private long count(String sql) {
        return DatabaseUtils.longForQuery(mDb, sql, null);
    }

    /**
     * type selects the mode: 1 for conversations and 2 for messages in these tests. Each name
     * becomes prefix + name + _COUNT with the value 2, for example TAG_PRESET_MESSAGES_SMS_COUNT =
     * 2.
     */
    private Bundle store(int type, String address, String prefix, String... counted) {
        Bundle extras = new Bundle();
        extras.putInt("TAG_STORE_TYPE", type);
        extras.putLong("TAG_TIMESTAMP", 1_700_000_000_000L);
        extras.putString("TAG_ADDRESS", address);
        extras.putString("TAG_ADDRESS_GROUP_MMS", "2000000");
        extras.putString("TAG_ADDRESS_GROUP_CHAT", "3000000");
        extras.putString("TAG_SUBJECT", "subject");
        for (String name : counted) {
            extras.putLong(prefix + name + "_COUNT", 2);
        }
        return mContext.getContentResolver().call(Uri.parse("content://mms-sms"),
                "store_preset_data", null, extras);
    }

    @Test
    public void conversationsGetOneThreadPerMessage() {
        // Four kinds at two each make eight messages, and one thread per message gives eight
        // threads from FIRST_THREAD_ID on.
        Bundle ids = store(1, "1000000", "TAG_PRESET_CONVERSATIONS_", "1_TO_1_SMS",
                "1_TO_1_MMS_TEXT", "GROUP_MMS_MMS_TEXT", "GROUP_CHAT_CHAT");
        long first = ids.getLong("FIRST_THREAD_ID");
        assertEquals(8, count("SELECT count(*) FROM threads WHERE _id >= " + first));
        assertEquals(first, count("SELECT thread_id FROM sms WHERE _id = "
                + ids.getLong("1_TO_1_SMS")));
        // The two 1-to-1 sms and the two 1-to-1 mms take the first four threads, so the first
        // group mms lands at first + 4.
        assertEquals(first + 4, count("SELECT thread_id FROM pdu WHERE _id = "
                + ids.getLong("GROUP_MMS_PDU_TEXT")));
        // A group mms has the sender and both recipients; its thread lists two addresses.
        assertEquals(3, count("SELECT count(*) FROM addr WHERE msg_id = "
                + ids.getLong("GROUP_MMS_PDU_TEXT")));
        // The returned chat id is the first of the two group chats, so two im rows have that id or
        // a later one.
        assertEquals(2, count("SELECT count(*) FROM im WHERE _id >= "
                + ids.getLong("GROUP_CHAT_IM")));
    }

    @Test
    public void messagesShareOneUpdatedThread() {
        // In messages mode every kind is written to the single thread of the given address.
        Bundle ids = store(2, "5551234", "TAG_PRESET_MESSAGES_", "SMS", "MMS_TEXT", "CHAT");
        long thread = count("SELECT thread_id FROM sms WHERE _id = " + ids.getLong("SMS"));
        assertEquals(thread, count("SELECT thread_id FROM im WHERE _id = "
                + ids.getLong("CHAT")));
        // A text mms is stored with two parts.
        assertEquals(2, count("SELECT count(*) FROM part WHERE mid = "
                + ids.getLong("MMS_TEXT")));
        // Six messages were asked for, yet the count is 4, which matches the two sms and two mms;
        // the two chats are not in it.
        assertEquals(4, count("SELECT message_count FROM threads WHERE _id = " + thread));
    }

    @Test
    public void aNonNumericAddressStoresNothing() {
        // An address of letters makes the call answer an empty bundle and write no rows at all.
        assertTrue(store(1, "alice", "TAG_PRESET_CONVERSATIONS_", "1_TO_1_SMS").isEmpty());
        assertEquals(0, count("SELECT count(*) FROM sms") + count("SELECT count(*) FROM threads"));
    }
}
