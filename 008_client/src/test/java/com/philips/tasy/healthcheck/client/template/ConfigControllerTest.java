/*
 * Checks that ConfigController refuses a config file owned by another user and gives no instance
 * at all; it looks for that file in java.io.tmpdir.
 */
package com.philips.tasy.healthcheck.client.template;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigControllerTest {

    @TempDir
    Path dir;

    @Test
    void configFileOfAnotherUserIsNotRead() throws Exception {
        final Path file = Files.writeString(dir.resolve("tasy-healthcheck.config"), "hosts=other.example\n");
        try {
            // Only a user allowed to change a file's owner can do this, often only root.
            Files.setOwner(file, dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
        } catch (final IOException e) {
            // A false assumption skips the test instead of failing it.
            assumeTrue(false, "Only a user allowed to give a file to another runs this: " + e);
        }
        final String tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", dir.toString());
        // Closing the singleton makes the next getInstance read the config again from the new
        // temporary directory.
        ConfigController.close();
        try {
            assertNull(ConfigController.getInstance());
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir);
            // Closed again so the next caller rebuilds the instance from the real temporary
            // directory.
            ConfigController.close();
        }
    }
}
