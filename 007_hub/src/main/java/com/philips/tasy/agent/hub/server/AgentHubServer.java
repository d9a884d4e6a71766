/*
 * Sets up Guice's servlet module, which serves the agents servlet and the preflight servlet, and a
 * Jetty server with one https connector on localhost. startUp builds the injector, then the
 * server, adds the preflight filter and the Guice filter, and starts it. shutDown stops the same
 * server. The registry reaches the servlets through the RegistryProvider given to the constructor.
 */
package com.philips.tasy.agent.hub.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;
import com.philips.tasy.agent.client.core.server.SSLData;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorConfig;
import com.philips.tasy.agent.hub.filter.PreflightFilter;
import com.philips.tasy.agent.hub.registry.OrchestratorRegistry;
import com.philips.tasy.agent.hub.registry.RegistryProvider;
import com.philips.tasy.agent.hub.servlet.AgentsServlet;
import com.philips.tasy.agent.hub.servlet.PreflightServlet;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hub's https server on localhost: /hub/agents and the preflight path, all with CORS headers.
 */
public class AgentHubServer extends AbstractIdleService {

    private static final Logger log = LoggerFactory.getLogger(AgentHubServer.class);

    /**
     * Guice calls get on this provider whenever it has to supply an OrchestratorRegistry, instead
     * of keeping one instance fixed at startup.
     */
    private final RegistryProvider registryProvider;

    private final int port;

    /**
     * Set in startUp and stopped in shutDown; it is null until the service has started.
     */
    private Server server;

    public AgentHubServer(RegistryProvider registryProvider, int port) {

        this.registryProvider = registryProvider;
        this.port = port;
    }

    @Override
    protected void startUp() throws Exception {

        Injector injector = Guice.createInjector(new ServletModule() {
            @Override
            protected void configureServlets() {
                // A single ObjectMapper instance is bound for every injection point that asks for
                // one.
                bind(ObjectMapper.class).toInstance(new ObjectMapper());
                bind(OrchestratorRegistry.class).toProvider(registryProvider::get);
                // The served path is CONTEXT followed by PATH; the tests reach it as /hub/agents.
                serve(OrchestratorConfig.CONTEXT + OrchestratorConfig.PATH).with(AgentsServlet.class);
                serve(PreflightServlet.PATH).with(PreflightServlet.class);
            }
        });

        this.server = new Server();
        // The connector uses the SSL context factory built from the keystore. This is the only
        // connector, so the hub speaks https only.
        ServerConnector https = new ServerConnector(this.server, SSLData.contextFactoryForKeystore());
        // The connector binds only the address that localhost resolves to.
        https.setHost("localhost");
        https.setPort(this.port);
        this.server.addConnector(https);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // Filters run in the order they are added. The preflight filter is first, so CORS handling
        // sees each request before GuiceFilter sends it to a servlet. Both filters run on REQUEST
        // dispatches only.
        context.addFilter(PreflightFilter.createFilterHolder(), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(injector.getInstance(GuiceFilter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
        this.server.setHandler(context);

        // If the port is taken, start throws, and AbstractIdleService moves the service to FAILED.
        this.server.start();
        log.info("Hub listening on https://localhost:{}", this.port);
    }

    @Override
    protected void shutDown() throws Exception {

        this.server.stop();
        log.info("Hub stopped");
    }
}
