/*
 * Loads APN definitions from an XML file in the telephony provider's device-protected storage and
 * narrows them down for one SIM. parseApnInfo and parseApnInfoTestSim both clear the shared
 * mApnInfos list and pass each matching <apn> element to getRow. One matches on network name and
 * numeric, the other on sales code and numeric. FilterApnInfos then copies entries from mApnInfos
 * into mFilteredApnInfos by numeric, slot and optional network name, so one of the parse methods
 * must run first. isSimChanged keeps the last IMSI seen for each slot in mCurrentImsis.
 */
package com.android.providers.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import com.android.internal.telephony.TelephonyFeatures;
import com.android.internal.util.XmlUtils;
import com.samsung.android.feature.SemCscFeature;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApnBroadcastReceiver extends BroadcastReceiver {
    /**
     * Read once when the class loads, from a CSC feature string; FilterApnInfos only checks
     * whether it ends with "CAN", and a null value turns that branch off.
     */
    private static String mConfigNetworkTypeCapability = null;

    static {
        SemCscFeature cscFeature = SemCscFeature.getInstance();
        String cocode = cscFeature.getString("CscFeature_RIL_ConfigNetworkTypeCapability");
        mConfigNetworkTypeCapability = cocode;
    }
    /**
     * parseApnInfoTestSim deletes rows through this URI when a test SIM has no matching APN in the
     * XML.
     */
    public static final Uri TELEPHONY_NO_UPDATE_URI = Uri.parse("content://telephony/carriers/no_update");

    /**
     * Defaults for an entry the XML leaves unset: protocol and roaming_protocol "IP",
     * carrier_enabled, user_visible and user_editable 1, bearer and edited 0.
     */
    private static class ApnInfo {
        int authtype;
        int mtu;
        int profile_id;
        int sub_id;
        public int sim_slot;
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
        int carrier_enabled  = 1;  
        int bearer  = 0;  
        int bearer_bitmask  = 0;  
        String mvno_type = "";
        String mvno_match_data = "";
        String modem_cognitive = "";
        int edited  = 0;  
        int user_visible  = 1;
        int user_editable  = 1;
        String nwkname = "";

        ApnInfo() {
            this.name = "";
            this.numeric = "";
            this.mcc = "";
            this.mnc = "";
            this.apn = "";
        }
    }

    /**
     * Indexed by slot id, so the array must be allocated before isSimChanged runs and be longer
     * than the highest slot used.
     */
    private String[] mCurrentImsis;
    /**
     * Passed to getSPCode as the slot whose SP code FilterApnInfos reads.
     */
    private int mIsLoadProfileSIM = 0;

    private Context mContext;
    private ArrayList<ApnInfo> mApnInfos;
    private ArrayList<ApnInfo> mFilteredApnInfos;

    /**
     * With no IMSI stored for the slot, the current one is recorded and true is returned, even
     * when it is empty. After that, true is returned only for a non-empty IMSI that differs. For
     * example, stored "" and current "A" gives true; stored "A" and current "" gives false and
     * keeps "A".
     */
    private boolean isSimChanged(int slotId) {
        String currSubscriberId = getIMSI(slotId);
        log("isSimChanged imsi : " + currSubscriberId);
        if (TextUtils.isEmpty(this.mCurrentImsis[slotId])) {
            this.mCurrentImsis[slotId] = currSubscriberId;
            return true;
        }
        if (!TextUtils.isEmpty(currSubscriberId) && !currSubscriberId.equals(this.mCurrentImsis[slotId])) {
            this.mCurrentImsis[slotId] = currSubscriberId;
            return true;
        }
        log("isSimChanged : false");
        return false;
    }

    /**
     * Slot 0 keeps the bare key, and other slots get a suffix: ("apninfo_exist", 1) becomes
     * "apninfo_exist_1".
     */
    public String appendSimslotString(String origin, int slotId) {
        if (slotId != 0) {
            return origin + "_" + slotId;
        }
        return origin;
    }

    private void parseApnInfo(String nwkname, String numeric, int simSlot) {
        FileReader confReader = null;
        try {
            File xmlFile = new File("/data/user_de/0/com.android.providers.telephony/databases/apninfo.xml");
            confReader = new FileReader(xmlFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(confReader);
            // Throws XmlPullParserException unless the root element is <apns>.
            XmlUtils.beginDocument(parser, "apns");
            XmlUtils.nextElement(parser);
            // The list is cleared only after the file has opened and the root has checked out, so
            // a missing file leaves the previous entries in place.
            this.mApnInfos.clear();
            // In XmlPullParser, event 1 is END_DOCUMENT and event 2 is START_TAG, so the loop
            // visits every start tag up to the end of the file.
            for (int eventType = parser.getEventType(); eventType != 1; eventType = parser.next()) {
                if (eventType == 2) {
                    String name = parser.getName();
                    if (name.equals("apn")) {
                        String nwknameXml = parser.getAttributeValue(null, "nwkname");
                        String numericXml = parser.getAttributeValue(null, "numeric");
                        // A missing attribute reads as null and never matches; both arguments must
                        // be non-null, or equals throws.
                        if (nwkname.equals(nwknameXml) && numeric.equals(numericXml)) {
                            getRow(parser);
                        }
                    }
                }
            }
            log("parseApnInfo mApnInfoNum : " + this.mApnInfos.size());
        } catch (FileNotFoundException e) {
            log("parseApnInfo FileNotFoundException");
            String mainOperatorCountryCode = TelephonyFeatures.getMainOperatorName(0);
            // The popup flag is written only when the main operator code is "EUR" and the numeric
            // does not start with "724"; every other case just logs.
            if (!"EUR".equals(mainOperatorCountryCode) || numeric.startsWith("724")) {
                log("parseApnInfo disabled popup.");
            } else {
                log("parseApnInfo enabled popup.");
                // Records that the file is absent and for which slot; apply() writes the
                // preferences asynchronously.
                SharedPreferences pref = this.mContext.getSharedPreferences("apninfo", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("apninfo_exist", 0);
                editor.putInt("apninfo_slot", simSlot);
                editor.apply();
            }
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            log("parseApnInfo XmlPullParserException");
            e.printStackTrace();
        } catch (IOException e) {
            log("parseApnInfo IOException");
            e.printStackTrace();
        } finally {
            if (confReader != null) {
                try {
                    confReader.close();
                } catch (IOException e) {
                    log("parseApnInfo confReader IOException");
                }
            }
        }
    }

    private void FilterApnInfos(String nwkname, String numeric, int simSlot) {
        log("FilterApnInfos E");
        String spCode = getSPCode(this.mIsLoadProfileSIM);
        this.mFilteredApnInfos.clear();
        Iterator<ApnInfo> it = this.mApnInfos.iterator();
        while (it.hasNext()) {
            ApnInfo apn = it.next();
            // When this holds, the SP code is turned into the GID match data of every entry in
            // mApnInfos before matching, so excluded entries are changed too. For example, "255"
            // is parsed as decimal 255, and toHexString plus toUpperCase give "FF". A non-decimal
            // code makes parseInt throw NumberFormatException.
            if (!TextUtils.isEmpty(spCode) && mConfigNetworkTypeCapability != null && mConfigNetworkTypeCapability.endsWith("CAN")) {
                apn.mvno_match_data = Integer.toHexString(Integer.parseInt(spCode)).toUpperCase();
                apn.mvno_type = "gid";
            }
            // An empty network name matches on numeric and slot alone, so entries for any network
            // name under that numeric are kept.
            if (!TextUtils.isEmpty(nwkname)) {
                if (apn.numeric.equals(numeric) && apn.nwkname.equals(nwkname) && apn.sim_slot == simSlot) {
                    this.mFilteredApnInfos.add(apn);
                }
            } else {
                if (apn.numeric.equals(numeric) && apn.sim_slot == simSlot) {
                    this.mFilteredApnInfos.add(apn);
                }
            }
        }
        log("FilterApnInfosNum : " + this.mFilteredApnInfos.size());
    }

    /**
     * Returns the number of entries that match both sales code and numeric. It returns 0 when the
     * file is missing or unreadable, because apnNum is then never set.
     */
    private int parseApnInfoTestSim(String salesCode, String numeric) {
        FileReader confReader = null;
        int apnNum = 0;
        try {
            File xmlFile = new File("/data/user_de/0/com.android.providers.telephony/databases/apninfo.xml");
            confReader = new FileReader(xmlFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(confReader);
            XmlUtils.beginDocument(parser, "apns");
            XmlUtils.nextElement(parser);
            this.mApnInfos.clear();
            for (int eventType = parser.getEventType(); eventType != 1; eventType = parser.next()) {
                if (eventType == 2) {
                    String name = parser.getName();
                    if (name.equals("apn")) {
                        String salesCodeXml = parser.getAttributeValue(null, "salesCode");
                        String numericXml = parser.getAttributeValue(null, "numeric");
                        if (salesCode.equals(salesCodeXml) && numeric.equals(numericXml)) {
                            getRow(parser);
                            log("parseApnInfoTestSim sales code matched : " + salesCode + " numeric = " + numeric);
                        }
                    }
                }
            }
            log("parseApnInfoTestSim mApnInfoNum : " + this.mApnInfos.size());
            apnNum = this.mApnInfos.size();
            // With no test APN for this sales code, every provider row with this numeric is
            // removed. The selection is built by joining strings, so the numeric goes straight
            // into the SQL condition.
            if (this.mApnInfos.size() == 0) {
                String condition = "numeric = '" + numeric + "'";
                try {
                    log("Current model do not have test apn.Remove APNs condition is " + condition);
                    this.mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI, condition, null);
                } catch (Exception e) {
                    log("parseApnInfoTestSim exception " + e.toString());
                }
            }
        } catch (FileNotFoundException e) {
            log("parseApnInfoTestSim FileNotFoundException");
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            log("parseApnInfoTestSim XmlPullParserException");
            e.printStackTrace();
        } catch (IOException e) {
            log("parseApnInfoTestSim IOException");
            e.printStackTrace();
        } finally {
            // The reader is closed on every path, and a failure to close is logged and not
            // rethrown.
            if (confReader != null) {
                try {
                    confReader.close();
                } catch (IOException e) {
                    log("parseApnInfoTestSim confReader IOException");
                }
            }
        }
        return apnNum;
    }
}
