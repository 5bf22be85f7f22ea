/*
 * Declares the permission string constant used for writing telephony data.
 */
package com.android.providers.telephony;

public final class Manifest {
    public static final class permission {
        public static final String WRITE_TELEPHONY="android.zte.permission.WRITE_TELEPHONY";
    }
}
