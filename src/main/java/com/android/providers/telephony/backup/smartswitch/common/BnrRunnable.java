/*
 * Common base for backup and restore work run on an executor. The constructor reads the request
 * intent once into final fields: the file share helper, message period, destination path, session
 * key, source, security level and export session time. response() later broadcasts the outcome.
 * That broadcast echoes the request's source and session time and is limited to the package mapped
 * from the source, so subclasses supply only a log tag name and a response action.
 */
package com.android.providers.telephony.backup.smartswitch.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.telephony.backup.common.BnrFromTo;
import com.android.providers.telephony.backup.smartswitch.FileShareHelperWrapper;
import com.android.providers.telephony.backup.utils.BnRFileUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BnrRunnable implements Runnable {
    protected final Context mContext;

    /**
     * getLogTagName() runs during base-class field initialization, before any subclass field is
     * assigned, so only a value that does not depend on subclass fields comes out right.
     */
    protected final String mLogTag = "TP/" + getLogTagName();

    protected final FileShareHelperWrapper mFileShareHelper;
    protected final BnrFromTo mBnrFromTo;
    protected final String mDstPath;
    protected final String mSessionKey;
    protected final String mSource;
    protected final int mSecurityLevel;
    protected final String mExportSessionTime;

    public BnrRunnable(Context context, Intent intent) {
        mContext = context;
        // The helper must be built before getSavePath below, which reads its path URIs; it
        // receives the mLogTag already set by the field initializer.
        mFileShareHelper = new FileShareHelperWrapper(context, intent, mLogTag);

        mBnrFromTo = getBnRPeriod(intent);
        mDstPath = getSavePath(intent);
        mSessionKey = intent.getStringExtra("SESSION_KEY");
        mSource = intent.getStringExtra("SOURCE");
        mSecurityLevel = intent.getIntExtra("SECURITY_LEVEL", 0);
        mExportSessionTime =
                intent.getStringExtra("EXPORT_SESSION_TIME");
    }

    private String getSavePath(Intent intent) {
        List<Uri> pathUris = mFileShareHelper.getPathUris();
        return BnRFileUtil.getBnrFilePath(mContext, pathUris, intent.getStringExtra("SAVE_PATH"),
                intent.getAction());
    }

    /**
     * MSG_PERIOD is read as a string list whose first two entries parse as longs for from and to;
     * for example ["1000","2000"] gives from 1000 and to 2000. A missing list, fewer than two
     * entries or a non-numeric entry all fall back to a default-constructed BnrFromTo.
     */
    private BnrFromTo getBnRPeriod(Intent intent) {
        try {
            ArrayList<String> msgPeriod = intent.getStringArrayListExtra("MSG_PERIOD");
            if (msgPeriod != null) {
                BnrFromTo period = new BnrFromTo(
                        Long.parseLong(msgPeriod.get(0)),
                        Long.parseLong(msgPeriod.get(1)));
                Log.d(mLogTag, "restoreFrom : " + period.from + " restoreTo : " + period.to);
                return period;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(mLogTag, "Rcs Backup / Restore occur exception :" + e.getMessage());
        }
        return new BnrFromTo();
    }

    public abstract String getLogTagName();

    protected abstract String getResponseAction();

    /**
     * A null or empty action from getResponseAction() makes this a no-op; otherwise result, error
     * code and size go out as RESULT, ERR_CODE and REQ_SIZE.
     */
    public void response(int result, int describe, int requestSize) {
        Log.d(mLogTag, "response() - result = " + result + ", errCode = " + describe +
                ", size = " + requestSize);
        String action = getResponseAction();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        Intent intent = new Intent(action);
        intent.putExtra("RESULT", result);
        intent.putExtra("ERR_CODE", describe);
        intent.putExtra("REQ_SIZE", requestSize);
        intent.putExtra("SOURCE", mSource);
        intent.putExtra("EXPORT_SESSION_TIME",
                mExportSessionTime);

        String pkgNameFromSrc = getPkgNameFromSrc();
        // With an unmapped source no package is set, so any receiver holding the permission gets
        // the broadcast.
        if (!TextUtils.isEmpty(pkgNameFromSrc)) {
            intent.setPackage(pkgNameFromSrc);
        }
        mContext.sendBroadcast(intent, "com.wssnps.permission.COM_WSSNPS");
    }

    /**
     * Maps the SOURCE extra to a receiver package; only the two literal source names match,
     * compared case-sensitively, and anything else, including null, yields null.
     */
    protected final String getPkgNameFromSrc() {
        if ("Kies".equals(mSource)) {
            return "com.wssnps";
        } else if ("SmartSwitch".equals(mSource)) {
            return "com.sec.android.easyMover";
        }
        return null;
    }
}
