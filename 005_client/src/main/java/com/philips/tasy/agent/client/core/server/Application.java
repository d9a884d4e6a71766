package com.philips.tasy.agent.client.core.server;

import com.philips.tasy.agent.client.core.SysPropertiesNames;
import com.philips.tasy.agent.commons.Version;

import java.util.regex.Pattern;

/**
 * The DTO that represents a single line entry of the mods.srv file.
 */
public class Application {

    private static final String FIELD_DELIMITER = "|";
    private static final int FIELD_COUNT = 6;

    private String name;
    private String checksum;
    private String context;
    private String fileName;
    private String moduleId;
    private Version version;

    /**
     * Static factory method for parsing a string line into an {@link Application}.
     *
     * @param line a string to be parsed
     * @return the object
     */
    public static Application fromLine(String line) {

        // The delimiter is quoted because a bare "|" is regex alternation and would split between
        // every character. The limit of -1 keeps a trailing empty field, as toLine() writes for a
        // missing version.
        String[] split = line.split(Pattern.quote(FIELD_DELIMITER), -1);

        if (split.length != FIELD_COUNT) {
            throw new IllegalArgumentException(String.format(
                    "line must have %d parts divided by '%s'", FIELD_COUNT, FIELD_DELIMITER));
        }

        Application application = new Application();
        application.setContext(split[0]);
        application.setFileName(split[1]);
        application.setChecksum(split[2]);
        application.setModuleId(split[3]);
        application.setName(split[4]);
        application.setVersion(split[5].isEmpty() ? null : Version.fromString(split[5]));

        return application;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getContext() {
        // Returns the placeholder only for reading; the stored field and toLine() keep the real
        // value.
        return this.context == null || this.context.isEmpty() ? "<no-context>" : this.context;
    }

    public void setContext(String context) {
        // Strips one leading slash, as AgentCommandBuilder.context does; a null context throws
        // NullPointerException.
        if (context.startsWith(Character.toString(SysPropertiesNames.CONTEXT_SEPARATOR))) {
            this.context = context.substring(1);
        } else {
            this.context = context;
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getModuleId() {
        return this.moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * Converts a {@link Application} object back to a line, to be stored in the mods.srv file.
     *
     * @return the line of the object
     */
    public String toLine() {

        // A missing version is written as an empty last field, which fromLine() reads back as no
        // version.
        String versionString = "";
        if (version != null) {
            versionString = version.toStringValue();
        }

        // The field order must match what fromLine() expects.
        return String.join(FIELD_DELIMITER,
                context, fileName, checksum, moduleId, name, versionString);

    }

}
