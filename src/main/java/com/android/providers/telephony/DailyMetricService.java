package com.android.providers.telephony;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This service runs in the background and records all daily MetricEvents.
 */
public class DailyMetricService extends Service {

    private static final String TAG = "DailyMetricService";
    private static final long ONE_DAY_MS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);

    private SharedPreferences mSharedPreferences;
    private AmazonDailyMetricsManager mMetricsManager;

    @Override
    public void onCreate() {
        mSharedPreferences = getSharedPreferences(getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
        mMetricsManager = new AmazonDailyMetricsManager(this, this.getClass());

        // Listen for the alarms that were set.
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.telephony.metricrecordintent"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Collects metrics at most once per ONE_DAY_MS (86,400,000 ms) of wall-clock time. The last
     * run time is persisted, so restarts do not repeat a run. The next alarm is always scheduled.
     */
    private void runMetrics() {
        // Get the time of the last metric update
        Long lastRunTime = mSharedPreferences.getLong("com.telephony.metricrecordtime", 0);

        if (System.currentTimeMillis() >= lastRunTime + ONE_DAY_MS) {
            // It's been more than 24 hours since metrics were last updated
            lastRunTime = System.currentTimeMillis();
            // Stored before collecting, so a run that fails after this point is not retried until
            // the next day.
            mSharedPreferences.edit()
                    .putLong("com.telephony.metricrecordtime", lastRunTime)
                    .commit();

            // initalize daily metric values
            mMetricsManager.initDailyMetricEvent();

            SQLiteOpenHelper openHelper = MmsSmsDatabaseHelper.getInstance(this);
            SQLiteDatabase db = openHelper.getReadableDatabase();

            // Get count of SMS messages
            Cursor cursor = db.rawQuery("SELECT count(1) AS count FROM sms", null);
            cursor.moveToFirst();
            int smscount = cursor.getInt(cursor.getColumnIndex("count"));
            cursor.close();
            mMetricsManager.updateCountMetrics("DailyCadenceMessageCount",
                    "TotalSMSDeviceCount", smscount);

            // Get the count of MMS messages
            cursor = db.rawQuery("SELECT count(1) AS count FROM pdu", null);
            cursor.moveToFirst();
            int mmscount = cursor.getInt(cursor.getColumnIndex("count"));
            cursor.close();
            mMetricsManager.updateCountMetrics("DailyCadenceMessageCount",
                    "TotalMMSDeviceCount", mmscount);

            // send the total message count
            mMetricsManager.updateCountMetrics("DailyCadenceMessageCount",
                    "TotalMessageDeviceCount", smscount + mmscount);

            // Get the count of unique recipients over all threads
            cursor = db.rawQuery("SELECT recipient_ids FROM threads", null);
            Set<String> uniqueRecipients = new HashSet<String>();
            while (cursor.moveToNext()) {
                String recipientIds = cursor.getString(cursor.getColumnIndex("recipient_ids"));
                // recipient_ids holds space-separated ids. Ids shared by several threads count
                // once: "1 2" and "2 3" give 3.
                String[] ids = recipientIds.split(" ");
                uniqueRecipients.addAll(Arrays.asList(ids));
            }
            cursor.close();
            mMetricsManager.updateCountMetrics("DailyCadenceMessageCount",
                    "UniqueRecipientsCount", uniqueRecipients.size());

            // all daily metrics have been updated, record them
            mMetricsManager.record();
        }

        // Create a PendingIntent for the broadcast that triggers the next run
        PendingIntent run = PendingIntent.getBroadcast(this,
                0, new Intent("com.telephony.metricrecordintent"), PendingIntent.FLAG_IMMUTABLE);

        // Schedule next MetricService run for (1 day + time passed since metrics were last run)
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long base_time = 0;
        // base_time is the time since the last run. Right after a run it is about 0, so the alarm
        // fires in about 1 day. If the last run was 10 h ago, it fires in 34 h. If the wall clock
        // is behind lastRunTime, the offset stays 0.
        if (System.currentTimeMillis() - lastRunTime > 0) {
            // if we somehow got into the future, just ignore the offset
            base_time = System.currentTimeMillis() - lastRunTime;
        }

        // Elapsed realtime is unaffected by wall-clock changes, and the WAKEUP type wakes the
        // device. The same action and request code give the same PendingIntent, so this replaces
        // any pending alarm.
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + ONE_DAY_MS + base_time, run);
    }

    /**
     * A BroadcastReceiver that runs the daily metrics when the alarm fires.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            try {
                runMetrics();
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to run daily metrics: " + e.getMessage(), e);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runMetrics();
        // A sticky service is restarted after being killed and calls runMetrics again. The stored
        // timestamp keeps that from recording twice.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
    }
}
