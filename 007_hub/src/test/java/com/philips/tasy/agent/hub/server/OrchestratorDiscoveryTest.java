/*
 * Starts a real HTTPS Jetty server on the lowest orchestrator port, carrying the agent's health
 * check and discovery servlets. It then checks that hub discovery finds that server and that one
 * health pass clears a poison mark on the found entry. The server is stopped in finally, so a
 * failed assertion does not leave the port bound.
 */
package com.philips.tasy.agent.hub.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.philips.tasy.agent.client.core.server.SSLData;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;
import com.philips.tasy.agent.client.core.servlets.HealthCheckServlet;
import com.philips.tasy.agent.client.core.servlets.HealthDiscoveryServlet;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorConfig;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorEntry;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorIdentity;
import com.philips.tasy.agent.hub.registry.OrchestratorRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

class OrchestratorDiscoveryTest {

    @Test
    void findsARunningAgentAndSeesItHealthy() throws Exception {
        // discovery asks the fixed ports agents get from the hub, starting at the lower bound
        int port = OrchestratorConfig.LOWER_BOUND_PORT;
        // assumeTrue aborts the test instead of failing it when another process already holds the
        // port.
        assumeTrue(isFree(port), "port " + port + " is in use");
        OrchestratorIdentity identity = new OrchestratorIdentity("Alice", new OrchestratorEntry(port, port + 1));
        // The stub answers only the identity questions; every other method keeps its default.
        TasyAgentConfiguration configuration = new TasyAgentConfiguration() {
            @Override
            public boolean hasIdentity() {
                return true;
            }

            @Override
            public OrchestratorIdentity getIdentity() {
                return identity;
            }
        };

        // the agent's health servlets behind the shipped certificate, as the agent's WebServer serves them
        Server agent = new Server();
        ServerConnector https = new ServerConnector(agent, SSLData.contextFactoryForKeystore());
        https.setHost("localhost");
        https.setPort(port);
        agent.addConnector(https);
        ServletContextHandler health = new ServletContextHandler();
        health.setContextPath("/health");
        health.addServlet(new ServletHolder(new HealthCheckServlet()), "/check");
        health.addServlet(new ServletHolder(new HealthDiscoveryServlet(() -> configuration)), "/discovery");
        agent.setHandler(health);
        agent.start();
        try {
            // Expects exactly one entry, so any other agent listening on the scanned ports makes
            // this fail. The entry is looked up by the lower-case form of the identity name.
            OrchestratorRegistry registry = OrchestratorDiscovery.getRegistry();
            assertEquals(1, registry.getAll().size());
            OrchestratorEntry found = registry.get("alice");
            assertEquals(port, found.getStartingPort());
            assertEquals(port + 1, found.getStoppingPort());

            // The entry is poisoned by hand, so one pass against the live agent must clear the
            // mark.
            found.poison();
            new HealthCheckService(() -> registry).runOneIteration();
            assertFalse(found.isPoisoned());
        } finally {
            agent.stop();
        }
    }

    private static boolean isFree(int port) {
        // Binding localhost with a backlog of 1 succeeds only if the port is free, and
        // try-with-resources closes it again at once.
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("localhost"))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
