package com.android.providers.telephony.backup.smartswitch.file;

import android.content.Context;
import android.content.Intent;

import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.smartswitch.dbreplace.DbReplaceBackupRunnable;
import com.android.providers.telephony.backup.utils.BnRUtils;

import java.util.HashSet;

/**
 * Backs up chats and file transfers as DbReplaceBackupRunnable does, in the form
 * RcsFileRestoreRunnable reads: RcsMessage.edb holds the message database and the file-transfer
 * thumbnails, RcsFtFiles.edb the original files. No MMS parts are taken.
 */
class RcsFileBackupRunnable extends DbReplaceBackupRunnable {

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
    protected String getMessageDirName() {
        return "RcsMessage";
    }

    @Override
    protected String getDatabaseDir(String msgDir) {
        return msgDir;
    }

    @Override
    protected HashSet<BnRUtils.MmsFileInfo> getMmsFileInfoSet() {
        return new HashSet<>();
    }

    @Override
    protected void printBnRFileLogger(String contents) {
        BnRLogger.printBnRFileLogger("file_parsing", "RCS", contents);
    }
}
