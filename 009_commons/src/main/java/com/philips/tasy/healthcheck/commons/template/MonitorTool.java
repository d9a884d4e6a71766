package com.philips.tasy.healthcheck.commons.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * One tool of a template (see EnMonitorTool) with its items; Gson reads and writes the fields as
 * they are.
 */
public final class MonitorTool {

    private final int id;
    private final String name;
    /**
     * Not final, so getItems can replace a null left by Gson with an empty list.
     */
    private List<MonitorItem> items;

    public MonitorTool(final int id, final String name) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>();
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public List<MonitorItem> getItems() {
        // Gson builds this object without a constructor, so items is null when the JSON lacks it.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // Read-only view; items are added only through addItem.
        return Collections.unmodifiableList(this.items);
    }

    /**
     * The item of that key, or null when the tool has none.
     */
    public MonitorItem getItem(final String key) {
        for (final MonitorItem item : getItems()) {
            // The first match wins, and keys are compared exactly, case included.
            if (item.getKey().equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A new list on each call, in item order; changing it leaves the tool untouched.
     */
    public List<String> getKeys() {
        final List<String> keys = new ArrayList<>();
        for (final MonitorItem item : getItems()) {
            keys.add(item.getKey());
        }
        return keys;
    }

    /**
     * Adds a value to the item of that key; a new item is added only when the key is not there yet,
     * so adding under a known key leaves the list of items as it is.
     */
    public void addItem(final String key, final String value, final long clock) {
        MonitorItem item = getItem(key);
        if (item == null) {
            // Items made here are never historic.
            item = new MonitorItem(key, false);
            // getItem already ran getItems, so items is not null here.
            this.items.add(item);
        }
        item.addValue(value, clock);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MonitorTool)) {
            return false;
        }
        final MonitorTool other = (MonitorTool) obj;
        // Only id and name count, so tools with different items are equal.
        return this.id == other.id && Objects.equals(this.name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.name);
    }

    @Override
    public String toString() {
        // Prints the number of items, not their values.
        return "MonitorTool [id=" + this.id + ", name=" + this.name + ", items=" + getItems().size() + "]";
    }
}
