/*
 * Holds one APN entry as mutable fields that package code fills and reads. Defaults give IP for
 * both protocols, carrier enabled, visible and editable, skip_464xlat -1, and 0 for the other
 * numeric fields. Only this package can construct it.
 */
package com.android.providers.telephony.apn;

public class ApnInfo {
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
    String modem_cognitive = "";
    int mtu;
    int edited = 0;
    int authtype;
    int profile_id;
    int user_visible = 1;
    int user_editable = 1;
    String nwkname = "";
    int skip_464xlat = -1;
    public String name = "";
    String numeric = "";
    public String mcc = "";
    String mnc = "";
    public String apn = "";

    ApnInfo() {}
}
