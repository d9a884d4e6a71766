/*
 * Answers a GET with the agent identity serialized as JSON. The configuration is fetched through
 * the supplier on every request. The literal text null is written when there is no configuration
 * or the configuration has no identity. The writer is flushed through checkError on both paths.
 */
package com.philips.tasy.agent.client.core.servlets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.function.Supplier;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthDiscoveryServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(HealthDiscoveryServlet.class);
    /**
     * The supplier is called on each request, so the response follows whatever configuration it
     * returns at that moment.
     */
    private final Supplier<TasyAgentConfiguration> configurationSupplier;

    public HealthDiscoveryServlet(Supplier<TasyAgentConfiguration> configurationSupplier) {
        this.configurationSupplier = configurationSupplier;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        TasyAgentConfiguration configuration = configurationSupplier.get();
        if (Objects.isNull(configuration)) {
            LOGGER.info("No configuration found.");
            PrintWriter writer = response.getWriter();
            writer.write("null");
            // checkError flushes the writer before the early return.
            writer.checkError();
            return;
        }
        LOGGER.info(String.format("Responding to a discovery request. Identity: %s.", configuration.getIdentity()));
        PrintWriter writer = response.getWriter();
        if (configuration.hasIdentity()) {
            // A new mapper is built per request and writes the identity object as a JSON value.
            ObjectMapper mapper = new ObjectMapper();
            writer.write(mapper.writeValueAsString(configuration.getIdentity()));
        } else {
            LOGGER.info("No identity found.");
            writer.write("null");
        }
        writer.checkError();
    }

}
