package com.philips.tasy.agent.client.core.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorConfig;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorEntry;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the hub that hands ports to the agents of one machine. The agent asks for its entry
 * (id = the user name) when its configuration is read and tells the hub when it shuts down.
 * With no hub answering, nothing changes and the configured ports stand.
 */
public final class OrchestratorService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrchestratorService.class);

    /**
     * Milliseconds. A hub that accepts but stays silent delays a configuration read by up to 2 s
     * to connect plus 5 s per blocked read.
     */
    private static final int CONNECT_TIMEOUT = 2000;
    private static final int READ_TIMEOUT = 5000;

    private OrchestratorService() {
    }

    /**
     * Asks the hub for this agent's entry and, when it answers, gives the configuration that
     * identity (and so the hub's https and stop ports).
     */
    static void requestIdentity(TasyAgentConfiguration configuration) {
        // The id is the OS user name, so each user's agent on the machine gets its own entry.
        String id = System.getProperty("user.name");
        try {
            HttpsURLConnection connection = open(OrchestratorConfig.getURIForIdentity(id), "PUT");
            // Only 200 gives an identity; any other code keeps the configured ports.
            if (connection.getResponseCode() == 200) {
                OrchestratorEntry entry;
                try (InputStream in = connection.getInputStream()) {
                    entry = new ObjectMapper().readValue(in, OrchestratorEntry.class);
                }
                if (entry != null) {
                    configuration.setIdentity(new OrchestratorIdentity(id, entry));
                    LOGGER.info("The hub gave this agent ports {} (https) and {} (stop)",
                            entry.getStartingPort(), entry.getStoppingPort());
                }
            } else {
                LOGGER.info("The hub answered {}; using the configured ports", connection.getResponseCode());
            }
        } catch (Exception e) {
            LOGGER.info("No hub answered; using the configured ports");
            LOGGER.debug("Hub request failed", e);
        }
    }

    /**
     * Tells the hub that this agent's entry is free again, when the agent got one.
     */
    public static void sendShutdownNotice() {
        // With no configuration read yet, this reads the default file, which asks the hub first.
        TasyAgentConfiguration configuration = ConfigurationProvider.getConfig();
        if (!configuration.hasIdentity()) {
            return;
        }
        try {
            HttpsURLConnection connection = open(
                    OrchestratorConfig.getURIForIdentity(configuration.getIdentity().getId()), "DELETE");
            // Reading the response code is what sends the DELETE.
            LOGGER.info("Shutdown notice sent to the hub: {}", connection.getResponseCode());
        } catch (Exception e) {
            LOGGER.warn("Could not send the shutdown notice to the hub", e);
        }
    }

    private static HttpsURLConnection open(URI uri, String method) throws IOException, GeneralSecurityException {
        // NO_PROXY sends the local hub call directly, whatever proxy is configured.
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection(Proxy.NO_PROXY);
        // The hub serves the shipped self-signed certificate, which this context accepts.
        connection.setSSLSocketFactory(SSLData.trustingContext().getSocketFactory());
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod(method);
        return connection;
    }
}
