/*
 * Restores a delta backup from the restore directory into the live message database and reports
 * progress and the result by broadcast. run disables the document provider, sends 0%, and calls
 * restore. Whether restore returns or throws a RuntimeException, run then calls restoreFinished
 * and sends 100% before the response. restore opens the backup's mmssms.db and loads mBnrCache
 * from it and from the device. The MMS, SMS and RCS restorers and CategoriesDeltaRestore then copy
 * data in that order, and the restore directory is deleted. restoreFinished rewrites thread state
 * in the live database from what mBnrCache gathered.
 */
package com.android.providers.telephony.backup.smartswitch.delta;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.android.providers.telephony.backup.common.BnRDuplicateChecker;
import com.android.providers.telephony.backup.common.BnRLogger;
import com.android.providers.telephony.backup.smartswitch.common.CategoriesBnrResult;
import com.android.providers.telephony.backup.smartswitch.common.RestoreRunnable;
import com.android.providers.telephony.backup.utils.BnRFileUtil;
import com.android.providers.telephony.backup.utils.BnRUtils;
import com.android.providers.telephony.backup.utils.PinToTopUtil;
import com.android.providers.telephony.secutil.BnrDocumentsProviderUtil;

import java.io.File;

public class DeltaRestoreRunnable extends RestoreRunnable {
    private DeltaRestoreProgress mProgress;
    private String mBnrFilePath;
    /**
     * Running sum of the messages the three restorers report; it keeps the partial sum if restore
     * throws.
     */
    private int mTotalRestoredCount = 0;
    private CategoriesBnrResult mCategoriesBnrResult;

    public DeltaRestoreRunnable(Context context, Intent intent) {
        super(context, intent);
        mBnrFilePath = BnRFileUtil.getBnrFilePath(mContext, true);
        mProgress = new DeltaRestoreProgress(context, getPkgNameFromSrc());
    }

    @Override
    public void run() {
        BnrDocumentsProviderUtil.enableBnRDocumentProvider(mContext, false);
        mProgress.sendProgressIntent(0);

        // restore() only ever returns 0, so the response reports success unless restore throws,
        // in which case the restore directory is deleted and a failure response is sent.
        int resultValue;
        try {
            resultValue = restore();
        } catch (RuntimeException e) {
            Log.e(mLogTag, "restore failed", e);
            cleanUpRestoreResource();
            resultValue = 1;
        }
        // Runs on failure too, so threads touched by a partial restore are still updated and
        // observers notified.
        restoreFinished();
        mProgress.sendProgressIntent(100);
        response(resultValue, resultValue == 0
                ? 0 : 1, 0);
    }

    private int restore() {
        String smsDbPath = mBnrFilePath + File.separator + "mmssms.db";
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                smsDbPath, null, SQLiteDatabase.OPEN_READWRITE)) {

            // The cache is filled before the restorers are constructed, and all of them share it.
            mBnrCache.loadOldThreadInfo(db);
            mBnrCache.loadOldImThreadInfo(db);
            mBnrCache.loadSubscriberIdMap(mContext);
            mBnrCache.loadExistThreadImTableInfo(mContext);
            mBnrCache.loadRcsImSession(mContext);

            MmsDeltaRestore mmsRestore = new MmsDeltaRestore(mContext, db,
                    mBnrCache, mProgress, mBnrFilePath);
            SmsDeltaRestore smsRestore = new SmsDeltaRestore(mContext, db, mBnrCache, mProgress);
            RcsDeltaRestore rcsRestore = new RcsDeltaRestore(mContext, db, mBnrCache,
                    mProgress, mBnrFilePath);

            // The total is set before any restoreMessage call, so DeltaRestoreProgress has a
            // divisor when the first item is reported.
            mProgress.setRestoreProgressValue(smsRestore.getMessageCount(),
                    mmsRestore.getMessageCount(), rcsRestore.getMessageCount());

            mTotalRestoredCount += mmsRestore.restoreMessage();
            mTotalRestoredCount += smsRestore.restoreMessage();
            mTotalRestoredCount += rcsRestore.restoreMessage();
            mCategoriesBnrResult = new CategoriesDeltaRestore(mContext, db).restoreCategories();
        }

        // Runs after try-with-resources has closed the database, so the file is no longer open
        // when its directory is deleted.
        cleanUpRestoreResource();
        return 0;
    }

    protected void cleanUpRestoreResource() {
        BnRUtils.delete(mBnrFilePath);
    }

    private void restoreFinished() {
        Log.d(mLogTag, "restoreFinished totalRestored=" + mTotalRestoredCount);

        BnRLogger.printBnRFileLogger("bnr_delta",
                BnRLogger.LoggerMsg.getAllRestoreFinished(mTotalRestoredCount));
        BnRDuplicateChecker.clearAllItemsMap();

        // The following steps write to the device's live database, not to the backup copy used by
        // restore.
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();

        Log.i(mLogTag, "updateRestoredThreads");
        mBnrCache.updateRestoredThreads(db, null);
        Log.i(mLogTag, "updateRestoredThreads finished");

        // Thread flags are applied after updateRestoredThreads, from the classification, mute and
        // pin-to-top sets kept in mBnrCache.
        restoreThreadInfo(db);
        BnRUtils.notifyChange(mContext);
        BnRUtils.restoreFinish(mContext, "bnr_delta", "com.sec.android.easyMover");
    }

    private void restoreThreadInfo(SQLiteDatabase db) {
        BnRUtils.restoreClassificationThreads(db, mBnrCache.mClassificationThreads);
        BnRUtils.restoreIsMuteThreads(db, mBnrCache.mIsMuteThreads);
        updatePinToTopThreads(db);
    }

    private void updatePinToTopThreads(SQLiteDatabase db) {
        PinToTopUtil.updatePinToTopThreads(db, mBnrCache.mPinToTopThreads);
        if (PinToTopUtil.supportOrderedPinToTop()) {
            PinToTopUtil.updatePinToTopOrder(db, 0);
        }
    }

    @Override
    protected String getResponseAction() {
        return "com.samsung.android.intent.action.RESPONSE_INSTANT_RESTORE";
    }

    @Override
    public String getLogTagName() {
        return "DeltaRestore";
    }
}
