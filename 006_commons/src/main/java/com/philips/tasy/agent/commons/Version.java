/*
 * Holds three integer parts and converts them to and from the text "major.minor.patch"; the
 * Jackson annotations make JSON use that same string. Ordering compares the parts numerically, and
 * equality and hashing use the same three fields.
 */
package com.philips.tasy.agent.commons;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * A module or client version, written as "major.minor.patch" in mods.srv lines, HTTP headers, the
 * manifest and JSON alike.
 */
public final class Version implements Comparable<Version> {

    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Reads the text written by toStringValue; throws NumberFormatException or
     * IllegalArgumentException for any other text.
     */
    @JsonCreator
    public static Version fromString(String value) {
        // The text is trimmed, then split on a literal dot: " 1.2.3 " gives [1, 2, 3]. "1.2" has
        // two parts and throws IllegalArgumentException, and "1.x.3" throws NumberFormatException
        // from parseInt.
        String[] parts = value.trim().split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a version: " + value);
        }
        return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /**
     * Jackson writes a Version as this plain string and reads it back through fromString, so JSON
     * holds "1.0.0" and not an object.
     */
    @JsonValue
    public String toStringValue() {
        return major + "." + minor + "." + patch;
    }

    @Override
    public int compareTo(Version other) {
        // The comparison is numeric, part by part: 1.10.0 is greater than 1.9.5 because minor 10 >
        // 9, though the strings would sort the other way.
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        return result == 0 ? Integer.compare(patch, other.patch) : result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Version)) {
            return false;
        }
        Version version = (Version) o;
        return major == version.major && minor == version.minor && patch == version.patch;
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so equal versions land in the same hash
        // bucket.
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        return toStringValue();
    }
}
