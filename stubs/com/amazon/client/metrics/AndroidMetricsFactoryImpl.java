/*
 * Stand-in for the metrics service's client factory, which no registry serves: it records an
 * event by writing its counters to the log (tag "Metrics") instead of uploading them.
 */
package com.amazon.client.metrics;

import android.content.Context;
import android.util.Log;

public class AndroidMetricsFactoryImpl {
    private static final AndroidMetricsFactoryImpl sInstance = new AndroidMetricsFactoryImpl();

    public static AndroidMetricsFactoryImpl getInstance(Context context) {
        return sInstance;
    }

    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    public void record(MetricEvent event) {
        Log.i("Metrics", event.toString());
    }
}
