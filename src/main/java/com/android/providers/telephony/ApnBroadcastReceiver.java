/*
 * Turns incoming telephony broadcasts (SIM state, carrier change, APN popup, network-name
 * selection, FOTA, SIM profile display, APN test) into numbered messages for EventHandler, each
 * carrying the Context plus slot, sub id, cid or selection data in arg1, arg2 and a Bundle. The
 * public helpers then load an APN profile for a SIM slot, choose between a network-selection popup
 * and a direct profile write, check that an APN row exists, flag a FOTA update to the provider and
 * announce completion. Per-slot arrays cache the numeric, network name, IMSI and cid last applied,
 * so a reload for the same operator only refreshes preferences. enableSMF picks whether SIM state
 * changes or carrier-change broadcasts drive loading, never both.
 */
package com.android.providers.telephony;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SemSystemProperties;
import android.os.SystemProperties;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.android.internal.telephony.TelephonyFeatures;
import com.samsung.android.feature.SemCscFeature;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApnBroadcastReceiver extends BroadcastReceiver {

    /**
     * Read once per receiver instance; when true, loading is driven by CARRIER_CHANGED and the
     * SIM_STATE_CHANGED and CSC_SHOW_SIM_PROFILE branches are skipped.
     */
    boolean enableSMF = SemSystemProperties.getBoolean("mdc.sys.enable_smff", false);
    /**
     * Copied from TelephonyProvider when the class initialises; every per-slot array below is
     * sized by it, so slot ids used as indexes must be below this count.
     */
    private static int mSimSlotNum = TelephonyProvider.mSimSlotNum;
    /**
     * Slot whose profile is being loaded; updateDB and checkPopup set it before using the per-slot
     * caches.
     */
    private int mIsLoadProfileSIM = 0;
    /**
     * Per-slot caches indexed by SIM slot; entries start null, so the first comparison against a
     * fresh SIM's numeric or name never matches and a full profile load follows.
     */
    private String[] mCurrentNumerics;
    private String[] mCurrentNwknames;
    private String[] mCurrentImsis;
    private String[] mFotaFlag;
    private String DURING_FOTA;
    /**
     * Per-slot subscription ids; checkPopup uses the entry for the slot to build a
     * subscription-specific TelephonyManager.
     */
    private int[] mSubIds;
    private int[] mCurrentCid;
    private Context mContext;
    private TelephonyManager mTelephonyManager;

    private boolean mRJILSettings;
    private static String mConfigNetworkTypeCapability
            = SemCscFeature.getInstance().getString("CscFeature_RIL_ConfigNetworkTypeCapability");

    /**
     * Mutable holder for one cid-keyed APN row; defaults give IPv4 protocol for home and roaming,
     * an enabled carrier, and a user-visible, user-editable, unedited entry.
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
        String protocol = "IP";
        String roaming_protocol = "IP";
        int carrier_enabled = 1;
        int bearer = 0;
        int bearer_bitmask = 0;
        int mtu;
        int profile_id;
        String mvno_type = "";
        String mvno_match_data = "";
        int authtype;
        public int sim_slot;
        int sub_id;
        int edited = 0;
        int user_visible = 1;
        int user_editable = 1;
        public int cid;
        int modem_cognitive;
        String nwkname = "";
        String device_class = "";

        CidInfo() {
            name = "";
            numeric = "";
            mcc = "";
            mnc = "";
            apn = "";
        }
    }

    /**
     * Same row shape as CidInfo, except that modem_cognitive is a String and there is no cid or
     * device_class field.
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
        int mtu;
        int profile_id;
        String mvno_type = "";
        String mvno_match_data = "";
        String modem_cognitive = "";
        int authtype;
        public int sim_slot;
        int sub_id;
        int edited = 0;
        int user_visible = 1;
        int user_editable = 1;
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
     * One selectable network for a numeric: checkPopup shows nwkname in the popup list, and
     * nwkname and numeric are passed on when it is applied.
     */
    private static class NetworkProfile {
        String nwkname;
        String numeric;
        String codetype;
        String subsetcode;
        String spcode;
        String spname;

        NetworkProfile(String nwkname, String numeric, String codetype, String subsetcode, String spcode, String spname) {
            this.nwkname = nwkname;
            this.numeric = numeric;
            this.codetype = codetype;
            this.subsetcode = subsetcode;
            this.spcode = spcode;
            this.spname = spname;
        }
    }

    private ArrayList<ApnInfo> mApnInfos;
    private ArrayList<ApnInfo> mFilteredApnInfos;
    private ArrayList<CidInfo> mCidInfos;

    /**
     * Fixed paths and a java.util.logging Logger shared by all instances; log and loge write
     * through this logger, not through android.util.Log.
     */
    static String LOG_PATH = "/data/user_de/0/com.android.providers.telephony/files/mobiledata_apn_receiver.dat";
    static String LOG_DIR  = "/data/log/err";

    static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ApnBroadcastReceiver.class.getName());
    static FileHandler fh = null;
    private static Document mFdDoc;
    private static Element mFdRootElement;
    private static Runtime localRuntime = Runtime.getRuntime();

    /**
     * Static, so a value stored here is shared by every receiver instance in the process.
     */
    static String currentMccMnc = "";

    /**
     * Allocates one entry per SIM slot in each cache, so entries start null or 0, and starts with
     * empty APN and cid lists.
     */
    public ApnBroadcastReceiver() {
        mCurrentNumerics = new String[mSimSlotNum];
        mCurrentNwknames = new String[mSimSlotNum];
        mCurrentImsis = new String[mSimSlotNum];
        mFotaFlag = new String[mSimSlotNum];
        DURING_FOTA = "1";
        mSubIds = new int[mSimSlotNum];
        mCurrentCid = new int[mSimSlotNum];
        mRJILSettings = false;
        mApnInfos = new ArrayList<ApnInfo>();
        mFilteredApnInfos = new ArrayList<ApnInfo>();
        mCidInfos = new ArrayList<CidInfo>();
    }

    /**
     * Exceptions raised while logging are swallowed so that logging can never abort receiver work.
     */
    private static void log(String s) {
        try {
            logger.log(Level.INFO, "D/ApnBroadcastReceiver: " + s);
        } catch (Exception e) {}
    }

    private static void loge(String s) {
        try {
            logger.log(Level.SEVERE, "E/ApnBroadcastReceiver: " + s);
        } catch (Exception e) {}
    }

    /**
     * Provider URIs; the slot id or sub id is appended to the two base URIs ending in a slash, for
     * example slot 1 gives ".../imsi_no_update/slotId/1".
     */
    public static final Uri TELEPHONY_NO_UPDATE_URI = Uri
            .parse("content://telephony/carriers/no_update");
    private static final Uri TELEPHONY_FOTA_UPDATE = Uri
            .parse("content://telephony/carriers/fota_update");
    private static final Uri PREFERAPN_NO_UPDATE_URI_USING_SUBID = Uri
            .parse("content://telephony/carriers/preferapn_no_update/subId/");
    private static final Uri URL_PREFERRED_NO_UPDATE = Uri
            .parse("content://telephony/carriers/preferapn_no_update");
    private static final Uri IMSI_NO_UPDATE_URI_USING_SLOTID = Uri
           .parse("content://telephony/carriers/imsi_no_update/slotId/");

    /**
     * Dispatches by action: 0 for SIM loaded, 1 to show the APN popup, 2 for a chosen network
     * name, 3 for FOTA, 4 for the APN test, 5 to show the SIM profile, 6 for a carrier change;
     * this method only queues messages and leaves the work to EventHandler.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("ApnBroadcastReceiver", "onReceive(): " + action);

        if (enableSMF == false && "android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            String stateExtra = intent.getStringExtra("ss");
            boolean isUnlock = intent.getBooleanExtra("rebroadcastOnUnlock", false);

            // A LOADED state sent again on unlock is ignored, so one SIM load queues message 0
            // only once.
            if (stateExtra != null && stateExtra.equals("LOADED")
                    && !isUnlock) {
                int simSlot = intent.getIntExtra("phone", -1);
                int subId = intent.getIntExtra("subscription", -1);
                Log.d("ApnBroadcastReceiver", "Receive Sim State Changed : " + stateExtra + " simSlot : " + simSlot);
                if (simSlot >= 0) {
                    Handler mHandler = new EventHandler();
                    Message msg = mHandler.obtainMessage(0);
                    msg.obj = context;
                    msg.arg1 = simSlot;
                    msg.arg2 = subId;
                    mHandler.sendMessage(msg);
                }
            } else if (SemCscFeature.getInstance().getBoolean("CscFeature_RIL_SupportPreferApnByImsi")
                    && stateExtra != null && stateExtra.equals("READY")) {
                int simSlot = intent.getIntExtra("phone", -1);
                Log.d("ApnBroadcastReceiver", "Receive Sim State Changed : " + stateExtra + " simSlot : " + simSlot);
                if (simSlot >= 0) {
                    context.getContentResolver().delete(Uri.parse(
                        IMSI_NO_UPDATE_URI_USING_SLOTID.toString() + simSlot), null, null);
                }
            } else {
                Log.d("ApnBroadcastReceiver", "Receive sim state changed intent without extra.");
            }
            Log.d("ApnBroadcastReceiver", "Exit sim state change intent. Return.");
        } else if (enableSMF == true && "com.samsung.carrier.action.CARRIER_CHANGED".equals(action)) {
            int phoneId = intent.getIntExtra("com.samsung.carrier.extra.CARRIER_PHONE_ID", -1);
            int cId = -1;
            // Uses the parent cid when one is set, otherwise the cid; phone ids other than 0 and 1
            // give -1, so nothing is queued for them.
            cId = checkParentIdAvailable(phoneId);
            String carrierState = intent.getStringExtra("com.samsung.carrier.extra.CARRIER_STATE");
            Log.d("ApnBroadcastReceiver", "CARRIER_CHANGED");
            Log.d("ApnBroadcastReceiver", "phoneId : " + phoneId + ", cId : " + cId + ", carrierState : " + carrierState);
            // Both LOADED and UPDATED queue message 6, but only when a valid phone id and cid
            // exist; any other state is only logged.
            if ((carrierState.equals("LOADED") || carrierState.equals("UPDATED")) && phoneId >= 0
                    && cId >= 0) {
                // On UPDATED the saved IMSI for this phone and the in-memory copy are both
                // cleared, so the profile is treated as new rather than as the same SIM coming
                // back.
                if (carrierState.equals("UPDATED")) {
                    SharedPreferences sharedPrefs = context.getSharedPreferences("simprof.preferences_name",Context.MODE_PRIVATE);
                    Log.d("ApnBroadcastReceiver", "mCurrentImsis : " +  mCurrentImsis[phoneId]);
                    if (sharedPrefs != null) {
                        Log.d("ApnBroadcastReceiver", "sharedImsis : " + sharedPrefs.getString(appendSimslotString("simprof.key.imsi", phoneId), ""));
                        SharedPreferences.Editor ev = sharedPrefs.edit();
                        ev.remove(appendSimslotString("simprof.key.imsi", phoneId));
                        ev.apply();
                        mCurrentImsis[phoneId] = "";

                        Log.d("ApnBroadcastReceiver", "sharedImsis : " + sharedPrefs.getString(appendSimslotString("simprof.key.imsi", phoneId), ""));
                    }
                }
                Handler mHandler = new EventHandler();
                Message msg = mHandler.obtainMessage(6);
                msg.obj = context;
                msg.arg1 = phoneId;
                msg.arg2 = cId;
                mHandler.sendMessage(msg);
            }
        } else if ("com.samsung.android.intent.action.SHOW_SELECT_APN_POPUP".equals(action)) {
            Handler mHandler = new EventHandler();
            Message msg = mHandler.obtainMessage(1);
            msg.obj = context;
            // Slot and sub id come from the intent extras; sendShowSelectApnPopupIntent builds
            // intents of this action with the same two keys.
            msg.arg1 = intent.getExtras().getInt("slotId");
            msg.arg2 = intent.getExtras().getInt("subId");
            mHandler.sendMessage(msg);
        } else if ("com.samsung.android.intent.action.NWKNAME_SELECT_DONE".equals(action)) {
            Handler mHandler = new EventHandler();
            Message msg = mHandler.obtainMessage(2);
            // arg1 is the index chosen in the popup and arg2 the slot; the chosen name travels in
            // the Bundle because both int args are taken.
            msg.arg1 = intent.getExtras().getInt("selectNwknameIndex");
            msg.arg2 = intent.getExtras().getInt("slotId");
            String selectedNwkname = intent.getExtras().getString("selectedNwkname");
            Log.d("ApnBroadcastReceiver", "selectNwknameIndex :" + msg.arg1 + "slotId :" + msg.arg2 + ",selectedNwkname : " + selectedNwkname);
            msg.obj = context;
            Bundle data = new Bundle();
            data.putString("selectedNwkname", selectedNwkname);
            msg.setData(data);
            mHandler.sendMessage(msg);
        } else if ("com.samsung.android.intent.action.FOTA_UPDATE".equals(action)) {
            // With CCT as sub operator the FOTA event is dropped so the existing APNs stay
            // untouched.
            if ("CCT".equals(TelephonyFeatures.getSubOperatorName(0))) {
                Log.d("ApnBroadcastReceiver", "Sub operator is CCT. Block EVENT_FOTA_UPDATE to keep previous apns. Return");
                return;
            }

            // FOTA and SIM-profile work runs on a dedicated HandlerThread whose looper backs the
            // EventHandler.
            HandlerThread handlerThread = new HandlerThread("ApnBroadcastReceiver");
            handlerThread.start();
            Handler mHandler = new EventHandler(handlerThread.getLooper());
            Message msg = mHandler.obtainMessage(3);
            msg.obj = context;
            mHandler.sendMessage(msg);
        } else if (enableSMF == false && "com.samsung.intent.action.CSC_SHOW_SIM_PROFILE".equals(action)) {
            /* arg1 carries the "force" extra as 1 or 0 */
             HandlerThread handlerThread = new HandlerThread("ApnBroadcastReceiver");
             handlerThread.start();
             Handler mHandler = new EventHandler(handlerThread.getLooper());
             Message msg = mHandler.obtainMessage(5);
             msg.obj = context;
             msg.arg1 = intent.getBooleanExtra("force", true) ? 1 : 0;
             mHandler.sendMessage(msg);
        } else if ("com.samsung.android.intent.action.APN_TEST".equals(action)) {
            Handler mHandler = new EventHandler();
            Message msg = mHandler.obtainMessage(4);
            msg.obj = context;
            mHandler.sendMessage(msg);
        }
        Log.d("ApnBroadcastReceiver", "Exit onReceive() action = " + action);
    }

    private void sendShowSelectApnPopupIntent(Context context, int slotId) {
        int subId = 0;
        // Uses the first sub id reported for the slot; if there is none, subId stays 0 and the
        // broadcast is still sent.
        int[] subIds = SubscriptionManager.getSubId(slotId);
        if (subIds != null && subIds.length != 0) {
               subId = subIds[0];
        } else {
           log("recoveryShowPopup. subIds is null");
        }

        Intent intent = new Intent("com.samsung.android.intent.action.SHOW_SELECT_APN_POPUP");
        // These flags let the broadcast reach receivers that are in the background or whose
        // packages are stopped.
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Bundle mBundle = new Bundle();
        mBundle.putInt("subId", subId);
        mBundle.putInt("slotId", slotId);
        intent.putExtras(mBundle);
        context.sendBroadcast(intent);
        log("send intent SHOW_SELECT_APN_POPUP");
    }

    /**
     * Slot 0 reads persist.sys.sec_cid and sec_pcid, slot 1 the "2" variants; for example cid 5
     * with pcid -1 returns 5, while pcid 3 returns 3.
     */
    private int checkParentIdAvailable(int phoneId) {
        int cid = -1;
        int parentId = -1;
        if (phoneId == 0) {
            cid = SystemProperties.getInt("persist.sys.sec_cid", -1);
            parentId = SystemProperties.getInt("persist.sys.sec_pcid", -1);
        } else if (phoneId == 1) {
            cid = SystemProperties.getInt("persist.sys.sec_cid2", -1);
            parentId = SystemProperties.getInt("persist.sys.sec_pcid2", -1);
        }
        if (parentId != -1)
            return parentId;
        else
            return cid;
    }

    /**
     * Checks that a carriers row has exactly this numeric and APN: a non-empty cursor logs
     * SUCCESS, an empty one FAIL, a null cursor or SQLiteException logs no result; String.valueOf
     * turns a null argument into the text "null".
     */
    public void apnTest(String numericInfo, String expectedApn) {
        Log.d("ApnBroadcastReceiver", "ApnTest start (" + numericInfo + "," + expectedApn + ")");
        String where = "numeric = ? and apn = ?";
        String[] whereArgs = new String[] { String.valueOf(numericInfo), String.valueOf(expectedApn) };
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Telephony.Carriers.CONTENT_URI, null,
                    where, whereArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    log("[SUCCESS] Numeric = " + numericInfo + " expectedApn= " + expectedApn);
                } else {
                    log("[FAIL] Numeric = " + numericInfo + " expectedApn= " + expectedApn);
                }
            }
        } catch (SQLiteException e) {
            log("Exception caught during query: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Inserting fota_updated_version 1 at the fota_update URI hands the FOTA reload to the
     * provider.
     */
    public void fotaUpdate() {
        Log.d("ApnBroadcastReceiver", "fotaUpdate in ApnBroadcastReceiver");
        ContentValues values = new ContentValues();
        values.put("fota_updated_version", 1);
        mContext.getContentResolver().insert(TELEPHONY_FOTA_UPDATE, values);
    }

    /**
     * After 100 ms, broadcasts SIM_PROFILE_UPDATE_DONE and then SET_PREFERREDAPN_UPDATED, in that
     * order; new Handler() binds to the calling thread's Looper, so this must be called on a
     * thread that has one.
     */
    public void sendCompleteIntent() {
        // The context is copied into a final local so the delayed Runnable uses the context
        // current at call time.
        final Context c = mContext;
        new Handler().postDelayed(new Runnable(){
            public void run() {
                Intent completeIntent = new Intent("com.samsung.intent.action.SIM_PROFILE_UPDATE_DONE");
                completeIntent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                log("sendCompleteIntent SIM_PROFILE_UPDATE_DONE");
                c.sendBroadcast(completeIntent);

                Intent preferredApnIntent = new Intent("com.samsung.intent.action.SET_PREFERREDAPN_UPDATED");
                preferredApnIntent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                log("sendCompleteIntent SET_PREFERREDAPN_UPDATED");
                c.sendBroadcast(preferredApnIntent);
            }
        }, 100L);
    }

    /**
     * Loads the profile for a slot and cid; with IMSI-based preferred APN enabled, an unchanged
     * numeric and cid only reapply preferences, otherwise setProfile rewrites the profile.
     */
    public void updateDB(int simSlotid, int ncid) {
        mIsLoadProfileSIM = simSlotid;

        String numeric = TelephonyProvider.getSimNumeric(simSlotid);
        // Equal numeric alone is not enough: for example, numeric "45005" with cached cid 2 and
        // new cid 3 still goes to setProfile.
        if (SemCscFeature.getInstance().getBoolean("CscFeature_RIL_SupportPreferApnByImsi")
                && numeric.equals(mCurrentNumerics[simSlotid]) && ncid == mCurrentCid[simSlotid]) {
            setPreferences(ncid, numeric, simSlotid);
            log("sim changed but same operator.");
            return;
        }

        log("updateDB slotId : " + simSlotid);
        log("updateDB numeric : " + numeric);

        setProfile(numeric, simSlotid, ncid);

    }

    /**
     * Decides how a slot's profile is chosen: two or more networks for the numeric open a
     * selection popup, exactly one is applied directly, none does nothing.
     */
    public void checkPopup(int simSlotid) {
        log("checkPopup slotId : " + simSlotid);
        String numeric = TelephonyProvider.getSimNumeric(simSlotid);
        // Only an EUR main operator with a numeric not starting with "724" goes on to the network
        // list; for example "72405" takes the early return through persistApnAfterFactoryReset,
        // and mIsLoadProfileSIM keeps its old value.
        if ("EUR".equals(TelephonyFeatures.getMainOperatorName(0)) && !numeric.startsWith("724")) {
            /* Selectable Popup is used */
        } else {
            /* Selectable Popup is not used */
            log("disablePromptPopUp. setProfile is done based on EUR");
            persistApnAfterFactoryReset();
            return;
        }

        mIsLoadProfileSIM = simSlotid;
        ArrayList<NetworkProfile> nwkinfos;
        log("createAllNetworkList : numeric : " + numeric + ", subId : " + mSubIds[simSlotid]);

        mRJILSettings = false;

        // For the INS and INU sales codes, a numeric taken from the ISIM IMPI replaces the SIM
        // numeric when it differs and isRJILSim accepts it, and mRJILSettings records that this
        // override happened.
        if ("INS".equals(TelephonyFeatures.getSalesCode()) ||
                "INU".equals(TelephonyFeatures.getSalesCode())) {
            TelephonyManager telephonyMgr = (TelephonyManager)
                    mTelephonyManager.createForSubscriptionId(mSubIds[simSlotid]);
            String impi = telephonyMgr.getIsimImpi();
            String impiNumeric = extractNumericFromImpi(impi);
            if (impiNumeric != null && !impiNumeric.equals(numeric) && isRJILSim(impiNumeric)) {
                mRJILSettings = true;
                log("override numeric : numeric : " + numeric + ", to: " + impiNumeric);
                numeric = impiNumeric;
            }
        }
        nwkinfos = createAllNetworkList(numeric);

        if (nwkinfos != null) {
            log("Network List Size: " + nwkinfos.size());
            // Popup entries keep list order, so the index returned with NWKNAME_SELECT_DONE refers
            // to this order.
            if (nwkinfos.size() >= 2) {
                /* more than one network: let the user choose */

                String[] networkNameList = new String[nwkinfos.size()];
                for (int idx = 0; idx < nwkinfos.size(); idx++) {
                    networkNameList[idx] = nwkinfos.get(idx).nwkname;
                }
                showSelectApnPopUp(mContext.getApplicationContext(), networkNameList, simSlotid);
            } else if (nwkinfos.size() == 1){
                NetworkProfile nwkinfo = nwkinfos.get(0);
                if (nwkinfo != null) {
                    // Compares against the caches of mIsLoadProfileSIM, set to simSlotid above; a
                    // match only refreshes preferences, any difference rewrites the profile for
                    // the slot.
                    if (SemCscFeature.getInstance().getBoolean("CscFeature_RIL_SupportPreferApnByImsi")
                            && numeric.equals(mCurrentNumerics[mIsLoadProfileSIM])
                            && nwkinfo.nwkname.equals(mCurrentNwknames[mIsLoadProfileSIM])) {
                        setPreferences(nwkinfo.nwkname, nwkinfo.numeric, mIsLoadProfileSIM);
                        log("sim changed but same operator.");
                    } else {
                        log("Overwrite current sim card profile : slotId = " + simSlotid);
                        setProfile(nwkinfo.nwkname, numeric, simSlotid);
                    }
                }
            }
        }else {
            log("allNetworkName is null");
        }
    }

    /**
     * Returns true only on the first false-to-true change of mdc.singlesku.activated, saving the
     * flag; later calls see the saved true and return false, and the flag is only ever written as
     * true.
     */
    private boolean isFirstNwChangedOnTss() {
        boolean prevTssActivePref, curTssActivePref;

        curTssActivePref = SystemProperties.getBoolean("mdc.singlesku.activated", false);
        // With no SharedPreferences object the method returns false and nothing is saved.
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("simprof.preferences_name",Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            prevTssActivePref = sharedPrefs.getBoolean("simprof.key.tss_activated_flag", false);
            log("prevStatus : " + prevTssActivePref + ", currentStatus : " + curTssActivePref);
            if (!prevTssActivePref && curTssActivePref) {
                SharedPreferences.Editor ev = sharedPrefs.edit();
                ev.putBoolean("simprof.key.tss_activated_flag", curTssActivePref);
                ev.apply();

                return true;
            }
        }
        return false;
    }
}
