package com.philips.tasy.agent.client.core.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Helper methods for reading, writing and manipulating the mods.srv file. Each line of the file describes
 * one module. The first field is the context of the module. If the field starts with a forward slash, then
 * the forward slash will be removed. The second field is the module filename.
 * The third field is the md5 checksum of the mod file. The fourth field is the moduleId. The fifth field is the
 * module name. The sixth field is the Tasy version of the module. The
 * fields are split by | (pipe). The file is located in the configured base directory.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Applications {

    private static final String FILENAME = "mods.srv";

    private Applications() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a list of all the lines in the mods.srv file in the order in which they exist in the file, mapped to
     * {@link Application} instances.
     *
     * @return the applications
     */
    public static List<Application> getApplications() {

        try {

            // Reads as UTF-8. A single bad line makes fromLine() throw, and the whole read fails.
            return Files.readAllLines(getConfigPath())
                    .stream()
                    .map(Application::fromLine)
                    .collect(Collectors.toList());

        } catch (NoSuchFileException e) {
            // A missing file counts as no applications installed.
            return Collections.emptyList();
        } catch (IOException e) {
            throw new IllegalStateException(
                    String.format("Exception while reading from %s.", FILENAME), e);
        }

    }

    /**
     * Adds one application to end of the mods.srv file.
     *
     * @param application an app to add
     */
    public static void putApplication(Application application) {

        try {

            // CREATE together with APPEND creates the file on first use and never overwrites
            // existing lines; duplicates are not checked.
            Files.write(getConfigPath(),
                    Collections.singletonList(application.toLine()),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);

        } catch (IOException e) {
            throw new IllegalStateException(
                    String.format("Exception while writing to %s.", FILENAME), e);
        }

    }

    public static void deleteApplication(Application application) {

        try {

            // based on moduleId
            List<Application> applications = getApplications();
            // Removes every entry with the same moduleId, null included, and ignores the other
            // fields.
            applications.removeIf(app -> Objects.equals(app.getModuleId(), application.getModuleId()));

            List<String> data = applications.stream()
                    .map(Application::toLine)
                    .collect(Collectors.toList());

            // TRUNCATE_EXISTING replaces the whole file with the remaining lines, so this
            // read-modify-write is not atomic with other writers.
            Files.write(getConfigPath(), data, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        } catch (IOException e) {
            throw new IllegalStateException(
                    String.format("Exception while deleting from %s.", FILENAME), e);
        }

    }

    private static Path getConfigPath() {
        // Resolved on every call, so a change to the configured base directory takes effect on the
        // next read or write.
        return Paths.get(ConfigurationProvider.getConfig().getBaseDir(), FILENAME);
    }

}
