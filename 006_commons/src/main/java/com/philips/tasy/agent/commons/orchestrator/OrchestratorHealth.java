/*
 * Builds localhost health-check and discovery URIs under the /health context. The check URI takes
 * its port from an OrchestratorEntry's startingPort, while the discovery URI takes any port the
 * caller passes. It also holds the check-cycle threshold that OrchestratorEntry uses to decide
 * when an entry is dead. Build failures are logged and rethrown.
 */
package com.philips.tasy.agent.commons.orchestrator;

import com.philips.tasy.agent.commons.http.SimpleUniformResource;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OrchestratorHealth {

    public static final String SCHEME = "https";
    public static final String HOST = "localhost";
    public static final String CONTEXT = "/health";
    public static final String CHECK_PATH = "/check";
    public static final int CHECK_CYCLE_DELAY = 40;
    /**
     * Poison count above which OrchestratorEntry.isDead returns true, so death comes on the fourth
     * consecutive poison.
     */
    public static final int CHECK_CYCLE_THRESHOLD = 3;
    public static final String DISCOVERY_PATH = "/discovery";

    /**
     * The logger instance related to this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OrchestratorHealth.class);

    private OrchestratorHealth() {
        throw new UnsupportedOperationException();
    }

    /**
     * The entry must be non-null, since its startingPort is read directly.
     */
    public static URI getCheckURI(OrchestratorEntry entry) throws URISyntaxException {
        URI uri;
        try {
            // With a starting port of 4566, the URI targets localhost port 4566 with path
            // /health/check.
            uri = SimpleUniformResource.buildURI(SCHEME, HOST, entry.getStartingPort(), CONTEXT, CHECK_PATH);
        } catch (URISyntaxException e) {
            LOGGER.error("Failed to build orchestrator's health check url", e);
            throw e;
        }
        return uri;
    }

    /**
     * Accepts any port, letting a caller probe for discovery on ports that have no entry yet.
     */
    public static URI getDiscoveryURI(final int port) throws URISyntaxException {
        URI uri;
        try {
            uri = SimpleUniformResource.buildURI(SCHEME, HOST, port, CONTEXT, DISCOVERY_PATH);
        } catch (URISyntaxException e) {
            LOGGER.error("Failed to build orchestrator's health discovery url", e);
            throw e;
        }
        return uri;
    }
}
