/*
 * Receives backup and restore request broadcasts, runs the work on a worker thread, and broadcasts
 * a result. Backup copies the message database and the ft_files directory into a staging
 * directory, zips it and encrypts the zip. Restore decrypts and extracts that archive, then merges
 * the im, ft, spam_im and spam_ft tables into the live database. onReceive sets mContext, which
 * the worker methods and response then read from their threads. Every completed path ends in
 * response, which reports the result, an error code and a size.
 */
package com.android.providers.telephony.backup;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.FileUtils;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;

import java.io.File;
import java.io.IOException;

public class FreeMessageBnR extends BroadcastReceiver {
    /**
     * Both storage permissions must be granted before backup or restore proceeds on API 23 and
     * above.
     */
    private static final String[] permissions = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    /**
     * Set in onReceive before either worker thread starts; backup, restore, restore_table and
     * response all read it from those threads.
     */
    private Context mContext;
    /**
     * Kept so a second backup request is ignored while one is still alive, and so a cancel request
     * can interrupt it.
     */
    private Thread mBackupThread;
    private Thread mRestoreThread;

    /**
     * Returns false at the first permission that is not granted, so true means every entry in
     * permissions is granted.
     */
    public boolean permissionCheck() {
        for (String string : permissions) {
            if (mContext.checkSelfPermission(string) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runtime permission checks start at API level 23; below it the permission check is skipped.
     */
    private boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= 23;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        String savePath;
        String sessionKey;
        String source;
        int secretLevel;
        String sessiontime;

        // An intent with no action is ignored entirely, and mContext keeps its previous value.
        if (!TextUtils.isEmpty(intentAction)) {
            mContext = context;
            savePath = intent.getStringExtra("SAVE_PATH");
            sessionKey = intent.getStringExtra("SESSION_KEY");
            source = intent.getStringExtra("SOURCE");
            sessiontime = intent.getStringExtra("EXPORT_SESSION_TIME");
            // A missing ACTION extra defaults to 0, so a request without it is treated as execute.
            int extraAction = intent.getIntExtra("ACTION", 0);
            secretLevel = intent.getIntExtra("SECURITY_LEVEL", 0);
            if (intentAction.equals("com.samsung.android.intent.action.REQUEST_BACKUP_MESSAGE")) {
	            if (extraAction == 0) { // execute backup
	                // Only one backup thread runs at a time; a repeated request while it is alive
	                // is dropped and gets no response.
	                if (mBackupThread == null || !mBackupThread.isAlive()) {
	                    mBackupThread = new Thread(new Runnable() {
	                        public void run() {
	                            backup(savePath, sessionKey, source, secretLevel, sessiontime);
	                        }
	                    }, "backup");

	                    mBackupThread.start();
	                }
	            } else if (extraAction == 2) { // cancel backup
	                if (mBackupThread != null && mBackupThread.isAlive()) {
	                    mBackupThread.interrupt();
	                }

	                BnRUtils.delete(savePath);
	                BnRUtils.delete(savePath + "_tmp");
	            }
            } else if (intentAction.equals("com.samsung.android.intent.action.REQUEST_RESTORE_MESSAGE")) {
	            if (extraAction == 0) { // execute restore
	                // Restore follows the same one-thread rule as backup, and it has no cancel
	                // branch.
	                if (mRestoreThread == null || !mRestoreThread.isAlive()) {
	                    mRestoreThread = new Thread(new Runnable() {
	                        public void run() {
	                            restore(savePath, sessionKey, source, secretLevel, sessiontime);
	                        }
	                    }, "restore");

	                    mRestoreThread.start();
	                }
	            }
            }
        }
    }

    /**
     * Writes FreeMessage.edb under dstPath and reports its length. Error codes are 3 for an empty
     * path, 4 for a missing permission and 1 for any exception; result is 1 on each failure and 0
     * on success.
     */
    private void backup(String dstPath, String sessionKey, String source, int secretLevel, String sessiontime) {
        int result;
        int err_code = 0;
        int req_size = 0;
        long file_length = 0;
        if (TextUtils.isEmpty(dstPath)) {
            result = 1;
            err_code = 3;
        } else {
			if (this.isAtLeastM()) {
				if (!this.permissionCheck()) {
					result = 1;
					err_code = 4;

					// Responds and returns here, so no staging directory or output file is
					// created.
					response(1, result, err_code, req_size, source, sessiontime);
					return;
				}
			}
			
            String dbSrc = mContext.getDatabasePath("mmssms.db").getAbsolutePath();
            // Staging is a sibling of dstPath, e.g. /x/backup becomes /x/backup_tmp, which is why
            // cancel deletes both paths.
            String dstTempPath = dstPath + "_tmp";
            String dbDst = dstTempPath + File.separator + "mmssms.db";
            String dstZipFilePath = dstPath + File.separator + "FreeMessage.zip";
            String dstEncryptFilePath = dstPath + File.separator + "FreeMessage.edb";

            try {
                new File(dstTempPath).mkdirs();
                // The live database file is copied into staging, so the zip holds a standalone
                // mmssms.db.
                android.database.sqlite.SemSQLiteDatabase.semBackupDatabaseFile(dbSrc, dbDst);
                String dstAppFtFilesPath = dstTempPath + File.separator +
                    "app_ft_files" + File.separator;
                // listFiles returns null if the path cannot be listed; a null or empty result
                // skips creating app_ft_files.
                File[] fileArray = new File(mContext.getDir("ft_files", 0).getPath() +
                    File.separator).listFiles();

                if ((fileArray != null) && (fileArray.length > 0)) {
                    new File(dstAppFtFilesPath).mkdirs();

                    for (File file : fileArray) {
                        FileUtils.copyFile(file, new File(dstAppFtFilesPath + file.getName()));
                    }
                }

                // Zips the whole staging directory, database plus app_ft_files, into
                // FreeMessage.zip.
                BnRUtils.MessageDbToZip(dstTempPath, dstZipFilePath);

                // streamCrypt gets the session key before encrypt runs; restore keeps the same
                // order before decrypt.
                BnRUtils.streamCrypt(sessionKey);
                BnRUtils.encrypt(dstZipFilePath, dstEncryptFilePath, secretLevel);

                result = 0;

                File encryptedFile = new File(dstEncryptFilePath);
                // Measured only on success; after an exception file_length stays 0, so the
                // response reports size 0.
                file_length = encryptedFile.length();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TP/FreeMessageBnRReceiver", "backup() : " + e);
                err_code = 1;
                result = 1;
            } finally {
                // Staging and the plain zip are removed on every path, leaving only the encrypted
                // file in dstPath.
                BnRUtils.delete(dstTempPath);
                BnRUtils.delete(dstZipFilePath);
            }
		    // The long length is narrowed to int for the REQ_SIZE extra.
		    req_size = (int) file_length;
        }

        response(1, result, err_code, req_size, source, sessiontime);
    }

    /**
     * Decrypts FreeMessage.edb under srcPath, extracts it into srcPath_tmp and merges its tables
     * into the live database. Error codes match backup, and the reported size is always 0.
     */
    private void restore(String srcPath, String sessionKey, String source, int secretLevel, String sessiontime) {
        int result;
        int err_code = 0;
        int req_size = 0;
        if (TextUtils.isEmpty(srcPath)) {
            result = 1;
            err_code = 3;
        } else {
			if (this.isAtLeastM()) {
				if (!this.permissionCheck()) {
					result = 1;
					err_code = 4;
					response(2, result, err_code, req_size, source, sessiontime);
					return;
				}
			}
			
            String srcTempPath = srcPath + "_tmp";
            String scrZipFilePath = srcPath + File.separator + "FreeMessage.zip";
            String srcEncryptFilePath = srcPath + File.separator + "FreeMessage.edb";
            SQLiteDatabase backupDb = null;

            try {
                BnRUtils.streamCrypt(sessionKey);
                // The decrypted zip is written next to the .edb and deleted in finally.
                BnRUtils.decrypt(srcEncryptFilePath, scrZipFilePath, secretLevel);
                BnRUtils.extract(scrZipFilePath, srcTempPath);

                backupDb = SQLiteDatabase.openDatabase(srcTempPath + File.separator +
                    "mmssms.db", null, SQLiteDatabase.OPEN_READONLY);

                // Both calls take the opened backup database and run before restore_table copies
                // any row.
                BnRUtils.getImThreadInfo(mContext, backupDb);
                BnRUtils.getThreadImType(mContext, backupDb);

                boolean restored = restore_table(backupDb, "im", null);
                // &= does not short-circuit, so every table is attempted even after an earlier one
                // fails; any single false fails the whole restore.
                restored &= restore_table(backupDb, "ft", srcTempPath);
                restored &= restore_table(backupDb, "spam_im", null);
                restored &= restore_table(backupDb, "spam_ft", srcTempPath);
                if (!restored) {
                    throw new IOException("restore_table failed");
                }

                result = 0;
            } catch (Exception e) {
                e.printStackTrace();
                result = 1;
                err_code = 1;
            } finally {
                // Runs on success and failure alike, so thread data in the live database is
                // recomputed even when only some rows were copied.
                BnRUtils.requestAsyncEndChat(mContext);
                SQLiteDatabase restoreDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
                MmsSmsDatabaseHelper.updateAllThreads(restoreDb, null, null);

                // backupDb stays null if decrypt, extract or open threw; system-message thread
                // updates and the restore notification are then skipped.
                if (backupDb != null) {
                    BnRUtils.updateSystemMessageThreads(backupDb, restoreDb);
                    BnRUtils.notifyRestore(mContext);
                    backupDb.close();
                }

                BnRUtils.delete(srcTempPath);
                BnRUtils.delete(scrZipFilePath);
            }
        }

        response(2, result, err_code, req_size, source, sessiontime);
    }

    /**
     * Copies the rows of table from backupDb into the live table in pages of 100, ordered by date
     * then rowid. backupPath locates app_ft_files for the ft tables and is null otherwise. Returns
     * true when a page comes back empty and false after an exception in any page.
     */
    private boolean restore_table(SQLiteDatabase backupDb, String table, String backupPath) {
        Log.d("TP/FreeMessageBnRReceiver", "restore_table() - " + table);
        Cursor cursor = null;
        SQLiteDatabase restoreDb = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        boolean result = true;
        long date = 0;
        int sameDate = 0;
        String where;
        String selection;

        if ("ft".equals(table) || "spam_ft".equals(table)) {
            // getDir() creates the directory if it does not exist yet
            mContext.getDir("ft_files", 0).getPath();
        }

        do {
            try {
                result = true;
                // Each page starts at the last seen date and skips the rows with that date already
                // handled. E.g. if a page ends with three rows dated 500, the next query is date
                // >= 500 with OFFSET 3.
                selection = "(date >= " + date + ")";
                cursor = backupDb.query(table, null, selection, null, null, null,
                    "date ASC, rowid ASC LIMIT 100 OFFSET " + sameDate);

                // An empty page is the normal end of the copy and counts as success.
                if (cursor == null || !cursor.moveToFirst() || (cursor.getCount() <= 0)) {
                    result = true;
                    return result;
                }

                while (true) {
                    ContentValues cv;
                    cv = BnRUtils.getContentValues(cursor);

                    long rowDate = cv.getAsLong("date");
                    // Counts consecutive rows sharing the current date; a new date resets the
                    // count to 1. From the starting date of 0, a first row dated 0 yields 1.
                    sameDate = (rowDate == date) ? sameDate + 1 : 1;
                    date = rowDate;

                    // Rows already present are not inserted. For ft and spam_ft, the existing row
                    // matched by transaction_id and date gets status 10, and type 2 becomes 4;
                    // other tables just skip the row.
                    if (BnRUtils.isDuplication(mContext, table, cv)) {
                        if ("ft".equals(table) ||
                                ("spam_ft".equals(table))) {
                            where = "transaction_id = " + cv.get("transaction_id")
                                + " and date = " + cv.get("date");
                            long type = cv.getAsLong("type");
                            // Cleared so the update writes only status and possibly type, not the
                            // whole backup row.
                            cv.clear();
                            cv.put("status", Integer.valueOf(10));

                            if (type == 2L) {
                                cv.put("type", Integer.valueOf(4));
                            }

                            restoreDb.update(table, cv, where, null);
                        }
                    } else {
                        long backupThreadId = cv.getAsLong("thread_id");
                        String sessionID = cv.getAsString("session_id");
                        // The row is re-pointed to the thread id resolved from the backup thread
                        // id and session_id; a result of 0 or less skips the row.
                        long threadId = BnRUtils.getThreadIdBySessionId(mContext, backupThreadId, sessionID);
                        if (threadId > 0) {
                            cv.put("thread_id", threadId);

                            if ("ft".equals(table) ||
                                    ("spam_ft".equals(table))) {
                                cv.put("status", Integer.valueOf(10));

                                if (cv.getAsLong("type") == 2L) {
                                    cv.put("type", Integer.valueOf(4));
                                }
                            }

                            // body is passed as the nullColumnHack, which is used only if cv holds
                            // no values.
                            long rowID = restoreDb.insert(table, "body", cv);

                            if (rowID > 0) {
                                if ("ft".equals(table) ||
                                        ("spam_ft".equals(table))) {
                                    String path = cv.getAsString("thumbnail_path");

                                    if (!TextUtils.isEmpty(path)) {
                                        File thumbnailPath = new File(path);
                                        // The thumbnail is copied only when its canonical path
                                        // lies inside ft_files; the source is the same file name
                                        // under the extracted app_ft_files.
                                        if (isInsideDir(mContext.getDir("ft_files", 0), thumbnailPath)) {
                                            FileUtils.copyFile(
                                                new File(backupPath + File.separator +
                                                    "app_ft_files" + File.separator +
                                                    thumbnailPath.getName()), thumbnailPath);
                                        } else {
                                            Log.e("TP/FreeMessageBnRReceiver", "thumbnail_path outside ft_files");
                                        }
                                    }
                                }

                                Log.d("TP/FreeMessageBnRReceiver", "insert " + rowID + " succeeded");
                            }
                        } else {
                            Log.e("TP/FreeMessageBnRReceiver", "fail : create thread_id");
                        }
                    }

                    // Leaving the inner loop ends the page; the outer loop then queries the next
                    // page because result is still true.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception ends the outer loop, so rows after the failing page are not
                // attempted.
                result = false;
            } finally {
                // Observers are notified after every page, including the final empty one and any
                // that failed.
                BnRUtils.notifyChange(mContext);
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        } while (result);

        return result;
    }

    /**
     * The separator is appended so a sibling such as ft_files2 does not count as inside ft_files;
     * canonical paths resolve .. and symbolic links first.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Type 1 sends the backup response and 2 the restore response; any other type sends nothing.
     * Only receivers holding the named permission get the broadcast.
     */
    private void response(int type, int result, int err_code, int size, String source, String sessiontime) {
        Intent intent;
        Log.d("TP/FreeMessageBnRReceiver", "response() - result = " + result + ", err_code = " + err_code +
            ", size = " + size);

        switch (type) {
        	case 1:
                intent = new Intent("com.samsung.android.intent.action.RESPONSE_BACKUP_MESSAGE");
                break;

            case 2:
                intent = new Intent("com.samsung.android.intent.action.RESPONSE_RESTORE_MESSAGE");
                break;

            default:
                return;
        }

        intent.putExtra("RESULT", result);
        intent.putExtra("ERR_CODE", err_code);
        intent.putExtra("REQ_SIZE", size);
        intent.putExtra("SOURCE", source);
        intent.putExtra("EXPORT_SESSION_TIME ", sessiontime);
        mContext.sendBroadcast(intent, "com.wssnps.permission.COM_WSSNPS");
    }
}
