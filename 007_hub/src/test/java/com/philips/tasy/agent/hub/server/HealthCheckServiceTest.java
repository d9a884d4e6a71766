/*
 * Checks that one health pass against a port nobody listens on poisons the entry but keeps it
 * registered, that two more failing passes still keep it, and that the fourth failing pass marks
 * it dead and removes it from the registry.
 */
package com.philips.tasy.agent.hub.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.agent.commons.orchestrator.OrchestratorEntry;
import com.philips.tasy.agent.hub.registry.OrchestratorRegistry;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class HealthCheckServiceTest {

    @Test
    void poisonsAndFinallyRemovesAnEntryWhoseAgentIsGone() throws Exception {
        int port;
        // Binding port 0 takes a free ephemeral port, and closing the socket at once leaves that
        // port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        OrchestratorRegistry registry = new OrchestratorRegistry();
        OrchestratorEntry entry = new OrchestratorEntry(port, port + 1);
        registry.put("gone", entry);
        HealthCheckService service = new HealthCheckService(() -> registry);

        service.runOneIteration();
        assertTrue(entry.isPoisoned());
        assertSame(entry, registry.get("gone"));

        service.runOneIteration();
        service.runOneIteration();
        assertSame(entry, registry.get("gone"));

        service.runOneIteration();
        assertTrue(entry.isDead());
        assertFalse(registry.contains("gone"));
    }
}
