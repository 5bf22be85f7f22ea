/*
 * Handles a broadcast reporting a corrupt message database, counting reports in a persisted
 * counter kept through TelephUtils. The first report only raises the counter from 0 to 1, and a
 * later report resets it to 0 and deletes mmssms.db from device-protected storage. Either way, the
 * process then ends itself.
 */
package com.android.providers.telephony.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.android.providers.telephony.util.TelephUtils;

import java.io.File;

public class TelephonyReceiver extends BroadcastReceiver {
	public final static String ACTION_CHECK_DB_CORRUPT = "com.android.mms.intent.ACTION_CHECK_DB_CORRUPT";
	private static final String TAG = "TelephonyReceiver";
	private static final boolean HTC_DEBUG = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Intents with no action are ignored without touching the counter.
		if (action == null) {
			return;
		}

		if(HTC_DEBUG == true) {
			Log.d(TAG, "action> " + action);
		}
		if (ACTION_CHECK_DB_CORRUPT.equals(action)) {
			if(HTC_DEBUG == true) {
				Log.e(TAG, "intent.ACTION_CHECK_DB_CORRUPT");
			}
			
			int count = TelephUtils.getDbCorruptCount(context);
			Log.e(TAG, "corrupt count= " + count);
			
			// The database is only deleted after a repeated corruption report
			if (count < 1) {
				// Example: a stored count of 0 becomes 1 here, so the next report, reading 1,
				// takes the delete branch.
				count ++;
				TelephUtils.setDbCorruptCount(context, count);
				
				if(HTC_DEBUG == true) {
					Log.e(TAG, "Increase corrupt count> " + count);
				}
			} else {
				// The counter is cleared before deleting, so the cycle starts again at 0 even if
				// the delete returns false.
				TelephUtils.setDbCorruptCount(context, 0);
				
				File dbFile = context.createDeviceProtectedStorageContext().getDatabasePath("mmssms.db");
				boolean sucess = dbFile.delete();
				if(HTC_DEBUG == true) {
					Log.e(TAG, "Removing corrupted mmssms.db> " + sucess);
				}
			}
			
			// Runs after both branches, so every corruption report ends the current process.
			Process.killProcess(Process.myPid());
		}
	}
}
