package com.android.providers.telephony.bin.binmsg;

import android.database.sqlite.SQLiteDatabase;

/**
 * File transfers between ft and bin_ft, each with its secret-mode MMS twin (BinMsgUtil's
 * opposite handling). Transfers still queued, sending or receiving come back as failed. The files
 * stay where they are; only a delete for good removes them. Selection values are ft or bin_ft _ids.
 */
public class BinFt extends BinTableMsg {

    public BinFt() {
        super("ft", "ft", "TP/BinFt");
        mHasMmsTwin = true;
        mNotSentWhere = "((type = 1 AND status IN (1, 2))"
                + " OR (type = 4 AND status NOT IN (4, 12)) OR type = 6)";
    }

    @Override
    void deleteBinChildren(SQLiteDatabase db, String where) {
        BinMsgUtil.deleteFtFiles(db, "bin_ft", where, null);
    }
}
