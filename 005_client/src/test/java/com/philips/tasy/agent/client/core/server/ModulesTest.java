/*
 * Each test first calls configure, which writes a config file with a free HTTP port, sslListenPort
 * 0 and a base folder in the temp directory, then loads it. deploy packs a one-page war holding
 * index.html and sends it through AgentCommand.deploy. get reads a path over plain HTTP on that
 * port and returns the body, or the status code as text when the status is not 200. The
 * running-container test and the offline-then-start test share these helpers and the port field.
 */
package com.philips.tasy.agent.client.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.agent.commons.Version;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deploy, has, list and undeploy through AgentCommand, on a running container and on the offline
 * one followed by a start.
 */
class ModulesTest {

    @TempDir
    Path dir;

    /**
     * This field is set by configure and read by get, so configure must run before any get.
     */
    private int port;

    @Test
    void commandsOnARunningContainer() throws Exception {
        TasyAgentConfiguration config = configure();
        OnlineApplicationContainer container = new OnlineApplicationContainer(config);
        // Startup is waited for, up to 60 seconds, so the deploy below reaches a running
        // container.
        container.startAsync().awaitRunning(60, TimeUnit.SECONDS);
        try {
            deploy("mod", "/ctx", "id-1", "hello");
            assertEquals("hello", get("/ctx/index.html"));
            // has finds a module by its name ("mod") and also by its id ("id-1").
            assertTrue(AgentCommand.has().moduleName("mod").get().invoke());
            assertTrue(AgentCommand.has().moduleName("id-1").get().invoke());
            assertFalse(AgentCommand.has().moduleName("other").get().invoke());
            List<Object> list = AgentCommand.list().invoke();
            assertEquals(1, list.size());
            // The module was deployed with context "/ctx", but the listed application reports
            // "ctx", without the slash.
            assertEquals("ctx", ((Application) list.get(0)).getContext());

            // Stopping by id undeploys the module. The following lines check each effect: the page
            // answers 404, has is false, the application list is empty and the war is gone from
            // base/modules.
            AgentCommand.stop().moduleName("id-1").get().invoke();
            assertEquals("404", get("/ctx/index.html"));
            assertFalse(AgentCommand.has().moduleName("mod").get().invoke());
            assertTrue(Applications.getApplications().isEmpty());
            assertFalse(Files.exists(Path.of(config.getBaseDir(), "modules", "ctx.war")));
        } finally {
            container.stopAsync().awaitTerminated(60, TimeUnit.SECONDS);
        }
    }

    @Test
    void offlineInstallsAreServedByTheNextStart() throws Exception {
        TasyAgentConfiguration config = configure();
        // The offline container is created without a server. The deploys below are recorded for a
        // later start instead of being served.
        new OfflineApplicationContainer();
        deploy("kept", "kept", "id-k", "kept module");
        // A null id is allowed; this module can then be reached only by its name.
        deploy("dropped", "dropped", null, "dropped module");
        assertEquals(2, AgentCommand.list().invoke().size());
        // a module installed without an id is found by its name
        AgentCommand.stop().moduleName("dropped").get().invoke();
        assertFalse(AgentCommand.has().moduleName("dropped").get().invoke());
        assertTrue(AgentCommand.has().moduleName("kept").get().invoke());

        // The online container started here must pick up what the offline one recorded: "kept" is
        // served and "dropped", which was stopped offline, answers 404.
        OnlineApplicationContainer container = new OnlineApplicationContainer(config);
        container.startAsync().awaitRunning(60, TimeUnit.SECONDS);
        try {
            assertEquals("kept module", get("/kept/index.html"));
            assertEquals("404", get("/dropped/index.html"));
        } finally {
            container.stopAsync().awaitTerminated(60, TimeUnit.SECONDS);
        }
    }

    @Test
    void aModuleWithoutVersionIsListedAndRemoved() throws Exception {
        configure();
        new OfflineApplicationContainer();
        // The deploy has an empty body and no version call. The module is still recorded, and it
        // is listed with a null version.
        AgentCommand.deploy().inputStream(new ByteArrayInputStream(new byte[0])).moduleName("plain")
                .context("plain").md5("md5").get().invoke();
        assertTrue(AgentCommand.has().moduleName("plain").get().invoke());
        assertNull(((Application) AgentCommand.list().invoke().get(0)).getVersion());
        AgentCommand.stop().moduleName("plain").get().invoke();
        assertTrue(Applications.getApplications().isEmpty());
    }

    private TasyAgentConfiguration configure() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed at once so the container
        // can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path file = dir.resolve("agent-config.json");
        // Backslashes in the base path are doubled so that a Windows path stays a valid JSON
        // string, e.g. C:\t becomes C:\\t in the file.
        Files.write(file, String.format("{\"listenPort\": %d, \"sslListenPort\": 0, \"baseDir\": \"%s\"}",
                port, dir.resolve("base").toString().replace("\\", "\\\\")).getBytes(StandardCharsets.UTF_8));
        return ConfigurationProvider.readConfigFile(file.toString());
    }

    private void deploy(String name, String context, String id, String content) throws Exception {
        Path war = dir.resolve(name + ".war");
        // The war is a zip with a single index.html entry whose text is the content argument,
        // which get later reads back.
        try (OutputStream out = Files.newOutputStream(war); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        try (InputStream in = Files.newInputStream(war)) {
            // The chained builder collects the stream, name, context, id, md5 and version 1.0.0.
            // get() builds the command and invoke runs it, while the war stream is still open.
            AgentCommand.deploy().inputStream(in).moduleName(name).context(context).moduleId(id)
                    .md5("md5").version(new Version(1, 0, 0)).get().invoke();
        }
    }

    private String get(String path) throws IOException {
        // NO_PROXY keeps any system proxy settings from routing this localhost request.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path)
                .openConnection(Proxy.NO_PROXY);
        connection.setReadTimeout(10000);
        // A non-200 answer is returned as its code, e.g. "404", so tests can compare it with a
        // page body in one assertEquals.
        if (connection.getResponseCode() != 200) {
            return String.valueOf(connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
