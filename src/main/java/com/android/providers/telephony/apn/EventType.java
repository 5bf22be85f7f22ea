/*
 * Turns SIM and carrier information into APN rows in the telephony content provider, with one
 * subclass per broadcast event chosen by a small factory. A caller first passes a Context through
 * preprocess, which also sizes the per-slot cache arrays; getPreferences then loads the stored SIM
 * profile for a slot before any profile path runs. The network-name path reads matching apn
 * elements from an XML file, tags them with MVNO match data, deletes stale provider rows and
 * inserts the new ones. The carrier-id path builds the same kind of rows from a feature string
 * instead. Both paths then renumber user-edited APNs and carry the preferred APN over.
 */
package com.android.providers.telephony.apn;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.android.internal.telephony.GsmCdmaPhone;
import com.android.internal.telephony.Phone;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.TelephonyFeatures;
import com.android.internal.util.XmlUtils;
import com.android.providers.telephony.TelephonyProvider;
import com.android.providers.telephony.apn.util.FeatureUtil;
import com.android.providers.telephony.apn.util.SharedPreferenceUtil;
import com.android.providers.telephony.apn.util.SimUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance keeps per-slot caches and parse results in fields that all of its methods share.
 * The SharedPreferences handles, the slot count and the network-type capability are static, so
 * whichever instance last ran preprocess replaces them for every instance. mApnInfos and mCidInfos
 * are refilled on each profile run, so an instance works on one slot's profile at a time.
 */
public abstract class EventType {

    private static final String TAG = "ApnBroadcastReceiver";

    /**
     * Opened only when the XML file is missing during a load (event type 1), to record for the
     * slot that the selection popup is enabled.
     */
    private static SharedPreferences apnInfoPreferences;
    /**
     * Set by every preprocess case except 4. Because it is static, an instance handling event 4
     * still sees the value an earlier instance left here.
     */
    protected static SharedPreferences simProfilePreferences;
    /**
     * Assigned only when preprocess handles what 0; other events leave whatever an earlier
     * instance stored.
     */
    protected static SharedPreferences nwkInfoPreferences;

    protected static final Uri TELEPHONY_FOTA_UPDATE =
            Uri.parse("content://telephony/carriers/fota_update");
    private static final Uri TELEPHONY_NO_UPDATE_URI =
            Uri.parse("content://telephony/carriers/no_update");
    private static final Uri PREFERAPN_NO_UPDATE_URI_USING_SUBID =
            Uri.parse("content://telephony/carriers/preferapn_no_update/subId/");
    private static final Uri URL_PREFERRED_NO_UPDATE =
            Uri.parse("content://telephony/carriers/preferapn_no_update");

    protected Context mContext;
    /**
     * Set to TelephonyManager's phone count by allocateSimProfilePreferenceVariables.
     * getPreferredUserApn reads it to choose the per-subscription preferred-APN query when it is
     * greater than 1.
     */
    protected static int mSimSlotNum;
    private TelephonyManager mTelephonyManager;
    private SubscriptionManager mSubscriptionManager;

    /**
     * Per-slot caches, indexed by slot id and sized to the phone count. Which arrays exist depends
     * on the event passed to allocateSimProfilePreferenceVariables, and an array that event does
     * not allocate stays null or keeps an older size.
     */
    protected String[] mCurrentImsis;
    private String[] mCurrentNumerics;
    private String[] mCurrentNwknames;
    private String[] mCurrentFota;
    private int[] mCurrentCid;
    protected int[] mSubIds;

    /**
     * Filled together by getSimConfig and read by the MVNO matching in getRow,
     * createAllNetworkList and filterCidInfoWithMvnoPriority. simSubsetCode is the exception:
     * callers derive it from simImsi and the numeric under test.
     */
    private String simSPCodeAsHex = "";
    private String simSPCodeAsDec = "";
    private String simSPName = "";
    private String simImsi = "";
    private String simSubsetCode = "";
    private String simIccId = "";

    /**
     * The stored FOTA flag value that marks an update in progress. Both setProfile variants clear
     * the stored flag when it equals this, and isNeededToForceSetProfile forces a profile write
     * while the cached flag holds it.
     */
    protected String DURING_FOTA = "1";
    /**
     * Set by setProfile only when a numeric taken from the IMPI replaces the one passed in. It
     * selects the insert overload that rewrites numeric, mcc and mnc on every row.
     */
    private boolean mRJILSettings = false;
    protected boolean enableTss2 = false;
    /**
     * Static and refreshed from FeatureUtil by preprocess. A value ending in "CAN" makes
     * setProfile narrow rows by slot, tag them gid with the SP code, and use its own delete
     * filters.
     */
    private static String mConfigNetworkTypeCapability = "";

    /**
     * mApnInfos holds the rows parsed from the XML file for the current lookup, and
     * mFilteredApnInfos is scratch space for FilterApnInfos. mCidInfos holds records parsed from
     * the carrier-id feature string; filterCidInfoWithMvnoPriority may swap it for a new list
     * object.
     */
    private ArrayList<ApnInfo> mApnInfos = new ArrayList<ApnInfo>();
    private ArrayList<ApnInfo> mFilteredApnInfos = new ArrayList<ApnInfo>();
    private ArrayList<CidInfo> mCidInfos = new ArrayList<CidInfo>();

    /**
     * Event handling supplied by each subclass. It has no access modifier, so only this package
     * can call it.
     */
    abstract void process(Message msg);

    /**
     * Maps event codes 0 to 6 to their handler subclass. Any other code, negative ones included,
     * yields EventNewFunction, so the factory never returns null.
     */
    public static EventType create(int event) {
        switch (event) {
        case 0:
            return new EventCheckPopUp();

        case 1:
            return new EventShowSelectApnPopUp();

        case 2:
            return new EventNwkNameSelectDone();

        case 3:
            return new EventFotaUpdate();

        case 4:
            return new EventApnTest();

        case 5:
            return new EventCscShowSimProfile();

        case 6:
            return new EventCarrierChanged();

        default:
            return new EventNewFunction();
        }
    }

    /**
     * msg.what picks which collaborators are prepared, and msg.obj must be a Context because every
     * case casts it. Case 4 stores only the context, so code run for that event cannot rely on the
     * managers or the cache arrays. Case 5 sets the preferences, but the allocation step creates
     * no arrays for it and only records the slot count. Only case 1 reads the TSS2 flag, which
     * getPreferences checks for event 1.
     */
    protected void preprocess(Message msg) {
        switch (msg.what) {
        case 0:
            mContext = (Context) msg.obj;
            mTelephonyManager = SimUtil.getTelephonyManager(mContext);
            mSubscriptionManager = SimUtil.getSubscriptionManager(mContext);
            simProfilePreferences = SharedPreferenceUtil.getSimProfileSharedPreference(mContext);
            nwkInfoPreferences = SharedPreferenceUtil.getNwkInfoSharedPreference(mContext);
            getConfigNetworkTypeCapability();
            allocateSimProfilePreferenceVariables(msg.what);
            break;

        case 1:
            mContext = (Context) msg.obj;
            mTelephonyManager = SimUtil.getTelephonyManager(mContext);
            mSubscriptionManager = SimUtil.getSubscriptionManager(mContext);
            simProfilePreferences = SharedPreferenceUtil.getSimProfileSharedPreference(mContext);
            getEnableTss2();
            getConfigNetworkTypeCapability();
            allocateSimProfilePreferenceVariables(msg.what);
            break;

        case 2:
        case 3:
            mContext = (Context) msg.obj;
            mTelephonyManager = SimUtil.getTelephonyManager(mContext);
            mSubscriptionManager = SimUtil.getSubscriptionManager(mContext);
            simProfilePreferences = SharedPreferenceUtil.getSimProfileSharedPreference(mContext);
            getConfigNetworkTypeCapability();
            allocateSimProfilePreferenceVariables(msg.what);
            break;

        case 4:
            mContext = (Context) msg.obj;
            break;

        case 5:
            mContext = (Context) msg.obj;
            simProfilePreferences = SharedPreferenceUtil.getSimProfileSharedPreference(mContext);
            allocateSimProfilePreferenceVariables(msg.what);
            break;

        case 6:
            mContext = (Context) msg.obj;
            mTelephonyManager = SimUtil.getTelephonyManager(mContext);
            mSubscriptionManager = SimUtil.getSubscriptionManager(mContext);
            simProfilePreferences = SharedPreferenceUtil.getSimProfileSharedPreference(mContext);
            allocateSimProfilePreferenceVariables(msg.what);
            break;

        default:
            break;
        }
    }

    /**
     * Copies stored values for one slot into the cache arrays. slotId must be below the phone
     * count, and the arrays the event reads must already exist, so preprocess with the same event
     * number has to run first. Events 2, 4, 5 and any other value load nothing.
     */
    protected void getPreferences(int event, int slotId) {
        switch (event) {
        case 0:
            mCurrentNwknames[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceNetworkName(simProfilePreferences,
                    slotId);
            mCurrentNumerics[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceNumeric(simProfilePreferences,
                    slotId);
            mCurrentImsis[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceImsi(simProfilePreferences, slotId);
            mCurrentFota[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceFota(simProfilePreferences, slotId);
            break;

        case 3:
            mCurrentNwknames[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceNetworkName(simProfilePreferences,
                    slotId);
            mCurrentNumerics[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceNumeric(simProfilePreferences,
                    slotId);
            break;

        case 1:
            // With TSS2 enabled the slot is described by numeric and carrier id; otherwise by
            // network name, numeric and FOTA flag.
            if (enableTss2) {
                mCurrentNumerics[slotId] =
                        SharedPreferenceUtil.getSimProfilePreferenceNumeric(
                        simProfilePreferences, slotId);
                mCurrentCid[slotId] =
                        SharedPreferenceUtil.getSimProfilePreferenceCid(simProfilePreferences,
                        slotId);
            } else {
                mCurrentNwknames[slotId] =
                        SharedPreferenceUtil.getSimProfilePreferenceNetworkName(
                        simProfilePreferences, slotId);
                mCurrentNumerics[slotId] =
                        SharedPreferenceUtil.getSimProfilePreferenceNumeric(
                        simProfilePreferences, slotId);
                mCurrentFota[slotId] =
                        SharedPreferenceUtil.getSimProfilePreferenceFota(
                        simProfilePreferences, slotId);
            }
            // Blanking the cached numeric makes any later comparison of a SIM numeric such as
            // "123456" against this cache fail. The "same operator" shortcuts in checkPopup and
            // updateDB are therefore not taken, and the full profile is rewritten.
            if (FeatureUtil.getBooleanSupportPreferApnByImsi(slotId)) {
                mCurrentNumerics[slotId] = "";
            }
            break;

        case 6:
            mCurrentImsis[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceImsi(simProfilePreferences, slotId);
            mCurrentNumerics[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceNumeric(
                            simProfilePreferences, slotId);
            mCurrentFota[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceFota(simProfilePreferences, slotId);
            mCurrentCid[slotId] =
                    SharedPreferenceUtil.getSimProfilePreferenceCid(simProfilePreferences, slotId);

            // Verbose debug builds also log the IMSI; the normal log leaves it out.
            if (ApnBroadcastReceiver.VDBG) {
                ApnBroadcastReceiver.log("slotId : " + slotId +
                                " mCurrentImsis[slotId] : " + mCurrentImsis[slotId] +
                                " mCurrentNumerics[slotId] : " + mCurrentNumerics[slotId] +
                                " mCurrentCid[slotId] : " + mCurrentCid[slotId] +
                                " mCurrentFota[slotId] : " + mCurrentFota[slotId]);
            } else {
                ApnBroadcastReceiver.log("slotId : " + slotId +
                                " mCurrentNumerics[slotId] : " + mCurrentNumerics[slotId] +
                                " mCurrentCid[slotId] : " + mCurrentCid[slotId] +
                                " mCurrentFota[slotId] : " + mCurrentFota[slotId]);
            }
            break;

        default:
            break;
        }
    }

    private void getEnableTss2() {
        enableTss2 = FeatureUtil.getBooleanTss2();
    }

    private void getConfigNetworkTypeCapability() {
        mConfigNetworkTypeCapability = FeatureUtil.getStringConfigNetworkTypeCapability();
    }

    /**
     * Records the phone count as the static slot count, then creates only the arrays the event
     * uses. Each call replaces the earlier arrays with fresh ones, so values cached before are
     * gone. Event 2 leaves the numeric, IMSI and carrier-id arrays unallocated, and events 4, 5
     * and any other value allocate nothing.
     */
    private void allocateSimProfilePreferenceVariables(int event) {
        int phoneCount = TelephonyManager.getDefault().getPhoneCount();
        mSimSlotNum = phoneCount;

        switch (event) {
        case 0:
            mCurrentNwknames = new String[phoneCount];
            mCurrentNumerics = new String[phoneCount];
            mCurrentImsis = new String[phoneCount];
            mCurrentFota = new String[phoneCount];
            mSubIds = new int[phoneCount];
            break;

        case 1:
            mCurrentNwknames = new String[phoneCount];
            mCurrentNumerics = new String[phoneCount];
            mCurrentFota = new String[phoneCount];
            mSubIds = new int[phoneCount];
            mCurrentCid = new int[phoneCount];
            break;

        case 2:
            mCurrentNwknames = new String[phoneCount];
            mCurrentFota = new String[phoneCount];
            mSubIds = new int[phoneCount];
            break;

        case 3:
            mCurrentNwknames = new String[phoneCount];
            mCurrentNumerics = new String[phoneCount];
            mCurrentFota = new String[phoneCount];
            mSubIds = new int[phoneCount];
            break;

        case 6:
            mCurrentNumerics = new String[phoneCount];
            mCurrentImsis = new String[phoneCount];
            mCurrentFota = new String[phoneCount];
            mCurrentCid = new int[phoneCount];
            break;

        default:
            break;
        }
    }

    /**
     * Clears the IMSI, network name, numeric, GID and last-IMSI entries for the slot. The FOTA
     * flag and the carrier id stay stored.
     */
    protected void clearPreferences(int slotId) {
        ApnBroadcastReceiver.log("clearPreferences for slot: " + slotId);
        SharedPreferenceUtil.clearSimProfilePreferenceImsi(simProfilePreferences, slotId);
        SharedPreferenceUtil.clearSimProfilePreferenceNetworkName(simProfilePreferences, slotId);
        SharedPreferenceUtil.clearSimProfilePreferenceNumeric(simProfilePreferences, slotId);
        SharedPreferenceUtil.clearSimProfilePreferenceGid(simProfilePreferences, slotId);
        SharedPreferenceUtil.clearSimProfilePreferenceLastImsi(simProfilePreferences, slotId);
    }

    /**
     * Rebuilds the network-name profile for a slot. It picks the numeric, saves the preferences,
     * loads matching XML rows into mApnInfos and replaces stale provider rows with them. It then
     * refreshes the current carrier, sends a change notice, runs the persist step and clears the
     * FOTA flag. A null or empty numeric returns at once, so nothing is written and the FOTA flag
     * stays set.
     */
    protected void setProfile(String nwkName, String numeric, int slotId) {

        ApnBroadcastReceiver.log("Set Profile : nwkname : " + nwkName + ", numeric : "
                + numeric + ", slotId : " + slotId);
        if (TextUtils.isEmpty(numeric)) {
            ApnBroadcastReceiver.log("No Numeric Data. Skip setProfile.");
            return;
        }

        int result = 0;
        // Reset on every call, so an override from a previous SIM cannot select the rewriting
        // insert overload.
        mRJILSettings = false;

        // For RJIL SIMs the numeric may be taken from the IMPI instead
        if (("INS".equals(TelephonyFeatures.getSalesCode())
                || "INU".equals(TelephonyFeatures.getSalesCode()))) {
            // The IMPI is read with mSubIds[slotId], so that entry must hold the slot's
            // subscription id. If the IMPI yields null, the same numeric, or a numeric not in
            // isRJILSim's list, numeric stays as passed.
            String impi = SimUtil.getIMPI(mTelephonyManager, mSubIds[slotId]);
            String extractedNumeric  = extractNumericFromImpi(impi);

            if (extractedNumeric != null && !extractedNumeric.equals(numeric) &&
                    isRJILSim(extractedNumeric)) {
                mRJILSettings = true;
                 ApnBroadcastReceiver.log("override numeric : numeric : " + extractedNumeric +
                         ", to: " + extractedNumeric);
                numeric = extractedNumeric;
            }
        }

        // localNumeric keeps the numeric used to match XML rows, for the CAN delete filters and
        // for changeUserApnId. numeric is reset below to the SIM's own numeric in the override
        // case and goes into the stored preference and the other delete filters. Without an
        // override both hold the same value.
        String localNumeric = numeric;
        if (mRJILSettings) {
             numeric = SimUtil.getNumeric(mTelephonyManager, slotId);
             ApnBroadcastReceiver.log("Numeric updated For RJIL: " + numeric);
	     }

        // The preferences are written before the XML load, so they are stored even when no XML row
        // matches and no provider row changes.
        setPreferences(nwkName, numeric, slotId);
        // Event type 1 clears mApnInfos and refills it with every apn element whose nwkname and
        // numeric attributes equal nwkName and localNumeric, each one built through getRow.
        checkApnInfoProf(nwkName, localNumeric, slotId, 1);
        // Devices whose first API level is below 28 read the older property. Voice class is set
        // true only when that value is 3 and the network name being applied equals this one
        // literal; every other case writes false.
        int cognitiveIndicatorValue = FeatureUtil.getIntFirstApiLevel() < 28 ?
                            FeatureUtil.getIntRilImsEutranParam() :
                            FeatureUtil.getIntRadioImsEutranParam();
        if (cognitiveIndicatorValue == 3 &&
                "Singtel (Postpaid)".equals(nwkName)) {
            FeatureUtil.setBooleanVoiceClass(slotId, "true");
            ApnBroadcastReceiver.log("set SsVoiceClassSendIms as true for SIN!! slotId : " + slotId);
        } else {
            FeatureUtil.setBooleanVoiceClass(slotId, "false");
            ApnBroadcastReceiver.log("set SsVoiceClassSendIms as false!! slotId : " + slotId);
	    }

        // When the capability ends in "CAN", each loaded row is first retagged as gid with the
        // hexadecimal SP code if the SIM has one. mApnInfos is then narrowed to rows for this
        // numeric and slot, and for this network name when one is given.
        if (mConfigNetworkTypeCapability != null && mConfigNetworkTypeCapability.endsWith("CAN")) {
            FilterApnInfos(nwkName, localNumeric, slotId);
            mApnInfos.clear();
            mApnInfos.addAll(mFilteredApnInfos);
        }

        String spcode = SimUtil.getSPCode(mTelephonyManager, slotId);
        String spCodeHex = "";
        try {
            if (!TextUtils.isEmpty(spcode) && mConfigNetworkTypeCapability != null
                    && mConfigNetworkTypeCapability.endsWith("CAN")) {
                // Integer.parseInt needs spcode to be decimal digits; for example "255" gives
                // "FF". Any other text throws NumberFormatException, which the SQLiteException
                // handler below does not catch, so it leaves setProfile.
                spCodeHex = Integer.toHexString(Integer.parseInt(spcode)).toUpperCase();
                ApnBroadcastReceiver.log("setProfile get spcode value : " + spCodeHex);
            }
            // With no loaded rows nothing is deleted or inserted, and result stays 0, so no change
            // notice is sent. The carrier refresh, the persist step and the FOTA clearing still
            // run.
            if (mApnInfos.size() > 0) {
                //Removing old operator apns which have numeric and sim_slot entry
                String currentSimSlot = " and (sim_slot = '" + slotId + "' or sim_slot = '-1')";
                String where ="";

                // The slot filter keeps rows bound to this slot or to every slot (-1), and
                // withoutSlotFilter looks for this exact text later. The CAN filters delete
                // regardless of the edited column: with an SP code only gid rows whose match data
                // equals spCodeHex are removed, and without one every row of the numeric on this
                // slot or on -1.
                if (mConfigNetworkTypeCapability != null &&
                        mConfigNetworkTypeCapability.endsWith("CAN")) {
                    if (!TextUtils.isEmpty(spcode)) {
                        where = "(numeric = '" + localNumeric + "' AND mvno_type = 'gid' AND "
                                + "mvno_match_data = '" + spCodeHex + "'" + currentSimSlot + ")";
                    } else {
                        where = "numeric = '" + localNumeric + "'" + currentSimSlot;
                    }
                } else if (FeatureUtil.getIntSimSlotCount() > 1) {
                    where = "numeric = '" + numeric + "' and sim_slot = '" + slotId
                            + "' AND edited = '0'";

                    // Before the multi-SIM delete, untouched shared rows for the numeric (sim_slot
                    // -1, edited 0, owned_by not 0) move to the other slot: 1 when slotId is 0,
                    // else 0. The slot-exact delete that follows therefore leaves them for the
                    // other SIM.
                    String cursivaWhere = "numeric = '" + numeric
                            + "' and sim_slot = '-1' and owned_by != '0' and edited = '0'";
                    ContentValues cursivaValues = new ContentValues();
                    cursivaValues.put("sim_slot", slotId == 0 ? 1 : 0);
                    mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI,
                            cursivaValues, cursivaWhere, null);
                } else {
                    where = "numeric = '" + numeric + "'" + currentSimSlot
                            + " AND edited = '0' AND owned_by != '0'";
                }

                // If the provider rejects the filter with SQLiteException, the delete is retried
                // with the slot part removed. A second failure reaches the outer catch and skips
                // the insert.
                try {
                    ApnBroadcastReceiver.log("[where] " + where);
                    mContext.getContentResolver().delete(
                            TELEPHONY_NO_UPDATE_URI, where, null);
                } catch (SQLiteException e) {
                    ApnBroadcastReceiver.log("telephony db doesn't have sim_slot column");
                    mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI,
                            withoutSlotFilter(where, currentSimSlot, slotId), null);
                }

                ApnBroadcastReceiver.log("Remove carriers and insert carriers.");

                // A preferred APN is kept only if it is a user-edited row. Otherwise the
                // preference is dropped before the insert, and changeUserApnId later moves a kept
                // preference to the user row's new id.
                int preferredApn = getPreferredUserApn(slotId);
                if (mApnInfos.size() > 0 && preferredApn == -1) {
                    setPreferredApn(-1, slotId);
                }

                // The five-argument overload receives localNumeric as its numeric argument and
                // numeric as its localNumeric argument. It writes the SIM numeric into each row;
                // for example "123456" gives mcc "123" and mnc "456".
                if (mRJILSettings) {
                    result = insertApnInfoToDb(nwkName, localNumeric, slotId, preferredApn, numeric);
                } else {
                    result = insertApnInfoToDb(nwkName, localNumeric, slotId, preferredApn);
                }
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.loge("Exception caught during insert : " + e);
        }

        // Runs even when nothing was inserted or an SQLiteException ended the block, so the phone
        // refreshes its current carrier every time a non-empty numeric is processed.
        updateCurrentCarrier(slotId);

        if (result == 1) {
            // Sent only after an insert run, since result becomes 1 only there.
            mContext.getContentResolver().notifyChange(Telephony.Carriers.CONTENT_URI, null);
        }

        // Persist APN Settings
        persistApnAfterFactoryReset();

        // clear fota variable
        mCurrentFota[slotId] =
                SharedPreferenceUtil.getSimProfilePreferenceFota(simProfilePreferences, slotId);
        // The flag is read again from the preferences rather than taken from the cache, so the
        // stored value decides. Only the value "1" is cleared.
        if (DURING_FOTA.equals(mCurrentFota[slotId])) {
            SharedPreferenceUtil.clearSimProfilePreferenceFota(simProfilePreferences, slotId);
            ApnBroadcastReceiver.log("fota flag off");
        }

    }

    /**
     * Writes the network name, the numeric, and the SIM's IMSI and SP code. The IMSI is stored
     * both as the current and as the last IMSI, and the SP code goes under the GID key.
     */
    private void setPreferences(String nwkName, String numeric, int slotId) {
        SharedPreferenceUtil.setSimProfilePreferenceNetworkName(
                simProfilePreferences, slotId, nwkName);
        SharedPreferenceUtil.setSimProfilePreferenceNumeric(
                simProfilePreferences, slotId, numeric);
        String imsi = SimUtil.getIMSI(mTelephonyManager, slotId);
        SharedPreferenceUtil.setSimProfilePreferenceImsi(simProfilePreferences, slotId, imsi);
        String spCode = SimUtil.getSPCode(mTelephonyManager, slotId);
        SharedPreferenceUtil.setSimProfilePreferenceGid(simProfilePreferences, slotId, spCode);
        SharedPreferenceUtil.setSimProfilePreferenceLastImsi(simProfilePreferences, slotId, imsi);
    }

    /**
     * Builds an ApnInfo for slotId from the current apn element, tags it with MVNO data from the
     * network-info provider, and appends it to mApnInfos. It then copies the tag to matching
     * user-edited APNs. The parser must sit on an apn START_TAG, which checkApnInfoProf ensures.
     */
    private void getRow(XmlPullParser parser, int slotId) {

        ApnInfo apnInfo = new ApnInfo();
        apnInfo.sim_slot = slotId;
        Cursor cursor = null;
        // Missing text attributes become "", and protocol and roaming protocol default to "IP".
        // Integer attributes are parsed only when present; non-integer text throws
        // NumberFormatException, which none of checkApnInfoProf's handlers catch.
        apnInfo.name = parser.getAttributeValue(null, "name");
        if (apnInfo.name == null) {
            apnInfo.name = "";
        }
        apnInfo.apn = parser.getAttributeValue(null, "apn");
        if (apnInfo.apn == null) {
            apnInfo.apn = "";
        }
        apnInfo.proxy = parser.getAttributeValue(null, "proxy");
        if (apnInfo.proxy == null) {
            apnInfo.proxy = "";
        }
        apnInfo.port = parser.getAttributeValue(null, "port");
        if (apnInfo.port == null) {
            apnInfo.port = "";
        }
        apnInfo.mmsproxy = parser.getAttributeValue(null, "mmsproxy");
        if (apnInfo.mmsproxy == null) {
            apnInfo.mmsproxy = "";
        }
        apnInfo.mmsport = parser.getAttributeValue(null, "mmsport");
        if (apnInfo.mmsport == null) {
            apnInfo.mmsport = "";
        }
        apnInfo.user = parser.getAttributeValue(null, "user");
        if (apnInfo.user == null) {
            apnInfo.user = "";
        }
        apnInfo.password = parser.getAttributeValue(null, "password");
        if (apnInfo.password == null) {
            apnInfo.password = "";
        }
        apnInfo.mmsc = parser.getAttributeValue(null, "mmsc");
        if (apnInfo.mmsc == null) {
            apnInfo.mmsc = "";
        }
        apnInfo.mcc = parser.getAttributeValue(null, "mcc");
        if (apnInfo.mcc == null) {
            apnInfo.mcc = "";
        }
        apnInfo.mnc = parser.getAttributeValue(null, "mnc");
        if (apnInfo.mnc == null) {
            apnInfo.mnc = "";
        }
        apnInfo.numeric = parser.getAttributeValue(null, "numeric");
        if (apnInfo.numeric == null) {
            apnInfo.numeric = "";
        }
        String auth = parser.getAttributeValue(null, "authtype");
        if (auth != null) {
            apnInfo.authtype = Integer.parseInt(auth);
        }
        apnInfo.protocol = parser.getAttributeValue(null, "protocol");
        if (apnInfo.protocol == null) {
            apnInfo.protocol = "IP";
        }
        apnInfo.roaming_protocol = parser.getAttributeValue(null, "roaming_protocol");
        if (apnInfo.roaming_protocol == null) {
            apnInfo.roaming_protocol = "IP";
        }
        apnInfo.type = parser.getAttributeValue(null, "type");
        if (apnInfo.type == null) {
            apnInfo.type = "";
        }
        String carrierEnb = parser.getAttributeValue(null, "carrier_enabled");
        if (carrierEnb != null) {
            apnInfo.carrier_enabled = Integer.parseInt(carrierEnb);
        }
        String bearer = parser.getAttributeValue(null, "bearer");
        if (bearer != null) {
            // A bearer name list is turned into a bitmask first. A bearer_bitmask attribute,
            // parsed next, replaces that value when both are given.
            apnInfo.bearer_bitmask = ServiceState.getBitmaskFromString(bearer);
        }
        String bearer_bitmask =
                parser.getAttributeValue(null, "bearer_bitmask");
        if (bearer_bitmask != null) {
            apnInfo.bearer_bitmask = Integer.parseInt(bearer_bitmask);
        }
        String profileId = parser.getAttributeValue(null, "profile_id");
        if (profileId != null) {
            apnInfo.profile_id = Integer.parseInt(profileId);
        }
        apnInfo.modem_cognitive = parser.getAttributeValue(null, "modem_cognitive");
        if (apnInfo.modem_cognitive == null) {
            apnInfo.modem_cognitive = "";
        }
        apnInfo.server = parser.getAttributeValue(null, "server");
        if (apnInfo.server == null) {
            apnInfo.server = "";
        }
        apnInfo.nwkname = parser.getAttributeValue(null, "nwkname");
        if (apnInfo.nwkname == null) {
            apnInfo.nwkname = "";
        }
        String editable = parser.getAttributeValue(null, "editable");
        if (editable != null) {
            apnInfo.user_editable = Integer.parseInt(editable);
        }
        // Only "hidden", in any letter case, changes user_visible, setting it to 0; any other
        // value leaves the ApnInfo default.
        String hidden = parser.getAttributeValue(null, "HiddenStatus");
        if (hidden != null) {
            if (hidden.equalsIgnoreCase("hidden")) {
                apnInfo.user_visible = 0;
            }
        }
        String mtu = parser.getAttributeValue(null, "mtu");
        if (mtu == null) {
            apnInfo.mtu = 0;
        } else {
            apnInfo.mtu = Integer.parseInt(mtu);
        }
        String skip464xlat = parser.getAttributeValue(null, "skip_464xlat");
        if (skip464xlat != null) {
            apnInfo.skip_464xlat = Integer.parseInt(skip464xlat);
        }

        try {
            // Network-info rows for this row's numeric and network name supply the MVNO criteria.
            String where = "(plmn = ? AND nwkname = ?)";
            String whereArgs[] = { apnInfo.numeric, apnInfo.nwkname };
            cursor = mContext.getContentResolver().query(NwkInfoProvider.URI_NWKINFO, null, where,
                    whereArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ApnBroadcastReceiver.log("Check Subset & SP Code Including on DataBase");
                    // Each row refreshes the SIM values and the subset code, then tests criteria
                    // in a fixed order. First the SPN, equal ignoring case; then the SIM SP code
                    // starting with the row's code; then the SIM subset starting with the row's
                    // subset; then the SIM ICCID starting with the row's ICCID. The first match
                    // tags the ApnInfo and ends the loop. A row that matches nothing moves on to
                    // the next row.
                    do {
                        String codetype  = cursor.getString(
                                cursor.getColumnIndexOrThrow("codetype"));
                        String subsetcode = cursor.getString(
                                cursor.getColumnIndexOrThrow("subsetcode"));
                        String spcode     = cursor.getString(
                                cursor.getColumnIndexOrThrow("spcode"));
                        String spname     = cursor.getString(
                                cursor.getColumnIndexOrThrow("spname"));
                        String iccid      = cursor.getString(
                                cursor.getColumnIndexOrThrow("iccid"));
                        getSimConfig(slotId);
                        simSubsetCode = SimUtil.getSubsetCode(simImsi, apnInfo.numeric);
                         // Rows loaded without nwkname or numeric attributes are never tagged.
                         if (!TextUtils.isEmpty(apnInfo.nwkname) &&
                                 !TextUtils.isEmpty(apnInfo.numeric)) {
                            if (!TextUtils.isEmpty(simSPName) &&
                                 !TextUtils.isEmpty(spname) &&
                                 spname.equalsIgnoreCase(simSPName)) {
                                ApnBroadcastReceiver.log("getRow - spname (spn) exist. value = " +
                                        spname);
                                apnInfo.mvno_type = "spn";
                                apnInfo.mvno_match_data = spname;
                                break;
                            } else if (!TextUtils.isEmpty(getSPCodeForType(codetype)) &&
                                    !TextUtils.isEmpty(spcode) &&
                                    getSPCodeForType(codetype).startsWith(spcode)) {
                                apnInfo.mvno_type = "gid";
                                // For code type DEC the tag stores the hexadecimal form of the
                                // row's code; any other code type stores the code as written.
                                if ("DEC".equals(codetype)) {
                                    apnInfo.mvno_match_data =
                                            SimUtil.convertSPCodeAsHex(spcode);
                                } else {
                                    apnInfo.mvno_match_data = spcode;
                                }
                                break;
                            } else if (!TextUtils.isEmpty(simSubsetCode) &&
                                    !TextUtils.isEmpty(subsetcode) &&
                                    simSubsetCode.startsWith(subsetcode)) {
                                ApnBroadcastReceiver.log("getRow - subsetcode(imsi) exist. " +
                                        "value = " + subsetcode);
                                apnInfo.mvno_type = "imsi";
                                apnInfo.mvno_match_data =
                                        SimUtil.convertSubsetCode(subsetcode, apnInfo.numeric);
                                break;
                            } else if (!TextUtils.isEmpty(simIccId) &&
                                    !TextUtils.isEmpty(iccid) &&
                                    simIccId.startsWith(iccid)) {
                                ApnBroadcastReceiver.log("getRow - iccid. value = " + iccid);
                                apnInfo.mvno_type = "iccid";
                                apnInfo.mvno_match_data = iccid;
                                break;
                            }
                        }
                    } while (cursor.moveToNext());
                    ApnBroadcastReceiver.log("apnInfo.mvno_type: = " + apnInfo.mvno_type +
                              ", apnInfo.mvno_match_data: = " + apnInfo.mvno_match_data);
                }
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.log("Exception caught during query: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ApnBroadcastReceiver.log("getRow : apn :"+apnInfo.apn+", numeric : "
        + apnInfo.numeric + ", nwkname : " + apnInfo.nwkname + ", slotId : " + slotId);
        // Added whether or not a tag was found.
        mApnInfos.add(apnInfo);

        // Looks up user-edited APNs on this slot with the same numeric, including rows from
        // earlier calls in the same load.
        String whereParam = "numeric = ? AND edited=1 AND sim_slot=" + slotId;
        String whereParamArgs[] = { apnInfo.numeric };

        cursor = mContext.getContentResolver().query(Telephony.Carriers.CONTENT_URI, null,
                whereParam, whereParamArgs, null);

        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ApnBroadcastReceiver.log("User apn existed. " +
                              "Count = " + cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            String mvno_match_data = null;
                            String mvno_type = null;

                            mvno_match_data  = cursor.getString(
                                    cursor.getColumnIndexOrThrow("mvno_match_data"));
                            mvno_type        = cursor.getString(
                                    cursor.getColumnIndexOrThrow("mvno_type"));
                            // Only user rows with both MVNO columns empty take the tag, and only
                            // when this ApnInfo has both. After the update both are non-empty, so
                            // when a numeric has several XML rows, the first tagged row processed
                            // fixes the user rows' tag.
                            if (TextUtils.isEmpty(mvno_match_data) && TextUtils.isEmpty(mvno_type)) {
                                if (!TextUtils.isEmpty(apnInfo.mvno_match_data) &&
                                        !TextUtils.isEmpty(apnInfo.mvno_type)) {
                                    mvno_match_data = apnInfo.mvno_match_data;
                                    mvno_type = apnInfo.mvno_type;
                                    ApnBroadcastReceiver.log("Update user apn MVNO = " +
                                            mvno_match_data + "," + mvno_type);
                                    int id = cursor.getInt(
                                            cursor.getColumnIndexOrThrow("_id"));
                                    ContentValues update = new ContentValues();
                                    update.put("mvno_match_data", mvno_match_data);
                                    update.put("mvno_type",  mvno_type);
                                    mContext.getContentResolver().update(
                                                    TELEPHONY_NO_UPDATE_URI,
                                                    update,
                                                    "_id = " + id, null);

                                    ApnBroadcastReceiver.log(
                                                  "Update user apn id = _id" +
                                                  " + = " + id +
                                                  " and profile name = " +
                                                  cursor.getString(cursor.getColumnIndexOrThrow(
                                                  "name")));
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } else {
                    ApnBroadcastReceiver.log("User apn is not existed. Count = "
                            + cursor.getCount());
                }
            }
        } catch (Exception e) {
            // Any exception here is logged and dropped, so a failed tag copy does not stop the XML
            // load.
            ApnBroadcastReceiver.loge("User APN MVNO attached: exception caught : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the SP code in hex and decimal, the SPN, the IMSI and the ICCID for the slot into the
     * fields later comparisons read. simSubsetCode is left as it was.
     */
    private void getSimConfig(int slotId) {
        simSPCodeAsHex = SimUtil.getSPCodeAsHex(mTelephonyManager, slotId);
        simSPCodeAsDec = SimUtil.getSPCode(mTelephonyManager, slotId);
        simSPName = SimUtil.getSPName(slotId);
        simImsi = SimUtil.getIMSI(mTelephonyManager, slotId);
        simIccId = SimUtil.getIccId(mSubscriptionManager, slotId);
    }

    /**
     * "HEX" in any letter case selects the hexadecimal SIM code. Every other code type, null
     * included, selects the decimal one, which becomes "255" when empty and stays so until
     * getSimConfig runs again. Example: an empty decimal code and a DEC row with spcode "25"
     * match, because "255" starts with "25".
     */
    private String getSPCodeForType(String codetype) {
        if ("HEX".equalsIgnoreCase(codetype)) {
            return simSPCodeAsHex;
        } else {
            if ("".equals(simSPCodeAsDec))  {
                simSPCodeAsDec = "255";
            }
            return simSPCodeAsDec;
        }
    }

    /**
     * The retagging writes into the same ApnInfo objects that mApnInfos holds. A non-empty nwkName
     * also requires an equal nwkname, while an empty one matches on numeric and slot alone.
     * Example: spcode "255" tags every row gid with "FF" before the filter.
     */
    private void FilterApnInfos (String nwkName, String numeric, int slotId) {
        ApnBroadcastReceiver.log("FilterApnInfos E");
        String spcode = SimUtil.getSPCode(mTelephonyManager, slotId);
        mFilteredApnInfos.clear();
        for (ApnInfo info : mApnInfos) {
            if (!TextUtils.isEmpty(spcode) && mConfigNetworkTypeCapability != null &&
                   mConfigNetworkTypeCapability.endsWith("CAN")) {
                info.mvno_match_data = Integer.toHexString(Integer.parseInt(spcode)).toUpperCase();
                info.mvno_type = "gid";
            }
            if (!TextUtils.isEmpty(nwkName)) {
                if (info.numeric.equals(numeric) && info.nwkname.equals(nwkName)
                        && info.sim_slot == slotId) {
                    mFilteredApnInfos.add(info);
                }
            } else {
                if (info.numeric.equals(numeric) && info.sim_slot == slotId) {
                    mFilteredApnInfos.add(info);
                }
            }
        }

        ApnBroadcastReceiver.log("FilterApnInfosNum : " + mFilteredApnInfos.size());
    }

    /**
     * Returns the _id of the first row of the preferred-APN query sorted by name, but only when
     * that row's edited column is "1". Every other case returns -1: a negative subscription id, an
     * empty cursor, an unedited row or an SQLiteException. Multi-SIM devices use the subscription
     * URI, single-SIM devices the plain one.
     */
    private int getPreferredUserApn(int slotId) {
        Cursor cursor = null;
        int ret = -1;

        try {
            if (mSimSlotNum > 1) {
                ApnBroadcastReceiver.log("getPreferredUserApn: multi sim case (slotId:" + slotId + ")");
                int subId = SimUtil.getSubId(slotId);
                if (subId >= 0) {
                    ApnBroadcastReceiver.log("getPreferredUserApn: subId is " + subId);
                    cursor = mContext.getContentResolver().query(
                        Uri.parse(PREFERAPN_NO_UPDATE_URI_USING_SUBID.toString() + subId),
                        new String[] { "_id", "name", "apn", "edited" },
                            null, null, "name ASC");
                } else {
                    ApnBroadcastReceiver.log("getPreferredUserApn: subId is null");
                    return ret;
                }
            } else {
                cursor = mContext.getContentResolver().query(
                    URL_PREFERRED_NO_UPDATE,
                        new String[] { "_id", "name", "apn", "edited" }, null,
                        null, "name ASC");
            }

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int pos = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String apn = cursor.getString(cursor.getColumnIndexOrThrow("apn"));
                String edited = cursor.getString(cursor.getColumnIndexOrThrow("edited"));
                ApnBroadcastReceiver.log("getPreferredUserApn: checkPreferredUserApn : pos= " + pos + ",name=" + name + ", apn=" + apn + ", edited=" + edited);
                if (edited != null && !TextUtils.isEmpty(edited) && edited.equals("1")) {
                    ApnBroadcastReceiver.log("PreferredUserApn found! pos=" + pos);
                    ret = pos;
                }
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.loge("Exception caught during query(getPreferredUserApn): " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Always deletes the subscription's preference first, so a negative pos just clears it, and a
     * non-negative pos inserts it as the new apn_id. Single-SIM devices also go through the
     * subscription URI here.
     */
    private void setPreferredApn(long pos, int simSlot) {
        ApnBroadcastReceiver.log("setPreferredApn : pos=" + pos + ", simSlot=" + simSlot);
        int subId = SimUtil.getSubId(simSlot);

        mContext.getContentResolver()
                .delete(Uri.parse(PREFERAPN_NO_UPDATE_URI_USING_SUBID.toString() + subId),
                        null, null);

        if (pos >= 0) {
            ApnBroadcastReceiver.log("setPreferredApn : insert");
            ContentValues values = new ContentValues();
            values.put("apn_id", pos);
            mContext.getContentResolver()
                    .insert(Uri.parse(PREFERAPN_NO_UPDATE_URI_USING_SUBID.toString() + subId),
                                    values);
        }
    }

    /**
     * Writes every loaded row as not edited, on this slot and subscription, then renumbers the
     * user APNs. Returns 1 even when some inserts failed, since writeToTelephonyDb only logs such
     * failures.
     */
    private int insertApnInfoToDb(String nwkName, String numeric, int sim_slot, int preferredApn) {
        ApnBroadcastReceiver.log("insertApnInfoToDb");
        int subId = SimUtil.getSubId(sim_slot);

        for (ApnInfo ai : mApnInfos) {
            ApnBroadcastReceiver.log("ai.numeric : " + ai.numeric + ", ai.nwkname : " + ai.nwkname);
            ai.edited = 0;
            ai.sim_slot = sim_slot;
            ai.sub_id = subId;
            writeToTelephonyDb(ai);
        }

        changeUserApnId(numeric, sim_slot, preferredApn);

        return 1;
    }

    /**
     * Works like the four-argument form, but each row's numeric becomes localNumeric, with mcc its
     * first three characters and mnc the rest. localNumeric must be at least three characters
     * long, or substring throws.
     */
    private int insertApnInfoToDb(String nwkName, String numeric, int sim_slot, int preferredApn,
                                  String localNumeric) {
        ApnBroadcastReceiver.log("insertApnInfoToDb");
        String mcc = localNumeric.substring(0, 3);
        String mnc = localNumeric.substring(3, localNumeric.length());
        int subId = SimUtil.getSubId(sim_slot);

        for (ApnInfo ai : mApnInfos) {
            ApnBroadcastReceiver.log("ai.numeric : " + ai.numeric + ", ai.nwkname : " + ai.nwkname);
            ai.edited = 0;
            ai.sim_slot = sim_slot;
            ai.sub_id = subId;
            ai.numeric = localNumeric;
            ai.mcc = mcc;
            ai.mnc = mnc;
            writeToTelephonyDb(ai);
        }

        changeUserApnId(numeric, sim_slot, preferredApn);

        return 1;
    }

    /**
     * Copies each ApnInfo field into a provider row under the matching column name. An
     * SQLiteException, a null result URI or an empty one is logged, and that row is skipped.
     */
    private void writeToTelephonyDb(ApnInfo apnInfo) {
        ContentValues value = new ContentValues();
        Uri uri = null;

        try {
            value.put("name", apnInfo.name);
            value.put("numeric", apnInfo.numeric);
            value.put("mcc", apnInfo.mcc);
            value.put("mnc", apnInfo.mnc);
            value.put("apn", apnInfo.apn);
            value.put("user", apnInfo.user);
            value.put("server", apnInfo.server);
            value.put("password", apnInfo.password);
            value.put("proxy", apnInfo.proxy);
            value.put("port", apnInfo.port);
            value.put("mmsproxy", apnInfo.mmsproxy);
            value.put("mmsport", apnInfo.mmsport);
            value.put("mmsc", apnInfo.mmsc);
            value.put("authtype", apnInfo.authtype);
            value.put("type", apnInfo.type);
            value.put("sim_slot", apnInfo.sim_slot);
            value.put("protocol", apnInfo.protocol);
            value.put("roaming_protocol", apnInfo.roaming_protocol);
            value.put("carrier_enabled", apnInfo.carrier_enabled);
            value.put("bearer", apnInfo.bearer);
            value.put("bearer_bitmask", apnInfo.bearer_bitmask);
            value.put("mvno_type", apnInfo.mvno_type);
            value.put("mvno_match_data", apnInfo.mvno_match_data);
            value.put("sub_id", apnInfo.sub_id);
            value.put("profile_id", apnInfo.profile_id);
            value.put("modem_cognitive", apnInfo.modem_cognitive);
            value.put("mtu", apnInfo.mtu);
            value.put("edited", apnInfo.edited);
            value.put("user_visible", apnInfo.user_visible);
            value.put("user_editable", apnInfo.user_editable);
            value.put("skip_464xlat", apnInfo.skip_464xlat);

            // Inserts through the no_update URI; callers send the change notice on
            // Telephony.Carriers.CONTENT_URI themselves when they finish.
            uri = mContext.getContentResolver().insert(TELEPHONY_NO_UPDATE_URI, value);

            ApnBroadcastReceiver.log("writeToTelephonyDb : numeric : " + apnInfo.numeric +
                    ", carrier name : " + apnInfo.name + ", nwkname : " + apnInfo.nwkname);

            if (uri == null || Uri.EMPTY.equals(uri)) {
                ApnBroadcastReceiver.loge("writeToTelephonyDb : apnInfoUri is null");
            } else {
                ApnBroadcastReceiver.log("writeToTelephonyDb : parseId : " + ContentUris.parseId(uri));
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.loge("Exception caught during insert in writeToTelephonyDb: "
                    + e);
        }
    }

    /**
     * Finds the highest _id in the table, then gives each user-edited APN for this numeric and
     * slot the next ids in turn, after every existing row, including the ones just inserted.
     * Example: with highest id 120, user rows 7 and 9 become 121 and 122, and with preferredApn 9
     * the preference moves to 122.
     */
    private void changeUserApnId(String numeric, int sim_slot, int preferredApn) {
        Cursor lastApn = null, cursor = null;
        try {
            lastApn = mContext.getContentResolver().query(TELEPHONY_NO_UPDATE_URI, null, null, null,
                    "_id desc limit 1");
            if (lastApn != null) {
                lastApn.moveToFirst();
                int index = lastApn.getInt(lastApn.getColumnIndexOrThrow("_id"));
                try {
                    cursor = mContext.getContentResolver().query(TELEPHONY_NO_UPDATE_URI,
                            new String[] {"_id", "current", "current1", "sim_slot"},
                            "numeric='" + numeric + "' and edited=1 and sim_slot=" + sim_slot, null,
                            null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            ApnBroadcastReceiver.log("changeUserApnId: User apn existed. " +
                                "Count = " + cursor.getCount());
                        }
                        if (cursor.moveToFirst()) {
                            do {
                                int userId = cursor.getInt(cursor
                                        .getColumnIndexOrThrow("_id"));
                                int current = cursor.getInt(cursor
                                        .getColumnIndexOrThrow("current"));
                                int current1 = cursor.getInt(cursor
                                        .getColumnIndexOrThrow("current1"));
                                int slot = cursor.getInt(cursor
                                        .getColumnIndexOrThrow("sim_slot"));
                                index++;
                                ApnBroadcastReceiver.log("changeUserApnId : userId is " + userId
                                        + " to " + index + ", prevCurrent=" + current + ", prevCurrent1=" + current1 +
                                        ", prevSimSlot=" + slot);
                                ContentValues value = new ContentValues();
                                value.put("_id", index);
                                // The query already limits rows to sim_slot, so slot equals
                                // sim_slot here. On slot 0 every row gets current 1, on slot 1
                                // current1 1, and on other slots only the _id changes.
                                if (((current == 1) || (slot == 0)) &&
                                        (sim_slot == 0)) {
                                    ApnBroadcastReceiver.log(
                                            "changeUserApnId : need to update SIM_SLOT1(0)");
                                    value.put("sim_slot", 0);
                                    value.put("current", 1);
                                }
                                if (((current1 == 1) || (slot == 1)) &&
                                        (sim_slot == 1)) {
                                    ApnBroadcastReceiver.log(
                                            "changeUserApnId : need to update SIM_SLOT2(1)");
                                    value.put("sim_slot", 1);
                                    value.put("current1", 1);
                                }
                                mContext.getContentResolver().update(
                                        TELEPHONY_NO_UPDATE_URI, value,
                                        "_id = " + userId, null);

                                // userId is the old id and preferredApn was read before the delete
                                // and insert, so the preference follows the row to its new id.
                                if (userId == preferredApn) {
                                    ApnBroadcastReceiver.log("changeUserApnId : userApn is preferredApn.");
                                    setPreferredApn(index, sim_slot);
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                } catch (SQLiteException e) {
                    ApnBroadcastReceiver.loge("Exception caught during get user APNs");
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                ApnBroadcastReceiver.log("lastApn is null");
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.loge("Exception caught during get lastApn");
        } finally {
            if (lastApn != null) {
                lastApn.close();
            }
        }
    }

    /**
     * PhoneFactory.getPhone can throw IllegalStateException, which leaves phone null. Null and any
     * phone that is not a GsmCdmaPhone fail the instanceof check, so only a GsmCdmaPhone refreshes
     * its current carrier in the provider.
     */
    private void updateCurrentCarrier(int slotId) {
        ApnBroadcastReceiver.log("updateCurrentCarrier slotId (" + slotId + ")");

        Phone phone = null;

        try {
            phone = PhoneFactory.getPhone(slotId);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (phone instanceof GsmCdmaPhone) {
            phone.updateCurrentCarrierInProvider();
        } else {
            ApnBroadcastReceiver.log("Phone is not PhoneProxy or null.");
        }
    }

    /**
     * Acts only when at least one of the two provider features is on and the file exists with a
     * non-zero length. The update sends empty values to the persistent_apn_changes path of the
     * carriers URI.
     */
    private void persistApnAfterFactoryReset() {
        if (TelephonyProvider.isPersistentApnSupported() ||
                TelephonyProvider.isKeepingApnSupported()) {
            File file = new File("/efs/sec_efs/apn-changes.xml");

            if (file.exists() && file.length() != 0) {
                try {
                    ApnBroadcastReceiver.log("persistApnAfterFactoryReset update. Uri : " +
                            "/persistent_apn_changes");
                    ContentValues value = new ContentValues();
                    mContext.getContentResolver().update(
                            Uri.parse(Telephony.Carriers.CONTENT_URI + "/persistent_apn_changes"), value,
                            null, null);
                } catch (NullPointerException e) {
                    ApnBroadcastReceiver.loge(
                            "catch NullPointerException that can occur when passing null as " +
                    "ContentValue");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller must be on a thread that
     * has one. After 100 ms the two completion broadcasts go out in order, flagged to reach
     * background receivers and stopped packages.
     */
    protected void sendCompleteIntent() {
        final Context finalContext = this.mContext;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent done = null;
                done = new Intent("com.samsung.intent.action.SIM_PROFILE_UPDATE_DONE");

                done.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND
                        | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                ApnBroadcastReceiver.log("sendCompleteIntent SIM_PROFILE_UPDATE_DONE");
                finalContext.sendBroadcast(done);

                done = new Intent("com.samsung.intent.action.SET_PREFERREDAPN_UPDATED");
                done.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND
                        | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                ApnBroadcastReceiver.log("sendCompleteIntent SET_PREFERREDAPN_UPDATED");
                finalContext.sendBroadcast(done);
            }

        }, 100);
    }

    /**
     * When the main operator is not "EUR", or isLatinSubOperator(0) holds, only the persist step
     * runs. Otherwise two or more candidates open the selection activity, and a single candidate
     * is applied. For a single candidate with an unchanged operator and IMSI-based preference, it
     * is only saved to the preferences. Zero candidates do nothing.
     */
    protected void checkPopup(int slotId) {

        ApnBroadcastReceiver.log("checkPopup slotId : " + slotId);

        // Operator Info
        String simOperator = TelephonyProvider.getSimNumeric(slotId);
        ArrayList<NetworkProfile> allNetworkList = null;

        if (!"EUR".equals(TelephonyFeatures.getMainOperatorName(0))
                || TelephonyFeatures.isLatinSubOperator(0)) {
            ApnBroadcastReceiver.log("disablePromptPopUp. setProfile is done based on EUR");
            // Persist APN Settings
            persistApnAfterFactoryReset();
            return;
        }

        ApnBroadcastReceiver.log("createAllNetworkList : numeric : " +
                simOperator + ", subId : " + mSubIds[slotId]);
        allNetworkList = createAllNetworkList(simOperator, slotId);

        if (allNetworkList != null) {
            ApnBroadcastReceiver.log("Network List Size: " + allNetworkList.size());
            // A list of two or more, including one produced by the fixed profiles appended in
            // createAllNetworkList, always goes to the popup rather than being applied.
            if (allNetworkList.size() >= 2) {
                String[] strNwkNames = new String[allNetworkList.size()];
                for (int i = 0; i < allNetworkList.size(); i++) {
                    strNwkNames[i] = allNetworkList.get(i).nwkname;
                }
                showSelectApnPopUp(strNwkNames, slotId);
            } else if (allNetworkList.size() == 1) {
                NetworkProfile profile = allNetworkList.get(0);
                if (profile != null) {
                    // Keep the user's APN settings when the new SIM is of the same operator
                    if (FeatureUtil.getBooleanSupportPreferApnByImsi(slotId)
                            && simOperator.equals(mCurrentNumerics[slotId])
                            && profile.nwkname.equals(mCurrentNwknames[slotId])) {
                        // Only the preferences are updated here, so provider APN rows, user edits
                        // included, stay as they are.
                        setPreferences(profile.nwkname, profile.numeric, slotId);
                        ApnBroadcastReceiver.log("sim changed but same operator.");
                    } else {
                        ApnBroadcastReceiver.log("Overwrite current sim card profile : " +
                                "slotId = " + slotId);
                        // The SIM numeric is passed rather than the profile's plmn; they are equal
                        // because createAllNetworkList keeps only entries whose plmn equals
                        // simOperator.
                        setProfile(profile.nwkname, simOperator, slotId);
                    }
                }
            }
        } else {
            ApnBroadcastReceiver.log("allNetworkName is null");
        }
    }

    /**
     * Exact string comparison against a fixed list, with no prefix matching, so the numeric must
     * equal one entry.
     */
    private boolean isRJILSim(String numeric) {
        if ("405874".equals(numeric) || "405840".equals(numeric) ||
                "405854".equals(numeric) || "405855".equals(numeric)
                 || "405856".equals(numeric)
                || "405857".equals(numeric) || "405858".equals(numeric)
                || "405859".equals(numeric)
                || "405860".equals(numeric) || "405861".equals(numeric)
                || "405862".equals(numeric)
                || "405863".equals(numeric) || "405864".equals(numeric)
                || "405865".equals(numeric)
                || "405866".equals(numeric) || "405867".equals(numeric)
                || "405868".equals(numeric)
                || "405869".equals(numeric) || "405870".equals(numeric)
                || "405871".equals(numeric)
                || "405872".equals(numeric) || "405873".equals(numeric)
                || "40587".equals(numeric)
                || "405780".equals(numeric) || "40578".equals(numeric)
                || "406977".equals(numeric)
                || "406978".equals(numeric) || "406981".equals(numeric)
                || "406994".equals(numeric)
                || "406999".equals(numeric)) {
             Log.d(TAG, "SIM  is RJIL Operator");
             return true;
        }
         return false;
    }

    private String extractNumericFromImpi(String localImpi) {
        if (localImpi == null) {
            Log.e(TAG, "IMPI is null");
            return null;
        }

        String mnc;
        String mcc;

        Pattern pattern = Pattern.compile("\\d+@ims\\.mnc\\d+\\.mcc\\d+\\.3gppnetwork\\.org");
        Matcher matcher = pattern.matcher(localImpi);
        String extractedNumeric;
        if (TextUtils.isEmpty(localImpi)) {
            Log.e(TAG, "IMPI is empty");
            extractedNumeric = "";
        } else if (matcher.matches()) {
            int mccStartIndex = localImpi.indexOf("mcc") + 3;
            int mccEndIndex = localImpi.indexOf(".", mccStartIndex);
            mcc = localImpi.substring(mccStartIndex, mccEndIndex);

            int mncStartIndex = localImpi.indexOf("mnc") + 3;
            int mncEndIndex = localImpi.indexOf(".", mncStartIndex);
            mnc = localImpi.substring(mncStartIndex, mncEndIndex);
            extractedNumeric = mcc + mnc;
        } else {
           if (localImpi.indexOf("@") == 14 ) {
               mcc = localImpi.substring(0, 3);
               mnc = localImpi.substring(3, 5);
               extractedNumeric = mcc + mnc;
           } else {
               mcc = localImpi.substring(0, 3);
               mnc = localImpi.substring(3, 6);
               extractedNumeric = mcc + mnc;
           }
        }
        return extractedNumeric;
    }

    /**
     * Returns candidate network profiles for the slot, or null when the query throws
     * SQLiteException or a StringIndexOutOfBoundsException occurs. A row is kept only if it has a
     * name and a plmn, the plmn equals simOperator, isProfileExist returns true and filterOut
     * returns false.
     */
    private ArrayList<NetworkProfile> createAllNetworkList(String simOperator, int slotId) {

        ArrayList<NetworkProfile> allNetworkList = new ArrayList<NetworkProfile>();
        ArrayList<NetworkProfile> allNetworkListCodeType = new ArrayList<NetworkProfile>();
        ArrayList<NetworkProfile> allNetworkListSubset = new ArrayList<NetworkProfile>();
        ArrayList<NetworkProfile> allNetworkListSPCode = new ArrayList<NetworkProfile>();
        ArrayList<NetworkProfile> allNetworkListSPName = new ArrayList<NetworkProfile>();
        ArrayList<NetworkProfile> ICCIDNetworkList = new ArrayList<NetworkProfile>();

        Cursor nwkInfoCursor = null;

        getSimConfig(slotId);
        simSubsetCode = SimUtil.getSubsetCode(simImsi, simOperator);

        ApnBroadcastReceiver.log("Create Network List " + "[SimNumeric : " + simOperator + "]");

        String where = "";
        String whereArgs[] = { Integer.toString(slotId) };

        try {
            where = "sim_slot=?";
            // Only network-info rows stored for this slot are read, so a row stored for another
            // slot is never a candidate.
            nwkInfoCursor = mContext.getContentResolver().query(NwkInfoProvider.URI_NWKINFO, null,
                    where, whereArgs, null);

            // Each flag becomes true if any kept row matches the SIM on that criterion. All four
            // are computed over every kept row before any narrowing stage runs.
            boolean subsetConfirm = false;
            boolean spcodeConfirm = false;
            boolean spnameConfirm = false;
            boolean iccIdConfirm = false;

            if (nwkInfoCursor != null) {
                ApnBroadcastReceiver.log("Check Subset & SP Code Including on DataBase");
                if (nwkInfoCursor.moveToFirst()) {
                    do {
                        String nwkname  = nwkInfoCursor.getString(
                                nwkInfoCursor.getColumnIndexOrThrow("nwkname"));
                        String tempsimOperator  = nwkInfoCursor.getString(
                                nwkInfoCursor.getColumnIndexOrThrow("plmn"));
                        String codetype  = nwkInfoCursor.getString(
                                nwkInfoCursor.getColumnIndexOrThrow("codetype"));
                        String subsetcode = nwkInfoCursor.getString(
                                nwkInfoCursor.getColumnIndexOrThrow("subsetcode"));
                        String spcode     = nwkInfoCursor.getString(
                                nwkInfoCursor.getColumnIndexOrThrow("spcode"));
                        String spname     = nwkInfoCursor.getString(
                                nwkInfoCursor.getColumnIndexOrThrow("spname"));
                        String iccid      = nwkInfoCursor.getString(
                                nwkInfoCursor.getColumnIndexOrThrow("iccid"));

                        // continue inside the do-while jumps to the moveToNext condition, so
                        // skipped rows still advance the cursor.
                        if (TextUtils.isEmpty(nwkname) || TextUtils.isEmpty(tempsimOperator)) {
                            continue;
                        } else if (!simOperator.equals(tempsimOperator)) {
                            if (ApnBroadcastReceiver.VDBG) {
                                ApnBroadcastReceiver.log("empty check1 = " + nwkname
                                        + " numeric = " + tempsimOperator
                                        + "simop = " + simOperator);
                            }
                            continue;
                        } else if (!isProfileExist(nwkname, tempsimOperator, slotId)) {
                            if (ApnBroadcastReceiver.VDBG) {
                                ApnBroadcastReceiver.log("empty check2 = " + nwkname
                                        + " numeric = " + tempsimOperator);
                            }
                            continue;
                        } else if (filterOut(nwkname, tempsimOperator, simSPCodeAsDec)) {
                            if (ApnBroadcastReceiver.VDBG) {
                                ApnBroadcastReceiver.log("empty check3 = " + nwkname
                                        + " numeric = " + tempsimOperator
                                        + "simSPCodeAsDec = " + simSPCodeAsDec);
                            }
                            continue;
                        }

                        ApnBroadcastReceiver.log("Query Profile " + "[Network : " + nwkname
                                + "] [Numeric : " + tempsimOperator + "] [simSubsetcode : "
                                + simSubsetCode + "]"
                                + " [simSPCode : " + simSPCodeAsDec + "(" + simSPCodeAsHex + ")] "
                                + "[simSPName : " + simSPName + "] [simIccId : " + simIccId + "]");

                        if (!TextUtils.isEmpty(simSubsetCode) && !TextUtils.isEmpty(subsetcode)
                                && simSubsetCode.startsWith(subsetcode)) {
                            subsetConfirm = true;
                        }

                        if (!TextUtils.isEmpty(getSPCodeForType(codetype))
                                && !TextUtils.isEmpty(spcode)
                                && getSPCodeForType(codetype).startsWith(spcode)) {
                            spcodeConfirm = true;
                        }

                        if (!TextUtils.isEmpty(simSPName) && !TextUtils.isEmpty(spname)
                                && spname.equalsIgnoreCase(simSPName)) {
                            spnameConfirm = true;
                        }

                        if (!TextUtils.isEmpty(simIccId) && !TextUtils.isEmpty(iccid)
                             && simIccId.startsWith(iccid)) {
                            iccIdConfirm = true;
                        }

                        allNetworkList.add(
                                new NetworkProfile(nwkname, tempsimOperator, codetype, subsetcode,
                                        spcode, spname, iccid));
                        ApnBroadcastReceiver.log("Add Profile " + "[Network : " + nwkname
                                + "] [Numeric : " + tempsimOperator + "]");
                    } while (nwkInfoCursor.moveToNext());
                 }
            }

            // ICCID prioritization is applied for DBT only
            if ("DBT".equals(TelephonyFeatures.getSalesCode())) {
                // For sales code DBT, if some row matched by ICCID, only rows whose ICCID is a
                // prefix of the SIM's remain; otherwise only rows without an ICCID remain.
                for (NetworkProfile profile : allNetworkList) {
                    if (iccIdConfirm) {
                        if (!TextUtils.isEmpty(profile.iccid) && simIccId.startsWith(profile.iccid)) {
                            ICCIDNetworkList.add(profile);
                        }
                    } else {
                        if (TextUtils.isEmpty(profile.iccid)) {
                            ICCIDNetworkList.add(profile);
                        }
                    }
                 }
                allNetworkList = ICCIDNetworkList;
            }

            // Each stage follows the same rule: if any kept row matched the SIM on the criterion,
            // keep the matching rows; if none did, keep only rows that leave it empty. Example:
            // rows A with subset "1" and B without, and SIM subset "12": A remains. With SIM
            // subset "34" only B remains.
            for (NetworkProfile profile2 : allNetworkList) {
                if (subsetConfirm) {
                    if (!TextUtils.isEmpty(profile2.subsetcode)
                            && simSubsetCode.startsWith(profile2.subsetcode)) {
                        allNetworkListSubset.add(profile2);
                    }
                } else {
                    if (TextUtils.isEmpty(profile2.subsetcode)) {
                        allNetworkListSubset.add(profile2);
                    }
                }
            }

            for (NetworkProfile profile3 : allNetworkListSubset) {
                if (spcodeConfirm) {
                    if (!TextUtils.isEmpty(profile3.spcode)
                            && getSPCodeForType(profile3.codetype).startsWith(profile3.spcode)) {
                        allNetworkListSPCode.add(profile3);
                    }
                } else {
                    if (TextUtils.isEmpty(profile3.spcode)) {
                        allNetworkListSPCode.add(profile3);
                    }
                }
            }

            // SPN narrowing applies only when more than one profile survives the SP code stage;
            // zero or one survivor is returned as it is.
            if (allNetworkListSPCode.size() > 1) {
                for (NetworkProfile profile4 : allNetworkListSPCode) {
                    if (spnameConfirm) {
                        if (!TextUtils.isEmpty(profile4.spname)
                                && profile4.spname.equalsIgnoreCase(simSPName)) {
                            allNetworkListSPName.add(profile4);
                        }
                    } else {
                        if (TextUtils.isEmpty(profile4.spname)) {
                            allNetworkListSPName.add(profile4);
                        }
                    }
                }
                allNetworkList = allNetworkListSPName;
            } else {
                allNetworkList = allNetworkListSPCode;
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.log("Exception caught during nwkinfo query: " + e);
            return null;
        } catch (StringIndexOutOfBoundsException e) {
            ApnBroadcastReceiver.log("StringIndexOutOfBoundsException occurred " +
                    "in createAllNetworkList: " + e);
            return null;
        } finally {
            if (nwkInfoCursor != null) {
                nwkInfoCursor.close();
            }
        }

        // When the SIM's SPN, numeric and sales code equal these three literals, two fixed
        // profiles are appended after all filtering. The list then has at least two entries, so
        // checkPopup shows the selection popup.
        if ("Yes 4G".equals(simSPName)
                && "52505".equals(simOperator)
                && "XME".equals(TelephonyFeatures.getSalesCode())) {
            ApnBroadcastReceiver.log("createAllNetworkList(): "
                    + "Add StarHub to networkList in case Yes4G Dual IMSI switching");
            NetworkProfile starhubNwkProfile =
                    new NetworkProfile("StarHub (Postpaid)",
                    "52505", null, null, null, "StarHub", null);
            NetworkProfile starhubNwkProfile_prepaid =
                    new NetworkProfile("StarHub (Prepaid)",
                    "52505", null, null, null, "StarHub", null);
            allNetworkList.add(starhubNwkProfile);
            allNetworkList.add(starhubNwkProfile_prepaid);
        }

        return allNetworkList;
    }

    /**
     * For country "EUR" it looks for a matching apn element in the XML file; otherwise any
     * provider row with the numeric counts, and nwkname is ignored. An SQLiteException yields
     * false.
     */
    private boolean isProfileExist(String nwkname, String numeric, int slotId) {
        boolean result = false;
        Cursor cursor = null;

        if ("EUR".equals(TelephonyFeatures.getCountryName(0))) {
            int count = 0;

            count = checkApnInfoProf(nwkname, numeric, slotId, 0);

            if (count > 0) {
                result = true;
            }

        } else {
            String whereArgs[] = { numeric };
            try {
                cursor = mContext.getContentResolver().query(Telephony.Carriers.CONTENT_URI, null,
                        "numeric=?", whereArgs, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        if (ApnBroadcastReceiver.VDBG) {
                            ApnBroadcastReceiver.log("The profile is exist in carriers");
                        }
                        result = true;
                    }
                }
            } catch (SQLiteException e) {
                ApnBroadcastReceiver.log("Exception caught during query: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * eventType 0 stops at the first apn element whose attributes match and returns 1. Type 1
     * reloads mApnInfos with all matches and returns 0, and type 2 matches nwkname against the
     * salesCode attribute, reloads mApnInfos and returns its size. Other values look up attributes
     * with empty names. Parse and I/O errors are printed, and the count reached so far is
     * returned.
     */
    private int checkApnInfoProf(String nwkname, String numeric, int slotId, int eventType) {
        int count = 0;
        XmlPullParser parser;
        File apnInfoFile = null;
        FileReader apnInfoReader = null;

       String apn_nwkname = "nwkname";
       String apn_numeric = "numeric";

       try {
            switch (eventType) {
            case 0:
                break;
            case 1:
                mApnInfos.clear();
                break;
            case 2:
                apn_nwkname = "salesCode";

                mApnInfos.clear();
                break;
            default:
                apn_nwkname = "";
                apn_numeric = "";
                break;
            }

            // Get Apn Info File Path
            apnInfoFile = new File(
                    "/data/user_de/0/com.android.providers.telephony/databases/apninfo.xml");

            // A missing file raises FileNotFoundException here, before any parsing, so mApnInfos
            // stays empty for events 1 and 2.
            apnInfoReader = new FileReader(apnInfoFile);
            parser = Xml.newPullParser();

            parser.setInput(apnInfoReader);
            XmlUtils.beginDocument(parser, "apns");
            // beginDocument requires the root element to be "apns", and nextElement moves to its
            // first child element. The loop then visits every parse event until the end of the
            // document.
            XmlUtils.nextElement(parser);

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    if ("apn".equals(parser.getName())) {
                        // Both attributes must equal the arguments exactly; a missing attribute
                        // returns null and never matches.
                        if (nwkname.equals(parser.getAttributeValue(null, apn_nwkname)) == true
                                && numeric.equals(parser.getAttributeValue(null, apn_numeric)) == true) {
                            if (eventType == 0) {
                                ApnBroadcastReceiver.log("The profile is exist in apninfo.xml");
                                count = 1;
                                break;
                            } else {
                                getRow(parser, slotId);
                            }
                        }
                    }
                }
                type = parser.next();
            }

            if (eventType == 1) {
                ApnBroadcastReceiver.log("parseApnInfo mApnInfoNum : " + mApnInfos.size());
            } else if (eventType == 2) {
                ApnBroadcastReceiver.log("parseApnInfoTestSim mApnInfoNum : " + mApnInfos.size());
                // For event 2, a count of 0 deletes every provider row with this numeric, whatever
                // its slot or edited state. A missing file ends in the catch before this point, so
                // nothing is deleted then.
                count = mApnInfos.size();
                if (count != 0) {
                    // Nothing to do.
                } else {
                    String where = "numeric = '" + numeric + "'";

                    try {
                        ApnBroadcastReceiver.log(
                                "Current model do not have test apn.Remove APNs condition is " +
                                        where);
                        mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI,
                                where, null);
                    } catch (Exception e) {
                        ApnBroadcastReceiver.log("parseApnInfoTestSim exception " +
                                e.toString());
                    }
                }
            }
       } catch (FileNotFoundException e) {
           // When a load (event 1) finds no file, the "EUR" main operator with a numeric not
           // starting "724" records in the apninfo preferences that the slot's popup is enabled.
           // Other events only print the trace.
           if (eventType == 1) {
               ApnBroadcastReceiver.log("parseApnInfo FileNotFoundException");
               if ("EUR".equals(TelephonyFeatures.getMainOperatorName(0))
                        && !numeric.startsWith("724")) {
                  ApnBroadcastReceiver.log("parseApnInfo enabled popup.");
                   apnInfoPreferences = SharedPreferenceUtil.getApnInfoSharedPreference(mContext);
                   SharedPreferenceUtil.setApnInfoPreferenceExist(apnInfoPreferences, slotId);
               } else {
                   ApnBroadcastReceiver.log("parseApnInfo disabled popup.");
               }
           }
           e.printStackTrace();
        } catch (XmlPullParserException e) {
           e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                if (apnInfoReader != null) {
                    apnInfoReader.close();
                }
            } catch (IOException e) {
                ApnBroadcastReceiver.log("type : " + eventType + " apnInfoReader IOException");
            }
        }

        return count;
    }

    /**
     * True only when the plmn, the network name (ignoring case) and the SIM's decimal SP code all
     * equal the listed literals, the SP code being one of four values.
     */
    private boolean filterOut(String nwkname, String tempsimOperator, String spcode) {
        if ("21407".equals(tempsimOperator)
                && ("10".equalsIgnoreCase(spcode) || "01".equalsIgnoreCase(spcode)
                || "1".equalsIgnoreCase(spcode) || "16".equalsIgnoreCase(spcode))
                && "Jazztel".equalsIgnoreCase(nwkname)) {
            ApnBroadcastReceiver.log("Remove Jazztel network due to movistar SIM card");
            return true;
        }
        return false;
    }

    /**
     * The activity receives the names under "nwkname" and the slot under "slotID". It starts only
     * when the list is non-empty and its first entry is non-null. FLAG_ACTIVITY_NEW_TASK is needed
     * because it is started from an application context rather than an activity.
     */
    private void showSelectApnPopUp(String[] strNetwork, int slotId) {

        final Context finalContext = mContext.getApplicationContext();

        ApnBroadcastReceiver.log("showSelectApnPopUp");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(finalContext, ShowSelectApnPopUpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Bundle bundle = new Bundle();
        bundle.putStringArray("nwkname", strNetwork);

        for (int i = 0; i < strNetwork.length; i++) {
            ApnBroadcastReceiver.log("nwkname item : " + strNetwork[i]);
        }

        bundle.putInt("slotID", slotId);
        intent.putExtras(bundle);

        if (strNetwork.length > 0 && strNetwork[0] != null) {
            finalContext.startActivity(intent);
        }
    }

    /**
     * Returns getIntPcid's value unless it is -1, in which case it returns getIntCid's value.
     */
    protected int checkParentIdAvailable(int slotId) {
        int currentCarrierId = FeatureUtil.getIntCid(slotId);
        int defaultCarrierId = FeatureUtil.getIntPcid(slotId);
        if (defaultCarrierId != -1) {
            return defaultCarrierId;
        } else {
            return currentCarrierId;
        }
    }

    /**
     * With IMSI-based preference, a numeric and a carrier id equal to the cached ones only refresh
     * the preferences and leave provider rows alone; any difference rebuilds the carrier-id
     * profile. mCurrentNumerics and mCurrentCid must be loaded for slotId.
     */
    protected void updateDB(int slotId, int cid) {
        // Operator Info
        String simOperator = TelephonyProvider.getSimNumeric(slotId);

        // Keep the user's APN settings when the new SIM is of the same operator
        if (FeatureUtil.getBooleanSupportPreferApnByImsi(slotId)
                && simOperator.equals(mCurrentNumerics[slotId])
                && cid == mCurrentCid[slotId]) {
            // Stores the carrier id, the SIM's IMSI and the numeric for the slot; provider rows
            // are not touched.
            setPreferencesForCid(cid, simOperator, slotId);
            ApnBroadcastReceiver.log("sim changed but same operator.");
        } else {
            ApnBroadcastReceiver.log("updateDB slotId : " + slotId + " numeric : " + simOperator);
            setProfile(simOperator, slotId, cid);
        }
    }

    private void setPreferencesForCid(int cid, String numeric, int slotId) {
        SharedPreferenceUtil.setSimProfilePreferenceCid(simProfilePreferences, slotId, cid);
        String imsi = SimUtil.getIMSI(mTelephonyManager, slotId);
        SharedPreferenceUtil.setSimProfilePreferenceImsi(simProfilePreferences, slotId, imsi);
        SharedPreferenceUtil.setSimProfilePreferenceNumeric(simProfilePreferences, slotId, numeric);
    }

    /**
     * Rebuilds the carrier-id profile: parses records, filters them by MVNO priority, deletes old
     * rows by carrier id or by numeric, inserts, and renumbers user APNs. Unlike the network-name
     * path, it sends no persist request.
     */
    private void setProfile(String numeric, int slotId, int cid) {
        ApnBroadcastReceiver.log("Set Profile : numeric : " + numeric + ", slotId : " + slotId);
        Log.d(TAG, "setProfile");

        if (TextUtils.isEmpty(numeric)) {
            ApnBroadcastReceiver.log("No Numeric Data. Skip setProfile.");
            return;
        }

        // The preferences are written before parsing, so they change even when no profile string
        // exists.
        setPreferencesForCid(cid, numeric, slotId);

        int result = 0;
        mCidInfos.clear();
        boolean isProfileExists = parseCidInfo(numeric, slotId, cid);
        // Runs before the delete, so only the surviving records are inserted. A non-empty feature
        // string makes isProfileExists true even when no record has this numeric; old rows are
        // then deleted and nothing is inserted.
        filterCidInfoWithMvnoPriority(slotId);
        try {
            if (isProfileExists) {
                // Removing old operator apns which have numeric and sim_slot entry
                String currentSimSlot = " and (sim_slot = '" + slotId + "' or sim_slot = '-1')";

                String where;

                // Deletes by carrier id as well as numeric first. On multi-SIM devices, shared
                // rows move to the other slot, as in the network-name path.
                if (FeatureUtil.getIntSimSlotCount() > 1) {
                    where = "carrier_id = '" + cid + "' and numeric = '" + numeric
                            + "' and sim_slot = '" + slotId + "' AND edited = '0'";

                    String cursivaWhere = "numeric = '" + numeric
                            + "' and sim_slot = '-1' and owned_by != '0' and edited = '0'";
                    ContentValues cursivaValues = new ContentValues();
                    cursivaValues.put("sim_slot", slotId == 0 ? 1 : 0);
                    mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI,
                            cursivaValues, cursivaWhere, null);
                } else {
                    where = "carrier_id = '" + cid + "' and numeric = '" + numeric + "'"
                            + currentSimSlot
                            + " AND edited = '0' AND owned_by != '0'";
                }

                try {
                    ApnBroadcastReceiver.log("[where] " + where);
                    int rowsDeleted = mContext.getContentResolver().delete(
                            TELEPHONY_NO_UPDATE_URI, where, null);
                    // When the carrier-id delete removes nothing, the filters are rebuilt without
                    // carrier_id and the delete runs again, moving shared rows once more on
                    // multi-SIM devices.
                    if (rowsDeleted <= 0) {
                        // Nothing deleted by carrier id, retry by numeric only
                        if (FeatureUtil.getIntSimSlotCount() > 1) {
                            where = "numeric = '" + numeric + "' and sim_slot = '" + slotId
                                    + "' AND edited = '0'";

                            String cursivaWhere = "numeric = '" + numeric
                                    + "' and sim_slot = '-1' and owned_by != '0' and edited = '0'";
                            ContentValues cursivaValues = new ContentValues();
                            cursivaValues.put("sim_slot", slotId == 0 ? 1 : 0);
                            mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI,
                                    cursivaValues, cursivaWhere, null);
                        } else {
                            where = "numeric = '" + numeric + "'"
                                    + currentSimSlot
                                    + " AND edited = '0' AND owned_by != '0'";
                        }

                        ApnBroadcastReceiver.log("[where] " + where);
                        mContext.getContentResolver().delete(
                                TELEPHONY_NO_UPDATE_URI, where, null);
                    }
                } catch (SQLiteException e) {
                    // The retry strips the slot filter from whichever where was last built.
                    ApnBroadcastReceiver.log("telephony db doesn't have sim_slot column");
                    mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI,
                            withoutSlotFilter(where, currentSimSlot, slotId), null);
                }

                ApnBroadcastReceiver.log("Remove carriers and insert carriers.");

                int preferredApn = getPreferredUserApn(slotId);
                // Unlike the network-name path, this clearing does not depend on any records
                // having been parsed.
                if (preferredApn == -1) {
                    setPreferredApn(-1, slotId);
                }
                result = insertCidInfoToDb(numeric, slotId, preferredApn);
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.loge("Exception caught during insert : " + e);
        }

        // Runs whether or not rows were inserted, as in the network-name path.
        updateCurrentCarrier(slotId);

        if (result == 1) {
            mContext.getContentResolver().notifyChange(Telephony.Carriers.CONTENT_URI, null);
         }

        // clear fota variable
        mCurrentFota[slotId] =
                SharedPreferenceUtil.getSimProfilePreferenceFota(simProfilePreferences, slotId);
        if (DURING_FOTA.equals(mCurrentFota[slotId])) {
            SharedPreferenceUtil.clearSimProfilePreferenceFota(simProfilePreferences, slotId);
            ApnBroadcastReceiver.log("fota flag off");
        }
    }

    /**
     * Returns false only for an empty feature string; otherwise true, with mCidInfos holding the
     * records whose numeric field equals numeric. Records are separated by "|" and fields by ",".
     * Split's limit of 29 keeps any extra commas in the last field, and a record with fewer than
     * 29 fields throws ArrayIndexOutOfBoundsException. apnProfiles must not be null.
     */
    private boolean parseCidInfo(String numeric, int slotId, int cid) {
        String apnProfiles = FeatureUtil.getStringApnProfiles(slotId);

        if ("".equals(apnProfiles)) {
            return false;
        }

        Log.d(TAG, "parseCidInfo : " + apnProfiles);

        String[] parseProfile = apnProfiles.split("\\|");
        for (int j = 0; j < parseProfile.length; j++) {
            Log.d(TAG, "parseProfile[j] : " + parseProfile[j]);
            String[] parse = parseProfile[j].split(",", 29);
            for (int k = 0; k < parse.length; k++) {
                Log.d(TAG, "parse[k] : " + parse[k]);
            }

            CidInfo mCidInfo = new CidInfo();
            mCidInfo.cid = cid;
            Log.d(TAG, "mCidInfo.cid : " + mCidInfo.cid);
            mCidInfo.name = parse[0];
            Log.d(TAG, "mCidInfo.name : " + mCidInfo.name);
            mCidInfo.apn = parse[1];
            Log.d(TAG, "mCidInfo.apn : " + mCidInfo.apn);
            mCidInfo.proxy = parse[2];
            Log.d(TAG, "mCidInfo.proxy : " + mCidInfo.proxy);
            mCidInfo.port = parse[3];
            Log.d(TAG, "mCidInfo.port : " + mCidInfo.port);
            mCidInfo.mmsproxy = parse[4];
            Log.d(TAG, "mCidInfo.mmsproxy : " + mCidInfo.mmsproxy);
            mCidInfo.mmsport = parse[5];
            Log.d(TAG, "mCidInfo.mmsport : " + mCidInfo.mmsport);
            mCidInfo.user = parse[6];
            Log.d(TAG, "mCidInfo.user : " + mCidInfo.user);
            mCidInfo.password = parse[7];
            Log.d(TAG, "mCidInfo.password : " + mCidInfo.password);
            mCidInfo.mmsc = parse[8];
            Log.d(TAG, "mCidInfo.mmsc : " + mCidInfo.mmsc);
            mCidInfo.mcc = parse[9];
            Log.d(TAG, "mCidInfo.mcc : " + mCidInfo.mcc);
            mCidInfo.mnc = parse[10];
            Log.d(TAG, "mCidInfo.mnc : " + mCidInfo.mnc);
            mCidInfo.numeric = parse[11];
            Log.d(TAG, "mCidInfo.numeric : " + mCidInfo.numeric);
            // Fields 0 to 11 are read before this check; records for other numerics are skipped
            // and never merged.
            if (!numeric.equals(mCidInfo.numeric)) {
                Log.d(TAG, "ignore another mccmnc's cidInfo");
                continue;
            }
            // Empty integer fields keep the CidInfo defaults; non-empty ones must be integers, or
            // parseInt throws NumberFormatException.
            if (!"".equals(parse[12])) {
                mCidInfo.authtype = Integer.parseInt(parse[12]);
            }
            Log.d(TAG, "mCidInfo.authtype : " + mCidInfo.authtype);
            if ("".equals(parse[13])) {
                mCidInfo.protocol = "IP";
            } else {
                mCidInfo.protocol = parse[13];
            }
            Log.d(TAG, "mCidInfo.protocol : " + mCidInfo.protocol);
            if ("".equals(parse[14])) {
                mCidInfo.roaming_protocol = "IP";
            } else {
                mCidInfo.roaming_protocol = parse[14];
            }
            Log.d(TAG, "mCidInfo.roaming_protocol : " + mCidInfo.roaming_protocol);
            // Types use "+" inside the string because "," separates fields: "default+mms" becomes
            // "default,mms", and an empty field becomes "default".
            mCidInfo.type = parse[15];
            if (TextUtils.isEmpty(mCidInfo.type)) {
                mCidInfo.type = "default";
            } else {
                mCidInfo.type = mCidInfo.type.replace('+', ',');
            }
            Log.d(TAG, "mCidInfo.type : " + mCidInfo.type);
            if (!"".equals(parse[16])) {
                mCidInfo.carrier_enabled = Integer.parseInt(parse[16]);
            }
            Log.d(TAG, "mCidInfo.carrier_enabled : " + mCidInfo.carrier_enabled);
            String bearer = parse[17];
            Log.d(TAG, "bearer : " + bearer);
            // Bearer names go through convertBearerToXmlStyle before getBitmaskFromString; a
            // non-empty bearer_bitmask field, parsed next, replaces that value.
            if (!"".equals(bearer)) {
                mCidInfo.bearer_bitmask = ServiceState.getBitmaskFromString(
                    convertBearerToXmlStyle(bearer));
            }
            String bearer_bitmask = parse[18];
            if (!"".equals(bearer_bitmask)) {
                mCidInfo.bearer_bitmask = Integer.parseInt(bearer_bitmask);
            }
            Log.d(TAG, "mCidInfo.bearer_bitmask : " + mCidInfo.bearer_bitmask);
            String profileid = parse[19];
            if (!"".equals(profileid)) {
                mCidInfo.profile_id = Integer.parseInt(profileid);
            }
            Log.d(TAG, "mCidInfo.profile_id : " + mCidInfo.profile_id);
            // Only "true", in any letter case, sets modem_cognitive to 1.
            if ("true".equalsIgnoreCase(parse[20])) {
                mCidInfo.modem_cognitive = 1;
            }
            Log.d(TAG, "mCidInfo.modem_cognitive : " + mCidInfo.modem_cognitive);
            mCidInfo.server = parse[21];
            Log.d(TAG, "mCidInfo.server : " + mCidInfo.server);
            mCidInfo.nwkname = parse[22];
            Log.d(TAG, "mCidInfo.nwkname : " + mCidInfo.nwkname);
            String editable = parse[23];
            if (!"".equals(editable)) {
                mCidInfo.user_editable = Integer.parseInt(editable);
            }
            Log.d(TAG, "mCidInfo.user_editable : " + mCidInfo.user_editable);
            String visible = parse[24];
            if (!"".equals(visible)) {
                mCidInfo.user_visible = Integer.parseInt(visible);
            }
            Log.d(TAG, "mCidInfo.user_visible : " + mCidInfo.user_visible);
            String mtu = parse[25];
            if ("".equals(mtu)) {
                mCidInfo.mtu = 0;
            } else {
                mCidInfo.mtu = Integer.parseInt(mtu);
            }
            Log.d(TAG, "mCidInfo.mtu : " + mCidInfo.mtu);
            mCidInfo.mvno_type = parse[26];
            Log.d(TAG, "mCidInfo.mvno_type : " + mCidInfo.mvno_type);
            // For the imsi MVNO type the field holds only the part after the numeric: numeric
            // "123456" and field "78" give "12345678".
            if ("imsi".equals(mCidInfo.mvno_type)) {
                mCidInfo.mvno_match_data = mCidInfo.numeric + parse[27];
            } else {
                mCidInfo.mvno_match_data = parse[27];
            }
            Log.d(TAG, "mCidInfo.mvno_match_data : " + mCidInfo.mvno_match_data);
            mCidInfo.device_class = parse[28];
            Log.d(TAG, "mCidInfo.device_class : " + mCidInfo.device_class);
            // May return an earlier record merged with this one and already removed from the list;
            // adding it here puts the merged record at the end.
            mCidInfo = mergeCidInfo(mCidInfo);
            mCidInfos.add(mCidInfo);
        }
        return true;
    }

    /**
     * Merges with the first earlier record that isNeedToMerge accepts. Empty fields of the old
     * record are filled from the new one: MMS fields when the new record has the mms type,
     * otherwise proxy and port. The types become the union of both. break follows the removal at
     * once, so the loop never resumes over the changed list.
     */
    private CidInfo mergeCidInfo(CidInfo newCidInfo) {
        CarrierTypes newCarrier = new CarrierTypes();
        setTypeForProfile(newCarrier, newCidInfo.type.split(","));

        for (CidInfo oldCidInfo : mCidInfos) {
            if (isNeedToMerge(oldCidInfo, newCidInfo)) {
                mCidInfos.remove(oldCidInfo);
                // enable mms type , no need to use proxy and proxy port
                if (newCarrier.isEnableMms) {
                    if (TextUtils.isEmpty(oldCidInfo.mmsproxy)) {
                        oldCidInfo.mmsproxy = newCidInfo.mmsproxy;
                    }
                    if (TextUtils.isEmpty(oldCidInfo.mmsport)) {
                        oldCidInfo.mmsport = newCidInfo.mmsport;
                    }
                    if (TextUtils.isEmpty(oldCidInfo.mmsc)) {
                        oldCidInfo.mmsc = newCidInfo.mmsc;
                    }
                } else {
                    if (TextUtils.isEmpty(oldCidInfo.proxy)) {
                        oldCidInfo.proxy = newCidInfo.proxy;
                    }
                    if (TextUtils.isEmpty(oldCidInfo.port)) {
                        oldCidInfo.port = newCidInfo.port;
                    }
                }
                Log.d(TAG, "before cidinfo type : " + oldCidInfo.type);
                if (oldCidInfo.type != null) {
                    // The union is rebuilt through CarrierTypes, so types outside the fifteen
                    // known names are dropped and the order becomes convertTypes' fixed order.
                    // Example: "mms,supl" merged with "default" gives "default,supl,mms".
                    CarrierTypes oldCarrier = markCarrierTypes(oldCidInfo.type, newCidInfo.type);
                    oldCidInfo.type = convertType(convertTypes(oldCarrier));
                }
                Log.d(TAG, "after cidinfo type : " + oldCidInfo.type);
                newCidInfo = oldCidInfo;
                break;
            }
        }

        return newCidInfo;
    }

    /**
     * Matching is exact and case-sensitive. Flags are only ever set, never cleared, and unknown
     * names are ignored.
     */
    private void setTypeForProfile(CarrierTypes carrier, String[] types) {
        for (String type : types) {
            if (type.equals("default")) {
                carrier.isEnableDefault = true;
            }
            if (type.equals("mms")) {
                carrier.isEnableMms = true;
            }
            if (type.equals("supl")) {
                carrier.isEnableSUPL = true;
            }
            if (type.equals("dun")) {
                carrier.isEnableDun = true;
            }
            if (type.equals("hipri")) {
                carrier.isEnableHIPRI = true;
            }
            if (type.equals("cbs")) {
                carrier.isEnableCbs = true;
            }
            if (type.equals("fota")) {
                carrier.isEnableFOTA = true;
            }
            if (type.equals("ims")) {
                carrier.isEnableIms = true;
            }
            if (type.equals("xcap")) {
                carrier.isEnableXcap = true;
            }
            if (type.equals("email")) {
                carrier.isEnableEmail = true;
            }
            if (type.equals("ia")) {
                carrier.isEnableIa = true;
            }
            if (type.equals("emergency")) {
                carrier.isEnableEmergencyIMSCall = true;
            }
            if (type.equals("mcx")) {
                carrier.isEnableMcx = true;
            }
            if (type.equals("rcs")) {
                carrier.isEnableRcs = true;
            }
            if (type.equals("bip")) {
                carrier.isEnableBip = true;
            }
        }
    }

    /**
     * A carrier id that isAllowDupApn accepts never merges. Otherwise apn, nwkname and numeric
     * must be non-empty and equal, and protocol, roaming protocol, user, password and device class
     * must be both empty or equal. Profile id, modem cognitive, visibility and auth type must be
     * equal. For MVNO data, both types must be empty, or both match data non-empty and equal; the
     * types themselves are not compared.
     */
    private boolean isNeedToMerge(CidInfo oldCidInfo, CidInfo newCidInfo) {
        if (isAllowDupApn(oldCidInfo.cid)) {
            return false;
        }
        if (!TextUtils.isEmpty(oldCidInfo.apn)
                && oldCidInfo.apn.equals(newCidInfo.apn)
                && !TextUtils.isEmpty(oldCidInfo.nwkname)
                && oldCidInfo.nwkname.equals(newCidInfo.nwkname)
                && !TextUtils.isEmpty(oldCidInfo.numeric)
                && oldCidInfo.numeric.equals(newCidInfo.numeric)
                && ((TextUtils.isEmpty(oldCidInfo.protocol) && TextUtils
                        .isEmpty(newCidInfo.protocol)) || (!TextUtils.isEmpty(oldCidInfo.protocol) && oldCidInfo.protocol
                        .equals(newCidInfo.protocol)))
                && ((TextUtils.isEmpty(oldCidInfo.roaming_protocol) && TextUtils
                        .isEmpty(newCidInfo.roaming_protocol)) || (!TextUtils.isEmpty(oldCidInfo.roaming_protocol) && oldCidInfo.roaming_protocol
                        .equals(newCidInfo.roaming_protocol)))
                && (oldCidInfo.profile_id == newCidInfo.profile_id)
                && (oldCidInfo.modem_cognitive == newCidInfo.modem_cognitive)
                && (oldCidInfo.user_visible == newCidInfo.user_visible)
                && (oldCidInfo.authtype == newCidInfo.authtype)
                && ((TextUtils.isEmpty(oldCidInfo.user) && TextUtils.isEmpty(newCidInfo.user)) || (!TextUtils
                        .isEmpty(oldCidInfo.user) && oldCidInfo.user
                        .equals(newCidInfo.user)))
                && ((TextUtils.isEmpty(oldCidInfo.password) && TextUtils.isEmpty(newCidInfo.password)) || (!TextUtils.isEmpty(oldCidInfo.password) && oldCidInfo.password
                        .equals(newCidInfo.password)))
                && ((TextUtils.isEmpty(newCidInfo.mvno_type) && TextUtils
                        .isEmpty(oldCidInfo.mvno_type)) || (!TextUtils
                        .isEmpty(oldCidInfo.mvno_match_data)
                        && !TextUtils.isEmpty(newCidInfo.mvno_match_data) && oldCidInfo.mvno_match_data
                        .equals(newCidInfo.mvno_match_data)))
                && ((TextUtils.isEmpty(oldCidInfo.device_class) && TextUtils.isEmpty(newCidInfo.device_class)) || (!TextUtils.isEmpty(oldCidInfo.device_class) && oldCidInfo.device_class
                        .equals(newCidInfo.device_class)))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the names with commas; an empty array gives "".
     */
    private String convertType(String[] types) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            if (i == 0) {
                result = new StringBuilder(types[i]);
            } else {
                result.append(",");
                result.append(types[i]);
            }
        }
        return result.toString();
    }
    /**
     * The order is fixed: default, dun, supl, hipri, cbs, mms, fota, ims, xcap, email, ia,
     * emergency, mcx, rcs, bip.
     */
    private String[] convertTypes(CarrierTypes carrier) {
        ArrayList<String> result = new ArrayList<String>();
        if (carrier.isEnableDefault) {
            result.add("default");
        }
        if (carrier.isEnableDun) {
            result.add("dun");
        }
        if (carrier.isEnableSUPL) {
            result.add("supl");
        }
        if (carrier.isEnableHIPRI) {
            result.add("hipri");
        }
        if (carrier.isEnableCbs) {
            result.add("cbs");
        }
        if (carrier.isEnableMms) {
            result.add("mms");
        }
        if (carrier.isEnableFOTA) {
            result.add("fota");
        }
        if (carrier.isEnableIms) {
            result.add("ims");
        }
        if (carrier.isEnableXcap) {
            result.add("xcap");
        }
        if (carrier.isEnableEmail) {
            result.add("email");
        }
        if (carrier.isEnableIa) {
            result.add("ia");
        }
        if (carrier.isEnableEmergencyIMSCall) {
            result.add("emergency");
        }
        if (carrier.isEnableMcx) {
            result.add("mcx");
        }
        if (carrier.isEnableRcs) {
            result.add("rcs");
        }
        if (carrier.isEnableBip) {
            result.add("bip");
        }
        String[] results = new String[result.size()];
        for (int j = 0; j < result.size(); j++) {
            results[j] = result.get(j);
        }
        return results.clone();
    }

    /**
     * The delete filter without its slot part, for a telephony db that has no sim_slot column:
     * either the shared currentSimSlot text or the multi-slot " and sim_slot = '<slotId>'" one.
     */
    private static String withoutSlotFilter(String where, String currentSimSlot, int slotId) {
        // Example: "numeric = '123' and sim_slot = '0' AND edited = '0'" becomes "numeric = '123'
        // AND edited = '0'". If neither form occurs, indexOf gives -1 and StringBuilder.delete
        // throws StringIndexOutOfBoundsException, so callers must pass a filter containing one of
        // them.
        String slotFilter = where.contains(currentSimSlot) ? currentSimSlot
                : " and sim_slot = '" + slotId + "'";
        int index = where.indexOf(slotFilter);
        return new StringBuilder(where).delete(index, index + slotFilter.length()).toString();
    }

    /**
     * Produces the "|"-separated number list passed to ServiceState.getBitmaskFromString. null,
     * "ps" and "psfirst" give "0". Names joined by "+" map to numbers, group names such as "2g" to
     * several, and unknown names to 0. Example: "gprs+lte" builds "1|14|" and is cut to "1|14".
     * Name matching ignores case; the ps checks do not.
     */
    private String convertBearerToXmlStyle(String bearer) {
        if ((bearer == null) || bearer.equals("ps") ||
                bearer.equals("psfirst")) {
            return String.valueOf(0);
        }

        Log.d(TAG, "convertBearerToXmlStyle: bearers = " + bearer);

        final String[] splitBearers = bearer.split("\\+");
        StringBuilder newBearer = new StringBuilder();
        for (String splitBearer : splitBearers) {
            if ("gprs".equalsIgnoreCase(splitBearer)) {
                newBearer.append(1);
            } else if ("edge".equalsIgnoreCase(splitBearer)) {
                newBearer.append(2);
            } else if ("umts".equalsIgnoreCase(splitBearer)) {
                newBearer.append(3);
            } else if ("is95a".equalsIgnoreCase(splitBearer)) {
                newBearer.append(4);
            } else if ("is95b".equalsIgnoreCase(splitBearer)) {
                newBearer.append(5);
            } else if ("1xrtt".equalsIgnoreCase(splitBearer)) {
                newBearer.append(6);
            } else if ("evdo_0".equalsIgnoreCase(splitBearer)) {
                newBearer.append(7);
            } else if ("evdo_a".equalsIgnoreCase(splitBearer)) {
                newBearer.append(8);
            } else if ("hsdpa".equalsIgnoreCase(splitBearer)) {
                newBearer.append(9);
            } else if ("hsupa".equalsIgnoreCase(splitBearer)) {
                newBearer.append(10);
            } else if ("hspa".equalsIgnoreCase(splitBearer)) {
                newBearer.append(11);
            } else if ("evdo_b".equalsIgnoreCase(splitBearer)) {
                newBearer.append(12);
            } else if ("ehrpd".equalsIgnoreCase(splitBearer)) {
                newBearer.append(13);
            } else if ("lte".equalsIgnoreCase(splitBearer)) {
                newBearer.append(14);
            } else if ("hspap".equalsIgnoreCase(splitBearer)) {
                newBearer.append(15);
            } else if ("gsm".equalsIgnoreCase(splitBearer)) {
                newBearer.append(16);
            } else if ("iwlan".equalsIgnoreCase(splitBearer)) {
                newBearer.append(18);
            } else if ("scdma".equalsIgnoreCase(splitBearer)) {
               newBearer.append(17);
            } else if ("cs".equalsIgnoreCase(splitBearer)) {
               newBearer.append("4|5|6|7|8|12");
            } else if ("2g".equalsIgnoreCase(splitBearer)) {
               newBearer.append("1|2|16");
            } else if ("3g".equalsIgnoreCase(splitBearer)) {
               newBearer.append("3|9|10|11|15");
            } else if ("5g".equalsIgnoreCase(splitBearer)) {
               newBearer.append(20);
            } else {
               newBearer.append(0);
            }

            newBearer.append("|");
        }

        StringBuilder resultBearer = newBearer;
        // One "|" is appended per element and split yields at least one element, so the trailing
        // separator is always removed here.
        if (newBearer.toString().endsWith("|")) {
            resultBearer = new StringBuilder("" + newBearer.substring(0, newBearer.length() - 1));
        }

        return resultBearer.toString();
    }

    /**
     * Returns both type lists combined as flags. If either string is null, neither is read and
     * every flag stays false.
     */
    private CarrierTypes markCarrierTypes(String type, String newType) {
        CarrierTypes mMarkCarrier = new CarrierTypes();
        CarrierTypes preCarrier = new CarrierTypes();
        if (newType != null && type != null) {
            final String[] nerTypeList = newType.split(",");
            final String[] typeList = type.split(",");
            setTypeForProfile(preCarrier, typeList);
            setTypeForProfile(mMarkCarrier, nerTypeList);
            mergeTypeForProfiles(mMarkCarrier, preCarrier);
        }
        return mMarkCarrier;
    }

    /**
     * Only copies true flags from oldCarrier into newCarrier; none are cleared.
     */
    private void mergeTypeForProfiles(CarrierTypes newCarrier, CarrierTypes oldCarrier) {
        if (oldCarrier.isEnableDefault) { // default APN
            newCarrier.isEnableDefault = true;
        }
        if (oldCarrier.isEnableMms) { // mms APN
            newCarrier.isEnableMms = true;
        }
        if (oldCarrier.isEnableSUPL) { // SUPL APN
            newCarrier.isEnableSUPL = true;
        }
        if (oldCarrier.isEnableDun) { // Dun APN
            newCarrier.isEnableDun = true;
        }
        if (oldCarrier.isEnableHIPRI) { // HIPRI APN
            newCarrier.isEnableHIPRI = true;
        }
        if (oldCarrier.isEnableCbs) { // CBS APN
            newCarrier.isEnableCbs = true;
        }
        if (oldCarrier.isEnableFOTA) { // FOTA APN
            newCarrier.isEnableFOTA = true;
        }
        if (oldCarrier.isEnableIms) { // IMS APN
            newCarrier.isEnableIms = true;
        }
        if (oldCarrier.isEnableXcap) { // Xcap APN
            newCarrier.isEnableXcap = true;
        }
        if (oldCarrier.isEnableEmail) { // Email APN
            newCarrier.isEnableEmail = true;
        }
        if (oldCarrier.isEnableIa) { // Ia APN
            newCarrier.isEnableIa = true;
        }
        if (oldCarrier.isEnableEmergencyIMSCall) { // Emergency IMS Call APN
            newCarrier.isEnableEmergencyIMSCall = true;
        }
        if (oldCarrier.isEnableMcx) { // Mcx APN
            newCarrier.isEnableMcx = true;
        }
        if (oldCarrier.isEnableRcs) { // Rcs APN
            newCarrier.isEnableRcs = true;
        }
        if (oldCarrier.isEnableBip) { // Bip APN
            newCarrier.isEnableBip = true;
        }
    }

    /**
     * Counts how many MVNO kinds in mCidInfos match the SIM. With zero or one, the list is left as
     * it is, records without MVNO data included. With two or more, only records of the
     * highest-priority matched kind remain, in the order IMSI, GID, SPN, ICCID, and records
     * without MVNO data are dropped. Example: SPN and GID matches keep only gid records.
     */
    private void filterCidInfoWithMvnoPriority(int slotId) {
        ArrayList<CidInfo> mTempCidInfos = new ArrayList<CidInfo>();
        getSimConfig(slotId);
        boolean hasMVNOMatchedSPN = false;
        boolean hasMVNOMatchedGID = false;
        boolean hasMVNOMatchedIMSI = false;
        boolean hasMVNOMatchedICCID = false;

        for (CidInfo cInfo : mCidInfos) {
           if (!TextUtils.isEmpty(cInfo.mvno_type) &&
                      !TextUtils.isEmpty(cInfo.mvno_match_data)) {
               if ("spn".equals(cInfo.mvno_type) &&
                      cInfo.mvno_match_data.equalsIgnoreCase(simSPName)) {
                   hasMVNOMatchedSPN = true;
               }
               // gid data is tested as a prefix of the hexadecimal SIM SP code, and imsi and iccid
               // data likewise as prefixes; spn compares the whole name, ignoring case.
               if ("gid".equals(cInfo.mvno_type) &&
                   simSPCodeAsHex.startsWith(cInfo.mvno_match_data)) {
                   hasMVNOMatchedGID = true;
                }
               if ("imsi".equals(cInfo.mvno_type) &&
                    simImsi.startsWith(cInfo.mvno_match_data)) {
                   hasMVNOMatchedIMSI = true;
                }
               if ("iccid".equals(cInfo.mvno_type) &&
                    simIccId.startsWith(cInfo.mvno_match_data)) {
                    hasMVNOMatchedICCID = true;
                }
            }
        }

        int count = 0;
        if (hasMVNOMatchedSPN) {
            count++;
        }

        if (hasMVNOMatchedGID) {
            count++;
        }

        if (hasMVNOMatchedIMSI) {
            count++;
        }

        if (hasMVNOMatchedICCID) {
            count++;
        }

        if (count <= 1) {
            return;
        }

        // Records are kept by MVNO type alone, so a record of the chosen type whose data does not
        // match the SIM still stays.
        for (CidInfo cInfo : mCidInfos) {
            if (hasMVNOMatchedIMSI) {
                if ("imsi".equals(cInfo.mvno_type)) {
                    Log.d(TAG, "Subset matched " +
                         " [Name]" + cInfo.name +
                         " [MccMnc]" + cInfo.numeric +
                         "  [MVNO Type]" + cInfo.mvno_type +
                         " [MVNO Value]" + cInfo.mvno_match_data);
                    mTempCidInfos.add(cInfo);
                }
            } else if (hasMVNOMatchedGID) {
                if ("gid".equals(cInfo.mvno_type)) {
                    Log.d(TAG, "GID matched " +
                         " [Name]" + cInfo.name +
                         " [MccMnc]" + cInfo.numeric +
                         "  [MVNO Type]" + cInfo.mvno_type +
                         " [MVNO Value]" + cInfo.mvno_match_data);
                    mTempCidInfos.add(cInfo);
                }
            } else if (hasMVNOMatchedSPN) {
                if ("spn".equals(cInfo.mvno_type)) {
                    Log.d(TAG, "SPN matched " +
                            " [Name]" + cInfo.name +
                            " [MccMnc]" + cInfo.numeric +
                            "  [MVNO Type]" + cInfo.mvno_type +
                            " [MVNO Value]" + cInfo.mvno_match_data);
                    mTempCidInfos.add(cInfo);
                }
            } else if (hasMVNOMatchedICCID) {
                if ("iccid".equals(cInfo.mvno_type)) {
                    Log.d(TAG, "ICCID matched " +
                            " [Name]" + cInfo.name +
                            " [MccMnc]" + cInfo.numeric +
                            "  [MVNO Type]" + cInfo.mvno_type +
                            " [MVNO Value]" + cInfo.mvno_match_data);
                    mTempCidInfos.add(cInfo);
                }
            }
        }

        // Replaces the list object rather than clearing it.
        mCidInfos = mTempCidInfos;
    }

    /**
     * Records with an empty device_class are always written. Others are written only when it
     * contains "tablet" on a device whose characteristics are "tablet", or "mits" on a "phone"
     * device. Example: "tablet" on a phone is skipped. Returns 1 in every case.
     */
    private int insertCidInfoToDb(String numeric, int sim_slot, int preferredApn) {
        ApnBroadcastReceiver.log("insertCidInfoToDb");
        int subId = SimUtil.getSubId(sim_slot);

        String characteristics = FeatureUtil.getStringCharacteristics();

        for (CidInfo ai : mCidInfos) {
            ApnBroadcastReceiver.log("ai.numeric : " + ai.numeric + ", ai.nwkname : "
                    + ai.nwkname + ", at.device_class : " + ai.device_class);
            ai.edited = 0;
            ai.sim_slot = sim_slot;
            ai.sub_id = subId;
            boolean matchTwofortyInchTablet = ai.device_class.contains("tablet")
                    && characteristics.equalsIgnoreCase("tablet");
            boolean matchPhoneDevice = ai.device_class.contains("mits")
                    && characteristics.equalsIgnoreCase("phone");
            if (ai.device_class.length() > 0 && !matchTwofortyInchTablet
                    && !matchPhoneDevice) {
                continue;
            }
            writeToTelephonyDb(ai);
        }

        changeUserApnId(numeric, sim_slot, preferredApn);

        return 1;
    }

    /**
     * Like the ApnInfo writer, but it also stores carrier_id and leaves out skip_464xlat.
     */
    private void writeToTelephonyDb(CidInfo cidInfo) {
        ContentValues value = new ContentValues();
        Uri uri = null;

        try {
            value.put("carrier_id", cidInfo.cid);
            value.put("name", cidInfo.name);
            value.put("numeric", cidInfo.numeric);
            value.put("mcc", cidInfo.mcc);
            value.put("mnc", cidInfo.mnc);
            value.put("apn", cidInfo.apn);
            value.put("user", cidInfo.user);
            value.put("server", cidInfo.server);
            value.put("password", cidInfo.password);
            value.put("proxy", cidInfo.proxy);
            value.put("port", cidInfo.port);
            value.put("mmsproxy", cidInfo.mmsproxy);
            value.put("mmsport", cidInfo.mmsport);
            value.put("mmsc", cidInfo.mmsc);
            value.put("authtype", cidInfo.authtype);
            value.put("type", cidInfo.type);
            value.put("sim_slot", cidInfo.sim_slot);
            value.put("protocol", cidInfo.protocol);
            value.put("roaming_protocol", cidInfo.roaming_protocol);
            value.put("carrier_enabled", cidInfo.carrier_enabled);
            value.put("bearer", cidInfo.bearer);
            value.put("bearer_bitmask", cidInfo.bearer_bitmask);
            value.put("mvno_type", cidInfo.mvno_type);
            value.put("mvno_match_data", cidInfo.mvno_match_data);
            value.put("sub_id", cidInfo.sub_id);
            value.put("profile_id", cidInfo.profile_id);
            value.put("modem_cognitive", cidInfo.modem_cognitive);
            value.put("mtu", cidInfo.mtu);
            value.put("edited", cidInfo.edited);
            value.put("user_visible", cidInfo.user_visible);
            value.put("user_editable", cidInfo.user_editable);

            uri = mContext.getContentResolver().insert(TELEPHONY_NO_UPDATE_URI, value);

            ApnBroadcastReceiver.log("writeToTelephonyDb : numeric : " + cidInfo.numeric +
                    ", carrier name : " + cidInfo.name + ", nwkname : " + cidInfo.nwkname + ", carrier_id : " + cidInfo.cid);

            if (uri == null || Uri.EMPTY.equals(uri)) {
                ApnBroadcastReceiver.loge("writeToTelephonyDb : apnInfoUri is null");
            } else {
                ApnBroadcastReceiver.log("writeToTelephonyDb : parseId : " + ContentUris.parseId(uri));
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.loge("Exception caught during insert in writeToTelephonyDb: "
                    + e);
        }
    }

    /**
     * Acts only for numerics containing "00101" or "99999", and numeric must be non-null. nwkname
     * is treated as a sales code matched against the XML salesCode attribute, with fallback codes
     * tried in turn. Each lookup reloads mApnInfos, and a lookup that finds nothing deletes all
     * provider rows with this numeric, so the rows inserted are those of the last code tried.
     */
    protected void setProfileTestSim(String nwkname, String numeric, int slotId) {
        ApnBroadcastReceiver.log("setProfileTestSim : nwkname : " + nwkname +
                ", numeric : " + numeric + ", slotId : " + slotId);

        if (!numeric.contains("00101") && !numeric.contains("99999")) {
            ApnBroadcastReceiver.log("setProfileTestSim current simNumeric is " +
                        "not test sim card. Return it.");
            return;
        }

        int count = checkApnInfoProf(nwkname, numeric, slotId, 2);
        String salesCode = nwkname;
        // Example: "DSH" with 0 rows tries "XAU", then "TMB"; if "TMB" finds 3 rows, the code
        // becomes "TMB". When all three find none, the code ends as "TMK".
        if ((salesCode.equals("TMB") || salesCode.equals("TMK")
                || salesCode.equals("DSH") || salesCode.equals("ASR")) && count == 0) {
                if (!salesCode.equals("XAU")) {
                    count = checkApnInfoProf("XAU", numeric, slotId, 2);
                }
                if (count == 0) {
                    if (!salesCode.equals("TMB")) {
                        count = checkApnInfoProf("TMB", numeric, slotId, 2);
                    }
                    if (count == 0) {
                        if (!salesCode.equals("TMK")) {
                            count = checkApnInfoProf("TMK", numeric, slotId, 2);
                        }
                        salesCode = "TMK";
                    } else {
                        salesCode = "TMB";
                    }
                } else {
                    salesCode = "XAU";
                }
        }

        // These two blocks chain: "XAA" with no rows tries "XAG", and if that also finds none, the
        // second block tries "XAA" again, ending on "XAA".
        if (salesCode.equals("XAA") && count == 0) {
            count = checkApnInfoProf("XAG", numeric, slotId, 2);
            salesCode = "XAG";
        }
        if (salesCode.equals("XAG") && count == 0) {
            count = checkApnInfoProf("XAA", numeric, slotId, 2);
            salesCode = "XAA";
        }
        // These codes need at least two rows. Example: "EVR" with 1 row tries "BTB", then "BTE";
        // if each finds 1, the code becomes "BTE". The "BTE" block below then tries "BTB" and
        // "EVR" again and ends on "EVR".
        if (salesCode.equals("EVR") && count < 2) {
            count = checkApnInfoProf("BTB", numeric, slotId, 2);
            if (count < 2) {
                count = checkApnInfoProf("BTE", numeric, slotId, 2);
                salesCode = "BTE";
            } else {
                salesCode = "BTB";
            }
        }
        if (salesCode.equals("BTB") && count < 2) {
            count = checkApnInfoProf("BTE", numeric, slotId, 2);
            if (count < 2) {
                count = checkApnInfoProf("EVR", numeric, slotId, 2);
                salesCode = "EVR";
            } else {
                salesCode = "BTE";
            }
        }
        if (salesCode.equals("BTE") && count < 2) {
            count = checkApnInfoProf("BTB", numeric, slotId, 2);
            if (count < 2) {
                count = checkApnInfoProf("EVR", numeric, slotId, 2);
                salesCode = "EVR";
            } else {
                salesCode = "BTB";
            }
        }
        nwkname = salesCode;

        ApnBroadcastReceiver.log(
                "Replace sales code to be " + nwkname + ". Count = " + count);

        if (TextUtils.isEmpty(numeric)) {
            ApnBroadcastReceiver.log("No Numeric Data");
            return;
        }

        int result = 0;

        try {
            if (mApnInfos.size() > 0) {
                // Removing old operator apns which have numeric and sim_slot entry
                String currentSimSlot = " and (sim_slot = '" + slotId + "' or sim_slot = '-1')";
                String where;

                // On multi-SIM devices whose country is not "USA", rows are deleted for the exact
                // slot after shared rows move to the other slot; otherwise the single-SIM filter
                // is used.
                if ((FeatureUtil.getIntSimSlotCount() > 1)
                        && !"USA".equals(TelephonyFeatures.getCountryName(0))) {
                    where = "numeric = '" + numeric + "' and sim_slot = '" + slotId
                            + "' AND edited = '0'";

                    String cursivaWhere = "numeric = '" + numeric
                            + "' and sim_slot = '-1' and owned_by != '0' and edited = '0'";
                    ContentValues cursivaValues = new ContentValues();
                    cursivaValues.put("sim_slot", slotId == 0 ? 1 : 0);
                    mContext.getContentResolver().update(TELEPHONY_NO_UPDATE_URI,
                        cursivaValues, cursivaWhere, null);
                } else {
                    where = "numeric = '" + numeric + "'" + currentSimSlot
                            + " AND edited = '0' AND owned_by != '0'";
                }

                try {
                    ApnBroadcastReceiver.log("setProfileTestSim [where] " + where);
                    mContext.getContentResolver().delete(
                            TELEPHONY_NO_UPDATE_URI, where, null);
                } catch (SQLiteException e) {
                    ApnBroadcastReceiver.log("setProfileTestSim "
                            + "telephony db doesn't have sim_slot column");
                    mContext.getContentResolver().delete(TELEPHONY_NO_UPDATE_URI,
                            withoutSlotFilter(where, currentSimSlot, slotId), null);
                }

                ApnBroadcastReceiver.log("setProfileTestSim "
                        + "Remove and insert test Carriers to TelephonyProvider");
                // Passing -1 means no preferred id is carried over. changeUserApnId still
                // renumbers user rows, and this path never clears the existing preference first.
                result = insertApnInfoToDb(nwkname, numeric, slotId, -1);
            }
        } catch (SQLiteException e) {
            ApnBroadcastReceiver.loge("setProfileTestSim Exception caught during insert : " + e);
        }

        updateCurrentCarrier(slotId);

        if (result == 1) {
            mContext.getContentResolver().notifyChange(Telephony.Carriers.CONTENT_URI, null);
        }
    }

    /**
     * True when the SIM counts as changed or the cached FOTA flag is "1". mCurrentImsis and
     * mCurrentFota must have been loaded for the slot.
     */
    protected boolean isNeededToForceSetProfile(int slotId) {
        if (isSimChanged(slotId) || DURING_FOTA.equals(mCurrentFota[slotId])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts as changed when no IMSI is cached, or when the SIM reports a non-empty IMSI that
     * differs from the cached one; an empty current IMSI with a cached one counts as unchanged.
     * Outside verbose builds the IMSI is logged only as its numeric followed by stars.
     */
    private boolean isSimChanged(int slotId) {
        boolean result = false;

        String imsi = SimUtil.getIMSI(mTelephonyManager, slotId);
        String numeric = SimUtil.getNumeric(mTelephonyManager, slotId);

        if (ApnBroadcastReceiver.VDBG) {
            ApnBroadcastReceiver.log("isSimChanged imsi : " + imsi);
        } else if (!TextUtils.isEmpty(imsi) && imsi.startsWith(numeric)) {
            ApnBroadcastReceiver.log("isSimChanged imsi : " + numeric + "**********");
        } else {
            ApnBroadcastReceiver.log("isSimChanged imsi is empty or wrong");
        }

        if (TextUtils.isEmpty(mCurrentImsis[slotId])) {
            result = true;
        } else if (!TextUtils.isEmpty(imsi) && !imsi.equals(mCurrentImsis[slotId])) {
            result = true;
        }

        if (!result) {
            ApnBroadcastReceiver.log("isSimChanged : false");
        }

        return result;
    }


    /**
     * Exact match against fixed carrier ids; records with these ids are never merged in
     * isNeedToMerge and so stay separate.
     */
    private boolean isAllowDupApn(int cid) {
        if (cid == 30191 ||
                cid == 30340 || cid == 31008 ||
                cid == 30008 ||
                cid == 30720 ||
                cid == 30615 ||
                cid == 30015 ||
                cid == 30072) {
            return true;
        }
        return false;
    }
}
