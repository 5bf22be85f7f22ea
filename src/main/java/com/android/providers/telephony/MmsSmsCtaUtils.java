/*
 * Decides whether a calling uid may read or write SMS and MMS content, and which uids count as the
 * messaging apps. The two public enforce methods only choose the read or write flag and pass it to
 * enforceCTAMmsSmsPermission. That method resolves the uid to a package name, maps the uri
 * authority to a numeric checker tag, and returns the verdict from CtaChecker. isMmsUid and
 * isCNSku are separate checks that read the package manager and a system property, and the methods
 * share no state.
 */
package com.android.providers.telephony;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.asus.cta.CtaChecker;

public class MmsSmsCtaUtils {
    
    private static final String TAG = "MmsSmsCtaUtils";
    
    public static synchronized boolean enforceCTAQueryMmsSmsPermission(Context mContext,int uid,Uri uri) {
        return enforceCTAMmsSmsPermission(mContext, false, uid, uri);
    }
    
    public static synchronized boolean enforceCTAWriteMmsSmsPermission(Context mContext,int uid,Uri uri) {
        return enforceCTAMmsSmsPermission(mContext, true, uid, uri);
    }
    
    private static synchronized boolean enforceCTAMmsSmsPermission(Context mContext,boolean write, int uid,Uri uri) {
       // The uid's shared name is only a fallback; when the package manager lists packages for the
       // uid, the first one listed is the package that gets checked.
       String packageName = mContext.getPackageManager().getNameForUid(uid);
       String[] packages = mContext.getPackageManager().getPackagesForUid(uid);
       if (packages != null) {
            packageName = packages[0];
       }
       Log.d(TAG, "enforceCTAMmsSmsPermission cta checker write="+write+", uid="+uid+", uri="+uri+", packageName=" + packageName);

       boolean ret = false;
       int ctaCheckerTag = -1;
       // A null uri returns false without consulting the checker.
       if (uri == null) {
          Log.w(TAG, "enforceCTAMmsSmsPermission uri was null");
       } else {
           String uriAuthory = uri.getAuthority();
           if ("sms".equals(uriAuthory)) {
               if (write) {
                   ctaCheckerTag = 20;
               } else {
                   ctaCheckerTag = 6;
               }
            } else if ("mms".equals(uriAuthory)) {
                if (write) {
                   ctaCheckerTag = 19;
               } else {
                   ctaCheckerTag = 5;
               }
            } else if ("mms-sms".equals(uriAuthory)) {
                if (write) {
                   ctaCheckerTag = 19;
               } else {
                   ctaCheckerTag = 5;
               }
            }
            // Any other authority leaves the tag at -1, so the call is denied without creating a
            // checker.
            if (ctaCheckerTag != -1) {
               CtaChecker ctaChecker  = new CtaChecker(mContext);
               ctaChecker.setCheckWindowType(2003);
               ret = ctaChecker.checkPermission(ctaCheckerTag, packageName);
               Log.d(TAG, "enforceCTAMmsSmsPermission cta checker result="+ret);
            } else {
               Log.w(TAG, "enforceCTAMmsSmsPermission error ctaCheckerTag="+ctaCheckerTag);
               ret = false;
            }
       }
       return ret;
}

/**
 * Compares the uid with the uids of four fixed packages, each looked up in the caller's own user;
 * a package that is not installed leaves its value at -1.
 */
public static boolean isMmsUid(Context mContext, int uid){
       int mmsUid = -1;
       try {
           mmsUid = mContext.getPackageManager().getPackageUid("com.android.mms",
                   UserHandle.getUserId(uid));
        } catch (PackageManager.NameNotFoundException e) {
        }
       int AMAXmmsUid = -1;
        try {
            AMAXmmsUid = mContext.getPackageManager().getPackageUid("com.asus.message",
                    UserHandle.getUserId(uid));
        } catch (PackageManager.NameNotFoundException e) {
        }
        int AMAXcontactsUid = -1;
        try {
            AMAXcontactsUid = mContext.getPackageManager().getPackageUid("com.asus.contacts",
                    UserHandle.getUserId(uid));
        } catch (PackageManager.NameNotFoundException e) {
        }

        int AMAXblocklistUid = -1;
        try {
            AMAXblocklistUid = mContext.getPackageManager().getPackageUid("com.app.asus.blocklist",
                    UserHandle.getUserId(uid));
        } catch (PackageManager.NameNotFoundException e) {
        }
       return (mmsUid == uid) || (AMAXmmsUid == uid) || (AMAXcontactsUid == uid) || (AMAXblocklistUid == uid);
   }

/**
 * True only when the SKU property equals CN, ignoring case; an unset or empty property gives
 * false.
 */
public static boolean isCNSku() {
       String sku = SystemProperties.get("ro.build.asus.sku");
       boolean result = false;
        if (!TextUtils.isEmpty(sku)) {
            result = "CN".equalsIgnoreCase(sku);
        }
       return result;
    }
}
