/*
 * Keeps one lazily created MetricEvent from the metrics client library so callers can reset a
 * fixed set of daily message counters, set counter values and record the event. Every public
 * method first calls validateMetricEvent, which creates the event on demand and reports whether
 * one exists. If the metrics factory cannot be reached, each call does nothing instead of
 * throwing. The expected order is initDailyMetricEvent, then updateCountMetrics for each value,
 * then record.
 */
package com.android.providers.telephony;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;

/**
 * This class manages all Amazon MetricEvent recording in com.android.providers.telephony.
 */
public class AmazonDailyMetricsManager {
    /**
     * Counter keys are built as metric + ":" + category, so these four categories under
     * MESSAGE_COUNTER give keys such as "DailyCadenceMessageCount:TotalSMSDeviceCount".
     */
    private static final String MESSAGE_COUNTER = "DailyCadenceMessageCount";
    private static final String TOTAL_MESSAGE_DEVICE_COUNT = "TotalMessageDeviceCount";
    private static final String TOTAL_SMS_DEVICE_COUNT = "TotalSMSDeviceCount";
    private static final String TOTAL_MMS_DEVICE_COUNT = "TotalMMSDeviceCount";
    private static final String UNIQUE_RECIPIENTS_COUNT = "UniqueRecipientsCount";

    private static final String TAG = "Telephony.AmazonDailyMetricsManager";
    protected final Context mContext;
    /**
     * Stays null until the factory succeeds, and creation is retried on every later call while it
     * is null.
     */
    protected MetricEvent mMetricEvent = null;
    protected String mClassName;

    /**
     * The constructor for MetricsManager. The className is needed for default metricEvent creation.
     * @param context Context needed for metricEvent creation
     * @param clazz className of the class using MetricManager
     */
    public AmazonDailyMetricsManager(Context context, Class<?> clazz) {
        mContext = context;
        mClassName = clazz.getSimpleName();
        // Creation is attempted here, but a failure is only logged and retried on the next call.
        validateMetricEvent();
    }

    public void record() {
        if (validateMetricEvent()) {
            try {
                // Any Throwable from getting the factory or from recording is caught and logged,
                // so a metrics failure never reaches the caller.
                AndroidMetricsFactoryImpl.getInstance(mContext).record(mMetricEvent);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to get MetricsFactory instance during record():" + t);
            }
        }
    }

    protected String getMetricString(String metric, String category) {
        return metric + ":" + category;
    }

    public void updateCountMetrics(String metric, String category, int value) {
        if (validateMetricEvent()) {
            // Skipped without error when no event could be created.
            mMetricEvent.addCounter(getMetricString(metric, category), value);
        }
    }

    public void initDailyMetricEvent() {
        if (validateMetricEvent()) {
            // Clearing first drops the previous run's values, so each daily report starts from the
            // four zeroed counters added below.
            mMetricEvent.clear();

            // initialize daily cadence message counts
            mMetricEvent.addCounter(
                    getMetricString(MESSAGE_COUNTER, TOTAL_MESSAGE_DEVICE_COUNT), 0.0);
            mMetricEvent.addCounter(
                    getMetricString(MESSAGE_COUNTER, TOTAL_SMS_DEVICE_COUNT), 0.0);
            mMetricEvent.addCounter(
                    getMetricString(MESSAGE_COUNTER, TOTAL_MMS_DEVICE_COUNT), 0.0);
            mMetricEvent.addCounter(
                    getMetricString(MESSAGE_COUNTER, UNIQUE_RECIPIENTS_COUNT), 0.0);
        }
    }

    private boolean validateMetricEvent() {
        if (mMetricEvent == null) {
            try {
                // The event is created under the program name "Messaging", with the caller's
                // simple class name as its source.
                mMetricEvent = AndroidMetricsFactoryImpl.getInstance(mContext)
                        .createMetricEvent("Messaging", mClassName);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to get MetricsFactory instance:" + t);
                mMetricEvent = null;
            }
        }
        return (mMetricEvent != null);
    }
}
