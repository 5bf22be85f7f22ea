/*
 * Stand-in for the platform's aconfig flag storage reader, absent from android-all 15.
 * Flag <index> of a package is the boolean system property "<package>.<index>".
 */
package android.os.flagging;

import android.os.SystemProperties;

public class PlatformAconfigPackageInternal {
    private final String mPackage;

    private PlatformAconfigPackageInternal(String packageName) {
        mPackage = packageName;
    }

    public static PlatformAconfigPackageInternal load(String packageName, long fingerprint) {
        return new PlatformAconfigPackageInternal(packageName);
    }

    public boolean getBooleanFlagValue(int index) {
        return SystemProperties.getBoolean(mPackage + "." + index, false);
    }
}
