package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MmsSmsDatabaseHelperTest {
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        MmsSmsDatabaseHelper helper = MmsSmsDatabaseHelper.getInstance(context);
        assertSame(helper, MmsSmsDatabaseHelper.getInstance(context));
        mDb = helper.getWritableDatabase();
    }

    private long count(String sql) {
        return DatabaseUtils.longForQuery(mDb, sql, null);
    }

    @Test
    public void opensFreshWithSchema() {
        assertEquals(MmsSmsDatabaseHelper.getDatabaseVersion(), mDb.getVersion());
        // Queries name the date indexes with INDEXED BY, and the bin tables come from the bin code.
        assertEquals(0, count("SELECT count(*) FROM sms INDEXED BY index_date_ordered_sms"
                + " WHERE thread_id = 1"));
        assertEquals(0, count("SELECT count(*) FROM bin_addr, bin_cmas, view_threads,"
                + " view_im_threads_exclude_device_identifiers"));
        mDb.execSQL("INSERT INTO words(words) VALUES('rebuild')");
    }
}
