/*
 * Stand-in for the metrics service's event, which no registry serves: named counters of one
 * program and source.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    /** Adds value to the named counter, which starts at 0. */
    public void addCounter(String name, double value) {
        mCounters.merge(name, value, Double::sum);
    }

    public void clear() {
        mCounters.clear();
    }

    @Override
    public String toString() {
        return mProgram + "/" + mSource + " " + mCounters;
    }
}
