/*
 * Points AGENT_HOME at a temporary folder, writes a configuration file there with four logger
 * entries, and loads it through ConfigurationProvider. It then applies the log configuration
 * twice, logging once in between. The test checks the resulting logger levels and that the second
 * apply rolled the first run's log file aside.
 */
package com.philips.tasy.agent.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.philips.tasy.agent.client.core.server.ConfigurationProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class LogConfiguratorTest {

    @TempDir
    Path home;

    @AfterEach
    void clear() {
        // AGENT_HOME is a JVM-wide system property, so it is cleared after each test; otherwise
        // later tests would still resolve their home to this deleted temp folder.
        System.clearProperty("AGENT_HOME");
    }

    @Test
    void appliesConfiguredLevelsAndRollsTheEarlierLog() throws Exception {
        System.setProperty("AGENT_HOME", home.toString());
        // The four entries cover a plain level (ROOT), a library logger, an unknown level name and
        // an attempt to turn com.philips.tasy off.
        Files.write(home.resolve(ConfigurationProvider.DEFAULT_FILE_NAME), ("{\"logConfiguration\": ["
                + "{\"name\": \"ROOT\", \"level\": \"ERROR\"},"
                + "{\"name\": \"org.eclipse.jetty\", \"level\": \"DEBUG\"},"
                + "{\"name\": \"some.logger\", \"level\": \"NOT_A_LEVEL\"},"
                + "{\"name\": \"com.philips.tasy\", \"level\": \"OFF\"}]}").getBytes(StandardCharsets.UTF_8));
        // The file is written under the name the provider uses by default in AGENT_HOME, so the
        // provider is expected to find it there when it is given null.
        ConfigurationProvider.readConfigFile(null);

        LogConfigurator.applyLogLevelConfiguration();
        LoggerFactory.getLogger("some.logger").error("first run");
        // The second apply is what produces agent.1.log: the log written by the first run, which
        // holds "first run", moves to index 1 and a fresh agent.log is started.
        LogConfigurator.applyLogLevelConfiguration();

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        assertEquals(Level.ERROR, context.getLogger("ROOT").getLevel());
        assertEquals(Level.DEBUG, context.getLogger("org.eclipse.jetty").getLevel());
        // an unknown level falls back to WARN
        assertEquals(Level.WARN, context.getLogger("some.logger").getLevel());
        // com.philips always logs everything, whatever the file says
        assertEquals(Level.ALL, context.getLogger("com.philips.tasy").getEffectiveLevel());

        Path logs = home.resolve("logs");
        assertTrue(Files.isRegularFile(logs.resolve("agent.log")));
        // The text is passed as the assertion message, so a failure prints what the rolled file
        // actually holds.
        String rolled = new String(Files.readAllBytes(logs.resolve("agent.1.log")), StandardCharsets.UTF_8);
        assertTrue(rolled.contains("first run"), rolled);
    }
}
