/*
 * Holds one network profile: name, numeric, code type, subset code, SP code, SP name and ICCID.
 * The single constructor stores each argument as given.
 */
package com.android.providers.telephony.apn;

public class NetworkProfile {
    String nwkname;
    String numeric;
    String codetype;
    String subsetcode;
    String spcode;
    String spname;
    String iccid;

    NetworkProfile(String nwkname,String numeric,String codetype, String subsetcode, String spcode, String spname, String iccid){
        this.nwkname = nwkname;
        this.numeric = numeric;
        this.codetype = codetype;
        this.subsetcode = subsetcode;
        this.spcode = spcode;
        this.spname = spname;
        this.iccid = iccid;
    }
}
