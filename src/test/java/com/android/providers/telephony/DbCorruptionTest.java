/*
 * Drives TelephonyService's database-loadable check against mmssms.db in device-protected storage
 * and reads the corruption count back through TelephUtils. The first failing check raises the
 * count to 1 and keeps the file. The second deletes the file and resets the count to 0.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.providers.telephony.service.TelephonyService;
import com.android.providers.telephony.util.TelephUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DbCorruptionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The database lives in device-protected storage, so its path comes from that context and not
     * from the default one.
     */
    private final File db = app.createDeviceProtectedStorageContext().getDatabasePath("mmssms.db");

    /** Starts the check as TelephUtils asks for it and runs its work and the report it sends. */
    private void checkDbLoadable() {
        Robolectric.buildService(TelephonyService.class,
                new Intent(TelephonyService.ACTION_CHECK_DB_LOADABLE)).create().startCommand(0, 1);
        // Background loopers run first, to do the check. The main looper runs last, to handle the
        // report the check posts.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void secondCorruptionReportDeletesDatabase() throws Exception {
        // The databases directory may not exist yet in a fresh test environment.
        db.getParentFile().mkdirs();
        // Plain text with no SQLite header, so opening it fails.
        Files.write(db.toPath(), "not a database, just text long enough to be read".getBytes());

        checkDbLoadable();
        assertEquals(1, TelephUtils.getDbCorruptCount(app));
        assertTrue(db.exists());

        checkDbLoadable();
        assertEquals(0, TelephUtils.getDbCorruptCount(app));
        assertFalse(db.exists());
    }

    @Test
    public void loadableDatabaseIsNotReported() {
        // Opening through the helper writes a valid database at the same path.
        MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase();

        checkDbLoadable();
        assertEquals(0, TelephUtils.getDbCorruptCount(app));
        assertTrue(db.exists());
    }
}
