/*
 * Launches the agent's main class in a child JVM with a config file in a temp home, waits for its
 * HTTP health check, checks the HTTPS one, then stops it through the stop port and expects a clean
 * exit. The child uses this JVM's class path and writes both output streams into out.txt, which
 * failed assertions print as their message. Ports come from freePort, but when the discovery
 * endpoint returns an entry instead of null, its HTTPS and stop ports replace the chosen ones. The
 * finally block kills the child even after a failure.
 */
package com.philips.tasy.agent.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.philips.tasy.agent.client.core.server.SSLData;
import com.philips.tasy.agent.commons.http.ServerMonitor;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorEntry;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorIdentity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the agent as a program (start -L) in its own JVM, checks /health over http and https, and
 * stops it from this process through its stop port.
 */
class AgentStartStopTest {

    @TempDir
    Path home;

    @Test
    void startsAnswersHealthAndStops() throws Exception {
        // Three free ports, each found by binding and closing a socket on port 0.
        int http = freePort();
        int https = freePort();
        int stop = freePort();
        Path config = home.resolve("agent-config.json");
        // A JSON config with only the three ports, for example {"listenPort": 8081,
        // "sslListenPort": 8443, "stopPort": 8005}.
        Files.write(config, String.format("{\"listenPort\": %d, \"sslListenPort\": %d, \"stopPort\": %d}",
                http, https, stop).getBytes(StandardCharsets.UTF_8));
        File out = home.resolve("out.txt").toFile();

        // Same java binary and class path as the test JVM, so the child runs the classes under
        // test.
        ProcessBuilder pb = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                // an id of its own, so a hub left running elsewhere hands it no shared entry
                "-Duser.name=start-stop-test-" + System.nanoTime(),
                TasyAgentClient.class.getName(), "start", "-L", "-c", config.toString());
        // AGENT_HOME is passed in the child's environment, not as a system property, and the
        // child's working directory is the temp home.
        pb.environment().put("AGENT_HOME", home.toString());
        pb.directory(home.toFile());
        // Both streams are merged into one file, so messages keep their relative order.
        pb.redirectErrorStream(true);
        pb.redirectOutput(out);
        Process agent = pb.start();
        try {
            // waitForStatus keeps retrying while the connection fails; the agent's output becomes
            // the assertion message.
            assertEquals(200, waitForStatus(new URL("http://localhost:" + http + "/health/check")), output(out));
            // "null" with no hub; a hub that runs on this machine hands out the https and stop ports
            String discovery = body(new URL("http://localhost:" + http + "/health/discovery"));
            if (!"null".equals(discovery)) {
                OrchestratorEntry entry = new ObjectMapper().readValue(discovery, OrchestratorIdentity.class).getEntry();
                https = entry.getStartingPort();
                stop = entry.getStoppingPort();
            }
            // A single try with no retry, unlike the first health check.
            assertEquals(200, status(new URL("https://localhost:" + https + "/health/check")));

            // Asks the agent to stop through its stop port, from this process.
            ServerMonitor.stopServer(stop);

            // Waits up to 60 seconds; false means the agent did not exit in that time.
            assertTrue(agent.waitFor(60, TimeUnit.SECONDS), output(out));
            assertEquals(0, agent.exitValue());
            // A clean shutdown also prints "Exiting gracefully" into the captured output.
            assertTrue(output(out).contains("Exiting gracefully"), output(out));
        } finally {
            // Runs after a clean exit too, where it has no effect on the finished process.
            agent.destroyForcibly();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Retries every 250 ms while connecting throws IOException, for up to 60 seconds; any HTTP
     * status, even an error, ends the wait, and other exceptions pass straight through.
     */
    private static int waitForStatus(URL url) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                return status(url);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    private static HttpURLConnection open(URL url) throws Exception {
        // Proxy.NO_PROXY keeps any configured proxy out of these localhost requests.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(SSLData.trustingContext().getSocketFactory());
        }
        // A 2-second connect timeout lets waitForStatus loop quickly while the agent is still
        // starting.
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(10000);
        return connection;
    }

    private static int status(URL url) throws Exception {
        HttpURLConnection connection = open(url);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Trimmed so a trailing newline does not hide the "null" answer.
     */
    private static String body(URL url) throws Exception {
        try (InputStream in = open(url).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    private static String output(File out) throws IOException {
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }
}
