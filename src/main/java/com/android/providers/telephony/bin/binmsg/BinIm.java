package com.android.providers.telephony.bin.binmsg;

/**
 * Chat rows between im and bin_im, each with its secret-mode MMS twin (BinMsgUtil's opposite
 * handling). Outbox and queued chats come back as failed. Selection values are im or bin_im _ids.
 */
public class BinIm extends BinTableMsg {

    public BinIm() {
        super("im", "im", "TP/BinIm");
        mHasMmsTwin = true;
        mNotSentWhere = "type IN (4, 6)";
    }
}
