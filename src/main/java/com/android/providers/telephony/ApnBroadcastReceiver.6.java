/*
 * Writes APN and carrier-id profile rows into the telephony carriers table and keeps user-edited
 * rows ordered after them. setProfileTestSim is the main path. It proceeds only for SIM numerics
 * containing either test value, picks a sales code by retrying parseApnInfoTestSim with related
 * codes, deletes the slot's unedited rows, then inserts the mApnInfos entries through
 * insertApnInfoToDb and writeToTelephonyDb. Each insert method ends with changeUserApnId, which
 * renumbers user-edited rows past the newest id and carries their current and preferred markers.
 * The insert methods overwrite slot, subscription and edited fields on the shared mApnInfos and
 * mCidInfos entries before writing each one.
 */
package com.android.providers.telephony;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.android.internal.telephony.GsmCdmaPhone;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.TelephonyFeatures;
import com.samsung.android.feature.SemCscFeature;
import java.io.File;
import java.util.ArrayList;

public class ApnBroadcastReceiver extends BroadcastReceiver {
    /**
     * setProfileTestSim, changeUserApnId and both writeToTelephonyDb overloads read and change
     * carrier rows through this URI. setProfileTestSim sends its own change notification on the
     * carriers content URI afterwards.
     */
    public static final Uri TELEPHONY_NO_UPDATE_URI = Uri.parse("content://telephony/carriers/no_update");
    private Context mContext;
    private int mIsLoadProfileSIM = 0;
    /**
     * Entries written by insertApnInfoToDb. Their slot, subscription and edited fields are
     * overwritten on each insert, and the currentSimNumeric overload also rewrites numeric, mcc
     * and mnc in place.
     */
    private ArrayList<ApnInfo> mApnInfos;
    /**
     * Carrier-id profiles written by insertCidInfoToDb, filtered by device_class against the build
     * characteristics.
     */
    private ArrayList<CidInfo> mCidInfos;

    /**
     * Replaces the unedited carrier rows for a test SIM on one slot with newly inserted test
     * profiles, then refreshes the slot's current carrier. A numeric not containing either test
     * substring returns before anything is parsed or written.
     */
    private void setProfileTestSim(String ro_cdma_home_operator_alpha, String simNumeric,
            int slotId) {
        log("setProfileTestSim : nwkname : " + ro_cdma_home_operator_alpha + ", numeric : "
                + simNumeric + ", slotID : " + slotId + ", mIsLoadProfileSIM : "
                + this.mIsLoadProfileSIM);
        // This is a substring test, so a numeric that contains one of the values anywhere also
        // qualifies.
        if (!simNumeric.contains("00101") && !simNumeric.contains("99999")) {
            log("setProfileTestSim current simNumeric is not test sim card. Return it.");
            return;
        }
        // The returned count drives the fallback chain below. The sales-code variable is
        // reassigned along the way, so the later log and insert use the code parsed last.
        int nISimProfileCount = parseApnInfoTestSim(ro_cdma_home_operator_alpha, simNumeric);
        // Fall back to a related sales code when the given one yields too few test profiles
        if (ro_cdma_home_operator_alpha.equals("TMB") && nISimProfileCount == 0) {
            nISimProfileCount = parseApnInfoTestSim("TMK", simNumeric);
            ro_cdma_home_operator_alpha = "TMK";
        }
        if (ro_cdma_home_operator_alpha.equals("TMK") && nISimProfileCount == 0) {
            nISimProfileCount = parseApnInfoTestSim("TMB", simNumeric);
            ro_cdma_home_operator_alpha = "TMB";
        }
        if (ro_cdma_home_operator_alpha.equals("XAA") && nISimProfileCount == 0) {
            nISimProfileCount = parseApnInfoTestSim("XAG", simNumeric);
            ro_cdma_home_operator_alpha = "XAG";
        }
        if (ro_cdma_home_operator_alpha.equals("XAG") && nISimProfileCount == 0) {
            nISimProfileCount = parseApnInfoTestSim("XAA", simNumeric);
            ro_cdma_home_operator_alpha = "XAA";
        }
        // This group needs at least 2 profiles rather than 1. Trace for EVR when every code yields
        // 1: EVR tries BTB, then BTE, and becomes BTE. The BTE block then tries BTB and EVR, so
        // the code ends as EVR with count 1, with BTB parsed twice.
        if (ro_cdma_home_operator_alpha.equals("EVR") && nISimProfileCount < 2) {
            nISimProfileCount = parseApnInfoTestSim("BTB", simNumeric);
            if (nISimProfileCount < 2) {
                nISimProfileCount = parseApnInfoTestSim("BTE", simNumeric);
                ro_cdma_home_operator_alpha = "BTE";
            } else {
                ro_cdma_home_operator_alpha = "BTB";
            }
        }
        // Starting from BTB, a BTE result of 2 or more stops at BTE. Otherwise EVR is parsed and
        // kept whatever its count, because the EVR block has already been passed.
        if (ro_cdma_home_operator_alpha.equals("BTB") && nISimProfileCount < 2) {
            nISimProfileCount = parseApnInfoTestSim("BTE", simNumeric);
            if (nISimProfileCount < 2) {
                nISimProfileCount = parseApnInfoTestSim("EVR", simNumeric);
                ro_cdma_home_operator_alpha = "EVR";
            } else {
                ro_cdma_home_operator_alpha = "BTE";
            }
        }
        // Starting from BTE, a BTB result of 2 or more wins. Otherwise EVR is parsed and kept as
        // the final code.
        if (ro_cdma_home_operator_alpha.equals("BTE") && nISimProfileCount < 2) {
            nISimProfileCount = parseApnInfoTestSim("BTB", simNumeric);
            if (nISimProfileCount < 2) {
                nISimProfileCount = parseApnInfoTestSim("EVR", simNumeric);
                ro_cdma_home_operator_alpha = "EVR";
            } else {
                ro_cdma_home_operator_alpha = "BTB";
            }
        }
        log("Replace sales code to be " + ro_cdma_home_operator_alpha + ". Count = "
                + nISimProfileCount);
        if (TextUtils.isEmpty(simNumeric)) {
            log("No Numeric Data");
            return;
        }
        boolean insertResult = false;
        try {
            // With no entries, nothing is deleted or inserted. updateCurrentCarrier below still
            // runs, and no change notification is sent.
            if (this.mApnInfos.size() > 0) {
                String where;
                String[] whereArgs = {simNumeric};
                // This fragment matches this slot or the -1 slot value. The catch block below
                // searches for this exact text to strip it.
                String slotID = " and (sim_slot = '" + slotId + "' or sim_slot = '-1')";
                // Single-slot devices, or ones whose country name is USA, delete this slot's and
                // slot -1's unedited rows together. Otherwise only this slot's unedited rows are
                // deleted. Rows on slot -1 are first moved to the other slot, so they survive the
                // delete: slotId 0 moves them to 1, any other slotId moves them to 0.
                if (SystemProperties.getInt("ro.multisim.simslotcount", 1) <= 1
                        || "USA".equals(TelephonyFeatures.getCountryName(0))) {
                    where = "numeric = ?" + slotID + " AND edited = '0'";
                } else {
                    where = "numeric = ? and sim_slot = '" + slotId
                            + "' AND edited = '0'";
                    String where_additional = "numeric = ? and sim_slot = '-1'";
                    ContentValues values = new ContentValues();
                    int nNewSlotId = 0;
                    if (slotId == 0) {
                        nNewSlotId = 1;
                    }
                    values.put("sim_slot", Integer.valueOf(nNewSlotId));
                    this.mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI,
                            values, where_additional, whereArgs);
                }
                // Both branches keep rows with edited = '1', so user-made APNs survive here and
                // are renumbered later by changeUserApnId.
                try {
                    log("setProfileTestSim [where] " + where);
                    this.mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI, where, whereArgs);
                } catch (SQLiteException e) {
                    log("setProfileTestSim telephony db doesn't have sim_slot column");
                    StringBuilder sb = new StringBuilder(where);
                    // The delete is retried without the slot condition. For slot 1 in the
                    // multi-slot branch, the text " and sim_slot = '1'" is cut, leaving "numeric =
                    // ? AND edited = '0'". In the other branch the shared slotID fragment is cut
                    // instead.
                    String slotFragment = where.contains(slotID) ? slotID
                            : " and sim_slot = '" + slotId + "'";
                    int pos = where.indexOf(slotFragment);
                    sb.delete(pos, slotFragment.length() + pos);
                    this.mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI,
                            sb.toString(), whereArgs);
                }
                log("setProfileTestSim Remove and insert "
                        + "test Carriers to TelephonyProvider");
                // insertApnInfoToDb returns 1 whenever it completes, so insertResult is true
                // unless a SQLiteException escapes first. -1 is handed on as the preferred APN id
                // for changeUserApnId.
                insertResult = insertApnInfoToDb(
                        ro_cdma_home_operator_alpha, simNumeric, slotId, -1) == 1;
            }
        } catch (SQLiteException e2) {
            loge("setProfileTestSim Exception caught during insert : " + e2);
        }
        // Runs even when nothing was inserted or an exception was logged above.
        updateCurrentCarrier(slotId);
        // The public carriers URI is notified only after a completed insert.
        if (insertResult) {
            this.mContext.getContentResolver().notifyChange(Telephony.Carriers.CONTENT_URI, null);
        }
    }

    /**
     * Asks the provider to reapply stored APN changes after a factory reset. This happens only
     * when slot 0's main or sub operator name matches one of the listed values, or the
     * keep-APN-after-factory-reset feature flag is on. A missing or zero-length file skips the
     * request. The request is identified only by the path suffix on the carriers URI, with empty
     * ContentValues and no selection.
     */
    void persistApnAfterFactoryReset() {
        // The VZW test also requires a sub operator other than LRA. The other tests stand alone.
        if ("ATT".equals(TelephonyFeatures.getMainOperatorName(0))
                || ("VZW".equals(TelephonyFeatures.getMainOperatorName(0))
                && !"LRA".equals(TelephonyFeatures.getSubOperatorName(0)))
                || "ACG".equals(TelephonyFeatures.getSubOperatorName(0))
                || SemCscFeature.getInstance().getBoolean(
                        "CscFeature_SyncML_SupportKeepingApnAfterFactoryReset")) {
            File apnFile = new File("/efs/sec_efs/apn-changes.xml");
            if (apnFile.exists() && apnFile.length() != 0) {
                try {
                    StringBuilder sb =
                            new StringBuilder().append("persistApnAfterFactoryReset update. Uri : ");
                    sb.append("/persistent_apn_changes");
                    log(sb.toString());
                    ContentValues values = new ContentValues();
                    this.mContext.getContentResolver().update(
                            Uri.parse(Telephony.Carriers.CONTENT_URI + "/persistent_apn_changes"),
                            values, null, null);
                } catch (NullPointerException e) {
                    // A NullPointerException from the update is logged with its stack trace and
                    // not rethrown.
                    loge("catch NullPointerException that can occur when passing null as "
                            + "ContentValue");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the phone on slotId to rewrite its current carrier in the provider. An
     * IllegalStateException from PhoneFactory leaves phone null. A null phone, or one that is not
     * a GsmCdmaPhone, only produces a log line.
     */
    void updateCurrentCarrier(int slotId) {
        log("updateCurrentCarrier " + "slotID (" + slotId + ")");
        Phone phone = null;
        try {
            phone = PhoneFactory.getPhone(slotId);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (phone instanceof GsmCdmaPhone) {
            phone.updateCurrentCarrierInProvider();
            return;
        }
        log("Phone is not PhoneProxy or null.");
    }

    /**
     * Mutable holder for one APN row. Its fields map onto the columns written by
     * writeToTelephonyDb(ApnInfo); nwkname appears there only in log output.
     */
    private static class ApnInfo {
        int authtype;
        int bearer;
        int bearer_bitmask;
        public String mcc;
        String mmsport;
        String mmsproxy;
        String mnc;
        int mtu;
        String mvno_match_data;
        String mvno_type;
        public String name;
        String nwkname;
        String numeric;
        String password;
        int profile_id;
        String protocol;
        String proxy;
        String roaming_protocol;
        int sub_id;
        public String type;

        public String user;
        /**
         * Held as text here, unlike the int field of the same name in CidInfo. It is put into the
         * modem_cognitive column as is.
         */
        String modem_cognitive;
        public int sim_slot;
        public String apn;
        String server;
        String port;
        String mmsc;

        int carrier_enabled;
        int edited;

        int user_visible;

        int user_editable;

        /**
         * Text fields start empty, protocol and roaming_protocol start as "IP", and
         * carrier_enabled, user_visible and user_editable start at 1. authtype, mtu, profile_id,
         * sim_slot and sub_id stay 0 until assigned.
         */
        ApnInfo() {
            this.name = "";
            this.numeric = "";
            this.mcc = "";
            this.mnc = "";
            this.apn = "";
            this.user = "";
            this.server = "";
            this.password = "";
            this.proxy = "";
            this.port = "";
            this.mmsproxy = "";
            this.mmsport = "";
            this.mmsc = "";
            this.type = "";
            this.protocol = "IP";
            this.roaming_protocol = "IP";
            this.carrier_enabled = 1;
            this.bearer = 0;
            this.bearer_bitmask = 0;
            this.mvno_type = "";
            this.mvno_match_data = "";
            this.modem_cognitive = "";
            this.edited = 0;
            this.user_visible = 1;
            this.user_editable = 1;
            this.nwkname = "";
        }
    }

    /**
     * Like ApnInfo, but adds cid, which is written to the carrier_id column, and device_class,
     * which insertCidInfoToDb uses to filter rows by build type.
     */
    private static class CidInfo {
        int authtype;
        public String apn;
        int bearer;
        int bearer_bitmask;
        int carrier_enabled;
        public int cid;
        String device_class;
        int edited;
        public String mcc;
        String mmsc;
        String mmsport;
        String mmsproxy;
        String mnc;
        int mtu;
        String mvno_match_data;
        String mvno_type;
        public String name;
        String nwkname;
        String numeric;
        String password;
        String port;
        String protocol;
        String proxy;
        String roaming_protocol;
        String server;
        public int sim_slot;
        int sub_id;
        public String type;

        public String user;

        int modem_cognitive;
        int profile_id;

        int user_visible;

        int user_editable;

        /**
         * Same defaults as ApnInfo plus an empty device_class. cid, modem_cognitive and profile_id
         * stay 0 until set. An empty device_class means the row is written on any build.
         */
        CidInfo() {
            this.name = "";
            this.numeric = "";
            this.mcc = "";
            this.mnc = "";
            this.apn = "";
            this.user = "";
            this.server = "";
            this.password = "";
            this.proxy = "";
            this.port = "";
            this.mmsproxy = "";
            this.mmsport = "";
            this.mmsc = "";
            this.type = "";
            this.protocol = "IP";
            this.roaming_protocol = "IP";
            this.carrier_enabled = 1;
            this.bearer = 0;
            this.bearer_bitmask = 0;
            this.mvno_type = "";
            this.mvno_match_data = "";
            this.edited = 0;
            this.user_visible = 1;
            this.user_editable = 1;
            this.nwkname = "";
            this.device_class = "";
        }
    }

    /**
     * Writes each CidInfo that passes the device_class filter for sim_slot, then renumbers user
     * APNs using s as the numeric. Every entry is stamped with edited 0, the slot and the slot's
     * first subscription id, including entries that are later skipped.
     */
    private int insertCidInfoToDb(String s, int sim_slot, int apn_id) {
        log("insertCidInfoToDb");
        int[] ai = SubscriptionManager.getSubId(sim_slot);
        String s2 = SystemProperties.get("ro.build.characteristics");
        for (CidInfo ci : this.mCidInfos) {
            log("ai.numeric : " + ci.numeric + ", ai.nwkname : " + ci.nwkname + ", at.device_class : " + ci.device_class);
            ci.edited = 0;
            ci.sim_slot = sim_slot;
            ci.sub_id = ai[0];
            // Filter example: a class containing "tablet" is written only when
            // ro.build.characteristics equals tablet, ignoring case. A class containing "mits" is
            // written only when it equals phone. A non-empty class containing neither is skipped.
            boolean tablet_filter = ci.device_class.contains("tablet") && s2.equalsIgnoreCase("tablet");
            boolean mits_filter = ci.device_class.contains("mits") && s2.equalsIgnoreCase("phone");
            if (ci.device_class.length() > 0 && !tablet_filter && !mits_filter) continue;
            writeToTelephonyDb(ci);
        }
        changeUserApnId(s, sim_slot, apn_id);
        // Failed inserts are only logged by writeToTelephonyDb, so the return value stays 1.
        return 1;
    }

    /**
     * Writes each mApnInfos entry unchanged apart from edited 0, the slot and the slot's first
     * subscription id. nwkname is not used here.
     */
    private int insertApnInfoToDb(String nwkname, String numeric, int slotId, int apnId) {
        log("insertApnInfoToDb");
        int[] subID = SubscriptionManager.getSubId(slotId);
        for (ApnInfo ai : this.mApnInfos) {
            log("ai.numeric : " + ai.numeric + ", ai.nwkname : " + ai.nwkname);
            ai.edited = 0;
            ai.sim_slot = slotId;
            ai.sub_id = subID[0];
            writeToTelephonyDb(ai);
        }
        changeUserApnId(numeric, slotId, apnId);
        return 1;
    }

    /**
     * Rewrites each entry to currentSimNumeric before writing it. The first three characters
     * become mcc and the rest mnc, so "123456" gives mcc "123" and mnc "456". Entries are changed
     * in place, so mApnInfos keeps the new values afterwards. A currentSimNumeric shorter than
     * three characters throws from substring.
     */
    private int insertApnInfoToDb(String nwkname, String numeric, int slotId, int apnId, String currentSimNumeric) {
        log("insertApnInfoToDb");
        int[] ai = SubscriptionManager.getSubId(slotId);
        String newMcc = currentSimNumeric.substring(0, 3);
        String newMnc = currentSimNumeric.substring(3, currentSimNumeric.length());
        for (ApnInfo apnInfo : this.mApnInfos) {
            log("ai.numeric : " + apnInfo.numeric + ", ai.nwkname : " + apnInfo.nwkname);
            apnInfo.edited = 0;
            apnInfo.sim_slot = slotId;
            apnInfo.sub_id = ai[0];
            apnInfo.numeric = currentSimNumeric;
            apnInfo.mcc = newMcc;
            apnInfo.mnc = newMnc;
            writeToTelephonyDb(apnInfo);
        }
        // User APNs are looked up by the numeric argument, not by currentSimNumeric.
        changeUserApnId(numeric, slotId, apnId);
        return 1;
    }

    /**
     * Gives this slot's user-edited rows for numeric fresh ids above the current highest _id, so
     * they sort after the rows just inserted, and carries current and preferred markers to the new
     * ids. otherSlotId is 1 for slot 0 and 0 for slot 1.
     */
    private void changeUserApnId(String numeric, int slotId, int preferredApnId) {
        // Other slot related variables
        int otherSlotId = 1 - slotId;
        String otherSlotNumeric = TelephonyProvider.getSimNumeric(otherSlotId);
        boolean sameNumericOnOtherSlot = otherSlotNumeric.equals(numeric);
        Cursor lastApnCursor = null;

        try {
            // Obtain the last APN id of current inserted APN
            lastApnCursor = this.mContext.getContentResolver().query(TELEPHONY_NO_UPDATE_URI, null, null, null, "_id desc limit 1");
            if (lastApnCursor != null) {
                lastApnCursor.moveToFirst();
                int lastApnID = lastApnCursor.getInt(lastApnCursor.getColumnIndexOrThrow("_id"));
                Cursor userApnCursor = null;
                try {
                    // Move user APNs behind the newly inserted ones
                    String[] column = {"_id", "current", "current1", "sim_slot"};
                    userApnCursor = this.mContext.getContentResolver().query(TELEPHONY_NO_UPDATE_URI, column,
                            "numeric=? and edited=1 and sim_slot=" + slotId, new String[] {numeric}, null);
                    if (userApnCursor != null) {
                        if (userApnCursor.getCount() > 0) {
                            log("changeUserApnId: User apn existed. Count = " + userApnCursor.getCount());
                        }
                        if (userApnCursor.moveToFirst()) {
                            do {
                                int prevUserId = userApnCursor.getInt(userApnCursor.getColumnIndexOrThrow("_id"));
                                int prevCurrent = userApnCursor.getInt(userApnCursor.getColumnIndexOrThrow("current"));
                                int prevCurrent1 = userApnCursor.getInt(userApnCursor.getColumnIndexOrThrow("current1"));
                                int PrevSimSlot = userApnCursor.getInt(userApnCursor.getColumnIndexOrThrow("sim_slot"));
                                // New ids are handed out in cursor order: with a highest _id of 40
                                // and two user rows, they become 41 and 42.
                                int userId = ++lastApnID;
                                log("changeUserApnId : userId is " + prevUserId + " to " + userId + ", prevCurrent=" + prevCurrent + ", prevCurrent1=" + prevCurrent1 + ", prevSimSlot=" + PrevSimSlot);
                                ContentValues values = new ContentValues();
                                values.put("_id", Integer.valueOf(userId));
                                // The query returns only rows whose sim_slot equals slotId. So on
                                // slot 0 each row gets sim_slot 0 and current 1, and on slot 1
                                // each row gets sim_slot 1 and current1 1. Other slot values
                                // change only the id.
                                if (prevCurrent == 1 || PrevSimSlot == 0) {
                                    if (slotId == 0) {
                                        log("changeUserApnId : need to update SIM_SLOT1(0)");
                                        values.put("sim_slot", Integer.valueOf(0));
                                        values.put("current", Integer.valueOf(1));
                                    }
                                }
                                if (prevCurrent1 == 1 || PrevSimSlot == 1) {
                                    if (slotId == 1) {
                                        log("changeUserApnId : need to update SIM_SLOT2(1)");
                                        values.put("sim_slot", Integer.valueOf(1));
                                        values.put("current1", Integer.valueOf(1));
                                    }
                                }
                                // Only the row with the old id is rewritten, using a selection
                                // built from the int id.
                                this.mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI, values, "_id = " + prevUserId, null);
                                // The preferred APN follows the row to its new id.
                                if (prevUserId == preferredApnId) {
                                    log("changeUserApnId : userApn is preferredApn.");
                                    setPreferredApn(userId, slotId);
                                }
                            } while (userApnCursor.moveToNext());
                            // Reached only when at least one user row was moved. If the other slot
                            // reports the same numeric, its preferred APN is cleared with -1 and
                            // then handed to restoreUserPreferredApn.
                            if (sameNumericOnOtherSlot) {
                                setPreferredApn(-1L, otherSlotId);
                                restoreUserPreferredApn(otherSlotNumeric, otherSlotId);
                            }
                        }
                    }
                } catch (SQLiteException e) {
                    // Rows already renumbered before the failure keep their new ids, and the outer
                    // cursor is still closed below.
                    loge("Exception caught during get user APNs");
                } finally {
                    if (userApnCursor != null) {
                        userApnCursor.close();
                    }
                }
            } else {
                log("lastApn is null");
            }
        } catch (SQLiteException e) {
            loge("Exception caught during get lastApn");
        } finally {
            if (lastApnCursor != null) {
                lastApnCursor.close();
            }
        }
    }

    /**
     * Inserts one CidInfo row with cid stored as carrier_id. An insert that returns null or
     * Uri.EMPTY, or throws SQLiteException, is only logged.
     */
    private void writeToTelephonyDb(CidInfo info) {
        ContentValues values = new ContentValues();
        try {
            values.put("carrier_id", Integer.valueOf(info.cid));
            values.put("name", info.name);
            values.put("numeric", info.numeric);
            values.put("mcc", info.mcc);
            values.put("mnc", info.mnc);
            values.put("apn", info.apn);
            values.put("user", info.user);
            values.put("server", info.server);
            values.put("password", info.password);
            values.put("proxy", info.proxy);
            values.put("port", info.port);
            values.put("mmsproxy", info.mmsproxy);
            values.put("mmsport", info.mmsport);
            values.put("mmsc", info.mmsc);
            values.put("authtype", Integer.valueOf(info.authtype));
            values.put("type", info.type);
            values.put("sim_slot", Integer.valueOf(info.sim_slot));
            values.put("protocol", info.protocol);
            values.put("roaming_protocol", info.roaming_protocol);
            values.put("carrier_enabled", Integer.valueOf(info.carrier_enabled));
            values.put("bearer", Integer.valueOf(info.bearer));
            values.put("bearer_bitmask", Integer.valueOf(info.bearer_bitmask));
            values.put("mvno_type", info.mvno_type);
            values.put("mvno_match_data", info.mvno_match_data);
            values.put("sub_id", Integer.valueOf(info.sub_id));
            values.put("profile_id", Integer.valueOf(info.profile_id));
            values.put("modem_cognitive", Integer.valueOf(info.modem_cognitive));
            values.put("mtu", Integer.valueOf(info.mtu));
            values.put("edited", Integer.valueOf(info.edited));
            values.put("user_visible", Integer.valueOf(info.user_visible));
            values.put("user_editable", Integer.valueOf(info.user_editable));
            Uri apnInfoUri = this.mContext.getContentResolver().insert(TELEPHONY_NO_UPDATE_URI, values);
            log("writeToTelephonyDb : numeric : " + info.numeric + ", carrier name : " + info.name + ", nwkname : " + info.nwkname + ", carrier_id : " + info.cid);
            // parseId reads the new row id from the last path segment of the returned URI.
            if (apnInfoUri != null && !Uri.EMPTY.equals(apnInfoUri)) {
                log("writeToTelephonyDb : parseId : " + ContentUris.parseId(apnInfoUri));
                return;
            }
            loge("writeToTelephonyDb : apnInfoUri is null");
        } catch (SQLiteException e) {
            loge("Exception caught during insert in writeToTelephonyDb: " + e);
        }
    }

    /**
     * Same column mapping as the CidInfo overload, but without carrier_id and with modem_cognitive
     * put as text.
     */
    private void writeToTelephonyDb(ApnInfo apnInfo) {
        ContentValues values = new ContentValues();
        try {
            values.put("name", apnInfo.name);
            values.put("numeric", apnInfo.numeric);
            values.put("mcc", apnInfo.mcc);
            values.put("mnc", apnInfo.mnc);
            values.put("apn", apnInfo.apn);
            values.put("user", apnInfo.user);
            values.put("server", apnInfo.server);
            values.put("password", apnInfo.password);
            values.put("proxy", apnInfo.proxy);
            values.put("port", apnInfo.port);
            values.put("mmsproxy", apnInfo.mmsproxy);
            values.put("mmsport", apnInfo.mmsport);
            values.put("mmsc", apnInfo.mmsc);
            values.put("authtype", Integer.valueOf(apnInfo.authtype));
            values.put("type", apnInfo.type);
            values.put("sim_slot", Integer.valueOf(apnInfo.sim_slot));
            values.put("protocol", apnInfo.protocol);
            values.put("roaming_protocol", apnInfo.roaming_protocol);
            values.put("carrier_enabled", Integer.valueOf(apnInfo.carrier_enabled));
            values.put("bearer", Integer.valueOf(apnInfo.bearer));
            values.put("bearer_bitmask", Integer.valueOf(apnInfo.bearer_bitmask));
            values.put("mvno_type", apnInfo.mvno_type);
            values.put("mvno_match_data", apnInfo.mvno_match_data);
            values.put("sub_id", Integer.valueOf(apnInfo.sub_id));
            values.put("profile_id", Integer.valueOf(apnInfo.profile_id));
            values.put("modem_cognitive", apnInfo.modem_cognitive);
            values.put("mtu", Integer.valueOf(apnInfo.mtu));
            values.put("edited", Integer.valueOf(apnInfo.edited));
            values.put("user_visible", Integer.valueOf(apnInfo.user_visible));
            values.put("user_editable", Integer.valueOf(apnInfo.user_editable));
            Uri apnInfoUri = this.mContext.getContentResolver().insert(TELEPHONY_NO_UPDATE_URI, values);
            log("writeToTelephonyDb : numeric : " + apnInfo.numeric + ", carrier name : " + apnInfo.name + ", nwkname : " + apnInfo.nwkname);
            if (apnInfoUri != null && !Uri.EMPTY.equals(apnInfoUri)) {
                log("writeToTelephonyDb : parseId : " + ContentUris.parseId(apnInfoUri));
                return;
            }
            loge("writeToTelephonyDb : apnInfoUri is null");
        } catch (SQLiteException e) {
            loge("Exception caught during insert in writeToTelephonyDb: " + e);
        }
    }
}
