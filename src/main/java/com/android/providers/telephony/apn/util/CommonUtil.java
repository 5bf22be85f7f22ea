package com.android.providers.telephony.apn.util;

/**
 * Every helper here concatenates without validating its inputs, so a negative slot or a null str
 * is built into the key as is.
 */
public class CommonUtil {
    //simslot(Sim1~x)'_'(-intSimSlotCount) example: a_1, a_2
    public static String appendSimslotStringWith_(String str, int simSlot) {
        return str + "_" + simSlot;
    }
    //simslot(Sim1~x)(-intSimSlotCount) example: a1, a2
    public static String appendSimslotStringWithout_(String str, int simSlot) {
        return str + "" + simSlot;
    }

    //simslot(except Sim1)'_'(Sim2~x) example: a, a_2
    public static String appendSimslotStringExceptSim1With_(String str, int simSlot) {
        // Slot 0 (and any negative slot) keeps the bare name, so single-SIM keys carry no suffix;
        // slot 1 gives "a_1".
        if (simSlot > 0) {
            return str + "_" + simSlot;
        }
        return str;
    }
    //simslot(except Sim1)_(Sim2~x) example: a, a2
    public static String appendSimslotStringExceptSim1Without_(String str, int simSlot) {
        if (simSlot > 0) {
            return str + "" + simSlot;
        }
        return str;
    }
}
