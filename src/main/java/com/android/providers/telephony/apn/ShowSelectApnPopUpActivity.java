/*
 * Shows one bottom-anchored, non-cancelable single-choice dialog per SIM slot, listing the network
 * names passed in the launching intent's "nwkname" extra, and broadcasts the user's choice with
 * the chosen index, name and slot. onCreate and onNewIntent hand the extras to showDialog, which
 * stores the names in nwknames and builds that slot's dialog in show. The click listener routes
 * list taps and button presses to onClickPro, which either records the tap or broadcasts and
 * dismisses. The activity finishes once no slot's dialog is showing, whether a button or a
 * SIM-absent broadcast closed it. Entry points wrap their work in startProcessLog/stopProcessLog,
 * which attach a FileHandler writing to LOG_PATH to a shared static Logger.
 */
package com.android.providers.telephony.apn;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.PhoneConstants;
import com.android.internal.telephony.TelephonyFeatures;
import com.android.internal.telephony.TelephonyIntents;
import com.android.providers.telephony.R;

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

public class ShowSelectApnPopUpActivity extends Activity {
    /**
     * Read once when the class loads; every per-slot array below is sized by it, so slot ids used
     * as indexes must lie in 0 to mSimSlotNum - 1.
     */
    private static int mSimSlotNum = TelephonyManager.getDefault().getPhoneCount();
    /**
     * One dialog per slot; show replaces the entry on each build, and a null entry means that slot
     * has never been shown.
     */
    private AlertDialog[] mAlertDialog = new AlertDialog[mSimSlotNum];
    private boolean[] mIsShowings = new boolean[mSimSlotNum];
    /**
     * Working index read by broadcastToReceiver: -1 for cancel, otherwise a list position; reset
     * to 0 after each broadcast.
     */
    private int mIndex = 0;
    /**
     * Last list item tapped in each slot's dialog. show() resets it to 0 to match the checked item.
     */
    private int[] mSlotIndexes = new int[mSimSlotNum];
    /**
     * Slot whose dialog onNewIntent last rebuilt after the other, or -1; onConfigurationChanged
     * uses it to redraw the dialogs in the same order.
     */
    private int mFirstDialogSlotId = -1;
    /**
     * Dialog theme, chosen again by changeThemeForDarkMode before each build.
     */
    int sec_theme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    /**
     * Per-slot network name lists from the intent extras, allocated in onCreate and indexed by
     * slot, then by list position.
     */
    String[][] nwknames = null;
    static Logger logger = Logger.getLogger("ShowSelectApnPopUp");
    /**
     * Current handler on the shared logger; each startProcessLog call replaces it.
     */
    static FileHandler fh = null;
    public static String LOG_PATH = "/data/user_de/0/com.android.providers.telephony/files/mobiledata_apn_show.dat";
    private static Runtime localRuntime = Runtime.getRuntime();
    private BroadcastReceiver mSimStateChangedReceiver;

    /**
     * Binds a slot id to a dialog's list and button clicks so one listener type serves every slot.
     */
    public class clickListener implements DialogInterface.OnClickListener {
        int simSlot;

        clickListener(int slotId) {
            simSlot = slotId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            onClickPro(dialog, which, simSlot);
        }
    }

    public class dismissListener implements DialogInterface.OnDismissListener {
        int simSlot;

        /**
         * Runs onDismissPro with the bound slot on every dismissal, including the rebuild in
         * dismissAndShowDialogForOrder.
         */
        dismissListener(int slotId) {
            simSlot = slotId;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            onDismissPro(simSlot);
        }
    }

    /**
     * Errors from logging are swallowed so a failing log file does not interrupt the dialog flow.
     */
    private static void log(String msg) {
        try {
            logger.log(Level.INFO, "D/ShowSelectApnPopUp: " + msg);
        } catch (Exception e) {
        }
    }

    private static void loge(String msg) {
        try {
            logger.log(Level.SEVERE, "E/ShowSelectApnPopUp: " + msg);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the log file first so the receiver registration and dialog setup below are
        // recorded.
        startProcessLog();
        log("onCreate");

        registerSimStateChangedReceiver();

        // Must be allocated before showDialog, which stores into it.
        nwknames = new String[mSimSlotNum][];
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.apn_select_popup);
        Bundle data = getIntent().getExtras();
        showDialog(data);
        stopProcessLog();
    }

    @Override
    protected void onPause() {
        log("onPause");
        super.onPause();
        // Keep the popup task in front while a selection is pending
        ((ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE))
                .moveTaskToFront(getTaskId(), 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        log("onNewIntent");
        super.onNewIntent(intent);
        startProcessLog();
        Bundle data = intent.getExtras();
        showDialog(data);
        // A missing slotID extra reads as 0 from getInt, so only a null bundle yields -1.
        int slotId = data != null ? data.getInt("slotID") : -1;
        if (mSimSlotNum > 1 && slotId != -1) {
            // Flips to the other slot (0 becomes 1, anything else 0) and rebuilds that slot's
            // dialog if it is showing, so it is shown after the newly shown one. Example: an
            // intent for slot 0 while slot 1 is up ends with slot 1 rebuilt last and
            // mFirstDialogSlotId = 1.
            slotId = slotId == 0 ? 1 : 0;
            mFirstDialogSlotId = slotId;
            dismissAndShowDialogForOrder(slotId);
        }
        stopProcessLog();
    }

    /**
     * Empty override, so Back has no effect here.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        log("onDestroy");
        super.onDestroy();

        unregisterSimStateChangedReceiver();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding resets the dialog's checked item and that slot's mSlotIndexes entry to 0. The
        // other slot is rebuilt first and mFirstDialogSlotId last; with no recorded slot, the loop
        // runs from the highest slot down, so slot 0 is rebuilt last.
        if (mFirstDialogSlotId != -1) {
            int slotId = mFirstDialogSlotId == 0 ? 1 : 0;
            log("configurationChanged. dismiss and show. simSlot : " + slotId);
            dismissAndShowDialogForOrder(slotId);
            log("configurationChanged. dismiss and show. simSlot : " + mFirstDialogSlotId);
            dismissAndShowDialogForOrder(mFirstDialogSlotId);
        } else {
            for (int slotId = mSimSlotNum - 1; slotId >= 0 ; slotId--) {
                if (mAlertDialog[slotId] != null && mAlertDialog[slotId].isShowing()) {
                    log("configurationChanged. dismiss and show. simSlot : " + slotId);
                    dismissAndShowDialogForOrder(slotId);
                }
            }
        }
    }

    private void registerSimStateChangedReceiver() {
        log("registerSimStateChangedReceiver");

        IntentFilter filter =
                new IntentFilter(TelephonyIntents.ACTION_SIM_STATE_CHANGED);
        mSimStateChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(TelephonyIntents.ACTION_SIM_STATE_CHANGED)) {
                    log("registerSimStateChangedReceiver. onReceive");
                    Bundle extras = intent.getExtras();
                    int simSlot = extras.getInt(PhoneConstants.PHONE_KEY);
                    log("onReceive " + simSlot);
                    // A slot of -1 is skipped, and only an ABSENT state closes the slot's dialog;
                    // the activity then finishes if no other dialog is showing. No broadcast is
                    // sent for this dismissal.
                    if (simSlot != -1) {
                        if (mAlertDialog[simSlot] != null && mAlertDialog[simSlot].isShowing()) {
                            String simState = extras.getString(
                                    IccCardConstants.INTENT_KEY_ICC_STATE);
                            if (IccCardConstants.INTENT_VALUE_ICC_ABSENT.equals(simState)) {
                                log("onReceive dismiss " + simSlot);
                                mAlertDialog[simSlot].dismiss();
                                checkAllDialogClose();
                            }
                        }
                    }
                }
            }
        };
        // Registered on the application context, so unregistering must use the same context;
        // onDestroy does this.
        getApplicationContext().registerReceiver(mSimStateChangedReceiver, filter);
    }

    private void unregisterSimStateChangedReceiver() {
        if (mSimStateChangedReceiver != null) {
            log("unregisterSimStateChangedReceiver");
            getApplicationContext().unregisterReceiver(mSimStateChangedReceiver);
            // Nulled so a second call does nothing.
            mSimStateChangedReceiver = null;
        }
    }

    private void changeThemeForDarkMode() {
        // Checks only the night bits of uiMode: night-yes picks the dark alert theme, and anything
        // else picks the light one.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) {
            sec_theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        } else {
            sec_theme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        }
    }

    private void dismissAndShowDialogForOrder(int slotId) {
        // Does nothing unless the slot's dialog is showing. Otherwise it dismisses the dialog,
        // which also runs onDismissPro, and builds a fresh one with show.
        if (mAlertDialog[slotId] != null && mAlertDialog[slotId].isShowing()) {
            mAlertDialog[slotId].dismiss();
            show(slotId);
        }
    }

    private void checkAllDialogClose() {
        boolean isAllClose = true;
        // A slot never shown (null) counts as closed; the activity finishes only when no dialog is
        // showing.
        for (int slotId = mSimSlotNum - 1; slotId >= 0; slotId--) {
            if (mAlertDialog[slotId] != null && mAlertDialog[slotId].isShowing()) {
                isAllClose = false;
            }
        }
        if (isAllClose) {
            finish();
        }
    }

    private void showDialog(Bundle data) {
        // A null bundle, a slot outside 0 to mSimSlotNum - 1, or a null, empty or null-first names
        // array leaves nothing shown.
        if (data == null) {
            loge("nwkname is null. Stop to display sim profile popup.");
            return;
        }
        int slotId = data.getInt("slotID");
        if (slotId >= 0 && slotId < mSimSlotNum) {
            String[] names = data.getStringArray("nwkname");
            if (names == null || names.length <= 0 || names[0] == null) {
                return;
            }
            // Stored before show, which reads the list back from nwknames[slotId].
            nwknames[slotId] = names;
            for (int i = 0, n = nwknames[slotId].length; i < n; i++) {
                log("nwkname item(" + slotId + ") : " + nwknames[slotId][i]);
            }
            log("show slotID : " + slotId);
            show(slotId);
        }
    }

    private void show(int slotId) {
        log("show : slotId : " + slotId);
        clickListener mClickListener = new clickListener(slotId);
        dismissListener mDismissLister = new dismissListener(slotId);
        changeThemeForDarkMode();
        // Built on the application context rather than the activity; the window gets a system
        // dialog type below.
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), sec_theme);
        String title1 = getApplicationContext().getString(R.string.simServiceTitle);
        String title2 = getApplicationContext().getString(R.string.select_apn);
        String salesCode = TelephonyFeatures.getSalesCode();
        // For these four sales codes, the title uses simServiceTitle instead of select_apn.
        if ("XSP".equals(salesCode) || "STH".equals(salesCode) || "MM1".equals(salesCode) || "SIN".equals(salesCode)) {
            title2 = title1;
        }
        // Multi-SIM titles append the 1-based slot number; for example, slot 1 gives the title
        // plus " 2".
        if (mSimSlotNum > 1) {
            title2 += " " + (slotId + 1);
        }
        builder.setTitle(title2);

        // Combined with setCanceledOnTouchOutside(false) below, the dialog closes through its
        // buttons or an explicit dismiss.
        builder.setCancelable(false);
        // Reset together with checked position 0 below, so pressing OK without a tap selects the
        // first name.
        mSlotIndexes[slotId] = 0;
        builder.setSingleChoiceItems(nwknames[slotId], 0, mClickListener);
        builder.setPositiveButton(android.R.string.ok, mClickListener);
        builder.setNegativeButton(android.R.string.cancel, mClickListener);
        mAlertDialog[slotId] = builder.create();
        mAlertDialog[slotId].getWindow().setGravity(Gravity.BOTTOM);
        mAlertDialog[slotId].setOnDismissListener(mDismissLister);
        mAlertDialog[slotId].setCanceledOnTouchOutside(false);
        mAlertDialog[slotId].getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        mAlertDialog[slotId].show();
    }

    public void onClickPro(DialogInterface dialog, int which, int simSlot) {
        startProcessLog();
        log("onClickPro(): " + which);
        // Any other value is a list position of 0 or more.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            //Negative Button
            log("Dialog Negative Button Click, slotId:" + simSlot);
            // Cancel broadcasts index -1 with an empty name. mIndex is set before the call because
            // broadcastToReceiver reads the field, and it is reset to 0 afterwards.
            mIndex = -1;
            broadcastToReceiver(mIndex, simSlot);
            mIndex = 0;
            // Dismissal runs onDismissPro; checkAllDialogClose then finishes the activity once the
            // last dialog is gone, and overridePendingTransition(0,0) suppresses the exit
            // animation.
            dialog.dismiss();
            checkAllDialogClose();
            overridePendingTransition(0,0);
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            //Positive Button
            mIndex = mSlotIndexes[simSlot];
            log("Dialog Positive Button Click " + mIndex + ", slotId:" + simSlot);
            // OK broadcasts the last tapped position for this slot; for example, tapping item 2
            // then OK sends index 2 and nwknames[simSlot][2].
            broadcastToReceiver(mIndex, simSlot);
            mIndex = 0;
            dialog.dismiss();
            checkAllDialogClose();
            overridePendingTransition(0,0);
        } else {
            log("Select Dialog Index : " + which + ", slotId:" + simSlot);
            // A tap only records the position; nothing is broadcast until OK.
            mIndex = which;
            mSlotIndexes[simSlot] = which;
            stopProcessLog();
        }
    }

    public void onDismissPro(int simSlot) {
        // When the slot's showing flag is set, resets mIndex to 0 and clears the flag; otherwise
        // it does nothing.
        if (mIsShowings[simSlot] == true) {
            log("No Network Selected : Insert All Network Apns");
            mIndex = 0;
        }
        if (mIsShowings[simSlot] == true) {
            mIsShowings[simSlot] = false;
        }
    }

    public void broadcastToReceiver(int index, int simSlot) {
        log("sending broadcast: com.samsung.android.intent.action.NWKNAME_SELECT_DONE");
        Intent intent = new Intent("com.samsung.android.intent.action.NWKNAME_SELECT_DONE");
        // These flags let receivers in background or stopped packages get the broadcast.
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Both extras come from the mIndex field, which callers set to the chosen value before
        // calling; -1 yields an empty name.
        String selectedNwkName = mIndex == -1 ? "" : nwknames[simSlot][mIndex];
        intent.putExtra("selectNwknameIndex", mIndex);
        intent.putExtra("selectedNwkname", selectedNwkName);
        intent.putExtra("slotId", simSlot);
        log("NWKNAME_SELECT_DONE info : selectNwknameIndex : " + mIndex + ", selectedNwkname : "
                + selectedNwkName + ", simSlot : " + simSlot);
        getApplicationContext().sendBroadcast(intent);
    }

    private static class customFormatter extends Formatter {
        @Override
        public String format(final LogRecord record) {
            // Each line is the record time with milliseconds and zone offset, then the formatted
            // message left-justified in at least 7 characters.
            return String.format("%1$s %2$-7s\n", new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSSXXX", Locale.getDefault()).format(new Date(record.getMillis())), formatMessage(record));
        }
    }

    public static void startProcessLog() {
        // Closes and detaches any previous handler so repeated calls do not stack handlers on the
        // shared logger.
        if (fh != null) {
            fh.close();
            logger.removeHandler(fh);
            fh = null;
        }

        logger = Logger.getLogger("ShowSelectApnPopUp");
        File log_file = new File(LOG_PATH);

        if (log_file.exists()) {
            try {
                // Opens in append mode and closes at once, which leaves the existing contents
                // intact; a failure only prints the stack trace.
                new PrintWriter(new FileOutputStream(new File(LOG_PATH), true)).close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                // If the handler cannot be created, fh stays null and the logger runs without a
                // file handler.
                fh = new FileHandler(LOG_PATH, true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Formatter customFormater = new customFormatter();

            if (fh != null) {
                logger.addHandler(fh);
                fh.setFormatter(customFormater);
            }
        } else {
            try {
                // A false return is logged, but the handler is still created.
                if (!log_file.createNewFile()) {
                    loge("Fail to make log file");
                }

                fh = new FileHandler(LOG_PATH, true);

                Formatter customFormater = new customFormatter();

                if (fh != null) {
                    logger.addHandler(fh);
                    fh.setFormatter(customFormater);
                }

                // Sets mode 660 by running chmod as a separate process; its exit status is not
                // checked.
                localRuntime.exec("chmod 660 " + LOG_PATH);
            } catch (SecurityException e) {
                e.printStackTrace();
                loge("Make log file exception : SecurtyExcetion");
            } catch (IOException e) {
                e.printStackTrace();
                loge("Make log file exception : IOException");
            }
        }
    }

    /**
     * Closes the handler but leaves it attached to the logger; the next startProcessLog detaches
     * it.
     */
    public static synchronized void stopProcessLog() {
        if (fh != null) {
            fh.close();
        }
    }
}
