/*
 * Boots the hub: run() sets up logging, loads the orchestrator registry, then starts three Guava
 * services together and blocks until all of them have stopped. The server and health check reach
 * the registry through getRegistry, and StopHubMonitor, given STOPPING_PORT, ends everything by
 * calling stopServices.
 */
package com.philips.tasy.agent.hub.command;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorConfig;
import com.philips.tasy.agent.hub.registry.OrchestratorRegistry;
import com.philips.tasy.agent.hub.server.AgentHubServer;
import com.philips.tasy.agent.hub.server.HealthCheckService;
import com.philips.tasy.agent.hub.server.LogConfigurator;
import com.philips.tasy.agent.hub.server.OrchestratorDiscovery;
import com.philips.tasy.agent.hub.server.StopHubMonitor;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parameters(commandDescription="Starts the Tasy agent hub module")
public class StartCommand implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(StartCommand.class);

    /**
     * Set by JCommander when --console-log or -L is given; false otherwise.
     */
    @Parameter(names = {"--console-log","-L"}, description = "Keep logs on console. Do not redirect to a file.")
    private boolean consoleLog;

    private OrchestratorRegistry registry;

    private ServiceManager serviceManager;

    @Override
    public void run() {
        try {
            LogConfigurator.configure(this.consoleLog);
            // Assigned before the services are built and started, so getRegistry returns this
            // registry rather than null.
            this.registry = OrchestratorDiscovery.getRegistry();
            List<Service> services = Arrays.asList(
                new AgentHubServer(this::getRegistry, OrchestratorConfig.STARTING_PORT),
                new StopHubMonitor(this::stopServices, OrchestratorConfig.STOPPING_PORT),
                new HealthCheckService(this::getRegistry)
            );
            this.serviceManager = new ServiceManager(services);
            this.serviceManager.startAsync();
            // Throws IllegalStateException if any service fails to reach running, which lands in
            // the catch below.
            this.serviceManager.awaitHealthy();
            // Keeps run() from returning until every service is stopped, normally after
            // stopServices.
            this.serviceManager.awaitStopped();
        } catch(Exception e) {
            log.error("Exception on application bootstrap", e);
        }
    }

    /**
     * Only requests shutdown and returns at once; awaitStopped in run() does the waiting.
     */
    private void stopServices() {

        this.serviceManager.stopAsync();
    }

    private OrchestratorRegistry getRegistry() {

        return this.registry;
    }
}
