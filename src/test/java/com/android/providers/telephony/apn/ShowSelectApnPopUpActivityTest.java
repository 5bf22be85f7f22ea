/*
 * Starts the network-profile picker activity under Robolectric, with a name array and a slot id in
 * its intent, then drives the AlertDialog it shows and reads the broadcasts it sends. Picking an
 * item and pressing OK should broadcast NWKNAME_SELECT_DONE with the index, the name and the slot,
 * and finish the activity. Cancel sends index -1 and an empty name. Slot 1, or an intent without
 * names, shows no dialog.
 */
package com.android.providers.telephony.apn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowSelectApnPopUpActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity up to resumed, so the dialog is already showing when this returns.
     */
    private ActivityController<ShowSelectApnPopUpActivity> start(Intent intent) {
        return Robolectric.buildActivity(ShowSelectApnPopUpActivity.class, intent).setup();
    }

    @Test
    public void chosenNetworkIsBroadcastOnOk() {
        ActivityController<ShowSelectApnPopUpActivity> controller = start(new Intent()
                .putExtra("nwkname", new String[] {"T-Mobile", "congstar"}).putExtra("slotID", 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Select network profile", shadowOf(dialog).getTitle().toString());
        ListView list = dialog.getListView();
        // The list holds one entry per name in array order, so index 1 is the second name.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("congstar", list.getAdapter().getItem(1));

        // Clicking the item selects index 1 and the positive button confirms it; idling the main
        // looper delivers the work the click posted.
        shadowOf(list).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent done = null;
        // Keeps the last matching broadcast. The default of -2 in the reads below tells a missing
        // extra apart from the -1 that a cancel sends.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.samsung.android.intent.action.NWKNAME_SELECT_DONE".equals(intent.getAction())) {
                done = intent;
            }
        }
        assertEquals(1, done.getIntExtra("selectNwknameIndex", -2));
        assertEquals("congstar", done.getStringExtra("selectedNwkname"));
        assertEquals(0, done.getIntExtra("slotId", -1));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cancelIsBroadcastAsNoChoice() {
        start(new Intent().putExtra("nwkname", new String[] {"T-Mobile"}).putExtra("slotID", 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The cancel's answer is read from the very last broadcast the app sent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        Intent done = sent.get(sent.size() - 1);
        assertEquals(-1, done.getIntExtra("selectNwknameIndex", -2));
        assertEquals("", done.getStringExtra("selectedNwkname"));
    }

    @Test
    public void missingSlotOrNamesShowNoDialog() {
        // The first intent names slot 1 and the second has no names; getLatestDialog stays null,
        // so neither start shows a dialog.
        start(new Intent().putExtra("nwkname", new String[] {"T-Mobile"}).putExtra("slotID", 1));
        start(new Intent().putExtra("slotID", 0));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
