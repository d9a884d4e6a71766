/*
 * Builds the orchestrator's agents endpoint URI from fixed constants on the starting port,
 * optionally with query parameters. getURIForIdentity turns an id into a single "id" query
 * parameter, or into no query at all when the id is null or empty. Any URI syntax failure is
 * logged here and then rethrown to the caller.
 */
package com.philips.tasy.agent.commons.orchestrator;

import com.philips.tasy.agent.commons.http.SimpleUniformResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OrchestratorConfig {

    public static final String SCHEME = "https";
    public static final String HOST = "localhost";
    public static final String CONTEXT = "/hub";
    public static final String PATH = "/agents";
    public static final int STARTING_PORT = 4566;
    public static final int STOPPING_PORT = 8072;
    public static final int LOWER_BOUND_PORT = 13000;

    /**
     * The logger instance related to this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OrchestratorConfig.class);

    /**
     * Throws even when called through reflection, so the class can only be used through its static
     * members.
     */
    private OrchestratorConfig() {
        throw new UnsupportedOperationException();
    }

    public static URI getURI(final Map<String, String> query) throws URISyntaxException {
        URI uri;
        try {
            // Only STARTING_PORT is used for this endpoint; the other port constants play no part
            // in building it.
            uri = SimpleUniformResource.buildURI(SCHEME, HOST, STARTING_PORT, CONTEXT, PATH, query);
        } catch (URISyntaxException e) {
            // Logging then rethrowing keeps the failure visible to the caller while recording it
            // at the point of construction.
            LOGGER.error("Failed to build orchestrator's url", e);
            throw e;
        }
        return uri;
    }

    public static URI getURIForIdentity(final String id) throws URISyntaxException {
        // An empty id is treated like null, so "" never reaches the query as an id value.
        if (id == null || id.isEmpty()) {
            return getURI(null);
        } else {
            return getURI(Collections.singletonMap("id", id));
        }
    }
}
