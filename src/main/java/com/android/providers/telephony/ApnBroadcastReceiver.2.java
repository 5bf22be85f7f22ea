/*
 * Selects, for one SIM slot, which stored network profiles fit the inserted SIM, and records the
 * chosen profile per slot. createAllNetworkList reads rows from the nwkinfo provider and drops a
 * row when its operator code differs from the SIM's, when isProfileExist cannot find it in the APN
 * data, or when filterOut rejects it. It then narrows the rest in turn by IMSI subset code, by SP
 * code taken from GID1 through getSPCodeAsHex and getSPCode, and by the service provider name from
 * getSPName. setPreferences and clearPreferences keep a shared preferences file and the per-slot
 * mCurrent arrays in step, keyed by slot.
 */
package com.android.providers.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.TelephonyFeatures;
import com.android.internal.telephony.uicc.IccRecords;
import com.android.internal.util.XmlUtils;
import com.samsung.android.feature.SemCscFeature;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApnBroadcastReceiver extends BroadcastReceiver {
    /**
     * Read once when the class loads; a value ending in CAN makes createAllNetworkList skip one
     * extra IMSI digit after the operator code.
     */
    private static String mConfigNetworkTypeCapability = SemCscFeature.getInstance()
            .getString("CscFeature_RIL_ConfigNetworkTypeCapability");
    private Context mContext;
    /**
     * SIM slot index that createAllNetworkList uses for every SIM lookup and as the sim_slot
     * filter of the nwkinfo query; starts at slot 0.
     */
    private int mIsLoadProfileSIM = 0;
    /**
     * Used by getSPCodeAsHex and getIMSI to read GID1 and the IMSI of the slot's first
     * subscription id.
     */
    private TelephonyManager mTelephonyManager;
    /**
     * Per-slot caches indexed by SIM slot, written by setPreferences and clearPreferences
     * alongside the matching preference keys; each array must already have an entry for the slot
     * passed in.
     */
    private String[] mCurrentNumerics;
    private String[] mCurrentNwknames;
    private String[] mCurrentImsis;
    private int[] mCurrentCid;

    /**
     * One row of the nwkinfo table; codetype decides whether spcode is compared as hex against raw
     * GID1 or against its decimal form.
     */
    private static class NetworkProfile {
        String codetype;
        String nwkname;
        String numeric;
        String spcode;
        String spname;
        String subsetcode;

        NetworkProfile(String nwkname, String numeric, String codetype, String subsetcode, String spcode, String spname) {
            this.nwkname = nwkname;
            this.numeric = numeric;
            this.codetype = codetype;
            this.subsetcode = subsetcode;
            this.spcode = spcode;
            this.spname = spname;
        }
    }

    /**
     * Returns null when the IMSI is not longer than simOperatorNumeric or when a query or
     * substring step fails, and otherwise a list that may be empty. Each narrowing stage is
     * all-or-nothing: if any candidate matched on a key, only matching candidates survive; if none
     * did, only candidates with that key blank survive.
     */
    private ArrayList<NetworkProfile> createAllNetworkList(String simOperatorNumeric) {
        ArrayList<NetworkProfile> bestMatchingProfile = new ArrayList<>();
        ArrayList<NetworkProfile> retList = new ArrayList<>();
        ArrayList<NetworkProfile> seaSpCodeprofiles = new ArrayList<>();
        ArrayList<NetworkProfile> seaSpNameprofiles = new ArrayList<>();
        try {
            // The returned phone is not used; an IllegalStateException is only printed and the
            // method carries on.
            PhoneFactory.getDefaultPhone();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        String spCode = getSPCode(this.mIsLoadProfileSIM);
        String spCodeAsHex = getSPCodeAsHex(this.mIsLoadProfileSIM);
        String spName = getSPName(this.mIsLoadProfileSIM);
        String curSubsetcode = getIMSI(this.mIsLoadProfileSIM);
        boolean isPostpaid = false;
        boolean isSPCodeMatch = false;
        boolean isSPNameMatch = false;
        // With no IMSI or no operator code the subset code becomes empty, so any candidate that
        // has a subset code makes the later prefix substring throw, and the method returns null.
        if (TextUtils.isEmpty(curSubsetcode) || TextUtils.isEmpty(simOperatorNumeric)) {
            curSubsetcode = "";
        } else if (curSubsetcode.length() <= simOperatorNumeric.length()) {
            log("Invalid Imsi info : " + curSubsetcode + "simOperatorNumeric : " + simOperatorNumeric);
            return null;
        } else {
            // Strip the operator numeric from the IMSI to get the subset code
            String str = mConfigNetworkTypeCapability;
            // Example: IMSI 123451234567890 with operator code 12345 gives subset code 1234567890;
            // with a CAN-suffixed capability one more digit is dropped, giving 234567890. For one
            // hard-coded operator code the whole IMSI is kept.
            if (str == null || !str.endsWith("CAN")) {
                curSubsetcode = "45502".equals(simOperatorNumeric) ? curSubsetcode : curSubsetcode.substring(simOperatorNumeric.length());
            } else {
                curSubsetcode = curSubsetcode.substring(simOperatorNumeric.length() + 1);
            }
        }
        log("Create Network List [SimNumeric : " + simOperatorNumeric + "]");
        String[] selectionArgs = {Integer.toString(this.mIsLoadProfileSIM)};
        String compareSPCode = "";
        Cursor cursor = null;
        try {
            // Only rows for this slot are read; the cursor is closed in the finally block on every
            // path.
            cursor = this.mContext.getContentResolver().query(NwkInfoProvider.URI_NWKINFO, null, "sim_slot=?", selectionArgs, null);
            if (cursor != null) {
                log("Check Subset & SP Code Including on DataBase");
                if (cursor.moveToFirst()) {
                    while (true) {
                        String nwkname = cursor.getString(cursor.getColumnIndexOrThrow("nwkname"));
                        String numeric = cursor.getString(cursor.getColumnIndexOrThrow("plmn"));
                        String codetype = cursor.getString(cursor.getColumnIndexOrThrow("codetype"));
                        String subsetcode = cursor.getString(cursor.getColumnIndexOrThrow("subsetcode"));
                        String spcode = cursor.getString(cursor.getColumnIndexOrThrow("spcode"));
                        String spname = cursor.getString(cursor.getColumnIndexOrThrow("spname"));
                        // Skip profiles of other operators
                        boolean isOtherNetwork = !TextUtils.isEmpty(nwkname) && !TextUtils.isEmpty(numeric) && !numeric.equals(simOperatorNumeric);
                        // A row passes when its operator code is blank or equals the SIM's, its
                        // name and code exist in the APN data, and filterOut does not reject it.
                        // Passing rows only raise the match flags here; a flag raised by one row
                        // changes how every candidate is filtered afterwards.
                        if (!isOtherNetwork && isProfileExist(nwkname, numeric)
                                && !filterOut(nwkname, numeric, subsetcode, spcode, spCode, spName)) {
                            log("Query Profile [Network : " + nwkname + "] [Numeric : " + numeric + "] [simSubsetcode : " + curSubsetcode + "] [simSPCode : " + spCode + "(" + spCodeAsHex + ")] [simSPName : " + spName + "]");
                            // Prefix match: subset code 12 matches SIM subset 1234567890. A
                            // profile subset code longer than the SIM's throws
                            // StringIndexOutOfBoundsException, which is caught below as a null
                            // return.
                            if (!TextUtils.isEmpty(nwkname) && !TextUtils.isEmpty(numeric) && !TextUtils.isEmpty(subsetcode) && subsetcode.equals(curSubsetcode.substring(0, subsetcode.length()))) {
                                isPostpaid = true;
                            }
                            if (!TextUtils.isEmpty(nwkname) && !TextUtils.isEmpty(numeric) && !TextUtils.isEmpty(spcode) && !TextUtils.isEmpty(spCodeAsHex)) {
                                int bitLength = spcode.length();
                                // Hex profiles compare against the first spcode.length()
                                // characters of raw GID1, e.g. spcode 0A against GID1 0AFF. Other
                                // profiles compare against the decimal form from getSPCode, where
                                // an empty value stands for a first GID1 byte of FF and is matched
                                // as 255.
                                if ("HEX".equalsIgnoreCase(codetype)) {
                                    if (spCodeAsHex.length() >= bitLength) {
                                        compareSPCode = spCodeAsHex.substring(0, bitLength);
                                    }
                                } else if ("".equals(spCode)) {
                                    compareSPCode = "255";
                                } else {
                                    compareSPCode = spCode;
                                }
                                if (bitLength <= compareSPCode.length() && spcode.equalsIgnoreCase(compareSPCode)) {
                                    isSPCodeMatch = true;
                                }
                            }
                            if (!TextUtils.isEmpty(nwkname) && !TextUtils.isEmpty(numeric) && !TextUtils.isEmpty(spname) && spname.equalsIgnoreCase(spName)) {
                                isSPNameMatch = true;
                            }
                            if (!TextUtils.isEmpty(nwkname) && !TextUtils.isEmpty(numeric)) {
                                // Only rows with both a name and an operator code become
                                // candidates, even though rows with a blank code pass the operator
                                // check above.
                                bestMatchingProfile.add(new NetworkProfile(nwkname, numeric, codetype, subsetcode, spcode, spname));
                                log("Add Profile [Network : " + nwkname + "] [Numeric : " + numeric + "]");
                            }
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
                // Subset stage: if any row matched, keep only candidates whose subset code
                // prefixes the SIM's; otherwise keep only those with no subset code.
                for (NetworkProfile profi : bestMatchingProfile) {
                    if (isPostpaid) {
                        if (!TextUtils.isEmpty(profi.subsetcode) && profi.subsetcode.equals(curSubsetcode.substring(0, profi.subsetcode.length()))) {
                            retList.add(profi);
                        }
                    } else if (TextUtils.isEmpty(profi.subsetcode)) {
                        retList.add(profi);
                    }
                }
                // SP code stage, repeating the per-row comparison above on the survivors.
                for (NetworkProfile profi2 : retList) {
                    if (isSPCodeMatch) {
                        if (!TextUtils.isEmpty(profi2.spcode)) {
                            int bitLength2 = profi2.spcode.length();
                            if ("HEX".equalsIgnoreCase(profi2.codetype)) {
                                if (spCodeAsHex.length() >= bitLength2) {
                                    compareSPCode = spCodeAsHex.substring(0, bitLength2);
                                }
                            } else if ("".equals(spCode)) {
                                compareSPCode = "255";
                            } else {
                                compareSPCode = spCode;
                            }
                            if (bitLength2 <= compareSPCode.length() && profi2.spcode.equalsIgnoreCase(compareSPCode)) {
                                seaSpCodeprofiles.add(profi2);
                            }
                        }
                    } else if (TextUtils.isEmpty(profi2.spcode)) {
                        seaSpCodeprofiles.add(profi2);
                    }
                }
                // The name stage runs only when more than one candidate survives; a single
                // candidate or an empty result is returned as it stands.
                if (seaSpCodeprofiles.size() > 1) {
                    retList = seaSpCodeprofiles;
                    for (NetworkProfile profi3 : retList) {
                        if (isSPNameMatch) {
                            if (!TextUtils.isEmpty(profi3.spname) && profi3.spname.equalsIgnoreCase(spName)) {
                                seaSpNameprofiles.add(profi3);
                            }
                        } else if (TextUtils.isEmpty(profi3.spname)) {
                            seaSpNameprofiles.add(profi3);
                        }
                    }
                    retList = seaSpNameprofiles;
                } else {
                    retList = seaSpCodeprofiles;
                }
            }
        } catch (StringIndexOutOfBoundsException e22) {
            log("StringIndexOutOfBoundsException occurred in createAllNetworkList: " + e22);
            return null;
        } catch (SQLiteException e3) {
            log("Exception caught during nwkinfo query: " + e3);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // For one hard-coded combination of SP name, operator code and sales code, two fixed
        // profiles are appended to the result even if filtering left it empty.
        if ("Yes 4G".equals(spName) && "52505".equals(simOperatorNumeric) && "XME".equals(TelephonyFeatures.getSalesCode())) {
            log("createAllNetworkList(): Add StarHub to networkList in case Yes4G Dual IMSI switching");
            NetworkProfile dummyPostpaidProf = new NetworkProfile("StarHub (Postpaid)", "52505", null, null, null, "StarHub");
            NetworkProfile dummyPrepaidProf = new NetworkProfile("StarHub (Prepaid)", "52505", null, null, null, "StarHub");
            retList.add(dummyPostpaidProf);
            retList.add(dummyPrepaidProf);
        }
        return retList;
    }

    /**
     * Turns the first GID1 byte into decimal text: GID1 0AFF gives 10, and a first byte of FF
     * gives an empty string. A null or one-character GID1 is returned unchanged, and non-hex text
     * is returned unchanged after the stack trace is printed.
     */
    public String getSPCode(int simSlot) {
        String spcodeAsHex = getSPCodeAsHex(simSlot);
        if (!TextUtils.isEmpty(spcodeAsHex) && spcodeAsHex.length() >= 2) {
            try {
                int hexBitfield = Integer.parseInt(spcodeAsHex.substring(0, 2), 16);
                if (hexBitfield == 255) {
                    spcodeAsHex = "";
                } else {
                    spcodeAsHex = Integer.toString(hexBitfield);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        log("get spcode : " + spcodeAsHex);
        return spcodeAsHex;
    }

    /**
     * Returns GID1 of the slot's first subscription, an empty string when the phone reports none,
     * or null when the slot has no subscription id.
     */
    private String getSPCodeAsHex(int simSlot) {
        int[] subId = SubscriptionManager.getSubId(simSlot);
        if (subId != null && subId.length != 0) {
            String spcode = this.mTelephonyManager.getGroupIdLevel1(subId[0]);
            if (spcode == null) {
                spcode = "";
            }
            log("get spcode as hex : " + spcode);
            return spcode;
        }
        log("getSPCodeAsHex: subId is null");
        return null;
    }

    public String getSPName(int simSlot) {
        // An empty string is returned when the slot's phone has no ICC records.
        IccRecords mIccRecords = PhoneFactory.getPhone(simSlot).getIccRecords();
        String spname;
        if (mIccRecords != null) {
            spname = mIccRecords.getServiceProviderName();
        } else {
            spname = "";
        }
        log("getSPName: " + spname + ", simSlot: " + simSlot);
        return spname;
    }

    /**
     * Returns the IMSI of the slot's first subscription, or null when the slot has no subscription
     * id.
     */
    public String getIMSI(int simSlot) {
        int[] subId = SubscriptionManager.getSubId(simSlot);
        if (subId != null && subId.length != 0) {
            return this.mTelephonyManager.getSubscriberId(subId[0]);
        }
        return null;
    }

    /**
     * Scans apninfo.xml for an apn element whose nwkname and numeric attributes both equal the
     * arguments, stopping at the first hit. A missing file, a parse error or a missing apns root
     * element yields false.
     */
    private boolean isApnInfoProfExist(String nwkname, String numeric) {
        boolean isExistApnInfo = false;
        int eventType = 0;
        String nodeName = "";
        FileReader apnInfoReader = null;
        try {
            File apnInfo = new File("/data/user_de/0/com.android.providers.telephony/databases/apninfo.xml");
            apnInfoReader = new FileReader(apnInfo);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(apnInfoReader);
            XmlUtils.beginDocument(parser, "apns");
            XmlUtils.nextElement(parser);
            eventType = parser.getEventType();
            while (true) {
                // 1 and 2 are the XmlPullParser END_DOCUMENT and START_TAG event codes.
                if (eventType == 1) {
                    break;
                }
                if (eventType == 2) {
                    nodeName = parser.getName();
                    if ("apn".equals(nodeName) && nwkname.equals(parser.getAttributeValue(null, "nwkname")) && numeric.equals(parser.getAttributeValue(null, "numeric"))) {
                        isExistApnInfo = true;
                        log("The profile is exist in apninfo.xml");
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (apnInfoReader != null) {
                try {
                    apnInfoReader.close();
                } catch (IOException e2) {
                    log("isApnInfoProfExist: apnInfoReader IOException");
                }
            }
        }
        return isExistApnInfo;
    }

    /**
     * Blank arguments give false. When slot 0 reports the EUR country, the check uses apninfo.xml
     * by name and code. Otherwise any Carriers row with the same numeric counts, whatever its
     * name, and a query error gives false.
     */
    private boolean isProfileExist(String network, String numeric) {
        if (TextUtils.isEmpty(network) || TextUtils.isEmpty(numeric)) {
            log("NetworkName or Numeric is empty");
            return false;
        } else if ("EUR".equals(TelephonyFeatures.getCountryName(0))) {
            return isApnInfoProfExist(network, numeric);
        } else {
            String selection = "numeric=?";
            String[] selectionArgs = {numeric};
            boolean isExist = false;
            Cursor cursor = null;
            try {
                cursor = this.mContext.getContentResolver().query(Telephony.Carriers.CONTENT_URI, null, selection, selectionArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    isExist = true;
                }
                return isExist;
            } catch (SQLiteException e) {
                log("Exception caught during query: " + e);
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Rejects a profile only when all three conditions hold: operator code 21407, SIM SP code 10,
     * 01, 1 or 16, and one hard-coded network name compared ignoring case. The subsetcode, spcode
     * and simSPName arguments are not read.
     */
    private boolean filterOut(String nwkname, String numeric, String subsetcode, String spcode, String simSPCode, String simSPName) {
        if (!"21407".equals(numeric) || (!"10".equalsIgnoreCase(simSPCode) && !"01".equalsIgnoreCase(simSPCode) && !"1".equalsIgnoreCase(simSPCode) && !"16".equalsIgnoreCase(simSPCode))) {
            return false;
        }
        if (!"Jazztel".equalsIgnoreCase(nwkname)) {
            return false;
        }
        log("Remove Jazztel network due to movistar SIM card");
        return true;
    }

    /**
     * Only logs; no dialog is shown and the arguments are not read.
     */
    public void showSelectApnPopUp(Context context, String[] curProvInfo, int invokeFrom) {
        log("showSelectApnPopUp(): blocked. So, just return.");
    }

    /**
     * Removes the slot's name, operator code, IMSI and GID keys in one batch and last_imsi in a
     * second, then blanks the matching cache entries; mCurrentCid is left untouched.
     */
    private void clearPreferences(int simslot) {
        log("clearPreferences for slot: " + simslot);
        SharedPreferences prefs = this.mContext.getSharedPreferences("simprof.preferences_name", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(appendSimslotString("simprof.key.nwkname", simslot));
            editor.remove(appendSimslotString("simprof.key.mccmnc", simslot));
            editor.remove(appendSimslotString("simprof.key.imsi", simslot));
            editor.remove(appendSimslotString("simprof.key.gid", simslot));
            // apply writes to disk in the background, so the cache updates below do not wait for
            // it.
            editor.apply();
        }
        mCurrentNwknames[simslot] = "";
        mCurrentNumerics[simslot] = "";
        mCurrentImsis[simslot] = "";
        if (prefs != null) {
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.remove(appendSimslotString("simprof.key.last_imsi", simslot));
            editor2.apply();
        }
    }

    /**
     * Stores the chosen profile for a slot. A null name or code becomes an empty string, the IMSI
     * and decimal SP code are read fresh from the SIM, and last_imsi is written in a separate
     * edit.
     */
    private void setPreferences(String nwkName, String numericName, int simslot) {
        if (nwkName == null) {
            nwkName = "";
        }
        if (numericName == null) {
            numericName = "";
        }
        SharedPreferences prefs = this.mContext.getSharedPreferences("simprof.preferences_name", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(appendSimslotString("simprof.key.nwkname", simslot), nwkName);
            editor.putString(appendSimslotString("simprof.key.mccmnc", simslot), numericName);
            editor.putString(appendSimslotString("simprof.key.imsi", simslot), getIMSI(simslot));
            editor.putString(appendSimslotString("simprof.key.gid", simslot), getSPCode(simslot));
            editor.apply();
        }
        SharedPreferences prefs2 = this.mContext.getSharedPreferences("simprof.preferences_name", 0);
        if (prefs2 != null) {
            SharedPreferences.Editor editor2 = prefs2.edit();
            editor2.putString(appendSimslotString("simprof.key.last_imsi", simslot), getIMSI(simslot));
            editor2.apply();
        }
        mCurrentNwknames[simslot] = nwkName;
        mCurrentNumerics[simslot] = numericName;
        mCurrentImsis[simslot] = getIMSI(simslot);
    }

    /**
     * Variant keyed by an integer cid instead of a network name. It writes the cid, IMSI and
     * operator code but leaves the name, GID and last_imsi keys and mCurrentNwknames as they were.
     */
    private void setPreferences(int cid, String numericName, int simslot) {
        if (numericName == null) {
            numericName = "";
        }
        SharedPreferences prefs = this.mContext.getSharedPreferences("simprof.preferences_name", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(appendSimslotString("simprof.key.cid", simslot), cid);
            editor.putString(appendSimslotString("simprof.key.imsi", simslot), getIMSI(simslot));
            editor.putString(appendSimslotString("simprof.key.mccmnc", simslot), numericName);
            editor.apply();
        }
        mCurrentNumerics[simslot] = numericName;
        mCurrentCid[simslot] = cid;
        mCurrentImsis[simslot] = getIMSI(simslot);
    }
}
