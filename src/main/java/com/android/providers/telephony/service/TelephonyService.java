package com.android.providers.telephony.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

/**
 * Checks that mmssms.db loads, and reports a corrupt one to TelephonyReceiver.
 */
public class TelephonyService extends IntentService {
	public final static String ACTION_CHECK_DB_LOADABLE = "com.android.mms.intent.ACTION_CHECK_DB_LOADABLE";
	private static final String TAG = "TelephonyService";

	public TelephonyService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_CHECK_DB_LOADABLE.equals(intent.getAction())) {
			return;
		}
		// The file MmsSmsDatabaseHelper opens, with an error handler that does nothing, so a
		// corrupt file is reported, not replaced.
		String path = createDeviceProtectedStorageContext().getDatabasePath("mmssms.db").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null,
				SQLiteDatabase.OPEN_READONLY, corrupt -> { })) {
			DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master", null);
		} catch (SQLiteDatabaseCorruptException e) {
			Log.e(TAG, "mmssms.db is corrupt", e);
			sendBroadcast(new Intent(TelephonyReceiver.ACTION_CHECK_DB_CORRUPT)
					.setClass(this, TelephonyReceiver.class));
		} catch (SQLiteException e) {
			Log.e(TAG, "mmssms.db can't be opened", e);
		}
	}
}
