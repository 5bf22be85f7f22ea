/*
 * Stand-in for the MIUI SDK's cloud manager, which no registry serves: only the user agent
 * that the anti-spam push sends.
 */
package miui.net;

import android.os.Build;

public class CloudManager {
    public static String getUserAgent() {
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    }
}
