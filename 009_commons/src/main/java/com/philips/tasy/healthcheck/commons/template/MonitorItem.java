/*
 * Holds one monitored key with its historic flag and a growing list of values, each stamped with
 * its read time. Callers read the values only through an unmodifiable view, and values are added
 * only from inside this package.
 */
package com.philips.tasy.healthcheck.commons.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One key of a tool; historic keys are collected over the wait time, the others once. Each value
 * carries the time it was read.
 */
public final class MonitorItem {

    private final String key;
    private final boolean historic;
    /**
     * Not final and may be null when the object is built without the constructor; getValues
     * replaces null with an empty list.
     */
    private List<Value> values;

    public MonitorItem(final String key, final boolean historic) {
        this.key = key;
        this.historic = historic;
        this.values = new ArrayList<>();
    }

    public String getKey() {
        return this.key;
    }

    public boolean isHistoric() {
        return this.historic;
    }

    public List<Value> getValues() {
        if (this.values == null) {
            this.values = new ArrayList<>();
        }
        // The view hides add and remove from callers, so the list changes only through addValue.
        return Collections.unmodifiableList(this.values);
    }

    void addValue(final String value, final long clock) {
        // Called only to replace a null list before adding to the field directly.
        getValues();
        this.values.add(new Value(value, clock));
    }

    @Override
    public String toString() {
        return "MonitorItem [key=" + this.key + ", historic=" + this.historic + ", values=" + getValues() + "]";
    }

    /**
     * A value read and its time in milliseconds.
     */
    public static final class Value {
        private final String value;
        private final long clock;

        public Value(final String value, final long clock) {
            this.value = value;
            this.clock = clock;
        }

        public String getValue() {
            return this.value;
        }

        public long getClock() {
            return this.clock;
        }

        @Override
        public String toString() {
            // For example a value of 17.0.1 read at 1234 prints as "17.0.1@1234".
            return this.value + "@" + this.clock;
        }
    }
}
