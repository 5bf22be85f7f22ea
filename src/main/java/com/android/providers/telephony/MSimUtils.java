/*
 * Reads and deletes SMS messages stored on the ICC through the SmsManager chosen for a given int,
 * and pulls the user data header and recipient address out of an SmsMessage's wrapped platform
 * message. The methods share no state beyond the log tag and debug flag, and need no call order.
 */
package com.android.providers.telephony;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.internal.telephony.SmsHeader;
import com.android.internal.telephony.SmsMessageBase;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MSimUtils {
    private static final String TAG = "MSimUtils";
    /**
     * Because this is constant true, every method logs each call at debug level.
     */
    private static final boolean DBG = true;

    static ArrayList<SmsMessage> getAllMessagesFromIcc(int subscription) {
        if (DBG) Log.d(TAG, "getAllMessagesFromIcc slotId = " + subscription);
        // The int argument passes through SubscriptionManager.getSubscriptionId before the manager
        // is chosen; the logs call it a slot id.
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(
                SubscriptionManager.getSubscriptionId(subscription));
        ArrayList<SmsMessage> allMessages =
                smsManager.getAllMessagesFromIcc();
        return allMessages;
    }

    static boolean deleteMessageFromIcc(int index, int subscription) {
        if (DBG) {
            Log.d(TAG, "deleteMessageFromIcc slotId = " + subscription + " and msgIndex = " + index);
        }
        boolean isDeleted = SmsManager.getSmsManagerForSubscriptionId(
                SubscriptionManager.getSubscriptionId(subscription)).deleteMessageFromIcc(index);
        return isDeleted;
    }

    static SmsHeader getSmsUserDataHeader(SmsMessage sms) {
        if (DBG) Log.d(TAG, "getSmsUserDataHeader");
        return sms.mWrappedSmsMessage.getUserDataHeader();
    }

    static String getRecipientAddress(SmsMessage sms) {
        if (DBG) Log.d(TAG, "getRecipientAddress");
        // Stays empty whenever the reflective lookup or call below fails.
        String recipientAddress = "";
        if (sms.mWrappedSmsMessage instanceof com.android.internal.telephony.gsm.SmsMessage) {
            recipientAddress = ((com.android.internal.telephony.gsm.SmsMessage)
                    sms.mWrappedSmsMessage).getRecipientAddress();
        } else {
            // Non-GSM messages: call the base class method reflectively
            Method method;
            try {
                // The lookup is on SmsMessageBase, but Method.invoke dispatches virtually, so the
                // wrapped object's own override runs.
                method = SmsMessageBase.class.getDeclaredMethod("getRecipientAddress");
                Log.d(TAG, "convertIccToSms: getRecipientAddress is abstract");
                try {
                    recipientAddress = (String) method.invoke(sms.mWrappedSmsMessage);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't invoke this method", e);
                }
            } catch (NoSuchMethodException e) {
                // On this path the empty address from above is returned.
                e.printStackTrace();
            }

        }
        return recipientAddress;
    }

}
