package com.android.providers.telephony.bin;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * This Util for Bin
 */
public class BinCommonDbUtil {

    /**
     * Create bin tables for Bin saving
     * @param db SQLiteDatabase
     */
    public static void createBinTables(SQLiteDatabase db) {
        // A null database is only logged, and the caller gets no error. None of the other methods
        // here check for null.
        if (db == null) {
            Log.e("TP/BinCommonDbUtil", "createBinTables Fail!");
            return;
        }

        // Each statement runs on its own. If one throws, the tables already created stay unless
        // the caller holds a transaction.
        db.execSQL(BinDbConstants.CREATE_BIN_SMS_TABLE_STRING);
        db.execSQL(BinDbConstants.CREATE_BIN_PDU_TABLE_STRING);
        db.execSQL(BinDbConstants.CREATE_BIN_PART_TABLE_STRING);
        db.execSQL(BinDbConstants.CREATE_BIN_ADDR_TABLE_STRING);
        db.execSQL(BinDbConstants.CREATE_BIN_IM_TABLE_STRING);
        db.execSQL(BinDbConstants.CREATE_BIN_FT_TABLE_STRING);
        db.execSQL(BinDbConstants.CREATE_BIN_WPM_TABLE_STRING);
        db.execSQL(BinDbConstants.CREATE_BIN_CMAS_TABLE_STRING);
    }

    /**
     * Creates the bin thread_id, date indexes
     * @param db SQLiteDatabase
     */
    public static void createThreadIdDateIndex(SQLiteDatabase db) {
        // IF NOT EXISTS makes repeat calls harmless. Only five tables get the thread and
        // newest-first date index; bin_part, bin_addr and bin_cmas get none.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_date_ordered_bin_sms " +
                "ON bin_sms (thread_id, date DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_date_ordered_bin_wpm " +
                "ON bin_wpm (thread_id, date DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_date_ordered_bin_pdu " +
                "ON bin_pdu (thread_id, date DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_date_ordered_bin_im " +
                "ON bin_im (thread_id, date DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_date_ordered_bin_ft " +
                "ON bin_ft (thread_id, date DESC)");
    }

    /**
     * Create the trigger to update bin status all
     * @param db SQLiteDatabase
     */
    public static void createBinStatusAllTrigger(SQLiteDatabase db) {
        // The table arguments are short names, with "pdu" standing for MMS. They must match the
        // ones used by the single-table create methods below.
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_SMS,
                "sms"));
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_MMS,
                "pdu"));
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_WPM,
                "wpm"));
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_IM,
                "im"));
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_FT,
                "ft"));
    }

    /**
     * Drop the trigger to update bin status all
     * @param db SQLiteDatabase
     */
    public static void dropBinStatusAllTrigger(SQLiteDatabase db) {
        // Every drop uses IF EXISTS, so this succeeds even when some or all of the triggers are
        // absent.
        dropBinStatusTriggerInsertSms(db);
        dropBinStatusTriggerInsertMms(db);
        dropBinStatusTriggerInsertWpm(db);
        dropBinStatusTriggerInsertIm(db);
        dropBinStatusTriggerInsertFt(db);
    }

    /**
     * Drop the trigger to update bin status Sms
     * @param db SQLiteDatabase
     */
    public static void dropBinStatusTriggerInsertSms(SQLiteDatabase db) {
        // The trigger name comes from the same constant as the create method, so a drop always
        // matches its create.
        db.execSQL("DROP TRIGGER IF EXISTS " +
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_SMS + ";");
    }

    /**
     * Drop the trigger to update bin status Mms
     * @param db SQLiteDatabase
     */
    public static void dropBinStatusTriggerInsertMms(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " +
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_MMS + ";");
    }

    /**
     * Drop the trigger to update bin status Wpm
     * @param db SQLiteDatabase
     */
    public static void dropBinStatusTriggerInsertWpm(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " +
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_WPM + ";");
    }

    /**
     * Drop the trigger to update bin status Im
     * @param db SQLiteDatabase
     */
    public static void dropBinStatusTriggerInsertIm(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " +
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_IM + ";");
    }

    /**
     * Drop the trigger to update bin status Ft
     * @param db SQLiteDatabase
     */
    public static void dropBinStatusTriggerInsertFt(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS " +
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_FT + ";");
    }

    /**
     * Create the trigger to update bin status Sms
     * @param db SQLiteDatabase
     */
    public static void createBinStatusTriggerInsertSms(SQLiteDatabase db) {
        // Pairs with dropBinStatusTriggerInsertSms. Its table argument must stay equal to the one
        // in createBinStatusAllTrigger.
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_SMS,
                "sms"));
    }

    /**
     * Create the trigger to update bin status Mms
     * @param db SQLiteDatabase
     */
    public static void createBinStatusTriggerInsertMms(SQLiteDatabase db) {
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_MMS,
                "pdu"));
    }

    /**
     * Create the trigger to update bin status Wpm
     * @param db SQLiteDatabase
     */
    public static void createBinStatusTriggerInsertWpm(SQLiteDatabase db) {
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_WPM,
                "wpm"));
    }

    /**
     * Create the trigger to update bin status Im
     * @param db SQLiteDatabase
     */
    public static void createBinStatusTriggerInsertIm(SQLiteDatabase db) {
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_IM,
                "im"));
    }

    /**
     * Create the trigger to update bin status Ft
     * @param db SQLiteDatabase
     */
    public static void createBinStatusTriggerInsertFt(SQLiteDatabase db) {
        db.execSQL(BinDbConstants.getCreateTriggerUpdateBinStatusOnInsert(
                BinDbConstants.TRIGGER_UPDATE_BIN_STATUS_ON_INSERT_FT,
                "ft"));
    }
}
