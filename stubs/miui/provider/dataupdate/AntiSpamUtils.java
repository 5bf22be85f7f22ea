/*
 * Stand-in for the MIUI SDK's anti-spam helpers, which no registry serves.
 */
package miui.provider.dataupdate;

import android.content.Context;
import android.telephony.TelephonyManager;

public class AntiSpamUtils {
    /** The server's provider codes are the ones the firewall tables keep. */
    public static int convertProvider(int provider) {
        return provider;
    }

    /** The device's IMEI, or null where it can't be read. */
    public static String getImei(Context context) {
        try {
            return context.getSystemService(TelephonyManager.class).getImei();
        } catch (SecurityException | UnsupportedOperationException e) {
            return null;
        }
    }
}
