package com.philips.tasy.agent.hub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorConfig;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorHealth;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorIdentity;
import com.philips.tasy.agent.hub.registry.OrchestratorRegistry;

import java.io.IOException;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds the registry from the agents that already run, e.g. when the hub restarts while agents keep running.
 */
public final class OrchestratorDiscovery {

    private static final Logger log = LoggerFactory.getLogger(OrchestratorDiscovery.class);

    private OrchestratorDiscovery() {
    }

    /**
     * Asks the starting ports in the order the registry hands them out (pairs from the lower bound up) until one
     * gets no answer; each identity that answers is put back.
     */
    public static OrchestratorRegistry getRegistry() throws URISyntaxException {

        OrchestratorRegistry registry = new OrchestratorRegistry();
        ObjectMapper mapper = new ObjectMapper();
        // The port steps by 2 because each agent holds a starting and a stopping port. The first
        // port without an answer ends the search, so agents above such a gap are not found.
        for (int port = OrchestratorConfig.LOWER_BOUND_PORT; ; port += 2) {
            OrchestratorIdentity identity;
            try {
                identity = mapper.readValue(AgentRequest.get(OrchestratorHealth.getDiscoveryURI(port)), OrchestratorIdentity.class);
            } catch (IOException e) {
                log.debug("No agent found on port {}: {}", port, e.getMessage());
                break;
            }
            // An answer without an id or entry is skipped, but the search still moves on to the
            // next port.
            if (identity != null && identity.hasId() && identity.hasEntry()) {
                log.info("Agent found on port {}: {}", port, identity);
                registry.put(identity.getId(), identity.getEntry());
            }
        }
        return registry;
    }
}
