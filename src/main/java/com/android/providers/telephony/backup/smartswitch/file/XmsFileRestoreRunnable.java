/*
 * Runs one file-based message restore requested by an intent. It checks storage permission and the
 * destination folder, moves the shared files into that folder and decrypts the MMS, SMS and
 * thread-category backups. It then restores them and answers with a result, a reason and the total
 * encrypted size. Both message types are prepared before either is restored, MMS goes before SMS,
 * and category data comes last. One XmsFileRestoreProgress, shared across the passes, turns
 * restored keys into progress broadcasts from 0 to 100.
 */
package com.android.providers.telephony.backup.smartswitch.file;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.android.providers.telephony.backup.common.CryptoHelper;
import com.android.providers.telephony.backup.scloud.BnrClientCommonInterface;
import com.android.providers.telephony.backup.scloud.MmsBNRClient;
import com.android.providers.telephony.backup.scloud.SmsBNRClient;
import com.android.providers.telephony.backup.smartswitch.CategoriesBnR;
import com.android.providers.telephony.backup.smartswitch.common.RestoreRunnable;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.samsung.android.scloud.oem.lib.backup.record.RecordReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class XmsFileRestoreRunnable extends RestoreRunnable {
    private final int mMmsCount;
    private final int mSmsCount;
    private final int mTotalCount;

    public XmsFileRestoreRunnable(Context ctx, Intent intent) {
        super(ctx, intent);
        // A missing TOTAL_COUNT yields -1, which makes the progress tracker count SMS and MMS
        // separately.
        this.mTotalCount = intent.getIntExtra("TOTAL_COUNT", -1);
        this.mSmsCount = intent.getIntExtra("SMS_COUNT", 0);
        this.mMmsCount = intent.getIntExtra("MMS_COUNT", 0);
    }

    public void run() {
        String dstPath;
        // 0 on success, 1 on failure
        int result = 1;
        int reason = 0;
        int size = 0;
        if (BnRUtils.isExternalStoragePermissionsDenied(this.mContext)) {
            response(1, 4, 0);
            Log.d(this.mLogTag, "restore fail, permissionDenied");
            return;
        }
        if (TextUtils.isEmpty(this.mDstPath)) {
            response(1, 3, 0);
            Log.d(this.mLogTag, "restore fail, mDstPath is empty");
            return;
        }
        // Ensures a trailing slash so file names can be appended directly; for example, /data/x
        // becomes /data/x/.
        if (this.mDstPath.endsWith("/")) {
            dstPath = this.mDstPath;
        } else {
            dstPath = this.mDstPath + "/";
        }
        List<Long> fileSizeList = new ArrayList();
        // Zero means success; any other value is sent on as the reason, with result 1.
        reason = startFileRestore(dstPath, fileSizeList);
        if (reason == 0) {
            result = 0;
        }
        // Sums the sizes of every encrypted file that was found, whether or not it decrypted,
        // narrowing each size to int.
        for (Long fileSize : fileSizeList) {
            size += (int) fileSize.longValue();
        }
        // Cleanup happens before the response and only on this path; the early returns above leave
        // mDstPath untouched.
        cleanUpRestoreResource();
        response(result, reason, size);
        BnRUtils.restoreFinish(this.mContext, "file_parsing", "com.sec.android.easyMover");
        Log.d(this.mLogTag, "onHandleIntent(): stopSelf");
    }

    protected void cleanUpRestoreResource() {
        BnRUtils.delete(this.mDstPath);
    }

    /**
     * Returns 3 when the files cannot be moved or none of the three backups decrypts, 1 when any
     * prepare, restore or category step fails, and 0 otherwise.
     */
    private int startFileRestore(String path, List<Long> fileSizeList) {
        Log.d(this.mLogTag, "startFileRestore(): source=" + this.mSource + ", smsCount=" + this.mSmsCount + ", mmsCount=" + this.mMmsCount);
        XmsFileRestoreProgress xmsFileRestoreProgress = new XmsFileRestoreProgress(this.mContext, getPkgNameFromSrc(), this.mSmsCount, this.mMmsCount, this.mTotalCount);
        // The 0 and 100 broadcasts are sent only when messages are expected, matching the
        // tracker's own guard.
        if (xmsFileRestoreProgress.mMessageCount > 0) {
            xmsFileRestoreProgress.sendProgressIntent(0);
        }
        try {
            this.mFileShareHelper.moveUrisToDir(new File(path));
        } catch (Exception e) {
            Log.e(this.mLogTag, "file move fail : " + e.toString());
            return 3;
        }
        MmsBNRClient mmsClient = new MmsBNRClient();
        String fileName = path + "mms_restore.bk";
        String decryptFileName = path + "mms_restore.json";
        boolean isSuccess = decryptRestoreFile(mmsClient.getSourceKey(), fileName, decryptFileName, fileSizeList);
        SmsBNRClient smsClient = new SmsBNRClient();
        String asFileName = path + "sms_restore.bk";
        String asDecryptFileName = path + "sms_restore.json";
        boolean asIsSuccess = decryptRestoreFile(smsClient.getSourceKey(), asFileName, asDecryptFileName, fileSizeList);
        String toFileName = path + "threads_info_restore.bk";
        String toDecryptFileName = path + "threads_info_restore.json";
        boolean toIsSuccess = decryptRestoreFile("Category", toFileName, toDecryptFileName, fileSizeList);
        // One decryptable file is enough to continue; missing or failed files are skipped below.
        if (!isSuccess && !asIsSuccess && !toIsSuccess) {
            Log.d(this.mLogTag, "startFileRestore(): sms/mms/category files to restore invalid or not exists");
            return 3;
        }
        int preparedResult = 0;
        int asPreparedResult = 0;
        // Both prepares run before either restore starts; a file that decrypted to empty output is
        // neither prepared nor restored.
        if (isValidFile(isSuccess, decryptFileName)) {
            preparedResult = prepareRestore(mmsClient, path);
        }
        if (isValidFile(asIsSuccess, asDecryptFileName)) {
            asPreparedResult = prepareRestore(smsClient, path);
        }
        if (isValidFile(isSuccess, decryptFileName)) {
            // mStep tells the tracker which counter each restored key belongs to.
            xmsFileRestoreProgress.mStep = 0;
            boolean prepareSucceed = preparedResult == 0;
            // startRestore still runs after a failed prepare, so the client is told of the
            // failure; the prepare failure then stays as the result instead of being overwritten.
            int mmsResult = startRestore(mmsClient, prepareSucceed, decryptFileName, xmsFileRestoreProgress);
            if (prepareSucceed) {
                preparedResult = mmsResult;
            }
        }
        if (isValidFile(asIsSuccess, asDecryptFileName)) {
            xmsFileRestoreProgress.mStep = 1;
            boolean prepareSucceed = asPreparedResult == 0;
            int smsResult = startRestore(smsClient, prepareSucceed, asDecryptFileName, xmsFileRestoreProgress);
            if (prepareSucceed) {
                asPreparedResult = smsResult;
            }
        }
        // A category file that is absent or failed to decrypt counts as success here.
        int toResult = toIsSuccess ? CategoriesBnR.restoreCategoriesByFile(this.mContext, toDecryptFileName).restoreResult : 0;
        if (xmsFileRestoreProgress.mMessageCount > 0) {
            xmsFileRestoreProgress.sendProgressIntent(100);
        }
        if (preparedResult == 0 && asPreparedResult == 0 && toResult == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns false for a missing file or a decryption error; the encrypted size is recorded as
     * soon as the file exists, before decrypting.
     */
    private boolean decryptRestoreFile(String name, String fileName, String decryptFileName, List<Long> fileSizeList) {
        Log.v(this.mLogTag, "decryptRestoreFile(): encryptedFilePath=" + fileName);
        Log.v(this.mLogTag, "decryptRestoreFile(): decryptedFilePath=" + decryptFileName);
        File decryptRestoreFile = new File(fileName);
        if (!decryptRestoreFile.exists()) {
            Log.d(this.mLogTag, "decryptRestoreFile(): " + name + " encrypted file not found");
            return false;
        }
        fileSizeList.add(Long.valueOf(decryptRestoreFile.length()));
        Log.d(this.mLogTag, "decryptRestoreFile(): " + name + " decrypt start");
        try {
            CryptoHelper crypto = new CryptoHelper();
            // Each file gets its own CryptoHelper, initialised with the session key and security
            // level from the request.
            crypto.initCrypto(this.mSessionKey, this.mSecurityLevel);
            crypto.decrypt(fileName, decryptFileName);
            Log.d(this.mLogTag, "decryptRestoreFile(): " + name + " decrypt success");
            return true;
        } catch (Exception e) {
            Log.e(this.mLogTag, "decryptRestoreFile(): " + name + " decrypt failed!", e);
            return false;
        }
    }

    private int prepareRestore(BnrClientCommonInterface client, String savePath) {
        Log.d(this.mLogTag, "prepareRestore(): " + client.getSourceKey() + " restore prepare");
        Bundle param = new Bundle();
        param.putString("savePath", savePath);
        // The caller package is set only for the Kies and SmartSwitch sources; other sources leave
        // it out.
        if ("Kies".equals(this.mSource)) {
            param.putString("callerPkg", "com.wssnps");
        } else if ("SmartSwitch".equals(this.mSource)) {
            param.putString("callerPkg", "com.sec.android.easyMover");
        }
        // The period is passed only when from is nonzero and to differs from that constant;
        // otherwise no msgPeriod is sent.
        if (!(this.mBnrFromTo.from == 0 || this.mBnrFromTo.to == 9223372036854775L)) {
            Log.d(this.mLogTag, "prepareRestore(): Period from " + this.mBnrFromTo.from + " to " + this.mBnrFromTo.to);
            param.putLongArray("msgPeriod", new long[]{this.mBnrFromTo.from, this.mBnrFromTo.to});
        }
        if (client.isRestorePrepare(this.mContext, param)) {
            Log.d(this.mLogTag, "prepareRestore(): Prepare " + client.getSourceKey() + " success");
            return 0;
        }
        Log.d(this.mLogTag, "prepareRestore(): Prepare " + client.getSourceKey() + " failed");
        return 1;
    }

    /**
     * Requires both a successful decryption and a non-empty decrypted file, so an empty backup is
     * skipped rather than restored.
     */
    private boolean isValidFile(boolean isSuccess, String fileName) {
        return isSuccess && new File(fileName).length() > 0;
    }

    private int startRestore(BnrClientCommonInterface client, boolean prepareSuccess, String fileName, XmsFileRestoreProgress progress) {
        boolean restoreSuccess = false;
        Log.d(this.mLogTag, "startRestore(): prepareSucceed=" + prepareSuccess);
        // Starts a new key list, so the completion or failure call reports only keys inserted by
        // this client.
        progress.clearIdList();
        if (prepareSuccess) {
            Log.d(this.mLogTag, "startRestore(): " + client.getSourceKey() + " restore start");
            try {
                restoreSuccess = startRestoreWithJson(this.mContext, client, fileName, progress);
            } catch (Exception e) {
                Log.e(this.mLogTag, "startRestore(): Unknown exception", e);
            }
            Log.d(this.mLogTag, "startRestore(): " + client.getSourceKey() + " restore complete");
        }
        // Exactly one of restoreCompleted or restoreFailed is called, with the keys inserted so
        // far, even when the restore threw or never started.
        if (restoreSuccess) {
            client.restoreCompleted(this.mContext, progress.mInsertedIdList, progress);
        } else {
            client.restoreFailed(this.mContext, progress.mInsertedIdList, progress);
        }
        if (!restoreSuccess) {
            return 1;
        }
        return 0;
    }

    /**
     * try-with-resources closes the reader chain after restoreRecord returns, and the single
     * reader is wrapped in a list because RecordReader takes a list. Each key the client reports
     * through mRecordClientHelper reaches the tracker's callback. Only IOException is handled
     * here; other exceptions go up to startRestore.
     */
    private boolean startRestoreWithJson(Context ctx, BnrClientCommonInterface client, String fileName, XmsFileRestoreProgress progress) {
        try (FileInputStream fis = new FileInputStream(new File(fileName));
             InputStreamReader isr = new InputStreamReader(fis);
             JsonReader reader = new JsonReader(isr)) {
            List<JsonReader> readers = new ArrayList();
            readers.add(reader);
            return client.restoreRecord(ctx, new RecordReader(readers, client.getSourceKey()), 0, progress.mRecordClientHelper);
        } catch (IOException e) {
            Log.d(this.mLogTag, "startRestoreWithJson()", e);
            return false;
        }
    }

    public String getLogTagName() {
        return "XmsFileRestore";
    }

    protected String getResponseAction() {
        return "com.samsung.android.intent.action.RESPONSE_RESTORE_MESSAGE_FILE";
    }
}
