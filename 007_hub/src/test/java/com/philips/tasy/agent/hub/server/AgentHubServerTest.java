/*
 * Starts one AgentHubServer on a free port, with a fixed empty registry, and calls it over https
 * with a client that trusts the shipped certificate. The tests check the registry's port hand-out
 * through PUT, GET and DELETE on /hub/agents, concurrent getOrCreate calls made directly on a
 * separate registry, and the CORS answer to a preflight OPTIONS request.
 */
package com.philips.tasy.agent.hub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.agent.client.core.server.SSLData;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorEntry;
import com.philips.tasy.agent.hub.registry.OrchestratorRegistry;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentHubServerTest {

    private static AgentHubServer server;

    private static int port;

    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        OrchestratorRegistry registry = new OrchestratorRegistry();
        // The provider always returns this one registry, so the entries created by earlier
        // requests stay visible to later ones.
        server = new AgentHubServer(() -> registry, port);
        server.startAsync().awaitRunning();
        // The client trusts the certificate the server uses, so https to localhost succeeds
        // without a CA-signed certificate.
        client = HttpClient.newBuilder().sslContext(SSLData.trustingContext()).build();
    }

    @AfterAll
    static void stop() {
        server.stopAsync().awaitTerminated();
    }

    @Test
    void handsOutFindsAndRemovesEntries() throws Exception {
        // Ports go out in pairs from 13000, stepping by 2. Alice gets 13000/13001 and Bob
        // 13002/13003, and ALICE gets Alice's pair again because ids match regardless of case.
        assertEquals("{\"startingPort\":13000,\"stoppingPort\":13001}", call("PUT", "?id=Alice"));
        assertEquals("{\"startingPort\":13002,\"stoppingPort\":13003}", call("PUT", "?id=Bob"));
        assertEquals("{\"startingPort\":13000,\"stoppingPort\":13001}", call("PUT", "?id=ALICE"));
        assertEquals("{\"startingPort\":13000,\"stoppingPort\":13001}", call("GET", "?id=alice"));
        // A PUT with no id still answers 200, but with an empty body.
        assertEquals("", call("PUT", ""));
        // DELETE returns the removed entry. The listing then holds only "bob", which shows ids are
        // stored in lower case.
        assertEquals("{\"startingPort\":13000,\"stoppingPort\":13001}", call("DELETE", "?id=alice"));
        assertEquals("{\"bob\":{\"startingPort\":13002,\"stoppingPort\":13003}}", call("GET", ""));
    }

    @Test
    void concurrentPutsHandOutDistinctPortsAndOneEntryPerId() throws Exception {
        OrchestratorRegistry registry = new OrchestratorRegistry();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<OrchestratorEntry>> puts = new ArrayList<>();
        // 400 calls over 200 ids, each id asked for twice (i / 2), run on 4 threads so that calls
        // for the same id can race.
        for (int i = 0; i < 400; i++) {
            String id = "agent" + i / 2;
            puts.add(pool.submit(() -> registry.getOrCreate(id)));
        }
        Set<Integer> ports = new HashSet<>();
        for (int i = 0; i < puts.size(); i += 2) {
            OrchestratorEntry entry = puts.get(i).get();
            // Both calls for an id must return the very same entry, and it must be the one the
            // registry holds.
            assertTrue(entry == puts.get(i + 1).get() && entry == registry.get("agent" + i / 2));
            ports.add(entry.getStartingPort());
            ports.add(entry.getStoppingPort());
        }
        pool.shutdown();
        // 200 entries with two ports each give 400 distinct ports only if no pair was handed out
        // twice.
        assertEquals(400, ports.size());
    }

    @Test
    void answersPreflightWithCorsHeaders() throws Exception {
        // An OPTIONS request carrying Origin and Access-Control-Request-Method is a CORS
        // preflight. The answer echoes the origin and allows PUT.
        HttpResponse<String> response = client.send(request("/hub/agents?id=x")
            .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
            .header("Origin", "https://example.org")
            .header("Access-Control-Request-Method", "PUT")
            .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals("https://example.org", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertTrue(response.headers().firstValue("Access-Control-Allow-Methods").orElse("").contains("PUT"));
    }

    private static String call(String method, String query) throws Exception {
        HttpResponse<String> response = client.send(request("/hub/agents" + query)
            .method(method, HttpRequest.BodyPublishers.noBody())
            .build(), HttpResponse.BodyHandlers.ofString());
        // Every call must answer 200, including the PUT without an id whose body is empty.
        assertEquals(200, response.statusCode());
        return response.body();
    }

    private static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("https://localhost:" + port + path));
    }
}
