package com.philips.tasy.agent.client.core.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.philips.tasy.agent.client.core.configuration.ProxyConfiguration;
import com.philips.tasy.agent.commons.HomeDirLocator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and stores the agent's configuration file (JSON) and holds the current configuration.
 * The proxy password is kept encrypted in the file and plain in memory.
 */
public final class ConfigurationProvider {

    /**
     * Name of the configuration file in the agent home, used when no file is given.
     */
    public static final String DEFAULT_FILE_NAME = "agent-config.json";

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationProvider.class);

    /**
     * Output is indented so the stored file stays readable when edited by hand.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * The current configuration and the file it came from change together, and only under the
     * class lock.
     */
    private static TasyAgentConfiguration current;
    private static File currentFile;

    private ConfigurationProvider() {
    }

    /**
     * Reads the given file, or the default file in the agent home when null; a missing file gives
     * the defaults. The result becomes the current configuration, after the hub was asked for
     * this agent's ports.
     */
    public static TasyAgentConfiguration readConfigFile(String configFile) throws IOException {
        File file = configFile == null ? defaultFile() : new File(configFile);
        TasyAgentConfiguration config;
        if (file.isFile()) {
            LOGGER.debug("Reading configuration from {}", file.getAbsolutePath());
            // Malformed JSON throws here, so a broken file fails the read instead of falling back
            // to the defaults.
            config = MAPPER.readValue(file, TasyAgentConfiguration.class);
            if (config.getFileProxy() != null) {
                // Only the file's own proxy is decrypted; the administrator's fallback proxy is
                // never touched.
                config.getFileProxy().decrypt();
            }
        } else {
            LOGGER.info("No configuration file at {}, using the defaults", file.getAbsolutePath());
            config = new TasyAgentConfiguration();
        }
        // This can block for the hub's connect and read timeouts before the configuration becomes
        // current.
        OrchestratorService.requestIdentity(config);
        // The lock is reentrant, so this block also works when getConfig calls in while holding
        // it.
        synchronized (ConfigurationProvider.class) {
            current = config;
            currentFile = file;
        }
        return config;
    }

    /**
     * The current configuration, read from the default file on first use.
     */
    public static TasyAgentConfiguration getConfig() {
        synchronized (ConfigurationProvider.class) {
            // On first use the default file is read, and an IOException is rethrown unchecked.
            if (current == null) {
                try {
                    readConfigFile(null);
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read the configuration", e);
                }
            }
            return current;
        }
    }

    /**
     * Writes the configuration to the file it was read from (the default file when none was
     * read) and makes it current. The config window hands over a new configuration with only the
     * settings it shows, so the ports, folders, idle restart time and hub identity it leaves unset
     * are kept from the current one.
     */
    public static void storeConfiguration(TasyAgentConfiguration configuration) {
        synchronized (ConfigurationProvider.class) {
            // Passing back the current object itself skips the merge.
            if (current != null && current != configuration) {
                configuration.keepServerSettings(current);
            }
            File file = currentFile == null ? defaultFile() : currentFile;
            ProxyConfiguration proxy = configuration.getFileProxy();
            if (proxy != null) {
                // The file gets the encrypted password. The finally block decrypts again, so
                // memory holds plain text even when the write fails.
                proxy.encrypt();
            }
            try {
                File parent = file.getAbsoluteFile().getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Could not create folder " + parent);
                }
                MAPPER.writeValue(file, configuration);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not store the configuration in " + file, e);
            } finally {
                if (proxy != null) {
                    proxy.decrypt();
                }
            }
            // This is only reached after a successful write, so a failed store keeps the old
            // current configuration and file.
            current = configuration;
            currentFile = file;
        }
    }

    private static File defaultFile() {
        return new File(HomeDirLocator.getHomeDir().getFile(), DEFAULT_FILE_NAME);
    }
}
