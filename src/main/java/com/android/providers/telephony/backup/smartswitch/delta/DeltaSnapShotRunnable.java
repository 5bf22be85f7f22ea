/*
 * Answers an instant snapshot request by writing a JSON list of shareable files and passing it to
 * mFileShareHelper.copyToPathUri. It then sends a response with 0 on success and 1 on failure. For
 * the BACKUP flow it may first copy the live message database, trimmed by removeUnwantedMessages,
 * into the backup directory, and it adds the database version. For the RESTORE flow it creates the
 * restore directory and grants a root URI for it. Attachment files under app_parts and
 * app_ft_files are listed in both flows, each with a granted document URI, which is why run
 * enables the document provider first.
 */
package com.android.providers.telephony.backup.smartswitch.delta;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SemSQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.backup.smartswitch.common.BackupRunnable;
import com.android.providers.telephony.backup.smartswitch.delta.data.FileInfo;
import com.android.providers.telephony.backup.smartswitch.delta.data.FileList;
import com.android.providers.telephony.backup.utils.BnRFileUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.secutil.BnrDocumentsProviderUtil;
import com.android.providers.telephony.secutil.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.stream.Stream;

import org.json.JSONObject;

public class DeltaSnapShotRunnable extends BackupRunnable {

    private final String mFlowType;
    private final boolean mDelete;

    public DeltaSnapShotRunnable(Context context, Intent intent) {
        super(context, intent);
        mFlowType = intent.getStringExtra("FLOW_TYPE");
        mDelete = intent.hasExtra("delete") && intent.getBooleanExtra("delete", false);
    }

    @Override
    public void run() {
        BnrDocumentsProviderUtil.enableBnRDocumentProvider(mContext, true);

        int result = sendFileListJSON();
        response(result, result == 0
                ? 0 : 1, 1);
    }

    private Uri makeDocumentUri(File file, int mode) {
        return BnrDocumentsProviderUtil.getGrantedDocumentUri(mContext, file, mode);
    }

    private int sendFileListJSON() {
        FileList fileList = new FileList();
        String bnrDBPath = BnRFileUtil.getBnrFilePath(mContext, false)
                + File.separator
                + "mmssms.db";

        // A failed database copy aborts the whole list with 1 before any attachment is added.
        if (isNeedBackupDatabase(bnrDBPath)) {
            if (backupDatabaseFile(bnrDBPath) != 0) {
                return 1;
            }
            Log.i(mLogTag, "backupDatabaseFile");
            fileList.addFileInfo(makeReadableDbFileInfo(new File(bnrDBPath)));
        }

        // add attachments file list
        Stream.of(BnRFileUtil.getBnrRootPath(mContext) + File.separator + "app_parts",
                        BnRFileUtil.getBnrRootPath(mContext) + File.separator + "app_ft_files")
                .map(File::new)
                .map(FileUtil::getAllChildrenFiles)
                .flatMap(Collection::stream)
                .filter(this::isValidFile)
                .map(this::makeReadableAttachmentFileInfo)
                .forEach(fileList::addFileInfo);

        // add version for restore
        if ("BACKUP".equalsIgnoreCase(mFlowType)) {
            fileList.setDbVersion(MmsSmsDatabaseHelper.getDatabaseVersion());
        }

        // add bnr file path
        String bnrFilePath = BnRFileUtil.getBnrFilePath(mContext, true);
        // The root URI is set only when createDirIfNotExists returns true for the restore
        // directory.
        if ("RESTORE".equalsIgnoreCase(mFlowType)
                && BnRFileUtil.createDirIfNotExists(bnrFilePath)) {
            fileList.setRootUri(makeDocumentUri(new File(bnrFilePath), 3));
        }

        File jsonFile = new File(mContext.getFilesDir(), "backuplist.json");
        JSONObject json = fileList.toJson();
        // A null JSON from FileList marks the list as invalid and fails the snapshot.
        if (json == null) {
            Log.e(mLogTag, "file list is invalid");
            return 1;
        }
        BnRFileUtil.makeFile(jsonFile.getAbsolutePath(), json.toString().getBytes());

        // A missing or empty JSON file fails. Success needs copyToPathUri to report more than 0
        // and the local file to be deleted; otherwise 1 is returned.
        if (jsonFile.exists() && jsonFile.length() > 0) {
            try {
                return mFileShareHelper.copyToPathUri(jsonFile) > 0 && jsonFile.delete()
                        ? 0 : 1;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    /**
     * The database is copied only for BACKUP, and only when the delete flag is set or no earlier
     * copy exists. When this returns false, no database entry is added to the list, even if an
     * earlier copy exists.
     */
    private boolean isNeedBackupDatabase(String bnrDBPath) {
        Log.i(mLogTag, "flowType : " + mFlowType + ", mDelete : " + mDelete);
        return "BACKUP".equalsIgnoreCase(mFlowType)
                && (mDelete || !(new File(bnrDBPath)).exists());
    }

    /**
     * Copies the database from device-protected storage to bnrDBPath. A nonzero result from
     * semBackupDatabaseFile returns 1 without trimming the copy.
     */
    private int backupDatabaseFile(String bnrDBPath) {
        String originDBPath = mContext.createDeviceProtectedStorageContext()
                .getDatabasePath("mmssms.db").getPath();

        if (SemSQLiteDatabase.semBackupDatabaseFile(originDBPath, bnrDBPath) != 0) {
            Log.e(mLogTag, "database backup failed");
            return 1;
        }

        BnRUtils.removeUnwantedMessages(bnrDBPath);
        return 0;
    }

    private FileInfo makeReadableDbFileInfo(File f) {
        return new FileInfo().load(f, "db", makeDocumentUri(f, 1));
    }

    private FileInfo makeReadableAttachmentFileInfo(File f) {
        return new FileInfo().load(f, "attachment", makeDocumentUri(f, 1));
    }

    /**
     * Null and zero-length files are left out of the list.
     */
    private boolean isValidFile(File f) {
        return f != null && f.length() > 0;
    }

    @Override
    protected String getResponseAction() {
        return "com.samsung.android.intent.action.RESPONSE_INSTANT_SNAPSHOT";
    }

    @Override
    public String getLogTagName() {
        return "DeltaSnapShot";
    }
}
