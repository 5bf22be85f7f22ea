/*
 * Holds one entry keyed by cid, with the same fields and defaults as ApnInfo plus device_class and
 * cid. Here modem_cognitive is an int defaulting to 0 instead of a string. Only this package can
 * construct it.
 */
package com.android.providers.telephony.apn;

public class CidInfo {
    public String user = "";
    String server = "";
    String password = "";
    String proxy = "";
    String port = "";
    String mmsproxy = "";
    String mmsport = "";
    String mmsc = "";
    public String type = "";
    String protocol = "IP";
    String roaming_protocol = "IP";
    int carrier_enabled = 1;
    int bearer = 0;
    int bearer_bitmask = 0;
    public int sim_slot;
    int sub_id;
    String mvno_type = "";
    String mvno_match_data = "";
    int modem_cognitive;
    int mtu;
    int edited = 0;
    int authtype;
    int profile_id;
    int user_visible = 1;
    int user_editable = 1;
    String nwkname = "";
    String device_class = "";
    public int cid;
    public String name = "";
    String numeric = "";
    public String mcc = "";
    String mnc = "";
    public String apn = "";

    CidInfo() {}
}
