/*
 * Starts one agent container for the whole class, deploys the admin war into it, and then drives
 * the admin REST endpoints over plain HTTP. The container installs modules from an HTTP repository
 * built in a temp directory. The per-class lifecycle lets the non-static @BeforeAll and @AfterAll
 * share the repository, container and port fields with every test. startAgentWithAdminModule must
 * finish before any request is made. Each test talks to the agent only through call, which turns
 * any non-2xx answer into its status code text, so assertions can compare against "404".
 */
package com.philips.tasy.agent.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.philips.tasy.agent.client.core.server.AgentCommand;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;
import com.philips.tasy.agent.client.core.server.OnlineApplicationContainer;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;
import com.philips.tasy.agent.commons.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import stubs.repository.RepositoryServer;

/**
 * The admin war hosted by a running agent container, installing from the repository stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AdminModuleIT {

    /**
     * Static, so JUnit creates it once for the class; this one directory holds the repository
     * files and is also the agent's home and base dir.
     */
    @TempDir
    static Path home;

    private RepositoryServer repository;
    private OnlineApplicationContainer container;
    private int port;

    @BeforeAll
    void startAgentWithAdminModule() throws Exception {
        // Both properties point at the temp home before anything on the agent side is created.
        System.setProperty("AGENT_HOME", home.toString());
        System.setProperty("agent.base", home.toString());

        // Builds a one-module repository: a war whose only entry, index.html, reads "hello 1.0.0",
        // and a repository.json that lists it as id hello-1, name hello, context hello.
        Path repo = Files.createDirectories(home.resolve("repo"));
        try (OutputStream out = Files.newOutputStream(repo.resolve("hello-1.0.0.war"));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("hello 1.0.0".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Files.writeString(repo.resolve("repository.json"), "{\"modules\": [{\"id\": \"hello-1\", \"name\": \"hello\","
                + " \"version\": \"1.0.0\", \"context\": \"hello\", \"file\": \"hello-1.0.0.war\"}]}");
        // Port 0 lets the server pick a free port; the real port is read back from getUri when the
        // configuration is built.
        repository = RepositoryServer.start(0, repo, "/repository");

        // Binds and at once closes a socket on port 0, only to learn a free port number for the
        // container.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Made current without reading a file, so no hub is asked for ports.
        TasyAgentConfiguration configuration = new ObjectMapper().readValue("{\"listenPort\": " + port
                + ", \"sslListenPort\": 0, \"baseDir\": " + new ObjectMapper().writeValueAsString(home.toString())
                + ", \"repositoryUrl\": \"http://localhost:" + repository.getUri().getPort() + "\""
                + ", \"repositoryContextPath\": \"/repository\"}", TasyAgentConfiguration.class);
        // Stored before the container is created, so code that asks ConfigurationProvider for the
        // current configuration sees these ports and repository settings.
        ConfigurationProvider.storeConfiguration(configuration);
        container = new OnlineApplicationContainer(configuration);
        // Blocks until the container is running, so the deploy below has a server to install into.
        container.startAsync().awaitRunning();

        // The admin.war system property must be set, because Paths.get fails with a
        // NullPointerException on null.
        Path war = Paths.get(System.getProperty("admin.war"));
        try (InputStream in = Files.newInputStream(war)) {
            // Deploys under context agent-admin with version 0.0.0; the try keeps the war stream
            // open until invoke returns.
            AgentCommand.deploy().context("agent-admin").moduleName("agent-admin").md5("")
                    .version(new Version(0, 0, 0)).inputStream(in).get().invoke();
        }
    }

    @AfterAll
    void stop() {
        // Waits for the container to terminate fully before the repository server is stopped.
        container.stopAsync().awaitTerminated();
        repository.stop();
    }

    @Test
    void pingAnswersPong() throws IOException {
        assertEquals("pong", call("GET", "/agent-admin/ping"));
    }

    @Test
    void installsListsAndUninstallsFromTheRepository() throws IOException {
        // Walks one module through its life: absent, installed by id, served under its own
        // context, listed, uninstalled and gone; a second uninstall answers false rather than an
        // error.
        assertEquals("false", call("GET", "/agent-admin/pm/has?package=hello-1"));
        // An empty body with a 2xx status counts as success, because a failed install would come
        // back as its status code text.
        assertEquals("", call("POST", "/agent-admin/pm/install/id:hello-1"));
        assertEquals("hello 1.0.0", call("GET", "/hello/index.html"));
        assertEquals("true", call("GET", "/agent-admin/pm/has?package=hello-1"));
        assertTrue(call("GET", "/agent-admin/pm/list").contains("\"moduleId\":\"hello-1\""));

        assertEquals("true", call("POST", "/agent-admin/pm/uninstall?package=hello-1"));
        // After uninstall the hello context no longer exists, so call returns the status 404 as
        // text.
        assertEquals("404", call("GET", "/hello/index.html"));
        assertEquals("false", call("POST", "/agent-admin/pm/uninstall?package=hello-1"));

        // The repository has no hello at version 9.9.9, so an install by name and version answers
        // 404.
        assertEquals("404", call("POST", "/agent-admin/pm/install/hello?v=9.9.9"));
    }

    /**
     * The body of a 2xx answer, else the status code.
     */
    private String call(String method, String path) throws IOException {
        // No request body is sent, even for POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setRequestMethod(method);
        int status = connection.getResponseCode();
        // status / 100 keeps the hundreds digit: 204 gives 2 and the body is returned, while 404
        // gives 4 and "404" is returned.
        if (status / 100 != 2) {
            return String.valueOf(status);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
