/*
 * When the user picks a network name in the selection popup, sets the SIM profile for that name on
 * the given slot, then broadcasts completion.
 */
package com.android.providers.telephony.apn;

import android.os.Message;

import com.android.providers.telephony.TelephonyProvider;
import com.android.providers.telephony.apn.util.SimUtil;

/**
 * When network name selected from nwk select popup, this event is called
 */

public class EventNwkNameSelectDone extends EventType {

    @Override
    void process(Message msg) {
        ApnBroadcastReceiver.log("EVENT_NWKNAME_SELECT_DONE");

        // arg1 carries the selected index and arg2 the slot; the name itself comes from the
        // message bundle.
        int selectedIndex = msg.arg1;
        int slotId = msg.arg2;

        //initialize parameters
        preprocess(msg);

        String selectedNwkname = msg.getData().getString("selectedNwkname");

        ApnBroadcastReceiver.log("selected Index : " + selectedIndex + ", selectedNwkname: " + selectedNwkname + ", slotId:" + slotId);

        // An index of -1 or an empty name ends the event without setProfile and without the
        // completion broadcast.
        if(selectedIndex == -1 || "".equals(selectedNwkname)) {
            ApnBroadcastReceiver.log("Network name wasn't selected, skip setProfile process");
            return;
        }

        // The slot's current subscription id is stored, and the numeric is read from the SIM,
        // before setProfile runs.
        mSubIds[slotId] = SimUtil.getSubId(slotId);
        String numeric = TelephonyProvider.getSimNumeric(slotId);
        setProfile(selectedNwkname, numeric, slotId);

        /*
         * after process done, send broadcasting to CscReceiver
         */
        sendCompleteIntent();

   }
}
