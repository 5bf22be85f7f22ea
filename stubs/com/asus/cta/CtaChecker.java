/*
 * Stand-in for another maker's CTA consent checker (a framework dialog that asks the user before an app
 * reads or writes messages), which no registry serves. This host has no such dialog: a package has
 * consent when it already holds READ_SMS.
 */
package com.asus.cta;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class CtaChecker {
    private final Context mContext;

    public CtaChecker(Context context) {
        mContext = context;
    }

    public void setCheckWindowType(int type) {
    }

    public boolean checkPermission(int tag, String packageName) {
        return packageName != null && mContext.getPackageManager().checkPermission(
                Manifest.permission.READ_SMS, packageName) == PackageManager.PERMISSION_GRANTED;
    }
}
