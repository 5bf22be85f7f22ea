/*
 * Backs up the message database, MMS parts and RCS file-transfer files into encrypted archives,
 * hands them over through the file share helper, then sends a result intent. run() checks the
 * destination and storage permission, then wipes the staging folder mDstPath. It copies mmssms.db
 * out of device-protected storage, prunes the copy and stages attachments and thumbnails. It then
 * zips and encrypts each staging folder and moves the resulting .edb files out. The protected
 * methods (folder name, database subfolder, MMS file selection, cleanup, file logger) are the
 * points a subclass can override to change layout or selection. mDstPath is deleted before staging
 * and again in the finally block, so nothing staged survives a run.
 */
package com.android.providers.telephony.backup.smartswitch.dbreplace;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SemSQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.common.CryptoHelper;
import com.android.providers.telephony.backup.smartswitch.common.BackupRunnable;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.backup.utils.ZipUtil;

import java.io.File;
import java.util.HashSet;

public class DbReplaceBackupRunnable extends BackupRunnable {

    public DbReplaceBackupRunnable(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected String getResponseAction() {
        // Action of the result intent that response() sends at the end of run().
        return "com.samsung.android.intent.action.RESPONSE_BACKUP_MESSAGE_DB";
    }

    @Override
    public String getLogTagName() {
        return "DbReplaceBackup";
    }

    @Override
    public void run() {
        Log.d(mLogTag, "MessageBnR backup start");
        printBnRFileLogger(BnRLogger.LoggerMsg.getBackupStart());

        // Starts as an error so that a failed precondition falls straight through to response()
        // with its reason code.
        boolean isBackupError = true;
        // Stays -1 only if no branch below assigns it; the possible values are 3 and 4 here, then
        // 0 on success or 1 on exception.
        int errorReason = -1;
        long backupSize = 0;

        if (TextUtils.isEmpty(mDstPath)) {
            // invalid destination
            errorReason = 3;
        } else if (BnRUtils.isExternalStoragePermissionsDenied(mContext)) {
            // storage permission denied
            errorReason = 4;
        } else {
            isBackupError = false;
        }

        if (!isBackupError) {
            String msgDirName = getMessageDirName();
            String ftDirName = "RcsFtFiles";
            // Clears leftovers from an earlier run before staging; the flag is set back to error
            // so any exception in the try reports failure.
            cleanUpBackupResource();
            isBackupError = true;

            String msgDir = mDstPath + File.separator + msgDirName;
            String msgZip = mDstPath + File.separator + msgDirName + ".zip";
            String msgEdb = mDstPath + File.separator + msgDirName + ".edb";

            String ftDir = mDstPath + File.separator + ftDirName;
            String ftZip = mDstPath + File.separator + ftDirName + ".zip";
            String ftEdb = mDstPath + File.separator + ftDirName + ".edb";
            String ftOExtra = ftDir + File.separator + "RCS_FT_ATTACHMENTS_INFO_INTERNAL.json";

            String msg_app_parts = msgDir + File.separator + "app_parts";
            String ft_app_parts = ftDir + File.separator + "app_parts";
            String msg_app_ft_files = msgDir + File.separator + "app_ft_files";

            try {
                // create Message/databases_backup/mmssms.db from the telephony provider's databases directory
                Log.d(mLogTag, "MessageBnR backup databases copy start");
                String dbBackupDirPath = getDatabaseDir(msgDir);
                BnRUtils.checkOrCreateDirectory(dbBackupDirPath, false);
                // The trailing slash is added after the directory is created, because the two
                // concatenations with "mmssms.db" below rely on it.
                dbBackupDirPath += "/";

                String srcPath = mContext.createDeviceProtectedStorageContext()
                        .getDatabasePath("mmssms.db").getPath();
                // A non-zero result is turned into an exception, so it ends in the catch block
                // with errorReason 1.
                int errno = SemSQLiteDatabase.semBackupDatabaseFile(srcPath, dbBackupDirPath + "mmssms.db");
                if (errno != 0) {
                    Log.d(mLogTag, "MessageBnR semBackupDatabaseFile fail backupResult : " + errno);
                    throw new Exception("semBackupDatabaseFile fail error code : " + errno);
                }
                // Pruning runs on the copied file under databases_backup, not on the live
                // database.
                BnRUtils.removeUnwantedMessages(dbBackupDirPath + "mmssms.db");
                Log.d(mLogTag, "MessageBnR backup databases copy end");

                Log.d(mLogTag, "MessageBnR backup backup app_part, app_ft_files copy start");

                // Thumbnails always go to Message/app_ft_files.
                // Original FT files are copied to RcsFtFiles/app_parts only when
                // mEnableDirectBackupFtOriginalFiles is false.
                HashSet<BnRUtils.RcsFtFileInfo> ftSet = BnRUtils.getFtFileInfoSet(mContext, mBnrFromTo.from * 1000L, mBnrFromTo.to * 1000L, ftDir);

                // MMS parts go to Message/app_parts
                HashSet<BnRUtils.MmsFileInfo> mmsFileInfoSet = getMmsFileInfoSet();

                // Thumbnails are copied only if both target folders exist or can be created; if
                // either fails, no FT file is copied and the backup still carries on.
                if (BnRUtils.checkOrCreateDirectory(ft_app_parts, true)) {
                    if (BnRUtils.checkOrCreateDirectory(msg_app_ft_files, true)) {
                        ftSet.forEach(ftFileInfo -> {
                            if(!mEnableDirectBackupFtOriginalFiles) {
                                ftFileInfo.copyTo(ft_app_parts);
                            }
                            ftFileInfo.copyThumbnailTo(msg_app_ft_files);
                        });
                    }
                }

                // MMS parts are copied independently of the FT folders above; if this folder can't
                // be created, the archive simply has no parts.
                if (BnRUtils.checkOrCreateDirectory(msg_app_parts, true)) {
                    mmsFileInfoSet.forEach(mmsFileInfo -> mmsFileInfo.copyTo(msg_app_parts));
                }

                Log.d(mLogTag, "MessageBnR backup backup app_part, app_ft_files copy end");

                // Held in a variable so the same name can point at the FT zip later for encryption
                // and deletion.
                String srcZip = msgZip;
                // create Message.zip from Message/
                ZipUtil.toZip(msgDir, msgZip);
                // The unzipped staging folder is removed once its zip exists.
                BnRUtils.delete(msgDir);

                // When direct FT backup is enabled, RcsFtFiles/ is neither zipped nor deleted,
                // because the JSON file moved at the end lives inside it.
                if(!mEnableDirectBackupFtOriginalFiles) {
                    // create RcsFtFiles.zip from RcsFtFiles/
                    ZipUtil.toZip(ftDir, ftZip);
                    BnRUtils.delete(ftDir);
                }

                // set crypto info
                CryptoHelper ch = new CryptoHelper();
                // Must be initialised with the session key and security level before either
                // encrypt call.
                ch.initCrypto(mSessionKey, mSecurityLevel);

                // create Message.edb from Message.zip
                Log.d(mLogTag, "MessageBnR backup " + " encrypt start");
                ch.encrypt(srcZip, msgEdb);
                BnRUtils.delete(srcZip);

                if(!mEnableDirectBackupFtOriginalFiles) {
                    srcZip = ftZip;
                    // create RcsFtFiles.edb from RcsFtFiles.zip
                    ch.encrypt(srcZip, ftEdb);
                    BnRUtils.delete(srcZip);
                }

                Log.d(mLogTag, "MessageBnR backup " + " encrypt end");

                File msgEdbFile = new File(msgEdb);
                File ftEdbFile = new File(ftEdb);
                File ftOExtraFile = new File(ftOExtra);
                // The FT .edb length is added even when it was never created; File.length()
                // returns 0 for a missing file, so that case adds nothing. The total is later
                // passed to response() as an int.
                backupSize += msgEdbFile.length();
                backupSize += ftEdbFile.length();

                // move file to smart switch data.
                mFileShareHelper.moveFileToDirUris(msgEdbFile);
                // The local .edb is removed after it has been moved to the share destination.
                BnRUtils.delete(msgEdb);

                // Exactly one FT artefact is handed over: the attachments JSON in direct mode,
                // otherwise the encrypted FT archive.
                if(mEnableDirectBackupFtOriginalFiles) {
                    mFileShareHelper.moveFileToDirUrisWithCatch(ftOExtraFile);
                } else {
                    mFileShareHelper.moveFileToDirUrisWithCatch(ftEdbFile);
                    BnRUtils.delete(ftEdb);
                }

                isBackupError = false;
                // Reached only if every step above finished without throwing.
                errorReason = 0;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(mLogTag, "backup() : " + e.getMessage());
                // Every exception in the try, including a non-zero database copy result, maps to
                // reason 1.
                errorReason = 1;
            } finally {
                // Runs on success and failure alike, so no plain zip, database copy or staging
                // folder is left under mDstPath.
                cleanUpBackupResource();
            }
        }
        // First argument is 1 for failure and 0 for success; the second carries the reason code
        // chosen above.
        response(isBackupError ? 1 : 0, errorReason, (int) backupSize);
        printBnRFileLogger(BnRLogger.LoggerMsg.getBackupFinished());
    }


    protected void cleanUpBackupResource() {
        // Deletes the whole destination folder, not just the files this class created.
        BnRUtils.delete(mDstPath);
    }

    /** The folder under mDstPath that holds the database copy, the MMS parts and the thumbnails. */
    protected String getMessageDirName() {
        return "Message";
    }

    protected String getDatabaseDir(String msgDir) {
        // The database copy goes to <msgDir>/databases_backup/mmssms.db.
        return msgDir + File.separator + "databases_backup";
    }

    protected HashSet<BnRUtils.MmsFileInfo> getMmsFileInfoSet() {
        // The range bounds are passed unscaled here, while the FT query in run() multiplies the
        // same bounds by 1000.
        return BnRUtils.getMmsFileInfoSet(mContext, mBnrFromTo.from, mBnrFromTo.to);
    }

    protected void printBnRFileLogger(String contents) {
        // Every entry from this class goes under the "db_replacing" log category.
        BnRLogger.printBnRFileLogger("db_replacing", contents);
    }
}
