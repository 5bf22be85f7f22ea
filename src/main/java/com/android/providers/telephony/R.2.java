package com.android.providers.telephony;

public final class R {
    public static final class attr {
    }
    public static final class mipmap {
        public static final int ic_launcher_phone=0x7f020000;
    }
    public static final class string {
        public static final int app_label=0x7f030001;
        public static final int config_preferred_apn=0x7f030000;
    }
}
