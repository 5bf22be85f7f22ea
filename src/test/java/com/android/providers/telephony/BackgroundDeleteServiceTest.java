/*
 * Checks that one start of BackgroundDeleteService removes the parts flagged deleted in
 * thread_parts along with their files. It also checks that a pdu left with no part goes, and the
 * thread that pdu emptied goes with it. The database is MmsSmsDatabaseHelper's shared instance.
 * The service's queued work is drained by idling every looper except the main one.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDeleteServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates a real empty file in the app's files dir and a part row of pdu mid that points to
     * it, so file removal can be checked. createNewFile returns false for an existing file, which
     * fails the test.
     */
    private File part(SQLiteDatabase db, long mid, String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        assertTrue(file.createNewFile());
        db.execSQL("INSERT INTO part (mid, ct, _data) VALUES (?, 'image/jpeg', ?)",
                new Object[] {mid, file.getPath()});
        return file;
    }

    @Test
    public void startRemovesMarkedPartsAndTheirEmptiedPdus() throws Exception {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase();
        db.execSQL("INSERT INTO threads (_id, recipient_ids) VALUES (1, '1'), (2, '2')");
        db.execSQL("INSERT INTO pdu (_id, thread_id, msg_box) VALUES (1, 1, 1), (2, 2, 1)");
        File marked = part(db, 1, "a.jpg");
        File kept = part(db, 1, "b.jpg");
        File last = part(db, 2, "c.jpg");
        // No thread_parts row is inserted here. The flag is set on the rows the database holds for
        // the parts of a.jpg and c.jpg.
        db.execSQL("UPDATE thread_parts SET deleted = 1 WHERE part_id IN"
                + " (SELECT _id FROM part WHERE _data LIKE '%a.jpg' OR _data LIKE '%c.jpg')");

        // Creates the service and starts it once with flags 0 and start id 1.
        Robolectric.buildService(BackgroundDeleteService.class, new Intent()).create()
                .startCommand(0, 1);
        // Runs the work the service queued on background loopers. The main looper is not idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }

        assertFalse(marked.exists());
        assertFalse(last.exists());
        assertTrue(kept.exists());
        // pdu 1 keeps its other part; pdu 2 lost its only part and goes, and with it thread 2.
        assertEquals("1", DatabaseUtils.stringForQuery(db, "SELECT group_concat(_id) FROM pdu", null));
        // Only the part row of b.jpg is left.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM part", null));
        assertEquals("1", DatabaseUtils.stringForQuery(db, "SELECT group_concat(_id) FROM threads", null));
    }
}
