package com.philips.tasy.agent.client.core.server;

import java.util.Objects;

/**
 * One logger level of the configuration file: the logger name and the level name that
 * LogConfigurator applies to it. Two entries are equal when both name and level are.
 */
public class LogEntryConfig {

    private String name;
    private String level;

    public String getName() {
        return name;
    }

    public LogEntryConfig setName(String name) {
        this.name = name;
        return this;
    }

    public String getLevel() {
        return level;
    }

    public LogEntryConfig setLevel(String level) {
        this.level = level;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LogEntryConfig)) {
            return false;
        }
        LogEntryConfig that = (LogEntryConfig) o;
        // Both fields count, so a set can hold the same logger twice with different levels. Null
        // fields are equal to null.
        return Objects.equals(name, that.name) && Objects.equals(level, that.level);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, level);
    }

    @Override
    public String toString() {
        // Gives "ROOT=INFO" for the default entry.
        return name + "=" + level;
    }
}
