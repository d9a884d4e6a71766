/*
 * Runs the agent's modules inside a Jetty WebServer as a Guava idle service. startUp builds and
 * sets up the server, makes this the container that commands use, adds every module listed by
 * Applications whose file exists, and only then starts the server. deploy and undeploy add and
 * remove single web apps at any time. getInstalledModules and getContext read what the server
 * currently holds. shutDown releases the container slot and stops the server.
 */
package com.philips.tasy.agent.client.core.server;

import com.google.common.util.concurrent.AbstractIdleService;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The container of a running agent: a service that owns the Jetty WebServer, serves the modules
 * of mods.srv again at every start and takes the modules that AgentCommand deploys.
 */
public class OnlineApplicationContainer extends AbstractIdleService implements ApplicationContainer {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineApplicationContainer.class);

    private final TasyAgentConfiguration configuration;
    /**
     * Read only in startUp, so setDebug has effect only when called before the service starts.
     */
    private boolean debug;
    private WebServer webServer;

    public OnlineApplicationContainer(TasyAgentConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    protected void startUp() throws Exception {
        webServer = new WebServer(configuration);
        webServer.setup(debug);
        // Registered before the stored modules are added, so AgentCommand calls reach this
        // container from here on. Each module is tried on its own, and a failure or a missing file
        // is logged and skipped, so one bad module does not keep the others or the server from
        // starting.
        AgentCommandBuilder.setContainer(this);
        for (Application application : Applications.getApplications()) {
            try {
                File file = DeployCommand.moduleFile(application);
                if (file.isFile()) {
                    deploy(DeployCommand.webApp(application, file));
                } else {
                    LOGGER.warn("Module file {} of {} is missing, skipping", file, application.getName());
                }
            } catch (Exception e) {
                LOGGER.error("Exception deploying module " + application.getName(), e);
            }
        }
        // The server starts only after all stored modules have been added.
        webServer.start();
    }

    @Override
    protected void shutDown() {
        // The slot is cleared only while it still holds this container, so a container registered
        // since then keeps it.
        if (AgentCommandBuilder.getContainer() == this) {
            AgentCommandBuilder.setContainer(null);
        }
        webServer.shutDown();
    }

    @Override
    public void deploy(WebAppContext webApp) throws Exception {
        LOGGER.info("Deploying {}", webApp.getContextPath());
        // A module's request thread (e.g. the admin module installing another) has the module's
        // class loader as context loader, which hides Jetty's own classes from the new web app.
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(OnlineApplicationContainer.class.getClassLoader());
        try {
            webServer.prepareApplication(webApp);
            webServer.addWebApp(webApp);
            // A web app that is already started is left as it is; any other is started here.
            if (!webApp.isStarted()) {
                webApp.start();
            }
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    @Override
    public void undeploy(WebAppContext webApp) throws Exception {
        LOGGER.info("Undeploying {}", webApp.getContextPath());
        // Taken before stopping so it can be closed after removal. Closing it is best effort: a
        // failure is only logged at debug, because the web app is already gone.
        ClassLoader classLoader = webApp.getClassLoader();
        webApp.stop();
        webServer.removeWebApp(webApp);
        if (classLoader instanceof URLClassLoader) {
            try {
                ClassLoaderCleaner.close((URLClassLoader) classLoader);
            } catch (Exception e) {
                LOGGER.debug("Failed to dispose the class loader of " + webApp.getContextPath(), e);
            }
        }
    }

    @Override
    public List<String> getInstalledModules() {
        return webApps().map(WebAppContext::getContextPath).collect(Collectors.toList());
    }

    @Override
    public Optional<WebAppContext> getContext(String contextName) {
        // Makes "app" and "/app" both match the stored "/app".
        String path = DeployCommand.contextPath(contextName);
        return webApps().filter(w -> path.equals(w.getContextPath())).findFirst();
    }

    private Stream<WebAppContext> webApps() {
        // Only WebAppContext handlers count as modules; other handlers of the server are skipped.
        return Arrays.stream(webServer.getWebApps())
                .filter(WebAppContext.class::isInstance)
                .map(WebAppContext.class::cast);
    }
}
