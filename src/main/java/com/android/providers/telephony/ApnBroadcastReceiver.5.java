/*
 * Rebuilds the APN rows stored under the telephony carriers provider for one SIM slot, and
 * provides helpers that compare APN entries and combine their comma-separated APN type lists.
 * There are two setProfile paths: one keyed by numeric and carrier id that works from mCidInfos,
 * and one keyed by network name that works from mApnInfos. Each path records preferences, parses
 * and filters its entries, and deletes the slot's existing rows through TELEPHONY_NO_UPDATE_URI.
 * It then reinserts the entries, updates the current carrier, notifies observers when the insert
 * reports 1, and clears a per-slot FOTA flag kept in SharedPreferences. mIsLoadProfileSIM, not the
 * slotID argument, selects the SIM passed to the IMSI, SP name, SP code and preferred-APN helpers.
 */
package com.android.providers.telephony;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import com.samsung.android.feature.SemCscFeature;
import java.util.ArrayList;

public class ApnBroadcastReceiver extends BroadcastReceiver {
    /**
     * Marker value compared with the stored per-slot FOTA flag at the end of each setProfile; a
     * match causes the flag to be removed.
     */
    private String DURING_FOTA;
    /**
     * Read once when the class loads and shared by every instance; a value ending in "CAN"
     * switches the name-based setProfile to filtered APNs and SP-code-based delete clauses.
     */
    private static String mConfigNetworkTypeCapability = SemCscFeature.getInstance()
            .getString("CscFeature_RIL_ConfigNetworkTypeCapability");
    /**
     * Every delete and sim_slot reassignment in this class goes through this URI, while change
     * notifications are sent on Telephony.Carriers.CONTENT_URI.
     */
    public static final Uri TELEPHONY_NO_UPDATE_URI = Uri.parse("content://telephony/carriers/no_update");

    private Context mContext;
    private TelephonyManager mTelephonyManager;
    private boolean mRJILSettings;
    private ArrayList<ApnInfo> mApnInfos;
    /**
     * SIM index handed to getIMSI, getSPName, getSPCode, getSPCodeAsHex and setPreferredApn, kept
     * apart from the slotID each setProfile receives.
     */
    private int mIsLoadProfileSIM = 0;
    /**
     * Indexed by slotID, so any slot passed to setProfile must lie within this array; the
     * name-based setProfile compares the entry for its slot against one network name.
     */
    private String[] mCurrentNwknames;
    /**
     * Per-slot copy of the FOTA flag read from SharedPreferences; it is reset to "" once the
     * stored flag is removed.
     */
    private String[] mFotaFlag;
    /**
     * Holds the result of FilterApnInfos, which is copied into mApnInfos only when the network
     * type capability ends with "CAN".
     */
    private ArrayList<ApnInfo> mFilteredApnInfos;

    /**
     * One APN entry for the carrier-id path, with fields named after the carriers table columns
     * plus a network name and device class used in matching.
     */
    private static class CidInfo {
        public String name;
        String numeric;
        public String mcc;
        String mnc;
        public String apn;
        public String user;
        String server;
        String password;
        String proxy;
        String port;
        String mmsproxy;
        String mmsport;
        String mmsc;
        public String type;
        String protocol;
        String roaming_protocol;
        int carrier_enabled;
        int bearer;
        int bearer_bitmask;
        String mvno_type;
        String mvno_match_data;
        int sub_id;
        int mtu;
        int edited;
        int user_visible;
        int user_editable;
        int profile_id;
        int modem_cognitive;
        int authtype;
        public int cid;
        public int sim_slot;

        String nwkname;
        String device_class;

        /**
         * String fields start as "" rather than null, so the TextUtils.isEmpty and equals checks
         * in isNeedToMerge work on unset values. protocol and roaming_protocol default to "IP",
         * carrier_enabled, user_visible and user_editable default to 1, and ints not set here
         * (cid, sim_slot, profile_id, authtype, mtu) stay 0.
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
     * Emptied and refilled by each numeric-based setProfile; filterCidInfoWithMvnoPriority may
     * replace the list reference rather than edit it.
     */
    private ArrayList<CidInfo> mCidInfos;

    /**
     * Returns true when the two entries describe the same APN. apn, nwkname and numeric must be
     * non-empty in the entry to add and equal in both. Optional strings must be either empty in
     * both or equal, and profile_id, modem_cognitive, user_visible and authtype must be equal.
     * name, type, proxy, port and the MMS fields are not compared, so entries that differ only
     * there count as a match.
     */
    private boolean isNeedToMerge(CidInfo apnInfoToAdd, CidInfo apnInfoToForEach) {
        // When isAllowDupApn accepts the entry's cid, no comparison happens and the result is
        // false.
        if (!isAllowDupApn(apnInfoToAdd.cid)) {
            // The MVNO clause passes when both mvno_type values are empty, or when both
            // mvno_match_data values are non-empty and equal; the second branch does not compare
            // mvno_type itself.
            if (!TextUtils.isEmpty(apnInfoToAdd.apn) && apnInfoToAdd.apn.equals(apnInfoToForEach.apn) &&
                    !TextUtils.isEmpty(apnInfoToAdd.nwkname) && apnInfoToAdd.nwkname.equals(apnInfoToForEach.nwkname) &&
                    !TextUtils.isEmpty(apnInfoToAdd.numeric) && apnInfoToAdd.numeric.equals(apnInfoToForEach.numeric) &&
                    ((TextUtils.isEmpty(apnInfoToAdd.protocol) && TextUtils.isEmpty(apnInfoToForEach.protocol)) ||
                            (!TextUtils.isEmpty(apnInfoToAdd.protocol) && apnInfoToAdd.protocol.equals(apnInfoToForEach.protocol))) &&
                    ((TextUtils.isEmpty(apnInfoToAdd.roaming_protocol) && TextUtils.isEmpty(apnInfoToForEach.roaming_protocol)) ||
                            (!TextUtils.isEmpty(apnInfoToAdd.roaming_protocol) && apnInfoToAdd.roaming_protocol.equals(apnInfoToForEach.roaming_protocol))) &&
                    apnInfoToAdd.profile_id == apnInfoToForEach.profile_id &&
                    apnInfoToAdd.modem_cognitive == apnInfoToForEach.modem_cognitive &&
                    apnInfoToAdd.user_visible == apnInfoToForEach.user_visible &&
                    apnInfoToAdd.authtype == apnInfoToForEach.authtype &&
                    ((TextUtils.isEmpty(apnInfoToAdd.user) && TextUtils.isEmpty(apnInfoToForEach.user)) ||
                            (!TextUtils.isEmpty(apnInfoToAdd.user) && apnInfoToAdd.user.equals(apnInfoToForEach.user))) &&
                    ((TextUtils.isEmpty(apnInfoToAdd.password) && TextUtils.isEmpty(apnInfoToForEach.password)) ||
                            (!TextUtils.isEmpty(apnInfoToAdd.password) && apnInfoToAdd.password.equals(apnInfoToForEach.password))) &&
                    ((TextUtils.isEmpty(apnInfoToForEach.mvno_type) && TextUtils.isEmpty(apnInfoToAdd.mvno_type)) ||
                            (!TextUtils.isEmpty(apnInfoToAdd.mvno_match_data) && !TextUtils.isEmpty(apnInfoToForEach.mvno_match_data)
                                    && apnInfoToAdd.mvno_match_data.equals(apnInfoToForEach.mvno_match_data))) &&
                    ((TextUtils.isEmpty(apnInfoToAdd.device_class) && TextUtils.isEmpty(apnInfoToForEach.device_class)) ||
                            (!TextUtils.isEmpty(apnInfoToAdd.device_class) && apnInfoToAdd.device_class.equals(apnInfoToForEach.device_class)))) {
                return true;
            }
        }
        // Reached both for allowed duplicates and for any mismatched field.
        return false;
    }


    /**
     * Keeps only the highest-priority MVNO entries when SIM data matches entries of more than one
     * MVNO kind. The priority is imsi first, then gid, then spn.
     */
    private void filterCidInfoWithMvnoPriority(String numeric) {
        ArrayList<CidInfo> filteredCidInfos = new ArrayList<CidInfo>();

        boolean ispnMatched = false;
        boolean isgidMatched = false;
        boolean issubsetMatched = false;
        // Counts distinct kinds matched (spn, gid, imsi), so the value runs from 0 to 3 no matter
        // how many entries match.
        int mvnoCategeoriesMatched = 0;
        // These three SIM values are fetched once for mIsLoadProfileSIM and reused for every entry
        // in the loop below.
        String imsi = getIMSI(mIsLoadProfileSIM);
        final String spnName = getSPName(mIsLoadProfileSIM);
        final String spcode = getSPCodeAsHex(mIsLoadProfileSIM);
        // Each flag becomes true if any entry of its kind matches; entries without both an
        // mvno_type and mvno_match_data are skipped.
        for (CidInfo ci : mCidInfos) {
            if (!TextUtils.isEmpty(ci.mvno_type) && !TextUtils.isEmpty(ci.mvno_match_data)) {
                if ("spn".equals(ci.mvno_type) && ci.mvno_match_data.equals(spnName)) {
                    ispnMatched = true;
                }
                // A null SP code skips gid matching entirely, so gid entries can never set
                // isgidMatched in that case.
                if (spcode != null && "gid".equals(ci.mvno_type)) {
                    String gid = spcode;

                    String gidRegEx = ci.mvno_match_data;
                    // gid is a prefix match. With an SP code of "1A2B" and match data "1A", only
                    // "1A" is compared. Match data longer than the SP code never matches.
                    gid = gid.substring(0, Math.min(gid.length(), gidRegEx.length()));
                    if (ci.mvno_match_data.equals(gid)) {
                        isgidMatched = true;
                    }
                }
                if ("imsi".equals(ci.mvno_type)) {
                    // This is also a prefix match, here against the IMSI. Match data longer than
                    // the IMSI, or a missing IMSI, never matches.
                    String subSetImsi = imsi == null ? "" : imsi.substring(0, Math.min(imsi.length(), ci.mvno_match_data.length()));
                    if (ci.mvno_match_data.equals(subSetImsi)) {
                        issubsetMatched = true;
                    }
                }
            }
        }

        // Example: entries of type spn and gid both match but no imsi entry does, so the count is
        // 2 and the gid branch below is taken.
        if (ispnMatched) mvnoCategeoriesMatched++;
        if (isgidMatched) mvnoCategeoriesMatched++;
        if (issubsetMatched) mvnoCategeoriesMatched++;

        // With zero or one kind matched, mCidInfos is left untouched, so non-MVNO entries and
        // entries of a single MVNO kind all remain.
        if (mvnoCategeoriesMatched > 1) {
            // Each entry of the winning kind is kept, even one whose own match data did not match.
            // Entries of other kinds and entries without an MVNO type are dropped.
            for (CidInfo ci : mCidInfos) {
                if (issubsetMatched) {
                    if ("imsi".equals(ci.mvno_type)) {
                        Log.d("ApnBroadcastReceiver", "Subset matched " + " [Name]" + ci.name + " [MccMnc]" + ci.numeric + "  [MVNO Type]" + ci.mvno_type + " [MVNO Value]" + ci.mvno_match_data);
                        filteredCidInfos.add(ci);
                    }
                } else if (isgidMatched) {
                    if ("gid".equals(ci.mvno_type)) {
                        Log.d("ApnBroadcastReceiver", "GID matched " + " [Name]" + ci.name + " [MccMnc]" + ci.numeric + "  [MVNO Type]" + ci.mvno_type + " [MVNO Value]" + ci.mvno_match_data);
                        filteredCidInfos.add(ci);
                    }
                } else if (ispnMatched) {
                    if ("spn".equals(ci.mvno_type)) {
                        Log.d("ApnBroadcastReceiver", "SPN matched " + " [Name]" + ci.name + " [MccMnc]" + ci.numeric + "  [MVNO Type]" + ci.mvno_type + " [MVNO Value]" + ci.mvno_match_data);
                        filteredCidInfos.add(ci);
                    }
                }
            }

            // Replaces the list reference, so parseCidInfo output that did not survive the filter
            // is gone for the insert that follows.
            mCidInfos = filteredCidInfos;
        }
    }

    /**
     * One flag per APN type token, used to take the union of two comma-separated type lists.
     */
    private static class CarrierTypes {
        boolean isEnableDefault = false;
        boolean isEnableMms = false;
        boolean isEnableSUPL = false;
        boolean isEnableDun = false;
        boolean isEnableHIPRI = false;
        boolean isEnableCbs = false;
        boolean isEnableFOTA = false;
        boolean isEnableIms = false;
        boolean isEnableXcap = false;
        boolean isEnableIa = false;
        boolean isEnableEmergencyIMSCall = false;
        boolean isEnableEmail = false;
        boolean isEnableMcx = false;
        boolean isEnableFoc = false;
        boolean isEnableRcs = false;
        boolean isEnableBip = false;
    }

    /**
     * Merges two type strings into one set of flags. Example: type "default,mms" and
     * carrierTypeToApply "supl" give default, mms and supl set. If either argument is null, every
     * flag is false.
     */
    private static CarrierTypes markCarrierTypes(String type, String carrierTypeToApply) {
        CarrierTypes base = new CarrierTypes();
        CarrierTypes apply = new CarrierTypes();

        // Checked before split, which would throw on a null string.
        if (carrierTypeToApply == null || type == null)
            return apply;

        String[] appliedTypes = carrierTypeToApply.split(",");
        String[] baseTypes = type.split(",");

        setTypeForProfile(base, baseTypes);
        setTypeForProfile(apply, appliedTypes);
        // Folds the base flags into apply, so the result is the union; a type named in both lists
        // is set once.
        mergeTypeForProfiles(apply, base);
        return apply;
    }

    /**
     * Tokens are compared exactly, so a token with surrounding spaces or different case is not
     * recognized, and unknown tokens are ignored.
     */
    private static void setTypeForProfile(CarrierTypes profile, String[] type_array) {
        // Several ifs rather than an else chain, but each token can equal only one literal, so it
        // sets at most one flag.
        for (String type : type_array) {
            if (type.equals("default"))
                profile.isEnableDefault = true;
            if (type.equals("mms"))
                profile.isEnableMms = true;
            if (type.equals("supl"))
                profile.isEnableSUPL = true;
            if (type.equals("dun"))
                profile.isEnableDun = true;
            if (type.equals("hipri"))
                profile.isEnableHIPRI = true;
            if (type.equals("cbs"))
                profile.isEnableCbs = true;
            if (type.equals("fota"))
                profile.isEnableFOTA = true;
            if (type.equals("ims"))
                profile.isEnableIms = true;
            if (type.equals("xcap"))
                profile.isEnableXcap = true;
            if (type.equals("email"))
                profile.isEnableEmail = true;
            if (type.equals("ia"))
                profile.isEnableIa = true;
            if (type.equals("emergency"))
                profile.isEnableEmergencyIMSCall = true;
            if (type.equals("mcx"))
                profile.isEnableMcx = true;
            if (type.equals("foc"))
                profile.isEnableFoc = true;
            if (type.equals("rcs"))
                profile.isEnableRcs = true;
        }
    }

    /**
     * Only turns flags on in dst_profile and never clears one, which makes repeated merges an OR
     * of the inputs.
     */
    private static void mergeTypeForProfiles(CarrierTypes dst_profile, CarrierTypes src_profile) {
        if (src_profile.isEnableDefault)
            dst_profile.isEnableDefault = true;
        if (src_profile.isEnableMms)
            dst_profile.isEnableMms = true;
        if (src_profile.isEnableSUPL)
            dst_profile.isEnableSUPL = true;
        if (src_profile.isEnableDun)
            dst_profile.isEnableDun = true;
        if (src_profile.isEnableHIPRI)
            dst_profile.isEnableHIPRI = true;
        if (src_profile.isEnableCbs)
            dst_profile.isEnableCbs = true;
        if (src_profile.isEnableFOTA)
            dst_profile.isEnableFOTA = true;
        if (src_profile.isEnableIms)
            dst_profile.isEnableIms = true;
        if (src_profile.isEnableXcap)
            dst_profile.isEnableXcap = true;
        if (src_profile.isEnableEmail)
            dst_profile.isEnableEmail = true;
        if (src_profile.isEnableIa)
            dst_profile.isEnableIa = true;
        if (src_profile.isEnableEmergencyIMSCall)
            dst_profile.isEnableEmergencyIMSCall = true;
        if (src_profile.isEnableMcx)
            dst_profile.isEnableMcx = true;
        if (src_profile.isEnableFoc)
            dst_profile.isEnableFoc = true;
        if (src_profile.isEnableRcs)
            dst_profile.isEnableRcs = true;
    }

    /**
     * Emits types in a fixed order (default, dun, supl, hipri, cbs, mms, fota, ims, ...), not in
     * input order. Example: flags default, mms and supl give ["default", "supl", "mms"].
     */
    private static String[] convertTypes(CarrierTypes profile) {
        ArrayList<String> array = new ArrayList<String>();
        String[] returnedTypes;

        if (profile.isEnableDefault)
            array.add("default");
        if (profile.isEnableDun)
            array.add("dun");
        if (profile.isEnableSUPL)
            array.add("supl");
        if (profile.isEnableHIPRI)
            array.add("hipri");
        if (profile.isEnableCbs)
            array.add("cbs");
        if (profile.isEnableMms)
            array.add("mms");
        if (profile.isEnableFOTA)
            array.add("fota");
        if (profile.isEnableIms)
            array.add("ims");
        if (profile.isEnableXcap)
            array.add("xcap");
        if (profile.isEnableEmail)
            array.add("email");
        if (profile.isEnableIa)
            array.add("ia");
        if (profile.isEnableEmergencyIMSCall)
            array.add("emergency");
        if (profile.isEnableMcx)
            array.add("mcx");
        if (profile.isEnableFoc)
            array.add("foc");
        if (profile.isEnableRcs)
            array.add("rcs");
        if (profile.isEnableBip)
            array.add("bip");

        // Copies the list into an array; an all-false profile yields an empty array.
        returnedTypes = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            returnedTypes[i] = array.get(i);
        }
        return returnedTypes.clone();
    }

    /**
     * Joins the array with commas and no spaces. ["default", "supl", "mms"] becomes
     * "default,supl,mms", and an empty array becomes "".
     */
    private static String convertType(String[] type_array) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < type_array.length; i++) {
            // The first element starts a fresh builder, so no leading comma is written.
            if (i == 0) {
                builder = new StringBuilder(type_array[i]);
            } else {
                builder.append(",").append(type_array[i]);
            }
        }
        return builder.toString();
    }

    /**
     * Replaces the stored rows for one numeric and slot with entries parsed for the carrier id
     * fomSubId. Database work runs only when parseCidInfo returns true, while the current carrier
     * update and the FOTA flag cleanup run even when it returns false.
     */
    private void setProfile(String numeric, int slotID, int fomSubId) {
        boolean doNotify = false;
        log("Set Profile : numeric : " + numeric +  ", slotID : " + slotID + ", mIsLoadProfileSIM : " + mIsLoadProfileSIM);
        Log.d("ApnBroadcastReceiver", "setProfile");

        // Returns before setPreferences, so an empty numeric leaves preferences, the database and
        // the FOTA flag unchanged.
        if (TextUtils.isEmpty(numeric)) {
            log("No Numeric Data. Skip setProfile.");
            return;
        }

        setPreferences(fomSubId, numeric, slotID);

        // Emptied first so entries from an earlier call are not carried into the MVNO filter.
        mCidInfos.clear();
        boolean result = parseCidInfo(slotID, fomSubId);
        // Runs before the result check, so the list is filtered whether or not parsing succeeded.
        filterCidInfoWithMvnoPriority(numeric);

        // SQLiteException from the sim_slot reassignment, the fallback deletes or the insert is
        // caught below and logged; the carrier update and notification step still runs.
        if (result) {
            try {
                ContentValues values;
                String where = null;
                String subWhere = null;

                // Matches rows for this slot or rows shared by all slots (-1); used only in the
                // single-SIM clauses.
                String simSlot = " and (sim_slot = '" + slotID + "' or sim_slot = '-1')";

                // On multi-SIM devices, rows for this numeric that are shared (-1) are first
                // handed to the other slot (0 becomes 1, anything else 0), so the delete below,
                // which matches only this slot, leaves them for the other SIM.
                if(SystemProperties.getInt("ro.multisim.simslotcount", 1) > 1){
                  where = "carrier_id = '" + fomSubId + "' and numeric = '" + numeric + "' and sim_slot = '" + slotID + "' AND edited = '0'";
                  subWhere = "numeric = '" + numeric + "' and sim_slot = '-1'";
                  values = new ContentValues();
                  values.put("sim_slot", (slotID == 0 ? 1 : 0));
                  mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI, values, subWhere, null);
                }
                else{
                  where = "carrier_id = '" + fomSubId + "' and numeric = '" + numeric + "'" + simSlot + " AND edited = '0'";
                }

                try{
                  log("[where] " + where);
                  // Example: slotID 1, numeric "45005" and fomSubId 7 give "carrier_id = '7' and
                  // numeric = '45005' and sim_slot = '1' AND edited = '0'". Rows with edited other
                  // than 0 are never deleted here.
                  if(mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI, where, null) <= 0){
                    // Nothing matched the carrier id, retry by numeric only
                    if(SystemProperties.getInt("ro.multisim.simslotcount", 1) > 1){
                      where = "numeric = '" + numeric + "' and sim_slot = '" + slotID + "' AND edited = '0'";
                      subWhere = "numeric = '" + numeric + "' and sim_slot = '-1'";
                      values = new ContentValues();
                      values.put("sim_slot", (slotID == 0 ? 1 : 0));
                      mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI, values, subWhere, null);
                    }
                    else{
                      where = "numeric = '" + numeric + "'" + simSlot + " AND edited = '0'";
                    }

                    log("[where] " + where);
                    mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI, where, null);
                  }
                }catch(SQLiteException e){
                  // The slot clause text is cut out of the where string, so the retry delete
                  // filters by the remaining conditions without sim_slot.
                  log("telephony db doesn't have sim_slot column");
                  StringBuilder deleteMvnoCarrierWhere = new StringBuilder(where);
                  int start = where.indexOf(simSlot);
                  deleteMvnoCarrierWhere.delete(start, (start + simSlot.length()));

                  mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI, deleteMvnoCarrierWhere.toString(), null);
                }

                log("Remove carriers and insert carriers.");
                // A preferred id of -1 causes the preferred APN for mIsLoadProfileSIM to be set to
                // -1 before the new rows go in.
                int preferredId = getPreferredUserApn(slotID);
                if (preferredId == -1) {
                    setPreferredApn(-1, mIsLoadProfileSIM);
                }
                doNotify = false;
                // Only a return value of exactly 1 triggers the change notification below.
                if(insertCidInfoToDb(numeric, slotID, preferredId) == 1){
                    doNotify = true;
                }
            } catch (SQLiteException e) {
                loge("Exception caught during insert : " + e);
            }
        }

        // Runs after the try block whether the delete and insert succeeded, failed or were
        // skipped.
        updateCurrentCarrier(slotID);
        if (doNotify) {
            mContext.getContentResolver().notifyChange(Telephony.Carriers.CONTENT_URI, null);
        }
        // Mode 0 opens the private preferences file whose per-slot FOTA flag is checked below.
        SharedPreferences pref = mContext.getSharedPreferences("simprof.preferences_name", 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            // The key is built per slot by appendSimslotString, and a missing key reads as "".
            mFotaFlag[slotID] = pref.getString(appendSimslotString("simprof.key.fota_flag", slotID), "");
            // The flag is removed only when it equals DURING_FOTA; any other stored value is left
            // in place.
            if (DURING_FOTA.equals(mFotaFlag[slotID])) {
                editor.remove(appendSimslotString("simprof.key.fota_flag", slotID));
                editor.apply();
                mFotaFlag[slotID] = "";
                log("fota flag off");
            }
            editor.apply();
        }
    }

    /**
     * Replaces the stored rows for one numeric and slot with entries parsed for a network name. It
     * also sets the per-slot voice-class system property and, when the capability ends with "CAN",
     * narrows the entries and delete clause by MVNO GID.
     */
    private void setProfile(String nwkname, String numeric, int slotID) {
        String mccMnc = numeric;
        boolean doNotify = false;

        log("Set Profile : nwkname : " + nwkname + ", numeric : " + numeric + ", slotID : " + slotID + ", mIsLoadProfileSIM : " + mIsLoadProfileSIM);

        if (TextUtils.isEmpty(numeric)) {
            log("No Numeric Data. Skip setProfile.");
            return;
        }

        // With mRJILSettings, mccMnc comes from the SIM operator of the slot. It is used for
        // preferences, the non-"CAN" delete clauses and the insert, while parseApnInfo and the
        // "CAN" clauses still use numeric.
        if (mRJILSettings) {
            mccMnc = mTelephonyManager.getSimOperatorNumericForPhone(slotID);
            log("Numeric updated For RJIL: " + mccMnc);
        }

        setPreferences(nwkname, mccMnc, slotID);
        parseApnInfo(nwkname, numeric, slotID);

        // Devices whose first API level is below 28 read the property under the persist.ril
        // prefix, others under persist.radio; the default is 0.
        int sep = 0;
        if (SystemProperties.getInt("ro.product.first_api_level", 0) < 28) {
            sep = SystemProperties.getInt("persist.ril.ims.eutranParam", 0);
        } else {
            sep = SystemProperties.getInt("persist.radio.ims.eutranParam", 0);
        }
        // Only a value of 3 together with this slot's current network name equal to that exact
        // name sets the slot's voice-class property to true. Every other case sets it to false,
        // and slots other than 0 and 1 leave both properties unchanged.
        if (3 == sep && "Singtel (Postpaid)".equals(mCurrentNwknames[slotID])) {
            if (slotID == 0) {
                log("[SIM1] set SsVoiceClassSendIms as true for SIN!!");
                SystemProperties.set("persist.radio.ss.voiceclass_1", "true");
            } else if (slotID == 1) {
                log("[SIM2] set SsVoiceClassSendIms as true for SIN!!");
                SystemProperties.set("persist.radio.ss.voiceclass_2", "true");
            }
        } else {
            if (slotID == 0) {
                log("[SIM1] set SsVoiceClassSendIms as false!!");
                SystemProperties.set("persist.radio.ss.voiceclass_1", "false");
            } else if (slotID == 1) {
                log("[SIM2] set SsVoiceClassSendIms as false!!");
                SystemProperties.set("persist.radio.ss.voiceclass_2", "false");
            }
        }

        // mApnInfos is cleared and then refilled from mFilteredApnInfos, so after this only the
        // filtered entries are deleted-for and inserted.
        if(mConfigNetworkTypeCapability != null && mConfigNetworkTypeCapability.endsWith("CAN")){
          FilterApnInfos(nwkname, numeric, slotID);
          mApnInfos.clear();
          mApnInfos.addAll(mFilteredApnInfos);
        }
        String spcode = getSPCode(mIsLoadProfileSIM);

        try {
            ContentValues values;
            String where = null;
            String subWhere = null;
            String tmpSpCode = "";

            // With a "CAN" network type capability and an SP code, only the no_update APNs whose
            // GID matches the SP code in hex are replaced.
            if (!TextUtils.isEmpty(spcode) && (mConfigNetworkTypeCapability != null && mConfigNetworkTypeCapability.endsWith("CAN"))) {
                // The SP code is parsed as a decimal integer and rewritten as upper-case hex for
                // comparison with mvno_match_data; for example "26" becomes "1A".
                int spcodeInt = Integer.parseInt(spcode);
                tmpSpCode = Integer.toHexString(spcodeInt).toUpperCase();
                log("setProfile get spcode value : " + tmpSpCode);
            }

            // Nothing is deleted or inserted when no entries remain, so the existing rows for this
            // numeric stay as they are.
            if (mApnInfos.size() > 0) {
                String simSlot = " and (sim_slot = '" + slotID + "' or sim_slot = '-1')";

                // In the "CAN" branch the delete clause carries no edited condition, so rows with
                // edited set also match; with an SP code, only gid rows whose match data equals
                // the hex code are removed.
                if (mConfigNetworkTypeCapability != null && mConfigNetworkTypeCapability.endsWith("CAN")) {
                    if (!TextUtils.isEmpty(spcode))
                        subWhere = "(numeric = '" + numeric + "' AND mvno_type = 'gid' AND mvno_match_data = '" + tmpSpCode + "'" + simSlot + ")";
                    else
                        subWhere = "numeric = '" + numeric + "'" + simSlot;
                } else {
                     // The roles of the two clause variables are swapped compared with the
                     // numeric-based setProfile: subWhere holds the delete clause and where holds
                     // the shared-row reassignment.
                     if(SystemProperties.getInt("ro.multisim.simslotcount", 1) > 1){
                       subWhere = "numeric = '" + mccMnc + "' and sim_slot = '" + slotID + "' AND edited = '0'";
                       where = "numeric = '" + mccMnc + "' and sim_slot = '-1'";
                       values = new ContentValues();
                       values.put("sim_slot", (slotID == 0 ? 1 : 0));
                       mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI, values, where, null);
                     }
                     else{
                       // Single-SIM clause: this slot or shared rows, with unedited rows only.
                       subWhere = "numeric = '" + mccMnc + "'" + simSlot + " AND edited = '0'";
                     }
                }

                try{
                  log("[where] " + subWhere);
                  // Deletes affect only the no_update URI; observers are told of the change later,
                  // and only if the insert returns 1.
                  mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI, subWhere, null);
                }catch(SQLiteException e){
                  log("telephony db doesn't have sim_slot column");
                  // Same fallback as the numeric-based path: the slot clause text is cut out and
                  // the delete is retried.
                  StringBuilder deleteMvnoCarrierWhere = new StringBuilder(subWhere);
                  int start = subWhere.indexOf(simSlot);
                  deleteMvnoCarrierWhere.delete(start, (start + simSlot.length()));

                  mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI, deleteMvnoCarrierWhere.toString(), null);
                }

                log("Remove carriers and insert carriers.");
                // The size check repeats the enclosing condition, so in practice only the -1 test
                // decides whether the preferred APN is reset.
                int preferredId = getPreferredUserApn(slotID);
                if (mApnInfos.size() > 0 && preferredId == -1) {
                    setPreferredApn(-1, mIsLoadProfileSIM);
                }
                // The mRJILSettings variant also passes mccMnc, so the insert can use the SIM
                // operator numeric alongside numeric.
                if (mRJILSettings) {
                  if (insertApnInfoToDb(nwkname, numeric, slotID, preferredId, mccMnc) == 1) doNotify = true;
                } else {
                  if (insertApnInfoToDb(nwkname, numeric, slotID, preferredId) == 1) doNotify = true;
                }
            }
        } catch (SQLiteException e) {
            loge("Exception caught during insert : " + e);
        }
        // Runs even when no entries were found or the database work threw.
        updateCurrentCarrier(slotID);
        if (doNotify)
            mContext.getContentResolver().notifyChange(Telephony.Carriers.CONTENT_URI, null);
        // Called after every path through the method, including when no rows were replaced.
        persistApnAfterFactoryReset();
        SharedPreferences pref = mContext.getSharedPreferences("simprof.preferences_name", 0);
        if (pref != null) {
            // Same per-slot FOTA flag cleanup as the numeric-based path, except that an editor is
            // created only when the flag matches.
            mFotaFlag[slotID] = pref.getString(appendSimslotString("simprof.key.fota_flag", slotID), "");
            if (DURING_FOTA.equals(mFotaFlag[slotID])) {
                SharedPreferences.Editor editor = pref.edit();
                editor.remove(appendSimslotString("simprof.key.fota_flag", slotID));
                editor.apply();
                mFotaFlag[slotID] = "";
                log("fota flag off");
            }
        }
    }

}
