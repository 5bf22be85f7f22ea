/*
 * Receives SIM, carrier, APN-popup, FOTA, SIM-profile and APN-test broadcasts and turns each into
 * a Message for EventHandler. The Message carries the Context in obj and slot or phone IDs in
 * arg1/arg2. Some carrier events first clear stored SIM-profile preferences or delete through
 * telephony content URIs. Separately, log and loge write through a java.util.logging Logger, and
 * startProcessLog attaches an appending FileHandler on LOG_PATH with customFormatter. The TSS2
 * flag decides which of two paths handles SIM-loaded and carrier-change events.
 */
package com.android.providers.telephony.apn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.TelephonyFeatures;
import com.android.providers.telephony.apn.util.FeatureUtil;
import com.android.providers.telephony.apn.util.SharedPreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ApnBroadcastReceiver extends BroadcastReceiver {
    /**
     * True on non-ship builds; it only gates the logcat line printed when file logging itself
     * throws.
     */
    public static final boolean VDBG = !TelephonyFeatures.SHIP_BUILD;

    /**
     * Shared by log and loge; startProcessLog fetches it again and attaches the file handler, so
     * without that call nothing reaches LOG_PATH.
     */
    static Logger logger = Logger.getLogger(ApnBroadcastReceiver.class.getName());
    /**
     * The handler currently attached to logger, or null; startProcessLog replaces it and
     * stopProcessLog closes it.
     */
    static FileHandler fh = null;
    static public String LOG_PATH = "/data/user_de/0/com.android.providers.telephony/files/mobiledata_apn_receiver.dat";
    private final static Runtime localRuntime = Runtime.getRuntime();
    private static SharedPreferences simProfilePreferences;

    /**
     * The SIM slot number is appended on SIM READY, so slot 1 gives .../imsi_no_update/slotId/1.
     */
    private static final Uri IMSI_NO_UPDATE_URI_USING_SLOTID =
            Uri.parse("content://telephony/carriers/imsi_no_update/slotId/");

   /**
    * Read once per receiver instance; when true, SIM LOADED and CSC_SHOW_SIM_PROFILE are ignored
    * and the carrier broadcasts post EVENT_CARRIER_CHANGED instead.
    */
   boolean enableTss2 = FeatureUtil.getBooleanTss2();

    /**
     * Message.what codes posted below; Event picks its EventType from this code, so values must
     * stay in step with EventType.create.
     */
    private final int EVENT_CHECK_POPUP = 0;
    private final int EVENT_SHOW_SELECT_APN_POPUP = 1;
    private final int EVENT_NWKNAME_SELECT_DONE = 2;
    private final int EVENT_FOTA_UPDATE = 3;
    private final int EVENT_APN_TEST = 4;
    private final int EVENT_CSC_SHOW_SIM_PROFILE = 5;
    private final int EVENT_CARRIER_CHANGED = 6;

    /**
     * Logs at INFO with a D/ prefix; any exception from the logger or its handlers is swallowed,
     * so callers never fail because of logging.
     */
    public static void log(String text) {
        try {
            logger.log(Level.INFO, "D/ApnBroadcastReceiver: " + text);
        } catch (Exception ex) {
            if (VDBG) {
                Log.d("ApnBroadcastReceiver", "log exception " + ex);
            }
        }
    }

    /**
     * Same as log, but at SEVERE with an E/ prefix.
     */
    public static void loge(String text) {
        try {
            logger.log(Level.SEVERE, "E/ApnBroadcastReceiver: " + text);
        } catch (Exception ex) {
            if (VDBG) {
                Log.e("ApnBroadcastReceiver", "loge exception " + ex);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 means the extra was not supplied; each branch below posts only when its slot or phone
        // ID is zero or more.
        int slotId = -1;
        int subId = -1;
        String action;
        action = intent.getAction();

        Log.d("ApnBroadcastReceiver", "onReceive(): " + action);

        if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            String stateExtra = intent.getStringExtra("ss");
            final boolean rebroadcastOnUnlock = intent.getBooleanExtra(
                    "rebroadcastOnUnlock",
                    false);
            // Only LOADED that is not an unlock rebroadcast reaches the popup check; a LOADED
            // rebroadcast fails the READY test too and is logged as having no extra.
            slotId = intent.getIntExtra("phone", -1);
            if (stateExtra != null
                    && "LOADED".equals(stateExtra)
                    && !rebroadcastOnUnlock) {
                // With TSS2 on, a loaded SIM does nothing here; the carrier broadcasts below take
                // over.
                if (enableTss2 == false) {
                    /* Check popup once the SIM is loaded */
                    subId = intent.getIntExtra("subscription", -1);
                    Log.d("ApnBroadcastReceiver",
                            "Receive Sim State Changed : " + stateExtra + " simSlot : " + slotId);
                    // arg1 carries the slot and arg2 the subscription ID, which stays -1 if the
                    // intent has none.
                    int eventId = EVENT_CHECK_POPUP;
                    if (slotId >= 0) {
                        Handler eventHandler = new EventHandler();
                        Message msg = eventHandler.obtainMessage(eventId);
                        msg.obj = context;
                        msg.arg1 = slotId;
                        msg.arg2 = subId;
                        eventHandler.sendMessage(msg);
                    }
                }
            } else if (FeatureUtil.getBooleanSupportPreferApnByImsi(slotId) && stateExtra != null
                    && "READY".equals(stateExtra)) {
                Log.d("ApnBroadcastReceiver",
                        "Receive Sim State Changed : " + stateExtra + " simSlot : " + slotId);
                // READY with prefer-APN-by-IMSI enabled deletes through this slot's imsi_no_update
                // URI, with no selection.
                if (slotId >= 0) {
                    context.getContentResolver().delete(Uri.parse(
                            IMSI_NO_UPDATE_URI_USING_SLOTID.toString() + slotId), null, null);
                }
            } else {
                Log.d("ApnBroadcastReceiver", "Receive sim state changed intent without extra.");
            }

            Log.d("ApnBroadcastReceiver", "Exit sim state change intent. Return.");
        } else if ("com.samsung.carrier.action.CARRIER_CHANGED".equals(action)) {
            int phoneId = intent.getIntExtra("com.samsung.carrier.extra.CARRIER_PHONE_ID", -1);
            String carrierState = intent.getStringExtra("com.samsung.carrier.extra.CARRIER_STATE");

            // Other carrier states, or a negative phone ID, are dropped with no log.
            if (("LOADED".equals(carrierState) ||
                    "UPDATED".equals(carrierState)) &&
                    (phoneId >= 0)) {
                if (enableTss2) {
                    Log.d("ApnBroadcastReceiver", "Receive Carrier Changed. phoneId : " + phoneId +
                            ", carrierState : " + carrierState);
                    simProfilePreferences = SharedPreferenceUtil
                            .getSimProfileSharedPreference(context);

                    // UPDATED clears the IMSI stored for this phone in the SIM-profile preferences
                    // before the event is posted; LOADED keeps it.
                    if ("UPDATED".equals(carrierState)) {
                        SharedPreferenceUtil
                                .clearSimProfilePreferenceImsi(simProfilePreferences, phoneId);
                    }

                    int eventId = EVENT_CARRIER_CHANGED;
                    if (phoneId >= 0) {
                        Handler eventHandler = new EventHandler();
                        Message msg = eventHandler.obtainMessage(eventId);
                        msg.obj = context;
                        // Only arg1 is set; arg2 stays 0 from obtainMessage.
                        msg.arg1 = phoneId;
                        eventHandler.sendMessage(msg);
                    }
                }
                // Independent of TSS2; when the country name for index 0 is "JPN", a delete on
                // update_db requests the APN DB update named in the log.
                if ("JPN".equals(TelephonyFeatures.getCountryName(0))) {
                    /* Update APN DB when CARRIER_CHANGED intent fired. */
                    Log.d("ApnBroadcastReceiver",
                            "Receive Carrier Changed. Update APN DB. phoneId : " + phoneId +
                            ", carrierState : " + carrierState);
                    Uri uri = Uri.parse("content://telephony/carriers/update_db");
                    context.getContentResolver().delete(uri, null, null);
                }
            }
        } else if ("com.samsung.android.intent.action.SHOW_SELECT_APN_POPUP".equals(action)) {
            // Bundle.getInt returns 0 for a missing key, so an intent without slotId or subId is
            // handled as slot 0 and sub 0.
            slotId = intent.getExtras().getInt("slotId");
            int eventId = EVENT_SHOW_SELECT_APN_POPUP;
            if (slotId >= 0) {
                Handler eventHandler = new EventHandler();
                Message msg = eventHandler.obtainMessage(eventId);
                msg.obj = context;
                msg.arg1 = slotId;
                msg.arg2 = intent.getExtras().getInt("subId");
                eventHandler.sendMessage(msg);
            }
        } else if ("com.samsung.android.intent.action.NWKNAME_SELECT_DONE".equals(action)) {
            int eventId = EVENT_NWKNAME_SELECT_DONE;
            String selectNwkname;
            slotId = intent.getExtras().getInt("slotId");

            if (slotId >= 0) {
                Handler eventHandler = new EventHandler();
                Message msg = eventHandler.obtainMessage(eventId);
                // Unlike the other events, arg1 holds the chosen index and arg2 the slot, and the
                // name travels in the data Bundle under selectedNwkname.
                msg.arg1 = intent.getExtras().getInt("selectNwknameIndex");
                msg.arg2 = slotId;
                selectNwkname = intent.getExtras().getString("selectedNwkname");
                Log.d("ApnBroadcastReceiver", "selectNwknameIndex :" + msg.arg1 + "slotId :" + msg.arg2 +
                        ",selectedNwkname : " + selectNwkname);
                msg.obj = context;
                Bundle data = new Bundle();
                data.putString("selectedNwkname", selectNwkname);
                msg.setData(data);
                eventHandler.sendMessage(msg);
            }
        } else if ("com.samsung.android.intent.action.FOTA_UPDATE".equals(action)) {
            // FOTA and CSC work runs on a new HandlerThread's looper, off the thread delivering
            // onReceive, and each broadcast creates a new thread. The thread must be started
            // first, because getLooper returns null for a thread that is not alive.
            HandlerThread handlerThread = new HandlerThread("ApnBroadcastReceiver");
            handlerThread.start();
            Handler handler = new EventHandler(handlerThread.getLooper());
            Message msg = handler.obtainMessage(EVENT_FOTA_UPDATE);
            msg.obj = context;
            handler.sendMessage(msg);
        } else if ((enableTss2 == false) &&
                "com.samsung.intent.action.CSC_SHOW_SIM_PROFILE".equals(action)) {
            HandlerThread handlerThread = new HandlerThread("ApnBroadcastReceiver");
            handlerThread.start();
            Handler handler = new EventHandler(handlerThread.getLooper());
            Message msg = handler.obtainMessage(EVENT_CSC_SHOW_SIM_PROFILE);
            msg.obj = context;
            // force defaults to true when absent and goes in arg1 as 1 or 0.
            final boolean force = intent.getBooleanExtra("force", true);
            msg.arg1 = force ? 1 : 0;
            handler.sendMessage(msg);
        } else if (enableTss2 && "com.samsung.carrier.action.CARRIER_FEATURE_CHANGED".equals(action)) {
            int phoneId = intent.getIntExtra("com.samsung.carrier.extra.CARRIER_PHONE_ID", -1);
            String carrierState = intent.getStringExtra("com.samsung.carrier.extra.CARRIER_STATE");

            Log.d("ApnBroadcastReceiver", "Receive Carrier Feature Changed. phoneId : " + phoneId +
                    ", carrierState : " + carrierState);

            // Only LOADED counts. It clears the phone's stored IMSI, and also its stored numeric
            // when prefer-APN-by-IMSI is on for that phone, then posts the same
            // EVENT_CARRIER_CHANGED as a carrier change.
            if (("LOADED".equals(carrierState)) &&
                    (phoneId >= 0)) {

                simProfilePreferences = SharedPreferenceUtil
                        .getSimProfileSharedPreference(context);

                SharedPreferenceUtil
                        .clearSimProfilePreferenceImsi(simProfilePreferences, phoneId);

                if (FeatureUtil.getBooleanSupportPreferApnByImsi(phoneId)) {
                    SharedPreferenceUtil
                            .clearSimProfilePreferenceNumeric(simProfilePreferences, phoneId);
                }

                int eventId = EVENT_CARRIER_CHANGED;
                if (phoneId >= 0) {
                    Handler eventHandler = new EventHandler();
                    Message msg = eventHandler.obtainMessage(eventId);
                    msg.obj = context;
                    msg.arg1 = phoneId;
                    eventHandler.sendMessage(msg);
                }
            }
        } else if ("com.samsung.android.intent.action.APN_TEST".equals(action)) {
            // Carries only the Context; EventApnTest writes its results with log().
            Handler eventHandler = new EventHandler();
            Message msg = eventHandler.obtainMessage(EVENT_APN_TEST);
            msg.obj = context;
            eventHandler.sendMessage(msg);
        }

        Log.d("ApnBroadcastReceiver", "Exit onReceive() action = " + action);
    }

    /**
     * Each record becomes a local timestamp with milliseconds and zone offset, a space, then the
     * message left-aligned in at least 7 characters, so "ok" gains five spaces, then a newline. A
     * new SimpleDateFormat per call keeps that non-thread-safe class unshared.
     */
    private static class customFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSSXXX", Locale.getDefault());
            return String.format("%1$s %2$-7s\n",
                    sdf.format(new Date(record.getMillis())), formatMessage(record));
        }
    }

    /**
     * Any previous handler is closed and detached first, so repeated calls leave one handler and
     * lines are not duplicated. A missing file is created, opened for append and set to mode 660
     * through a shell chmod. An existing file is opened and closed once in append mode, then given
     * an appending FileHandler. On failure fh stays null or unattached, and logging goes on
     * without the file.
     */
    public static void startProcessLog() {
        if (fh != null) {
            fh.close();
            logger.removeHandler(fh);
            fh = null;
        }

        logger = Logger.getLogger(ApnBroadcastReceiver.class.getName());

        File inputFile = new File(LOG_PATH);
        if (!inputFile.exists()) {
            try {
                if (inputFile.createNewFile() == false)
                    loge("Fail to make log file");

                fh = new FileHandler(LOG_PATH, true);
                Formatter formatter = new customFormatter();

                logger.addHandler(fh);
                fh.setFormatter(formatter);
                localRuntime.exec("chmod 660 " + LOG_PATH);

            } catch (SecurityException e) {
                e.printStackTrace();
                loge("Make log file exception : SecurtyExcetion");
            } catch (IOException e) {
                e.printStackTrace();
                loge("Make log file exception : IOException");
            }
        } else {
            try {
                PrintWriter writer = new PrintWriter(new FileOutputStream(
                        new File(LOG_PATH), true));
                writer.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            try {
                fh = new FileHandler(LOG_PATH, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Formatter formatter = new customFormatter();

            if (fh != null) {
                logger.addHandler(fh);
                fh.setFormatter(formatter);
            }
        }
    }

    /**
     * Closes the handler but leaves it attached and in fh; the next startProcessLog detaches it.
     */
    public static synchronized void stopProcessLog() {
        if (fh != null) {
            fh.close();
        }
    }
}
