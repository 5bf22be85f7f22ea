package com.android.providers.telephony.backup.smartswitch.file;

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

/**
 * Backs up chats and file transfers in the form RcsFileRestoreRunnable reads: RcsMessage.edb holds
 * the message database and the file-transfer thumbnails, RcsFtFiles.edb the original files. Both
 * are handed to mFileShareHelper; mDstPath is only a staging folder, wiped before and after.
 */
class RcsFileBackupRunnable extends BackupRunnable {

    RcsFileBackupRunnable(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected String getResponseAction() {
        return "com.samsung.android.intent.action.RESPONSE_BACKUP_MESSAGE";
    }

    @Override
    public String getLogTagName() {
        return "RcsFileBackup";
    }

    @Override
    public void run() {
        BnRLogger.printBnRFileLogger("file_parsing", "RCS", BnRLogger.LoggerMsg.getBackupStart());
        // 3: no destination, 4: storage permission denied, 1: exception, 0: success
        int errorReason;
        long backupSize = 0;

        if (TextUtils.isEmpty(mDstPath)) {
            errorReason = 3;
        } else if (BnRUtils.isExternalStoragePermissionsDenied(mContext)) {
            errorReason = 4;
        } else {
            BnRUtils.delete(mDstPath);
            String msgDir = mDstPath + File.separator + "RcsMessage";
            String ftDir = mDstPath + File.separator + "RcsFtFiles";
            try {
                String dbPath = msgDir + File.separator + "mmssms.db";
                BnRUtils.checkOrCreateDirectory(msgDir, false);
                int errno = SemSQLiteDatabase.semBackupDatabaseFile(mContext
                        .createDeviceProtectedStorageContext().getDatabasePath("mmssms.db").getPath(),
                        dbPath);
                if (errno != 0) {
                    throw new Exception("semBackupDatabaseFile fail error code : " + errno);
                }
                BnRUtils.removeUnwantedMessages(dbPath);

                // Originals to RcsFtFiles/app_parts, thumbnails to RcsMessage/app_ft_files
                String originalsDir = ftDir + File.separator + "app_parts";
                String thumbnailsDir = msgDir + File.separator + "app_ft_files";
                HashSet<BnRUtils.RcsFtFileInfo> ftSet = BnRUtils.getFtFileInfoSet(mContext,
                        mBnrFromTo.from * 1000L, mBnrFromTo.to * 1000L, ftDir);
                BnRUtils.checkOrCreateDirectory(originalsDir, true);
                BnRUtils.checkOrCreateDirectory(thumbnailsDir, true);
                ftSet.forEach(ftFileInfo -> {
                    ftFileInfo.copyTo(originalsDir);
                    ftFileInfo.copyThumbnailTo(thumbnailsDir);
                });

                CryptoHelper ch = new CryptoHelper();
                ch.initCrypto(mSessionKey, mSecurityLevel);
                for (String dir : new String[] {msgDir, ftDir}) {
                    ZipUtil.toZip(dir, dir + ".zip");
                    ch.encrypt(dir + ".zip", dir + ".edb");
                    File edb = new File(dir + ".edb");
                    backupSize += edb.length();
                    mFileShareHelper.moveFileToDirUris(edb);
                }
                errorReason = 0;
            } catch (Exception e) {
                Log.e(mLogTag, "backup() : " + e.getMessage());
                errorReason = 1;
            } finally {
                BnRUtils.delete(mDstPath);
            }
        }
        response(errorReason == 0 ? 0 : 1, errorReason, (int) backupSize);
        BnRLogger.printBnRFileLogger("file_parsing", "RCS", BnRLogger.LoggerMsg.getBackupFinished());
    }
}
