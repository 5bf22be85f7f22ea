/*
 * Stores the database-corruption counter in a private shared-preferences file and starts the
 * service's db-loadable check. Reads default to 0 when the key is absent. Writes use commit, which
 * saves before returning, so a caller that ends its process right after still leaves the new value
 * stored. A static flag limits the reset to zero to the first call in each process.
 */
package com.android.providers.telephony.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.providers.telephony.service.TelephonyService;

public class TelephUtils {
	private static final String TAG = "TelephUtils";
	public static final boolean HTC_DEBUG = true;
	
	private static final String PREF_FILE 			= "telephony_pref_file";
	private static final String PERF_KEY_CORRUPT_COUNT = "pref_key_corrupt_count";
	
	/**
	 * Static, so it starts false in every new process and the reset runs again after each process
	 * restart.
	 */
	private static boolean s_bHasCheckDbCorruptCount = false;

	public static int getDbCorruptCount(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		return pref.getInt(PERF_KEY_CORRUPT_COUNT, 0);
	}

	public static void setDbCorruptCount(Context ctx, int count) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PERF_KEY_CORRUPT_COUNT, count);
		editor.commit();
	}
	
	/**
	 * Synchronized so two concurrent first calls cannot both see the flag false and reset twice.
	 */
	public static synchronized void resetDbCorruptCountAtFirstLaunch(Context ctx) {
		if (s_bHasCheckDbCorruptCount == false) {
			Log.e(TAG, "resetDbCorruptCountAtFirstLaunch");
			
			SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PERF_KEY_CORRUPT_COUNT, 0);
			editor.commit();
			
			// Set only after the commit, so later calls in this process skip the reset even if the
			// counter changes afterwards.
			s_bHasCheckDbCorruptCount = true;
		}
	}
	
	public static void checkDbLoadable(Context ctx) {
		// The intent targets the service class directly and carries ACTION_CHECK_DB_LOADABLE, so
		// the check itself runs inside that service.
		Intent i = new Intent(ctx, TelephonyService.class);
		i.setAction(TelephonyService.ACTION_CHECK_DB_LOADABLE);
		ctx.startService(i);
	}
}
