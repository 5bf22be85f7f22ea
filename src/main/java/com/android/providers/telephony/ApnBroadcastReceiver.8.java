/*
 * Reacts to handler messages, selected by msg.what, that keep each SIM slot's APN profile in step
 * with the SIM, a firmware update or a forced recovery. Each case takes its Context from msg.obj
 * and usually a slot index and a subscription id from arg1 and arg2. The cases share per-slot
 * arrays indexed by slot number with helpers such as checkPopup, isSimChanged, updateDB and
 * setProfileTestSim. Stored state lives in two preference files: "nwkinfo" holds one update-status
 * int per slot, and "simprof.preferences_name" holds slot-suffixed keys plus a single test-SIM
 * key. Case 3 sets the fota flag that cases 0 and 6 later read, and forced case 5 re-posts case 1
 * for each slot.
 */
package com.android.providers.telephony;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SemSystemProperties;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.android.internal.telephony.TelephonyFeatures;
import com.samsung.android.feature.SemCarrierFeature;
import java.io.File;

public class ApnBroadcastReceiver extends BroadcastReceiver {
    /**
     * Case 5 inserts the "is_eur_omc_updated" value into this provider path during a forced EUR
     * recovery.
     */
    private static final Uri TELEPHONY_FOTA_UPDATE = Uri.parse("content://telephony/carriers/fota_update");

    /**
     * Copied from TelephonyProvider once, when the class is initialised, so a later change to the
     * provider's value is not seen here. Slot loops run from 0 to mSimSlotNum - 1, and a value
     * above 1 selects the dual-slot paths.
     */
    private static int mSimSlotNum = TelephonyProvider.mSimSlotNum;

    /**
     * Slot index being loaded right now. Cases 0, 2 and 5 set it, and case 0 uses it to index the
     * per-slot arrays.
     */
    private int mIsLoadProfileSIM = 0;

    private Context mContext;
    private TelephonyManager mTelephonyManager;

    /**
     * Read once per instance. When true, case 1 calls updateDB with a parent carrier id instead of
     * calling checkPopup.
     */
    boolean enableSMF = SemSystemProperties.getBoolean("mdc.sys.enable_smff", false);

    /**
     * Per-slot copies of saved preference values, indexed by slot number. Case 0 and case 6 fill
     * them just before they test for a SIM change.
     */
    private String mCurrentImsis[];
    private String mCurrentNwknames[];
    private String mCurrentNumerics[];

    /**
     * Holds each slot's saved fota flag, which is compared against DURING_FOTA. Case 3 writes
     * DURING_FOTA for every slot, so the next case 0 or case 6 treats that slot as needing work.
     */
    private String mFotaFlag[];
    private String DURING_FOTA;
    /**
     * mCurrentCid is filled only by case 6 and defaults to -1 when no cid key is saved. mSubIds
     * keeps the last known subscription id per slot, and cases 0, 1, 3 and 6 read or refresh it.
     */
    private int mCurrentCid[];
    private int mSubIds[];

    /**
     * Static, so every instance shares it. In the code shown it is only printed in case 0's log
     * line.
     */
    static String currentMccMnc = "";

    /**
     * Holds one APN row keyed by carrier id. Its defaults are protocol and roaming_protocol "IP",
     * carrier_enabled 1, user_visible and user_editable 1, and edited 0. The constructor resets
     * the five key strings to the same empty values the field initialisers already gave them.
     */
    private static class CidInfo {
        public String name = "";
        public String mcc = "";
        public String apn = "";
        public int cid;
        String numeric = "";
        String mnc = "";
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
        int profile_id;
        int modem_cognitive;
        int mtu;
        String mvno_type = "";
        String mvno_match_data = "";
        public int sim_slot;
        int sub_id;
        int authtype;
        int edited = 0;
        int user_visible = 1;
        int user_editable = 1;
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
     * Has the same row shape as CidInfo but without cid or device_class, and keeps modem_cognitive
     * as a String rather than an int.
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
        int profile_id;
        String modem_cognitive = "";
        int mtu;
        String mvno_type = "";
        String mvno_match_data = "";
        public int sim_slot;
        int sub_id;
        int authtype;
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
     * Stores the six strings exactly as passed, with no null check or validation.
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

    /**
     * Dispatches on msg.what codes 0 to 6. Any other code reaches the default branch and only the
     * start and finish log lines run.
     */
    private class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            log("Start handleMessage msg=" + msg);

            switch (msg.what) {
            // Expects msg.obj to be a Context, arg1 a slot index and arg2 a subscription id. The
            // work runs only once the network info database exists and that slot's status is 1.
            case 0: { // EVENT_CHECK_POPUP
                int subscriptionId;
                int slotId;
                startProcessLog();
                log("EVENT_CHECK_POPUP");
                mContext = (Context)msg.obj;
                slotId = msg.arg1;
                subscriptionId = msg.arg2;
                log("slotID : " + slotId + ", subscriptionId : " + subscriptionId);

                // This absolute path is only tested for existence. It is not opened here.
                String nwkinfoDbPath = "/data/user_de/0/com.android.providers.telephony/databases/nwk_info.db";
                File mFile = new File(nwkinfoDbPath);
                final String NWKINFODB_SHAREDPREFS_NAME = "nwkinfo";
                final String NWKINFO_UPDATE_KEY_SLOT1 = "nwkinfo_update_slot1";
                final String NWKINFO_UPDATE_KEY_SLOT2 = "nwkinfo_update_slot2";
                SharedPreferences nwkInfoPref = mContext.getSharedPreferences(NWKINFODB_SHAREDPREFS_NAME, Context.MODE_PRIVATE);
                // every slot other than the second one uses the first slot's key
                String nwkInfoUpdateKey = NWKINFO_UPDATE_KEY_SLOT1;
                if (slotId == 1) {
                    nwkInfoUpdateKey = NWKINFO_UPDATE_KEY_SLOT2;
                }
                // The status is -1 when never written, so only an explicit 1 lets the profile
                // check run. For example, a missing key gives -1, which sends control to the else
                // branch, where 0 is stored and the method returns.
                int nwkInfoUpdateStatus = nwkInfoPref.getInt(nwkInfoUpdateKey, -1);
                if (mFile.exists() && nwkInfoUpdateStatus == 1) {
                    mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    SharedPreferences data = mContext.getSharedPreferences("simprof.preferences_name", Context.MODE_PRIVATE);

                    // In the dual-slot branch the message's subscription id is recorded only for
                    // slot 0 or slot 1. Any other slot value leaves mSubIds unchanged but still
                    // reads that slot's numeric.
                    if (mSimSlotNum > 1) {
                        if (slotId == 0) {
                            mSubIds[0] = subscriptionId;
                        } else if (slotId == 1) {
                            mSubIds[1] = subscriptionId;
                        }

                        String numerics = TelephonyProvider.getSimNumeric(slotId);
                        log("subId : "+subscriptionId+", slotId : "+slotId +",numeric : "+numerics);

                        // An empty numeric skips all profile work for this message, leaving only
                        // stopProcessLog.
                        if (!"".equals(numerics)) {
                            mIsLoadProfileSIM = slotId;

                            // Uses a substring match, so either fixed code anywhere in the numeric
                            // takes the test-SIM path.
                            if (numerics.contains("00101") || numerics.contains("99999")) {
                                String salesCode = TelephonyFeatures.getSalesCode();
                                if (data != null) {
                                    // Despite its name, this key stores a sales code. When it
                                    // equals the current sales code the method returns early,
                                    // which skips stopProcessLog and the final "Finished" log.
                                    String salesCodeFromFile = data.getString("simprof.key.imsi.testsim", "");
                                    if (salesCode.equals(salesCodeFromFile)) {
                                        log("Current test sim card loaded APNs already. "
                                            + "CurrentSalesCode : " + salesCode + ", savedSalesCode : " + salesCodeFromFile);
                                        return;
                                    }
                                }
                                // The profile is applied before the sales code is saved. If
                                // setProfileTestSim throws, the key stays unwritten and the next
                                // event tries again.
                                setProfileTestSim(salesCode, numerics, slotId);

                                if (data != null) {
                                    SharedPreferences.Editor editor = data.edit();
                                    editor.putString("simprof.key.imsi.testsim", salesCode);
                                    editor.apply();
                                }
                            } else {
                                if (data != null) {
                                    // Loads the slot's saved nwkname, mccmnc, imsi and fota flag
                                    // into the arrays. The condition below then calls isSimChanged
                                    // with the same slot index.
                                    mCurrentNwknames[mIsLoadProfileSIM] = data.getString(appendSimslotString("simprof.key.nwkname", mIsLoadProfileSIM), "");
                                    mCurrentNumerics[mIsLoadProfileSIM] = data.getString(appendSimslotString("simprof.key.mccmnc", mIsLoadProfileSIM), "");
                                    mCurrentImsis[mIsLoadProfileSIM] = data.getString(appendSimslotString("simprof.key.imsi", mIsLoadProfileSIM), "");
                                    mFotaFlag[mIsLoadProfileSIM] = data.getString(appendSimslotString("simprof.key.fota_flag", mIsLoadProfileSIM), "");
                                }
                                // Short-circuits: a matching fota flag skips isSimChanged. After
                                // checkPopup only the imsi key is written back. The nwkname,
                                // mccmnc and fota flag keys are left as they were.
                                if (DURING_FOTA.equals(mFotaFlag[mIsLoadProfileSIM]) || isSimChanged(mIsLoadProfileSIM)) {
                                    checkPopup(mIsLoadProfileSIM);
                                    if (data != null) {
                                        SharedPreferences.Editor editor = data.edit();

                                        editor.putString(appendSimslotString("simprof.key.imsi", mIsLoadProfileSIM), mCurrentImsis[mIsLoadProfileSIM]);

                                        editor.apply();
                                    }
                                }
                            }
                        }
                    } else {
                        // The single-slot path takes the subscription id from SubscriptionManager
                        // for slot 0 rather than from msg.arg2. A null array keeps the previous
                        // value.
                        int [] subIdArray = SubscriptionManager.getSubId(0);
                        if (subIdArray != null) {
                            mSubIds[0] = subIdArray[0];
                        }
                        // The numeric is always read for slot 0 here, whatever arg1 says.
                        String mccMnc = TelephonyProvider.getSimNumeric(0);
                        if (!"".equals(mccMnc)) {
                            startProcessLog();
                            log("mccmnc old = " + currentMccMnc + ", new = " + mccMnc + ","+ "subId = "+ mSubIds[0] + ", slotId = " + 0);

                            mIsLoadProfileSIM = 0;

                            if (mccMnc.contains("00101") || mccMnc.contains("99999")) {
                                String salesCode = TelephonyFeatures.getSalesCode();
                                if (data != null) {
                                    String salesCodeFromFile = data.getString("simprof.key.imsi.testsim", "");
                                    if (salesCode.equals(salesCodeFromFile)) {
                                        log("Current test sim card loaded APNs already. "
                                            + "CurrentSalesCode : " + salesCode + ", savedSalesCode : " + salesCodeFromFile);
                                        return;
                                    }
                                }
                                setProfileTestSim(salesCode, mccMnc, slotId);

                                if (data != null) {
                                    SharedPreferences.Editor editor = data.edit();
                                    editor.putString("simprof.key.imsi.testsim", salesCode);
                                    editor.apply();
                                }
                            } else {
                                if (data != null) {
                                    mCurrentNwknames[mIsLoadProfileSIM] = data.getString(appendSimslotString("simprof.key.nwkname", mIsLoadProfileSIM), "");
                                    mCurrentNumerics[mIsLoadProfileSIM] = data.getString(appendSimslotString("simprof.key.mccmnc", mIsLoadProfileSIM), "");
                                    mCurrentImsis[mIsLoadProfileSIM] = data.getString(appendSimslotString("simprof.key.imsi", mIsLoadProfileSIM), "");
                                    mFotaFlag[mIsLoadProfileSIM] = data.getString(appendSimslotString("simprof.key.fota_flag", mIsLoadProfileSIM), "");
                                }
                                if (DURING_FOTA.equals(mFotaFlag[mIsLoadProfileSIM]) || isSimChanged(mIsLoadProfileSIM)) {
                                     checkPopup(mIsLoadProfileSIM);
                                     if (data != null) {
                                        SharedPreferences.Editor editor = data.edit();

                                        editor.putString(appendSimslotString("simprof.key.imsi", mIsLoadProfileSIM), mCurrentImsis[mIsLoadProfileSIM]);

                                        editor.apply();
                                     }
                                }
                            }
                        }
                    }

                    // Reached only when no early return was taken above.
                    stopProcessLog();
                } else {
                    Log.d("ApnBroadcastReceiver", "nwk_info.db not ready");

                    // Storing 0 marks this slot as not ready. Case 5's non-forced path later sees
                    // the 0 and sends the select-APN popup intent for that slot.
                    SharedPreferences.Editor editor = nwkInfoPref.edit();
                    editor.putInt(nwkInfoUpdateKey, 0);
                    editor.apply();
                    return;
                }
                break;
            }

            // Works out which slots own the subscription in arg2, handles them, then applies the
            // test-SIM profile and broadcasts completion.
            case 1: // EVENT_SHOW_SELECT_APN
                int slotIdSelectApn;
                int subIdSelectApn;

                startProcessLog();
                log("EVENT_SHOW_SELECT_APN");
                mContext = (Context)msg.obj;
                slotIdSelectApn = msg.arg1;
                subIdSelectApn = msg.arg2;
                mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                log("slotId : " + slotIdSelectApn + ", subId : " + subIdSelectApn);

                // Refreshes both slots' subscription ids. A null array from getSubId leaves that
                // slot's old id in place.
                if (mSimSlotNum > 1) {
                    int [] subIdArray1 = SubscriptionManager.getSubId(0);
                    int [] subIdArray2 = SubscriptionManager.getSubId(1);
                    if (subIdArray1 != null) {
                        mSubIds[0] = subIdArray1[0];
                    }
                    if (subIdArray2 != null) {
                        mSubIds[1] = subIdArray2[0];
                    }

                    // Walks from the last slot down and handles every slot whose stored id equals
                    // arg2. For example, mSubIds {3, 4} with arg2 4 matches only i = 1. Note that
                    // the updateDB branch passes the message's slot rather than i.
                    for (int i = mSimSlotNum - 1; i >= 0; i--) {
                        if (subIdSelectApn == mSubIds[i]) {
                            log("Check pop up when subid is matched.");
                            if (enableSMF) {
                                int parentIdForEvent = checkParentIdAvailable(slotIdSelectApn);
                                updateDB(slotIdSelectApn, parentIdForEvent);
                            } else {
                                checkPopup(i);
                            }
                        }
                    }
                } else {
                    // With one slot, the message's subscription id is stored directly, and slot
                    // 0's carrier id serves as the parent id for updateDB.
                    mSubIds[0] = subIdSelectApn;
                    if (enableSMF) {
                        int parentIdForEvent = SemCarrierFeature.getInstance().
                                getCarrierId(0, false);
                        updateDB(0, parentIdForEvent);
                    } else
                        checkPopup(0);
                }
                // Runs for the message's slot after the per-slot handling whatever the outcome, so
                // setProfileTestSim is always called on this event.
                String mNumerics = TelephonyProvider.getSimNumeric(slotIdSelectApn);
                String salesCode = TelephonyFeatures.getSalesCode();
                setProfileTestSim(salesCode, mNumerics, slotIdSelectApn);
                sendCompleteIntent();
                stopProcessLog();

                break;

            // Applies the network name chosen by the user. arg1 is only logged, and the name comes
            // from the Bundle key "selectedNwkname", which gives null when the key is absent.
            case 2: // EVENT_NWKNAME_SELECT_DONE
                startProcessLog();
                log("EVENT_NWKNAME_SELECT_DONE");
                mContext = (Context)msg.obj;
                mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                int selectedIndex =  msg.arg1;
                int slotId = msg.arg2;
                String selectedNwkname = msg.getData().getString("selectedNwkname");
                log("selected Index : " + selectedIndex + ", selectedNwkname: " + selectedNwkname + ", slotId:" + slotId);
                mIsLoadProfileSIM = slotId;

                String numericNwkname = TelephonyProvider.getSimNumeric(slotId);
                setProfile(selectedNwkname, numericNwkname, slotId);
                sendCompleteIntent();
                stopProcessLog();
                break;

            // Marks every slot as being in a firmware update and then runs fotaUpdate.
            case 3: // EVENT_FOTA_UPDATE
                startProcessLog();
                mContext = (Context)msg.obj;
                mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                log("EVENT_FOTA_UPDATE");

                SharedPreferences data = mContext.getSharedPreferences("simprof.preferences_name", Context.MODE_PRIVATE);
                if (data != null) {
                    SharedPreferences.Editor editor = data.edit();

                    // All slots' flags go into one editor and are applied together. apply updates
                    // the in-memory preferences at once, so later reads in this process see
                    // DURING_FOTA.
                    for (int i = 0; i < mSimSlotNum; i++) {
                        log("fota flag on");
                        editor.putString(appendSimslotString("simprof.key.fota_flag", i), DURING_FOTA);
                    }

                    editor.apply();
                }

                fotaUpdate();

                // For an EUR main operator, slot 1 is checked before slot 0. Each slot is checked
                // only when SubscriptionManager returns a non-null id array for it.
                if ("EUR".equals(TelephonyFeatures.getMainOperatorName(0))) {
                    log("force setprofile. sim2 is followed by sim1");
                    if (mSimSlotNum > 1) {
                        int[] subIdArray = SubscriptionManager.getSubId(1);
                        if (subIdArray != null) {
                            mSubIds[1] = subIdArray[0];
                            checkPopup(1);
                        }
                    }
                    int[] subIdArray = SubscriptionManager.getSubId(0);
                    if (subIdArray != null) {
                        mSubIds[0] = subIdArray[0];
                        checkPopup(0);
                    }
                }
                stopProcessLog();
                break;

            // Calls apnTest with six fixed numeric and APN pairs. Unlike the other cases it writes
            // no process log.
            case 4: // EVENT_APN_TEST
                mContext = (Context)msg.obj;
                apnTest("45005", "lte.sktelecom.com");
                apnTest("45008", "lte.ktfwing.com");
                apnTest("311480", "VZWINTERNET");
                apnTest("310380", "nxtgenphone");
                apnTest("52501", "e-ideas");
                apnTest("46000", "cmnet");
                break;

            // Messages sent through this new handler are queued and handled by a later
            // handleMessage call, not run inline here.
            case 5: // EVENT_RECOVERY_SHOW_POPUP
                Handler handler = new ApnBroadcastReceiver.EventHandler();
                mContext = (Context)msg.obj;
                // arg1 equal to 1 selects forced recovery. Any other value runs the status-driven
                // path in the else branch.
                boolean isForce = (msg.arg1 == 1 ? true : false);

                if (isForce) {
                    // When this property is true, EUR deletes the update_db path only on the first
                    // network change, and other operators delete the restore path.
                    if (SystemProperties.getBoolean("mdc.singlesku", false)) {
                        log("It's TSS originated");
                        if ("EUR".equals(TelephonyFeatures.getMainOperatorName(0))) {
                            if (isFirstNwChangedOnTss()) {
                                log("make TP do work once again for TSS.");
                                Uri updateUri =  Uri.parse("content://telephony/carriers/update_db");
                                mContext.getContentResolver().delete(updateUri, null, null);
                            }
                        } else {
                            log("Restore apn for TSS.");
                            Uri restoreUri =  Uri.parse("content://telephony/carriers/restore");
                            mContext.getContentResolver().delete(restoreUri, null, null);
                        }
                    } else {
                        // The restore is skipped only when both DEVICE_PROVISIONED and
                        // USER_SETUP_COMPLETE read other than 1. For example, provisioned 1 with
                        // setup 0 still restores.
                        if ("USA".equals(TelephonyFeatures.getCountryName(0))
                                && !"SPR".equals(TelephonyFeatures.getMainOperatorName(0))) {
                            if (Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 1
                                    && Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0) != 1) {
                                log("Setup Wizard is not finished. Do not restore apn for byod.");
                            } else {
                                // The static provider flag is set before the delete call on the
                                // restore path.
                                TelephonyProvider.mNeedByodReset = true;
                                Uri restoreUri =  Uri.parse("content://telephony/carriers/restore");
                                mContext.getContentResolver().delete(restoreUri, null, null);
                                log("Restore apn for byod. USA model");
                            }
                        } else if ("EUR".equals(TelephonyFeatures.getCountryName(0))) {
                            Log.d("ApnBroadcastReceiver", "OMC update for EUR");
                            ContentValues cv = new ContentValues();
                            cv.put("is_eur_omc_updated", 1);
                            mContext.getContentResolver().insert(TELEPHONY_FOTA_UPDATE, cv);
                        }
                    }
                    // Walks the slots downward. Each slot's preferences are cleared even when its
                    // id is invalid, and a case 1 message carrying that slot and its first
                    // subscription id is posted only when the id is valid.
                    for (int i = mSimSlotNum - 1; i >= 0; i--) {
                        mIsLoadProfileSIM = i;

                        Message profileMessage;
                        profileMessage = handler.obtainMessage(1);

                        clearPreferences(i);
                        int[] subIdArray = SubscriptionManager.getSubId(i);
                        if (subIdArray != null && SubscriptionManager.isValidSubscriptionId(subIdArray[0])) {
                            profileMessage.obj = mContext;
                            profileMessage.arg1 = i;
                            profileMessage.arg2 = subIdArray[0];
                            handler.sendMessage(profileMessage);
                            Log.d("ApnBroadcastReceiver", "sent sim profile popup for omc update in force. sim slot = " + i);
                        } else {
                            Log.d("ApnBroadcastReceiver", "Do not send sim profile popup because of invalid sub id = " + i);
                        }
                    }
                } else {
                    // Non-forced path: the popup is sent only for slots whose stored status is 0.
                    final String STORE_INFODB_KEY = "nwkinfo";
                    final String NWKINFO_UPDATE_KEY_SLOT1 = "nwkinfo_update_slot1";
                    final String NWKINFO_UPDATE_KEY_SLOT2 = "nwkinfo_update_slot2";

                    SharedPreferences nwkinfo = mContext.getSharedPreferences(STORE_INFODB_KEY, Context.MODE_PRIVATE);
                    int updateStatus1 = nwkinfo.getInt(NWKINFO_UPDATE_KEY_SLOT1, -1);
                    int updateStatus2 = nwkinfo.getInt(NWKINFO_UPDATE_KEY_SLOT2, -1);

                    log("updateStatus1 = " + updateStatus1 + ", updateStatus2 = " + updateStatus2);

                    // Both statuses are set to 1 before any intent is sent, and only a slot whose
                    // earlier value was 0 gets a popup. For example, status1 0 and status2 -1
                    // store 1 and 1, then send for slot 0 only.
                    if (updateStatus1 == 1 && updateStatus2 == 1) {
                        log("do not recoveryShowPopup");
                    } else {
                        log("recoveryShowPopup,nwkinfo.db update");

                        SharedPreferences.Editor editor = nwkinfo.edit();
                        editor.putInt(NWKINFO_UPDATE_KEY_SLOT1, 1);
                        editor.putInt(NWKINFO_UPDATE_KEY_SLOT2, 1);
                        editor.apply();

                        if (updateStatus1 == 0) {
                            sendShowSelectApnPopupIntent(mContext, 0);
                        }

                        if (updateStatus2 == 0) {
                            sendShowSelectApnPopupIntent(mContext, 1);
                        }
                    }
                }

                break;
            // Reloads the slot's saved imsi, mccmnc, cid and fota flag into the arrays, then
            // rebuilds when the SIM changed or a firmware update is pending.
            case 6: // EVENT_CARRIER_CHANGED
                startProcessLog();
                Log.d("ApnBroadcastReceiver", "EVENT_CARRIER_CHANGED");
                int slotId2;
                int subscriptionId2;
                mContext = (Context)msg.obj;
                mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                slotId2 = msg.arg1;
                subscriptionId2 = msg.arg2;

                SharedPreferences data2 = mContext.getSharedPreferences("simprof.preferences_name", Context.MODE_PRIVATE);
                if (data2 != null) {
                    Log.d("ApnBroadcastReceiver", "slotID : " + slotId2);
                    // slotId2 comes straight from arg1 and indexes the arrays with no range check,
                    // so arg1 must be a valid slot.
                    mCurrentImsis[slotId2] = data2.getString(appendSimslotString("simprof.key.imsi", slotId2), "");
                    mCurrentNumerics[slotId2] = data2.getString(appendSimslotString("simprof.key.mccmnc", slotId2), "");
                    mCurrentCid[slotId2] = data2.getInt(appendSimslotString("simprof.key.cid", slotId2), -1);
                    Log.d("ApnBroadcastReceiver", "mCurrentImsis[slotID] : " + mCurrentImsis[slotId2] + " mCurrentNumerics[slotID] : " +
                        mCurrentNumerics[slotId2] + " mCurrentCid[slotID] : " + mCurrentCid[slotId2]);
                    mFotaFlag[slotId2] = data2.getString(appendSimslotString("simprof.key.fota_flag", slotId2), "");
                }

                // Here isSimChanged runs first, the reverse of case 0's order. When it returns
                // true, the fota flag is not compared.
                if (isSimChanged(slotId2) || DURING_FOTA.equals(mFotaFlag[slotId2])) {
                    Log.d("ApnBroadcastReceiver", "EVENT_CARRIER_CHANGED isSimChanged or CARRIER_CHANGED : UPDATED or FOTA");
                    // Passes arg2, the subscription id, as updateDB's second argument. createFdXml
                    // then runs for the same slot once updateDB has returned.
                    updateDB(slotId2, subscriptionId2);
                    createFdXml(slotId2);
                }
                stopProcessLog();
                break;
            default:
                break;
            }

            // Not reached when case 0 returns early.
            log("Finished handleMessage msg=" + msg);
        }
    }
}
