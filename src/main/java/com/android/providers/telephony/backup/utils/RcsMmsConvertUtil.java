/*
 * Turns one backed-up RCS record into MMS rows: a pdu row, then a part row and addr rows tied to
 * the new pdu id. A record with no m_id or address, or one that is already present, is skipped by
 * throwing RecordSkipException. keys holds the old-to-new thread id mapping, and values collects
 * each newly resolved thread id.
 */
package com.android.providers.telephony.backup.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.LongSparseLongArray;

import com.android.providers.telephony.backup.common.BnRDuplicateChecker;
import com.android.providers.telephony.backup.common.RcsMmsConverter;
import com.android.providers.telephony.backup.common.RcsType;
import com.android.providers.telephony.backup.exception.RecordSkipException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RcsMmsConvertUtil {

    public static void restoreAsMms(Context context, SQLiteDatabase database, JSONObject parsedJson,
                                    RcsType type, LongSparseLongArray keys, List<Long> values) throws Exception {
        ContentValues pdu = RcsMmsConverter.convertRecordToPdu(parsedJson, type);

        String messageId = pdu.getAsString("m_id");
        if (TextUtils.isEmpty(messageId)) {
            throw new RecordSkipException("has no imdn_id");
        }

        String address = parsedJson.optString("address");
        if (TextUtils.isEmpty(address)) {
            throw new RecordSkipException("has no address");
        }

        if (BnRDuplicateChecker.isDuplicateRcsWithMmsItem(database, messageId)) {
            throw new RecordSkipException("duplicated!!");
        }

        ContentValues part = RcsMmsConverter.convertRecordToPart(parsedJson, type);
        long oldThreadId = parsedJson.optLong("thread_id", -1);
        ArrayList<ContentValues> addrList = RcsMmsConverter.convertRecordToAddr(parsedJson, type);
        // A missing thread_id reads as -1 and is looked up and cached under -1 like any other key.
        long threadId = keys.get(oldThreadId, -1L);

        // On a miss, or a stored id of 0 or less, a thread is found or created, cached in keys and
        // added to values.
        if (threadId <= 0) {
            threadId = RcsMmsConverter.getOrCreateThreadId(context, parsedJson, type);
            keys.put(oldThreadId, threadId);
            values.add(threadId);
        }

        pdu.put("thread_id", threadId);
        long pduInsertedId = BnRUtils.insertInTransaction(database, "pdu", null, pdu);

        // Part and addr rows are inserted only when the pdu insert returns a positive id, which
        // they reference as mid and msg_id.
        if (pduInsertedId > 0) {
            part.put("mid", pduInsertedId);
            // File-transfer records also point the part at the backed-up thumbnail path and its
            // file name.
            if (type == RcsType.FT) {
                String backupThumbPath = parsedJson.optString("thumbnail_path");
                part.put("_data", backupThumbPath);
                part.put("name", BnRFileUtil.getFileName(backupThumbPath));
            }
            BnRUtils.insertInTransaction(database, "part", null, part);
            addrList.forEach(content -> content.put("msg_id", pduInsertedId));
            BnRUtils.insertInTransaction(database, "addr", null, addrList);
        }
    }
}
