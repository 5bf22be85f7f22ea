/*
 * Stand-in for the MIUI SDK's anti-spam contract, which no registry serves: the URIs of the
 * tables of the "firewall" provider (served here by miui.provider.FirewallProvider).
 */
package miui.provider.dataupdate;

import android.net.Uri;

public final class AntiSpam {
    public static final String AUTHORITY = "firewall";

    /** Spam categories; an item URI ends with the _id. */
    public static final class Category {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/category");
    }

    /** Numbers that the cloud marks as spam; an item URI ends with the number. */
    public static final class CloudAntiSpam {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cloudantispam");
    }

    /** Numbers that the user marked; an item URI ends with the number. */
    public static final class MarkedNumber {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/markednumber");
    }
}
