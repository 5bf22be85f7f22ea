/*
 * Turns APN profile definitions into in-memory records from two sources: parseCidInfo reads a
 * carrier feature string for a SIM slot into CidInfo entries in mCidInfos, and getRow reads one
 * XML element into an ApnInfo entry in mApnInfos. Each new CidInfo is passed through mergeCidInfo,
 * which can fold it into an existing entry chosen by isNeedToMerge, filling that entry's empty
 * proxy or MMS fields and combining its type list. getRow also works out MVNO matching data by
 * comparing rows of the NwkInfoProvider table with the SIM's service provider name, service
 * provider code and IMSI. It then copies that data into user-edited APN rows of the telephony
 * provider that have none. Both lists and mContext must be set before these methods run.
 */
package com.android.providers.telephony;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.util.Log;
import com.samsung.android.feature.SemCarrierFeature;
import com.samsung.android.feature.SemCscFeature;
import java.util.ArrayList;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the parsed profiles in two lists, mCidInfos and mApnInfos, and uses mContext for every
 * content provider query and update.
 */
public class ApnBroadcastReceiver extends BroadcastReceiver {

    /**
     * One APN profile parsed from the carrier feature string; fields left empty in that string
     * keep the defaults set here.
     */
    private static class CidInfo {
        public String name = "";
        String numeric = "";
        public String mcc = "";
        String mnc = "";
        public String apn = "";
        public String user = "";
        String server = "";
        String password = "";
        String proxy = "";
        String port = "";
        String mmsproxy = "";
        String mmsport = "";
        String mmsc = "";
        public String type = "";
        /**
         * Both protocols default to "IP", and parseCidInfo also resets an empty parsed value back
         * to "IP".
         */
        String protocol = "IP";
        String roaming_protocol = "IP";
        /**
         * Stays 1 unless the profile gives an explicit value.
         */
        int carrier_enabled = 1;
        int bearer = 0;
        /**
         * Can be set from the bearer list field and then replaced by the explicit bitmask field,
         * so the explicit number wins when both are given.
         */
        int bearer_bitmask = 0;
        int authtype;
        int modem_cognitive;
        int mtu;
        int sub_id;
        int profile_id;
        String mvno_type = "";
        String mvno_match_data = "";
        int edited = 0;
        int user_visible = 1;
        int user_editable = 1;
        String nwkname = "";
        String device_class = "";
        public int sim_slot;
        public int cid;

        CidInfo() {
            name = "";
            numeric = "";
            mcc = "";
            mnc = "";
            apn = "";
        }
    }

    /**
     * Collects CidInfo entries across calls; mergeCidInfo reads and changes it while a profile is
     * being added, so it must be non-null first.
     */
    private ArrayList<CidInfo> mCidInfos;

    /**
     * Reads the "CarrierFeature_RIL_ApnProfiles" string for slotId and turns each profile in it
     * into a CidInfo tagged with cid, merging or appending it into mCidInfos. Returns false only
     * when the string is empty, and true otherwise, even if no profile was added.
     */
    private boolean parseCidInfo(int slotId, int cid) {
        String parse = SemCarrierFeature.getInstance().getString(slotId, "CarrierFeature_RIL_ApnProfiles","", false);
        // An empty feature value leaves mCidInfos untouched.
        if ("".equals(parse)) {
            return false;
        }
        Log.d("ApnBroadcastReceiver", "parseCidInfo : " + parse);
        // Profiles are separated by '|', so "A|B" yields two profiles that are parsed and added in
        // order.
        String[] parseProfile = parse.split("\\|");
        for (int j =0; j < parseProfile.length; j++){
            Log.d("ApnBroadcastReceiver", "parseProfile[j] : " + parseProfile[j]);
            // The limit of 29 keeps trailing empty fields and puts any extra commas into the last
            // field. Each profile needs all 29 fields, since indexes 0 to 28 are read below.
            String[] profile = parseProfile[j].split(",", 29);
            for (int k=0; k < profile.length; k++) {
                Log.d("ApnBroadcastReceiver", "parse[k] : "+ profile[k]);
            }
            CidInfo mCidInfo = new CidInfo();
            // Every profile from one call gets the same cid passed in by the caller.
            mCidInfo.cid = cid;
            Log.d("ApnBroadcastReceiver", "mCidInfo.cid : " + mCidInfo.cid);
            mCidInfo.name = profile[0];
            Log.d("ApnBroadcastReceiver", "mCidInfo.name : " + mCidInfo.name);
            mCidInfo.apn = profile[1];
            Log.d("ApnBroadcastReceiver", "mCidInfo.apn : " + mCidInfo.apn);
            mCidInfo.proxy = profile[2];
            Log.d("ApnBroadcastReceiver", "mCidInfo.proxy : " + mCidInfo.proxy);
            mCidInfo.port = profile[3];
            Log.d("ApnBroadcastReceiver", "mCidInfo.port : " + mCidInfo.port);
            mCidInfo.mmsproxy = profile[4];
            Log.d("ApnBroadcastReceiver", "mCidInfo.mmsproxy : " + mCidInfo.mmsproxy);
            mCidInfo.mmsport = profile[5];
            Log.d("ApnBroadcastReceiver", "mCidInfo.mmsport : " + mCidInfo.mmsport);
            mCidInfo.user = profile[6];
            Log.d("ApnBroadcastReceiver", "mCidInfo.user : " + mCidInfo.user);
            mCidInfo.password = profile[7];
            Log.d("ApnBroadcastReceiver", "mCidInfo.password : " + mCidInfo.password);
            mCidInfo.mmsc = profile[8];
            Log.d("ApnBroadcastReceiver", "mCidInfo.mmsc : " + mCidInfo.mmsc);
            mCidInfo.mcc = profile[9];
            Log.d("ApnBroadcastReceiver", "mCidInfo.mcc : " + mCidInfo.mcc);
            mCidInfo.mnc = profile[10];
            Log.d("ApnBroadcastReceiver", "mCidInfo.mnc : " + mCidInfo.mnc);
            mCidInfo.numeric = profile[11];
            Log.d("ApnBroadcastReceiver", "mCidInfo.numeric : " + mCidInfo.numeric);
            // Numeric fields are parsed only when not empty; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which this method does not catch.
            String authtype = profile[12];
            if (!"".equals(authtype)) {
                mCidInfo.authtype = Integer.parseInt(authtype);
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.authtype : " + mCidInfo.authtype);
            mCidInfo.protocol = profile[13];
            // An empty protocol field falls back to "IP" rather than being stored empty.
            if ("".equals(mCidInfo.protocol)) {
                mCidInfo.protocol = "IP";
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.protocol : " + mCidInfo.protocol);
            mCidInfo.roaming_protocol = profile[14];
            if ("".equals(mCidInfo.roaming_protocol)) {
                mCidInfo.roaming_protocol = "IP";
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.roaming_protocol : " + mCidInfo.roaming_protocol);
            mCidInfo.type = profile[15];
            // '+' separates types inside a profile because ',' already separates fields, so
            // "default+mms" becomes "default,mms". An empty field becomes "default".
            mCidInfo.type = mCidInfo.type.replace('+', ',');
            if (TextUtils.isEmpty(mCidInfo.type)) {
                mCidInfo.type = "default";
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.type : " + mCidInfo.type);
            String carrier_enabled = profile[16];
            if (!"".equals(carrier_enabled)) {
                mCidInfo.carrier_enabled = Integer.parseInt(carrier_enabled);
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.carrier_enabled : " + mCidInfo.carrier_enabled);
            // Bearers are likewise joined with '+', so "13+14" becomes "13|14" before
            // ServiceState.getBitmaskFromString turns it into a bitmask.
            String bearerInfo = profile[17].replace('+', '|');
            Log.d("ApnBroadcastReceiver", "bearer : " + bearerInfo);
            if (!"".equals(bearerInfo)) {
                mCidInfo.bearer_bitmask = ServiceState.getBitmaskFromString(bearerInfo);
            }
            // A non-empty field 18 replaces the bitmask derived from field 17.
            String bearer_bitmask = profile[18];
            if (!"".equals(bearer_bitmask)) {
                mCidInfo.bearer_bitmask = Integer.parseInt(bearer_bitmask);
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.bearer_bitmask : " + mCidInfo.bearer_bitmask);
            String profile_id = profile[19];
            if (!"".equals(profile_id)) {
                mCidInfo.profile_id = Integer.parseInt(profile_id);
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.profile_id : " + mCidInfo.profile_id);
            // Only "true", in any letter case, sets modem_cognitive to 1; any other text leaves it
            // 0.
            if ("true".equalsIgnoreCase(profile[20])) {
                mCidInfo.modem_cognitive = 1;
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.modem_cognitive : " + mCidInfo.modem_cognitive);
            mCidInfo.server = profile[21];
            Log.d("ApnBroadcastReceiver", "mCidInfo.server : " + mCidInfo.server);
            mCidInfo.nwkname = profile[22];
            Log.d("ApnBroadcastReceiver", "mCidInfo.nwkname : " + mCidInfo.nwkname);
            String user_editable = profile[23];
            if (!"".equals(user_editable)) {
                mCidInfo.user_editable = Integer.parseInt(user_editable);
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.user_editable : " + mCidInfo.user_editable);
            String user_visible = profile[24];
            if (!"".equals(user_visible)) {
                mCidInfo.user_visible = Integer.parseInt(user_visible);
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.user_visible : " + mCidInfo.user_visible);
            String mtu = profile[25];
            if ("".equals(mtu)) {
                mCidInfo.mtu = 0;
            } else {
                mCidInfo.mtu = Integer.parseInt(mtu);
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.mtu : " + mCidInfo.mtu);
            mCidInfo.mvno_type = profile[26];
            Log.d("ApnBroadcastReceiver", "mCidInfo.mvno_type : " + mCidInfo.mvno_type);
            // For the "imsi" type the numeric prefix is added to the match data, so numeric
            // "310260" and field "12" give "31026012"; other types store field 27 as is.
            if ("imsi".equals(mCidInfo.mvno_type)) {
                mCidInfo.mvno_match_data = mCidInfo.numeric + profile[27];
            } else {
                mCidInfo.mvno_match_data = profile[27];
            }
            Log.d("ApnBroadcastReceiver", "mCidInfo.mvno_match_data : " + mCidInfo.mvno_match_data);
            mCidInfo.device_class = profile[28];
            Log.d("ApnBroadcastReceiver", "mCidInfo.device_class : " + mCidInfo.device_class);

            // mergeCidInfo returns either this new profile or an existing one it has taken out of
            // the list, and the result is appended here, so a merged entry ends up at the end of
            // mCidInfos.
            mCidInfo = mergeCidInfo(mCidInfo);

            mCidInfos.add(mCidInfo);
        }
        return true;
    }

    /**
     * Looks for the first entry in mCidInfos that isNeedToMerge pairs with the new profile. If one
     * is found, removes it, fills its blank address fields from the new profile and rebuilds its
     * type string, then returns it in place of the new profile. Otherwise the new profile is
     * returned unchanged.
     */
    private CidInfo mergeCidInfo(CidInfo mCidInfo) {
        CarrierTypes cTypes = new CarrierTypes();
        // The flags describe the new profile's types and decide below which address fields get
        // copied.
        setTypeForProfile(cTypes, mCidInfo.type.split(","));

        for (CidInfo ci : mCidInfos) {
            if (isNeedToMerge(ci, mCidInfo)) {
                // Removing during a for-each loop is only allowed here because the loop breaks
                // right after this entry is handled.
                mCidInfos.remove(ci);
                // If the new profile carries MMS, only the existing entry's empty MMS proxy, port
                // and MMSC are filled; otherwise only its empty proxy and port. Values already set
                // on the existing entry are kept.
                if (cTypes.isEnableMms) {
                    if (TextUtils.isEmpty(ci.mmsproxy)) {
                        ci.mmsproxy = mCidInfo.mmsproxy;
                    }
                    if (TextUtils.isEmpty(ci.mmsport)) {
                        ci.mmsport = mCidInfo.mmsport;
                    }
                    if (TextUtils.isEmpty(ci.mmsc)) {
                        ci.mmsc = mCidInfo.mmsc;
                    }
                } else {
                    if (TextUtils.isEmpty(ci.proxy)) {
                        ci.proxy = mCidInfo.proxy;
                    }
                    if (TextUtils.isEmpty(ci.port)) {
                        ci.port = mCidInfo.port;
                    }
                }

                Log.d("ApnBroadcastReceiver", "before cidinfo type : " + ci.type);
                if (ci.type != null) {
                    // The existing and new type lists are combined by passing them through
                    // markCarrierTypes, convertTypes and convertType, and the result replaces the
                    // existing entry's type string.
                    ci.type = convertType(convertTypes(markCarrierTypes(ci.type, mCidInfo.type)));
                }
                Log.d("ApnBroadcastReceiver", "after cidinfo type : " + ci.type);

                // The existing entry, now updated, becomes the return value, so the caller adds it
                // back instead of the new profile.
                mCidInfo = ci;
                break;
            }
        }

        return mCidInfo;
    }

    /**
     * One flag per APN type, filled by setTypeForProfile from a split type list; mergeCidInfo
     * reads isEnableMms to choose which fields to merge.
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
     * One APN row read from XML by getRow. Unlike CidInfo it keeps modem_cognitive as the raw
     * attribute text and has MVNO fields filled by the network info lookup.
     */
    private static class ApnInfo {
        public String name = "";
        String numeric = "";
        public String mcc = "";
        String mnc = "";
        public String apn = "";
        public String user = "";
        String server = "";
        String password = "";
        String proxy = "";
        String port = "";
        String mmsproxy = "";
        String mmsport = "";
        String mmsc = "";
        public String type = "";
        String protocol = "IP";
        String roaming_protocol = "IP";
        int carrier_enabled = 1;
        int bearer = 0;
        int bearer_bitmask = 0;
        int authtype;
        int mtu;
        int sub_id;
        int profile_id;
        public int sim_slot;
        String mvno_type = "";
        String mvno_match_data = "";
        String modem_cognitive = "";
        int edited = 0;       /* Default 0 = false */
        int user_visible = 1; /* Default 1 = true */
        int user_editable = 1; /* Default 1 = true */
        String nwkname = "";

        ApnInfo() {
            name = "";
            numeric = "";
            mcc = "";
            mnc = "";
            apn = "";
        }
    }

    /**
     * Receives one ApnInfo per getRow call, in call order, and must be non-null before the first
     * call.
     */
    private ArrayList<ApnInfo> mApnInfos;

    /**
     * Used for writing MVNO data back into user-edited rows in getRow.
     */
    public static final Uri TELEPHONY_NO_UPDATE_URI = Uri.parse("content://telephony/carriers/no_update");

    private Context mContext;

    /**
     * Passed as the argument to getSPName, getSPCodeAsHex and getIMSI when getRow checks network
     * info rows; it holds 0 here.
     */
    private int mIsLoadProfileSIM = 0;
    /**
     * Read once when the class loads, so a later change to the CSC value is not seen. getRow
     * null-checks it before testing for the "CAN" suffix.
     */
    private static String mConfigNetworkTypeCapability
                    = SemCscFeature.getInstance().getString("CscFeature_RIL_ConfigNetworkTypeCapability");

    /**
     * Builds an ApnInfo from the attributes of the element the parser is on, without moving the
     * parser. A missing string attribute becomes "" (protocols become "IP") and a missing number
     * keeps its default. It then sets the MVNO type and match data from the first matching
     * NwkInfoProvider row, appends the record to mApnInfos and copies the MVNO data into
     * user-edited APNs with the same numeric.
     */
    private void getRow(XmlPullParser parse) {
        ApnInfo apnInfo = new ApnInfo();

        apnInfo.name = parse.getAttributeValue(null, "name");
        if (apnInfo.name == null) {
            apnInfo.name = "";
        }

        apnInfo.apn = parse.getAttributeValue(null, "apn");
        if (apnInfo.apn == null) {
            apnInfo.apn = "";
        }

        apnInfo.proxy = parse.getAttributeValue(null, "proxy");
        if (apnInfo.proxy == null) {
            apnInfo.proxy = "";
        }

        apnInfo.port = parse.getAttributeValue(null, "port");
        if (apnInfo.port == null) {
            apnInfo.port = "";
        }

        apnInfo.mmsproxy = parse.getAttributeValue(null, "mmsproxy");
        if (apnInfo.mmsproxy == null) {
            apnInfo.mmsproxy = "";
        }

        apnInfo.mmsport = parse.getAttributeValue(null, "mmsport");
        if (apnInfo.mmsport == null) {
            apnInfo.mmsport = "";
        }

        apnInfo.user = parse.getAttributeValue(null, "user");
        if (apnInfo.user == null) {
            apnInfo.user = "";
        }

        apnInfo.password = parse.getAttributeValue(null, "password");
        if (apnInfo.password == null) {
            apnInfo.password = "";
        }

        apnInfo.mmsc = parse.getAttributeValue(null, "mmsc");
        if (apnInfo.mmsc == null) {
            apnInfo.mmsc = "";
        }

        apnInfo.mcc = parse.getAttributeValue(null, "mcc");
        if (apnInfo.mcc == null) {
            apnInfo.mcc = "";
        }

        apnInfo.mnc = parse.getAttributeValue(null, "mnc");
        if (apnInfo.mnc == null) {
            apnInfo.mnc = "";
        }

        apnInfo.numeric = parse.getAttributeValue(null, "numeric");
        if (apnInfo.numeric == null) {
            apnInfo.numeric = "";
        }

        // A present but non-numeric authtype, carrier_enabled, bearer_bitmask, profile_id,
        // editable or mtu attribute makes Integer.parseInt throw, and the record is not added.
        String authtype = parse.getAttributeValue(null, "authtype");
        if (authtype != null) {
            apnInfo.authtype = Integer.parseInt(authtype);
        }

        apnInfo.protocol = parse.getAttributeValue(null, "protocol");
        if (apnInfo.protocol == null) {
            apnInfo.protocol = "IP";
        }

        apnInfo.roaming_protocol = parse.getAttributeValue(null, "roaming_protocol");
        if (apnInfo.roaming_protocol == null) {
            apnInfo.roaming_protocol = "IP";
        }

        apnInfo.type = parse.getAttributeValue(null, "type");
        if (apnInfo.type == null) {
            apnInfo.type = "";
        }

        String carrier_enabled = parse.getAttributeValue(null, "carrier_enabled");
        if (carrier_enabled != null) {
            apnInfo.carrier_enabled = Integer.parseInt(carrier_enabled);
        }

        // As in parseCidInfo, an explicit bearer_bitmask attribute replaces the mask derived from
        // bearer.
        String bearer = parse.getAttributeValue(null, "bearer");
        if (bearer != null) {
            apnInfo.bearer_bitmask = ServiceState.getBitmaskFromString(bearer);
        }

        String bearer_bitmask = parse.getAttributeValue(null, "bearer_bitmask");
        if (bearer_bitmask != null) {
            apnInfo.bearer_bitmask = Integer.parseInt(bearer_bitmask);
        }

        String profile_id = parse.getAttributeValue(null, "profile_id");
        if (profile_id != null) {
            apnInfo.profile_id = Integer.parseInt(profile_id);
        }

        apnInfo.modem_cognitive = parse.getAttributeValue(null, "modem_cognitive");
        if (apnInfo.modem_cognitive == null) {
            apnInfo.modem_cognitive = "";
        }

        apnInfo.server = parse.getAttributeValue(null, "server");
        if (apnInfo.server == null) {
            apnInfo.server = "";
        }

        apnInfo.nwkname = parse.getAttributeValue(null, "nwkname");
        if (apnInfo.nwkname == null) {
            apnInfo.nwkname = "";
        }

        // The XML "editable" attribute feeds user_editable; user_visible becomes 0 only when
        // HiddenStatus is "hidden" in any letter case, and stays 1 otherwise.
        String editable = parse.getAttributeValue(null, "editable");
        if (editable != null) {
            apnInfo.user_editable = Integer.parseInt(editable);
        }

        String hiddenStatus = parse.getAttributeValue(null, "HiddenStatus");
        if (hiddenStatus != null && hiddenStatus.equalsIgnoreCase("hidden")){
            apnInfo.user_visible = 0;
        }

        String mtu = parse.getAttributeValue(null, "mtu");
        if (mtu == null) {
            apnInfo.mtu = 0;
        } else {
            apnInfo.mtu = Integer.parseInt(mtu);
        }

        // Finds network info rows whose plmn equals this APN's numeric and whose nwkname equals
        // its nwkname; only an SQLiteException is caught, and the cursor is closed in every case.
        Cursor cursor = null;
        try {
            String where = "(plmn = ?" + " AND nwkname = ?)";
            cursor = mContext.getContentResolver()
                            .query(NwkInfoProvider.URI_NWKINFO, null, where,
                                    new String[] {apnInfo.numeric, apnInfo.nwkname}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    log("Check Subset & SP Code Including on DataBase");
                    do {
                        String codeType = cursor.getString(cursor.getColumnIndexOrThrow("codetype"));
                        String subsetcode = cursor.getString(cursor.getColumnIndexOrThrow("subsetcode"));
                        String spcode = cursor.getString(cursor.getColumnIndexOrThrow("spcode"));
                        String spname = cursor.getString(cursor.getColumnIndexOrThrow("spname"));
                        // The SIM values are fetched again for every row, and validImsi is reset
                        // from the full IMSI each time before it is trimmed.
                        String validSpName =  getSPName(mIsLoadProfileSIM);
                        String validSpCode =  getSPCodeAsHex(mIsLoadProfileSIM);
                        String validImsi   =  getIMSI(mIsLoadProfileSIM);

                        // The numeric prefix is cut from the IMSI so subset codes can be compared
                        // with what follows it. IMSI "310260123456789" with numeric "310260"
                        // leaves "123456789". A "CAN" config cuts one more character, numeric
                        // "45502" keeps the whole IMSI, and an IMSI no longer than the numeric
                        // becomes "".
                        if (!TextUtils.isEmpty(validImsi)
                                         && !TextUtils.isEmpty(apnInfo.numeric)
                                         && (validImsi.length() > apnInfo.numeric.length())) {
                                log("Imsi info : " + validImsi + "apnInfo.numeric : " +apnInfo.numeric);
                                if (mConfigNetworkTypeCapability != null
                                        && mConfigNetworkTypeCapability.endsWith("CAN")) {
                                    validImsi = validImsi.substring((apnInfo.numeric.length() + 1));
                                } else if ("45502".equals(apnInfo.numeric)) {
                                    /* Do nothing */
                                } else {
                                    validImsi = validImsi.substring(apnInfo.numeric.length());
                                }
                        } else {
                                validImsi = "";
                        }
                        // Matching needs both nwkname and numeric; without them every row is
                        // skipped and the MVNO fields stay empty.
                        if (!TextUtils.isEmpty(apnInfo.nwkname)
                                          && !TextUtils.isEmpty(apnInfo.numeric)) {
                            // Checks run in a fixed order per row: a service provider name equal
                            // to the SIM's, then a service provider code, then an IMSI subset
                            // code. The first row that matches ends the loop.
                            if (!TextUtils.isEmpty(spname)
                                          && spname.equalsIgnoreCase(validSpName)) {
                                log("getRow - spname (spn) exist. value = " + spname);
                                apnInfo.mvno_type = "spn";
                                apnInfo.mvno_match_data = spname;
                                break;
                            } else if (!TextUtils.isEmpty(spcode)
                                          && !TextUtils.isEmpty(validSpCode)) {
                                // When both codes exist, this branch is taken even if the codes
                                // differ, so a row with a code is never tried against the IMSI
                                // subset and the loop moves on to the next row.
                                log("getRow - spcode (gid) exist. value = " + spcode);
                                if (!"HEX".equalsIgnoreCase(codeType)) {
                                     // Codes not marked "HEX" are decimal and are turned into
                                     // lowercase hex, padded to two digits, so "10" gives "0a" and
                                     // "255" gives "ff".
                                     spcode = Integer.toHexString(Integer.parseInt(spcode));
                                     if (spcode.length() == 1) {
                                         spcode = "0" + spcode;
                                     }
                                }
                                // Matches when the SIM code starts with the row code, ignoring
                                // case: "0aff" matches "0a" but not "0b".
                                if (validSpCode.length() >= spcode.length() &&
                                    validSpCode.substring(0, spcode.length()).equalsIgnoreCase(spcode)) {
                                    apnInfo.mvno_type = "gid";
                                    apnInfo.mvno_match_data = spcode;
                                    break;
                                }
                            } else if (!TextUtils.isEmpty(subsetcode)
                                       && validImsi.startsWith(subsetcode)) {
                                // Reached only when the row has no usable name or code match and
                                // its subset code starts the trimmed IMSI.
                                log("getRow - subsetcode(imsi) exist. value = " + subsetcode);
                                apnInfo.mvno_type = "imsi";
                                // A subset code that does not already start with the numeric gets
                                // it prepended, so numeric "310260" and subset "12" give
                                // "31026012". A "CAN" config uses "310260x12", and "45502" keeps
                                // the subset code alone.
                                if (subsetcode.indexOf(apnInfo.numeric) != 0) {
                                    if (mConfigNetworkTypeCapability != null
                                            && mConfigNetworkTypeCapability.endsWith("CAN")) {
                                        subsetcode = apnInfo.numeric + "x" + subsetcode;
                                    } else if ("45502".equals(apnInfo.numeric)) {
                                        log("mvno_match_data is subsetcode only for 45502");
                                    } else {
                                        subsetcode = apnInfo.numeric + subsetcode;
                                    }
                                    log("mvno_match_data: = " + subsetcode);
                                }
                                apnInfo.mvno_match_data = subsetcode;
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                    log("apnInfo.mvno_type: = " + apnInfo.mvno_type
                            + ", apnInfo.mvno_match_data: = " + apnInfo.mvno_match_data);
                }
            }
        } catch (SQLiteException e) {
            // A query failure is only logged, and the record is still added with empty MVNO
            // fields.
            log("Exception caught during query: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        log("getRow : apn :" + apnInfo.apn+", numeric : " + apnInfo.numeric + ", nwkname : "+ apnInfo.nwkname);
        // Added after the MVNO lookup, so the stored record carries the match data found above.
        mApnInfos.add(apnInfo);

        // Copy mvno_match_data and mvno_type into user-edited APNs that have none
        String selection = String.format("numeric = '%s' AND edited=1", apnInfo.numeric);
        // The numeric value is written straight into the selection string rather than passed as a
        // selection argument.
        Cursor c = mContext.getContentResolver().query(Telephony.Carriers.CONTENT_URI,
                null, selection, null, null);

        if (c == null) {
            return;
        }
        try {
            if (c.getCount() > 0) {
                log("User apn existed. Count = " + c.getCount());
                if (c.moveToFirst()) {
                    do {
                        String user_mmd = c.getString(c.getColumnIndexOrThrow("mvno_match_data"));
                        String user_mt = c.getString(c.getColumnIndexOrThrow("mvno_type"));
                        // Only rows with neither MVNO field set are updated, and only when this
                        // APN found both values, so data a user has already set is never
                        // overwritten.
                        if (TextUtils.isEmpty(user_mmd) && TextUtils.isEmpty(user_mt)
                                && !TextUtils.isEmpty(apnInfo.mvno_match_data)
                                && !TextUtils.isEmpty(apnInfo.mvno_type)) {
                            user_mmd = apnInfo.mvno_match_data;
                            user_mt = apnInfo.mvno_type;
                            log("Update user apn MVNO = " + user_mmd + "," + user_mt);
                            int userId = c.getInt(c.getColumnIndexOrThrow("_id"));

                            ContentValues values = new ContentValues();
                            values.put("mvno_match_data", user_mmd);
                            values.put("mvno_type", user_mt);
                            // Updates the single row by its _id through the no_update URI, with
                            // the same two MVNO values for each qualifying row.
                            mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI, values,
                                    "_id = " + userId, null);
                            log("Update user apn id = _id + = " + userId + " and profile name = "
                                    + c.getString(c.getColumnIndexOrThrow("name")));
                        }
                    } while (c.moveToNext());
                }
            } else {
                log("User apn is not existed. Count = " + c.getCount());
            }
        } catch (Exception e) {
            loge("User APN MVNO attached: exception caught : " + e);
        } finally {
             // Closes the cursor whether the loop finished or an exception was logged.
             c.close();
        }
    }

}
