/*
 * Exercises ConfigurationProvider against a temporary config file. The first test starts with no
 * file, gets defaults, then stores and re-reads a configuration that includes a proxy with a
 * password. The second test starts from a file holding listenPort and baseDir, stores a new object
 * that sets only the repository URL, and checks that the stored file still has the earlier values.
 * readConfigFile also makes the loaded object the one getConfig returns, so each read replaces the
 * current configuration.
 */
package com.philips.tasy.agent.client.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.philips.tasy.agent.client.core.configuration.ProxyConfiguration;
import com.philips.tasy.agent.client.core.configuration.ProxyConfigurationType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationProviderTest {

    @TempDir
    Path dir;

    @Test
    void missingFileGivesDefaultsAndStoreReadRoundTripsAnEncryptedProxyPassword() throws Exception {
        Path file = dir.resolve("agent-config.json");
        // The file does not exist yet, so the read falls back to defaults instead of failing.
        TasyAgentConfiguration config = ConfigurationProvider.readConfigFile(file.toString());
        assertEquals(TasyAgentConfiguration.DEFAULT_LISTEN_PORT, config.getListenPort());
        // readConfigFile keeps the object it returns as the current configuration, and getConfig
        // hands out that same instance.
        assertSame(config, ConfigurationProvider.getConfig());

        config.setRepositoryUrl("http://localhost:1/");
        config.setAutoUpdate(true);
        config.setLogConfiguration(Collections.singleton(new LogEntryConfig().setName("a.b").setLevel("ERROR")));
        // The proxy is given as separate type, host, port, user and password values; this password
        // is the value that must not show up in the stored file.
        config.setProxy(ProxyConfiguration.from(ProxyConfigurationType.CUSTOM_PROXY, "proxy.local", "3128", "bob", "s3cret"));
        ConfigurationProvider.storeConfiguration(config);

        String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Storing writes the password in encrypted form, so its plain text appears nowhere in the
        // JSON.
        assertFalse(json.contains("s3cret"), json);
        // the object kept in memory still holds the plain password
        assertEquals("s3cret", config.getProxy().pass());

        // Reading decrypts the password again, and every other stored field comes back equal,
        // including the log entry set.
        TasyAgentConfiguration read = ConfigurationProvider.readConfigFile(file.toString());
        assertEquals("s3cret", read.getProxy().pass());
        assertEquals(ProxyConfigurationType.CUSTOM_PROXY, read.getProxy().type());
        assertEquals("proxy.local", read.getProxy().host());
        assertEquals("http://localhost:1/", read.getRepositoryUrl());
        assertEquals(true, read.isAutoUpdate());
        assertEquals(config.getLogConfiguration(), read.getLogConfiguration());
        assertEquals(TasyAgentConfiguration.DEFAULT_LISTEN_PORT, read.getListenPort());
    }

    @Test
    void storingANewConfigurationKeepsTheSettingsItLeavesUnset() throws Exception {
        Path file = dir.resolve("agent-config.json");
        // The starting file sets only listenPort and baseDir; repositoryUrl is absent.
        Files.write(file, "{\"listenPort\": 12345, \"baseDir\": \"/some/base\"}".getBytes(StandardCharsets.UTF_8));
        ConfigurationProvider.readConfigFile(file.toString());

        // as the config window's OK does
        TasyAgentConfiguration fromWindow = new TasyAgentConfiguration();
        fromWindow.setRepositoryUrl("http://localhost:2/");
        // fromWindow has a default listen port and no baseDir. Storing it must merge with what is
        // already on disk rather than overwrite those values.
        ConfigurationProvider.storeConfiguration(fromWindow);

        TasyAgentConfiguration read = ConfigurationProvider.readConfigFile(file.toString());
        // 12345 and /some/base survive from the first file, while the repository URL comes from
        // the new object.
        assertEquals(12345, read.getListenPort());
        assertEquals("/some/base", read.getBaseDir());
        assertEquals("http://localhost:2/", read.getRepositoryUrl());
    }
}
