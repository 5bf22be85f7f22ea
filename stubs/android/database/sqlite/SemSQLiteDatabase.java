/*
 * Stand-in for the phone maker's database-file copy that its framework adds to SQLiteDatabase
 * (semBackupDatabaseFile, semRestoreDatabaseFile), which no registry serves.
 * Each returns 0 on success, else an errno value.
 */
package android.database.sqlite;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SemSQLiteDatabase {
    private static final String TAG = "SemSQLiteDatabase";
    private static final int EIO = 5;

    /** Writes a consistent copy of the database at src, open or not, to dst. */
    public static int semBackupDatabaseFile(String src, String dst) {
        new File(dst).delete();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(src, null,
                SQLiteDatabase.OPEN_READONLY)) {
            db.execSQL("VACUUM INTO ?", new Object[] {dst});
            return 0;
        } catch (RuntimeException e) {
            Log.e(TAG, "backup " + src + " failed: " + e);
            return EIO;
        }
    }

    /**
     * Puts a copy of src in place of the database file dst and drops dst's journal files. A
     * connection still open on dst keeps the old file until it is closed and opened again.
     */
    public static int semRestoreDatabaseFile(String src, String dst) {
        try {
            File tmp = new File(dst + ".restore");
            Files.copy(new File(src).toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            for (String suffix : new String[] {"-wal", "-shm", "-journal"}) {
                new File(dst + suffix).delete();
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "restore " + dst + " failed: " + e);
            return EIO;
        }
    }
}
