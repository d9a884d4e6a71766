/*
 * Maps a file extension to a FileType, ignoring case, and falls back to CONFIG when no other type
 * matches.
 */
package com.philips.tasy.agent.commons;

public enum FileType {
    JAR("jar"),
    DLL("dll"),
    WAR("war"),
    CONFIG("");

    private final String extension;

    FileType(String extension) {
        this.extension = extension;
    }

    public boolean apply(String extension) {
        return this.extension.isEmpty() || this.extension.equalsIgnoreCase(extension);
    }

    public static FileType from(String extension) {
        FileType result = CONFIG;
        // CONFIG's empty extension matches anything, so it must stay last; "JAR" stops at JAR,
        // while "txt" or null reach CONFIG.
        for (FileType f : values()) {
            if (f.apply(extension)) {
                result = f;
                break;
            }
        }
        return result;
    }
}
