/*
 * Holds one entry's mccmnc, network name, sales code and LCD on/off values; the constructor sets
 * every field to an empty string.
 */
package com.android.providers.telephony.apn;

public class FdInfo{
    FdInfo(){
        lcdOn = "";
        lcdOff = "";
        lcdOn_Rel8 = "";
        lcdOff_Rel8 = "";
        salesCode = "";
        mccmnc = "";
        nwkName = "";
    }

    String mccmnc;
    String nwkName;
    String lcdOn;
    String lcdOff;
    String lcdOn_Rel8;
    String lcdOff_Rel8;
    String salesCode;
}
