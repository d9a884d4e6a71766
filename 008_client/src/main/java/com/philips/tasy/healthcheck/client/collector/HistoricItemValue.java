/*
 * Holds one timestamped reading of a historic item; popHistoryInfo passes its value and time to
 * MonitorTool.addItem when history is flushed.
 */
package com.philips.tasy.healthcheck.client.collector;

final class HistoricItemValue {

    private final long time;
    private final String value;

    HistoricItemValue(final long time, final String value) {
        this.time = time;
        this.value = value;
    }

    long getTime() {
        return time;
    }

    String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "HistoricItemValue [value=" + value + ", time=" + time + "]";
    }
}
