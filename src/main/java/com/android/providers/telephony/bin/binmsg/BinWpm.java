package com.android.providers.telephony.bin.binmsg;

/**
 * WAP push rows between wpm and bin_wpm. Push messages are only received, so none comes back as
 * failed. Selection values are wpm or bin_wpm _ids.
 */
public class BinWpm extends BinTableMsg {

    public BinWpm() {
        super("wpm", "wpm", "TP/BinWpm");
    }
}
