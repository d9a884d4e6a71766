/*
 * Each test gets a fresh temp home, an HTTP server holding two versions of a hello war, and a
 * running agent container, all torn down after the test. The first test installs hello 1.0.0 by
 * name and version through RequireService, then has UpdateService move it to the newest version in
 * the repository, and checks both the served page and the installed application list. The second
 * test points RequireService at a server that only redirects to https and expects an IOException
 * with nothing installed. setUp stores the configuration in ConfigurationProvider before the
 * container starts, and the first test reads it back from there.
 */
package com.philips.tasy.agent.client.adminservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.philips.tasy.agent.client.core.server.Application;
import com.philips.tasy.agent.client.core.server.Applications;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;
import com.philips.tasy.agent.client.core.server.OnlineApplicationContainer;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;
import com.philips.tasy.agent.commons.Version;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.repository.RepositoryServer;

/**
 * RequireService and UpdateService against the module repository stand-in, installing into a
 * running agent container.
 */
class RepositoryInstallUpdateTest {

    /**
     * Non-static, so JUnit hands each test its own directory.
     */
    @TempDir
    Path home;

    private RepositoryServer repository;
    private OnlineApplicationContainer container;
    private int port;

    @BeforeEach
    void setUp() throws Exception {
        // Set again for every test, since each test has its own home directory.
        System.setProperty("AGENT_HOME", home.toString());
        System.setProperty("agent.base", home.toString());

        Path repo = Files.createDirectories(home.resolve("repo"));
        // The two wars differ only in the text of index.html, which is how the tests tell which
        // version is being served.
        writeWar(repo.resolve("hello-1.0.0.war"), "hello 1.0.0");
        writeWar(repo.resolve("hello-1.1.0.war"), "hello 1.1.0");
        // Both entries share name hello and context hello but have ids hello-1 and hello-2, so an
        // update replaces one with the other at the same context.
        Files.writeString(repo.resolve("repository.json"), "{\"modules\": ["
                + "{\"id\": \"hello-1\", \"name\": \"hello\", \"version\": \"1.0.0\", \"context\": \"hello\", \"file\": \"hello-1.0.0.war\"},"
                + "{\"id\": \"hello-2\", \"name\": \"hello\", \"version\": \"1.1.0\", \"context\": \"hello\", \"file\": \"hello-1.1.0.war\"}]}");
        // Port 0 picks a free port; the actual port is read later from getUri.
        repository = RepositoryServer.start(0, repo, "/repository");

        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Made current without reading a file, so no hub is asked for ports.
        TasyAgentConfiguration configuration = new ObjectMapper().readValue("{\"listenPort\": " + port
                + ", \"sslListenPort\": 0, \"baseDir\": " + new ObjectMapper().writeValueAsString(home.toString())
                + ", \"repositoryUrl\": \"http://localhost:" + repository.getUri().getPort() + "\""
                + ", \"repositoryContextPath\": \"/repository\"}", TasyAgentConfiguration.class);
        ConfigurationProvider.storeConfiguration(configuration);
        container = new OnlineApplicationContainer(configuration);
        container.startAsync().awaitRunning();
    }

    @AfterEach
    void tearDown() {
        container.stopAsync().awaitTerminated();
        repository.stop();
    }

    @Test
    void installsByNameThenUpdatesToLatest() throws Exception {
        TasyAgentConfiguration configuration = ConfigurationProvider.getConfig();
        // Installs by module name plus version, so the 1.0.0 entry hello-1 is picked rather than
        // 1.1.0.
        new RequireService(configuration).installPackage("hello", "1.0.0");
        assertEquals("hello 1.0.0", get("/hello/index.html"));

        UpdateService updateService = new UpdateService(configuration);
        // startUp is called directly rather than starting the service, so updateToLatest runs in
        // the test's own thread and is done before the assertions below.
        updateService.startUp();
        updateService.updateToLatest();

        assertEquals("hello 1.1.0", get("/hello/index.html"));
        List<Application> installed = Applications.getApplications();
        // Exactly one application remains, which shows the update replaced hello-1 instead of
        // installing hello-2 beside it.
        assertEquals(1, installed.size());
        assertEquals("hello-2", installed.get(0).getModuleId());
        assertEquals(new Version(1, 1, 0), installed.get(0).getVersion());
    }

    @Test
    void installFailsWhenTheRepositoryDoesNotAnswerWithTheWar() throws Exception {
        // a repository moved to https answers with a redirect, which is not followed across protocols
        HttpServer moved = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        moved.createContext("/", exchange -> {
            // Every request gets a 301 with an https Location and no body, which is what the -1
            // length means.
            exchange.getResponseHeaders().add("Location", "https://localhost/repository/");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        moved.start();
        try {
            // A configuration for this test alone that holds just the redirecting repository; it
            // is not stored in ConfigurationProvider.
            TasyAgentConfiguration configuration = new ObjectMapper().readValue("{\"repositoryUrl\": \"http://localhost:"
                    + moved.getAddress().getPort() + "\", \"repositoryContextPath\": \"/repository\"}", TasyAgentConfiguration.class);
            // Installs by id alone; HttpURLConnection does not follow a redirect from http to
            // https, so the 301 answer carries no war and the install ends in IOException.
            assertThrows(IOException.class, () -> new RequireService(configuration).installPackage("hello-1"));
            // Checks the shared Applications registry, so a half-finished install would show up
            // here.
            assertTrue(Applications.getApplications().isEmpty());
        } finally {
            // Stopped with no delay in finally, so the server shuts down even when an assertion
            // fails.
            moved.stop(0);
        }
    }

    /**
     * getInputStream throws IOException for an error status, so a missing page fails the test
     * instead of returning a code.
     */
    private String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes a minimal war, a zip holding only index.html with the given text; closing the zip
     * stream at the end of the try finishes the archive.
     */
    private static void writeWar(Path file, String content) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
