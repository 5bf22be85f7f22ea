/*
 * Checks that starting DailyMetricService logs one record under the "Metrics" tag with device
 * totals for messages, SMS, MMS and unique recipients, and that a second start on the same day
 * adds nothing. Rows are seeded with raw SQL and the output is read back through ShadowLog.
 */
package com.android.providers.telephony;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DailyMetricServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startRecordsMessageAndRecipientCounts() {
        SQLiteDatabase db = MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase();
        // The two threads share recipient id 2, so the unique recipient count is 3 (ids 1, 2, 3),
        // not 4.
        db.execSQL("INSERT INTO threads (_id, recipient_ids) VALUES (1, '1 2'), (2, '2 3')");
        db.execSQL("INSERT INTO sms (thread_id, address, body) VALUES (1, '111', 'a'), (2, '333', 'b')");
        // Two SMS plus this one MMS give the total of 3 messages.
        db.execSQL("INSERT INTO pdu (thread_id, msg_box) VALUES (1, 1)");

        Robolectric.buildService(DailyMetricService.class).create().startCommand(0, 1);
        // A second start within the day records nothing more.
        Robolectric.buildService(DailyMetricService.class).create().startCommand(0, 1);

        List<String> records = ShadowLog.getLogsForTag("Metrics").stream().map(l -> l.msg)
                .collect(Collectors.toList());
        // Exactly one record proves that the second start was skipped.
        assertEquals(1, records.size());
        assertEquals("Messaging/DailyMetricService {"
                + "DailyCadenceMessageCount:TotalMessageDeviceCount=3.0, "
                + "DailyCadenceMessageCount:TotalSMSDeviceCount=2.0, "
                + "DailyCadenceMessageCount:TotalMMSDeviceCount=1.0, "
                + "DailyCadenceMessageCount:UniqueRecipientsCount=3.0}", records.get(0));
    }
}
