package com.android.providers.telephony.bin.binmsg;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.android.providers.telephony.secutil.SecProviderUtil;

import java.util.HashMap;
import java.util.Set;

/**
 * MMS rows with their parts and addresses between pdu/part/addr and bin_pdu/bin_part/bin_addr.
 * The part files stay where they are; only a delete for good removes them. A pdu row in the bin
 * keeps its live _id as original_pdu_id. Outbox messages come back as failed, dated now (pdu
 * dates are in seconds); live messages that duplicate a restored one go with their part files.
 * Selection values are pdu or bin_pdu _ids.
 */
public class BinMms extends BinTableMsg {

    public BinMms() {
        super("mms", "pdu", "TP/BinMms");
        mNotSentWhere = "msg_box = 4";
    }

    @Override
    void editRow(ContentValues cv, long oldId, boolean toBin) {
        if (toBin) {
            cv.put("original_pdu_id", oldId);
        } else {
            cv.remove("original_pdu_id");
        }
    }

    /** Parts and addresses go along; only the addresses carry the bin stamp. */
    @Override
    void copyChildren(SQLiteDatabase db, HashMap<Long, Long> oldNewIdMap, boolean toBin,
            long newThreadId) {
        String from = toBin ? "" : "bin_";
        String to = toBin ? "bin_" : "";
        oldNewIdMap.forEach((oldId, newId) -> {
            BinMsgUtil.copyRows(db, from + "part", to + "part", "mid = " + oldId, null,
                    (cv, id) -> cv.put("mid", newId));
            BinMsgUtil.copyRows(db, from + "addr", to + "addr", "msg_id = " + oldId, null,
                    (cv, id) -> {
                        cv.put("msg_id", newId);
                        stamp(cv, toBin, newThreadId);
                    });
        });
        db.delete(from + "part", SecProviderUtil.getSelectionIdsIn("mid", oldNewIdMap.keySet()), null);
        db.delete(from + "addr", SecProviderUtil.getSelectionIdsIn("msg_id", oldNewIdMap.keySet()), null);
    }

    @Override
    void deleteLiveRows(SQLiteDatabase db, Set<Long> ids) {
        String mids = SecProviderUtil.getSelectionIdsIn("mid", ids);
        BinMsgUtil.deletePartFile(db, "part", mids, null);
        db.delete("part", mids, null);
        db.delete("addr", SecProviderUtil.getSelectionIdsIn("msg_id", ids), null);
        super.deleteLiveRows(db, ids);
    }

    @Override
    void deleteBinChildren(SQLiteDatabase db, String where) {
        String mids = "mid IN (SELECT _id FROM bin_pdu WHERE " + where + ")";
        BinMsgUtil.deletePartFile(db, "bin_part", mids, null);
        db.delete("bin_part", mids, null);
        db.delete("bin_addr", "msg_id IN (SELECT _id FROM bin_pdu WHERE " + where + ")", null);
    }

    @Override
    long failedDate() {
        return System.currentTimeMillis() / 1000;
    }
}
