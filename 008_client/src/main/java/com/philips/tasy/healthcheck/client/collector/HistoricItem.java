/*
 * Keeps, for one key, the values collected for it with their times, in the order they were added.
 * Equality and hash code look only at the key, with null allowed. Items with the same key but
 * different values therefore count as equal and collapse into one in sets and maps.
 */
package com.philips.tasy.healthcheck.client.collector;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of one item: its key and the timestamped values collected for it; equal by key.
 */
final class HistoricItem {

    private final String key;
    private final List<HistoricItemValue> values;

    HistoricItem(final String key) {
        this.key = key;
        this.values = new ArrayList<>();
    }

    String getKey() {
        return key;
    }

    /**
     * Returns the live list, so changes made by callers show in this item.
     */
    List<HistoricItemValue> getValues() {
        return values;
    }

    void add(final String value, final long time) {
        values.add(new HistoricItemValue(time, value));
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HistoricItem)) {
            return false;
        }
        final HistoricItem other = (HistoricItem) obj;
        return key == null ? other.key == null : key.equals(other.key);
    }

    @Override
    public String toString() {
        return "HistoricItem [key=" + key + ", values=" + values + "]";
    }
}
