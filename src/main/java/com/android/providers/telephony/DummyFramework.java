/*
 * Groups a channel content URI with static multi-SIM helpers that report a single slot, keep
 * property names unchanged and pass property lookups on to an external multi-SIM manager class.
 */
package com.android.providers.telephony;

import android.net.Uri;
import android.provider.BaseColumns;

public class DummyFramework {

    public final static class Channels implements BaseColumns {
        /**
         * The content:// style URL for channel table
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://channels/mychannels");
    }

    public static final class MultiSimManager {

        public static int getSimSlotCount() {
            return 1;
        }

        /**
         * The slot argument is ignored, so every slot maps to the same property name.
         */
        public static String appendPropertySimSlot(String property, int simSlot) {
            return property;
        }

        public static String getTelephonyProperty(String property, int slotId, String defValue) {
            return com.samsung.android.telephony.MultiSimManager.getTelephonyProperty(property, slotId, defValue);
        }
    }
}
