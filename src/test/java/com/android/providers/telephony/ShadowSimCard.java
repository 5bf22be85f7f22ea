/*
 * Holds SIM SMS records in a static list in place of SmsManager's SIM calls. Each stored message
 * becomes one byte array, which is read back as an SmsMessage with index i+1 for list slot i.
 * Deleting a message nulls its slot.
 */
package com.android.providers.telephony;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SIM card, a device, which the host lacks: the SMS records stored on it (status,
 * SMSC, PDU), listed by their index from 1, and freed one at a time.
 */
@Implements(SmsManager.class)
public class ShadowSimCard extends ShadowSmsManager {
    /**
     * Static, so records last across SmsManager instances until the Robolectric resetter clears
     * them along with the parent shadow's state.
     */
    private static final List<byte[]> sRecords = new ArrayList<>();

    @Resetter
    public static void reset() {
        ShadowSmsManager.reset();
        sRecords.clear();
    }

    @Implementation
    protected boolean copyMessageToIcc(byte[] smsc, byte[] pdu, int status) {
        // A record is the status byte, then the SMSC (a lone zero byte when none is given), then
        // the PDU.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(status);
        record.writeBytes(smsc == null ? new byte[] {0} : smsc);
        record.writeBytes(pdu);
        return sRecords.add(record.toByteArray());
    }

    @Implementation
    protected ArrayList<SmsMessage> getAllMessagesFromIcc() {
        ArrayList<SmsMessage> messages = new ArrayList<>();
        for (int i = 0; i < sRecords.size(); i++) {
            // Freed slots are skipped but kept in the list, so later records keep their indices.
            if (sRecords.get(i) != null) {
                messages.add(SmsMessage.createFromEfRecord(i + 1, sRecords.get(i)));
            }
        }
        return messages;
    }

    @Implementation
    protected boolean deleteMessageFromIcc(int index) {
        // Returns false for an index outside 1..size, or for one already freed: set returns the
        // previous record, so a second delete of the same index finds null.
        return index > 0 && index <= sRecords.size() && sRecords.set(index - 1, null) != null;
    }
}
