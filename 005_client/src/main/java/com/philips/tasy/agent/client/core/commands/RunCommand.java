/*
 * Runs the agent server from the command line: JCommander fills the options, run starts execute on
 * a new thread and, when not a daemon, waits for it. execute reads the config and sets up logging.
 * It then puts the application container, a stop-port monitor and any services added through the
 * event bus into a Guava ServiceManager and starts them. After that it applies the proxy, posts
 * StartUp and calls the afterStart hook. A stop request on the monitor's port reaches
 * stopServiceManager, which stops the manager and posts Stop.
 */
package com.philips.tasy.agent.client.core.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.philips.tasy.agent.client.core.LogConfigurator;
import com.philips.tasy.agent.client.core.events.GlobalEventBus;
import com.philips.tasy.agent.client.core.events.ServiceRegistry;
import com.philips.tasy.agent.client.core.events.StartUp;
import com.philips.tasy.agent.client.core.events.Stop;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;
import com.philips.tasy.agent.client.core.server.OnlineApplicationContainer;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;
import com.philips.tasy.agent.commons.SystemCLICommand;
import com.philips.tasy.agent.commons.http.ServerMonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parameters(commandDescription = "Runs the Tasy agent  Server module")
public class RunCommand implements SystemCLICommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(RunCommand.class);

    @Parameter(names = { "--config", "-c" }, description = "Config file to be used")
    private String configFile;

    @Parameter(names = { "--daemon", "-d" }, description = "start as a daemon")
    private boolean daemon;

    @Parameter(names = "--debug", description = "adds extra classpath log info to the application")
    private boolean debug;

    @Parameter(names = { "--console-log", "-L" }, description = "Keep logs on console. Do not redirect to file")
    private boolean logToConsole;

    /**
     * Created in execute and shared with stopServiceManager, which the stop monitor calls.
     */
    private ServiceManager sm;

    public RunCommand(String configFile) {
        this.configFile = configFile;
        // With daemon true, run returns right away and a completed stop does not exit the JVM.
        this.daemon = true;
    }

    public RunCommand() {
        // Default constructor for jCommander
    }

    @Override
    public void run() {
        Thread t = new Thread(this::execute);
        // The worker thread loads classes through this class's loader instead of inheriting the
        // caller's context loader.
        t.setContextClassLoader(RunCommand.class.getClassLoader());
        t.start();
        if (!daemon) {
            try {
                // The caller blocks here; since execute itself waits for the services to stop,
                // this lasts until shutdown.
                t.join();
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted", e);
            }
        }
    }

    public void execute() {
        try {
            // A failing read skips every step below and is only logged by the catch at the end.
            TasyAgentConfiguration config = ConfigurationProvider.readConfigFile(configFile);

            // Logging is redirected only when the JVM has no console, for example when it is
            // started without an interactive terminal.
            if (System.console() == null) {
                LogConfigurator.run(logToConsole);
            }

            Set<Service> services = new HashSet<>();
            OnlineApplicationContainer appContainer = new OnlineApplicationContainer(config);
            appContainer.setDebug(debug);
            services.add(appContainer);
            services.add(new ServerMonitor(this::stopServiceManager, config.getStopPort()));

            // Subscribers may add services through this callback, and it must happen before the
            // ServiceManager is built, since the manager takes its service set at construction.
            GlobalEventBus.INSTANCE.post(new ServiceRegistry(services::add));

            sm = new ServiceManager(services);
            sm.addListener(new ServiceManager.Listener() {
                @Override
                public void healthy() {
                    LOGGER.info("Services got healthy!");
                }

                @Override
                public void stopped() {
                    LOGGER.info("Services stopped!");
                }

                @Override
                public void failure(Service service) {
                    LOGGER.warn("Service failed! " + service.getClass().getSimpleName(), service.failureCause());
                }
            });

            sm.startAsync();
            // Blocks until every service is running; if one fails instead, Guava throws and the
            // catch below logs it, skipping the proxy, StartUp and afterStart.
            sm.awaitHealthy();

            if (config.hasProxy()) {
                config.getProxy().apply();
            }

            GlobalEventBus.INSTANCE.post(new StartUp());

            afterStart();

            if (!daemon) {
                // Keeps this thread, and so a non-daemon run, alive until every service has
                // stopped.
                sm.awaitStopped();
            }

        } catch (Exception e) {
            LOGGER.error("Exception on application bootstrap", e);
        }

    }

    /**
     * Called by the ServerMonitor on a stop request. Posts Stop once all services have stopped and
     * then exits the JVM, unless the agent runs as a daemon inside another program (the tray).
     */
    public void stopServiceManager() {
        // The listener is added before stopAsync, so it is in place before the manager can reach
        // the stopped state.
        sm.addListener(new ServiceManager.Listener() {
            @Override
            @SuppressFBWarnings("DM_EXIT")
            public void stopped() {
                GlobalEventBus.INSTANCE.post(new Stop());
                LOGGER.info("Exiting gracefully");
                if (!daemon) {
                    System.exit(0);
                }
            }
        });
        sm.stopAsync();
    }

    /**
     * Hook called after the services are healthy and StartUp is posted; an exception thrown from
     * it is logged by execute's catch.
     */
    protected void afterStart() {
        // Does nothing by default.
    }

    @Override
    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    @Override
    public void setConsoleLog(boolean logToConsole) {
        this.logToConsole = logToConsole;
    }

}
