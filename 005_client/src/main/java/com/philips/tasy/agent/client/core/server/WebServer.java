/*
 * Builds and runs an embedded Jetty server bound to localhost. It has a /health servlet context,
 * optional idle-exit and request-log handlers, and a context collection into which callers add and
 * remove web application contexts. setup must run first: it sets system properties, builds
 * connectors and handlers, and starts the server. The server, connectors, health context,
 * request-log handler and added web apps are pushed onto a deque, which shutDown destroys in
 * reverse order after stopping each context and the server. The same configuration object is kept
 * for the instance's life and handed to the discovery servlet through a supplier.
 */
package com.philips.tasy.agent.client.core.server;

import com.google.common.base.Preconditions;
import com.philips.tasy.agent.client.core.servlets.HealthCheckServlet;
import com.philips.tasy.agent.client.core.servlets.HealthDiscoveryServlet;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.IdleTimeout;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.DebugListener;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.Destroyable;
import org.eclipse.jetty.util.thread.TimerScheduler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WebServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebServer.class);

    private final TasyAgentConfiguration configuration;

    /**
     * Used as a stack: items are appended in creation order and destroyed from the tail, so the
     * server, added first in setup, is destroyed last. Despite the name, duplicates are allowed.
     */
    private final Deque<Destroyable> destroyableSet = new LinkedList<>();

    /**
     * Null until setup assigns it; isStarted relies on this field alone.
     */
    private Server server;
    /**
     * Holds the health context plus every web app added later; start, shutDown, addWebApp,
     * removeWebApp and getWebApps all need setup to have created it first.
     */
    private ContextHandlerCollection contexts;
    /**
     * Set only when setup ran with debug, and prepareApplication attaches it to web apps only in
     * that case.
     */
    private DebugListener debugListener;

    WebServer(TasyAgentConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * The server field is assigned before server.start, so if a later step throws, isStarted
     * already reports true and a second setup call is refused.
     */
    protected void setup(boolean debug) throws Exception {
        Preconditions.checkState(!isStarted(), "Server already started");

        LOGGER.trace("Setting up");
        setupSystemProperties();

        final MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());

        // Server
        server = createServer();
        server.addBean(mbContainer);
        // This must follow the server assignment because each ServerConnector is built against the
        // server field.
        server.setConnectors(createConnectors());
        server.setStopAtShutdown(true);

        // Setup health webapp

        Map<String, Servlet> healthServlets = new LinkedHashMap<>();
        healthServlets.put("/check", new HealthCheckServlet());
        healthServlets.put("/discovery", new HealthDiscoveryServlet(() -> configuration));
        // The LinkedHashMap keeps registration order, and each key becomes a path inside the
        // context, so /check is served at /health/check.
        final Handler healthContext = createContextForServlets("/health", healthServlets);

        // Prepare deployment
        contexts = new ContextHandlerCollection();
        contexts.addHandler(healthContext);

        final HandlerCollection handlers = new HandlerCollection();
        handlers.addHandler(contexts);
        // HandlerCollection passes every request to each handler in order, so the idle and log
        // handlers added next still see requests that a context already answered.
        handlers.addHandler(new DefaultHandler());

        if (configuration.hasIdleRestartTime()) {
            handlers.addHandler(createIdleTimeoutHandler(configuration.getIdleRestartTime()));
        }
        if (debug) {
            handlers.addHandler(getRequestLogHandler());
        }
        server.setHandler(handlers);

        if (debug) {
            debugListener = new DebugListener(System.out, true, true, true);
            server.addBean(debugListener);
        }

        // Start server
        server.start();
    }

    private Handler createContextForServlets(String context, Map<String, Servlet> servlets) {
        Preconditions.checkArgument(context != null && !context.isEmpty(), "Missing context");
        Preconditions.checkArgument(servlets != null && !servlets.isEmpty(), "Missing servlets");

        final ServletContextHandler contextHandler = new ServletContextHandler();
        contextHandler.setContextPath(context);

        // Each servlet instance is wrapped in its own holder and mapped at its map key inside the
        // context path.
        servlets.forEach((path, servlet) -> contextHandler.addServlet(new ServletHolder(servlet), path));

        destroyableSet.add(contextHandler);
        return contextHandler;
    }

    /**
     * Starts only the context collection, since setup already started the server; calling it
     * before setup throws NullPointerException on contexts.
     */
    protected void start() throws Exception {
        LOGGER.trace("Starting");
        contexts.start();
        LOGGER.info("Started");
    }

    private RequestLogHandler getRequestLogHandler() {
        RequestLogWriter writer = new RequestLogWriter();
        // The writer replaces the yyyy_mm_dd token in the file name with the date in the format
        // set next, giving one appended file per day. Files older than 90 days are removed.
        writer.setFilename(new File(ClientPaths.logsFolder(), "yyyy_mm_dd.request.log").getAbsolutePath());
        writer.setFilenameDateFormat("yyyy_MM_dd");
        writer.setRetainDays(90);
        writer.setAppend(true);
        // Each line records the client address, user, time, request line, status, bytes sent,
        // Referer and User-Agent.
        CustomRequestLog requestLog = new CustomRequestLog(writer, "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\"");
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        requestLogHandler.setRequestLog(requestLog);
        destroyableSet.add(requestLogHandler);
        return requestLogHandler;
    }

    private Handler createIdleTimeoutHandler(int idleRestartTime) throws Exception {
        // Zero or negative minutes are rejected, so the caller must check hasIdleRestartTime
        // first.
        Preconditions.checkArgument(idleRestartTime > 0, "Missing idle restart time.");

        long minimumTime = TimeUnit.MINUTES.toMillis(30);
        long configuredTime = TimeUnit.MINUTES.toMillis(idleRestartTime);

        // The configured minutes are floored at 30. For example, 10 gives 1,800,000 ms (30 min),
        // while 45 stays 2,700,000 ms.
        long time = Math.max(minimumTime, configuredTime);

        // A scheduler of its own, started here, drives the idle check; as a managed bean of the
        // server it is stopped with the server, so no idle exit fires after shutDown.
        TimerScheduler scheduler = new TimerScheduler();
        scheduler.start();
        server.addBean(scheduler, true);

        // On expiry the whole JVM exits with status 200. isOpen always returns true, so the
        // timeout keeps checking even though no connection ever owns it.
        IdleTimeout idleTimeout = new IdleTimeout(scheduler) {
            @Override
            @SuppressFBWarnings("DM_EXIT")
            protected void onIdleExpired(TimeoutException timeout) {
                LOGGER.info("The application has been idle for {} minutes.", TimeUnit.MILLISECONDS.toMinutes(time));
                LOGGER.info("Restarting due to an admin configuration.");
                System.exit(200);
            }

            @Override
            public boolean isOpen() {
                return true;
            }
        };
        // Setting the timeout arms the first idle check on the scheduler.
        idleTimeout.setIdleTimeout(time);

        return new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
                // Requests under /health do not count as activity, so health polling alone cannot
                // keep the process alive; a null target does count. The handler never marks a
                // request handled, so responses are unaffected.
                if (target == null || ( !target.startsWith("/health"))) {
                    LOGGER.trace("Received request targeting {}.", target);
                    LOGGER.trace("Resetting idle timeout.");
                    idleTimeout.notIdle();
                }
            }
        };
    }

    /**
     * A port of zero or less skips that connector, so with both ports unset the array is empty.
     * All connectors bind only to localhost.
     */
    private Connector[] createConnectors() {
        final String host = "localhost";
        ArrayList<Connector> connectors = new ArrayList<>();

        int httpPort = configuration.getListenPort();
        if (httpPort > 0) {
            ServerConnector http = new ServerConnector(server);
            http.setHost(host);
            http.setPort(httpPort);
            connectors.add(http);
            destroyableSet.add(http);
        }
        int httpsPort = configuration.getSslListenPort();
        if (httpsPort > 0) {
            // The HTTPS connector takes its TLS context from SSLData's keystore factory.
            ServerConnector https = new ServerConnector(server, SSLData.contextFactoryForKeystore());
            https.setHost(host);
            https.setPort(httpsPort);
            connectors.add(https);
            destroyableSet.add(https);
        }
        // Hide the server version in responses
        for (Connector connector : connectors) {
            for (ConnectionFactory connectionFactory : connector.getConnectionFactories()) {
                if (connectionFactory instanceof HttpConnectionFactory) {
                    ((HttpConnectionFactory) connectionFactory).getHttpConfiguration().setSendServerVersion(false);
                }
            }
        }

        return connectors.toArray(new Connector[0]);
    }

    private Server createServer() {
        Server server = new Server();
        destroyableSet.add(server);
        return server;
    }

    /**
     * Each context is stopped on its own, and a failure is logged at debug before the loop moves
     * to the next one. The server field is never reset to null, so isStarted stays true and this
     * instance cannot be set up again.
     */
    protected void shutDown() {
        Preconditions.checkState(isStarted(), "Server not started");

        LOGGER.trace("Shutting down");
        OrchestratorService.sendShutdownNotice();

        for (Handler handler : contexts.getHandlers()) {
            try {
                handler.stop();
                if (handler instanceof WebAppContext) {
                    WebAppContext webAppContext = (WebAppContext) handler;
                    LOGGER.trace("Closing class loader of " + webAppContext.getContextPath());
                    if (webAppContext.getClassLoader() instanceof URLClassLoader) {
                        // Only URL class loaders of web app contexts are closed, after the context
                        // is stopped.
                        ClassLoaderCleaner.close((URLClassLoader) webAppContext.getClassLoader());
                    }
                }
            } catch (Exception e) {
                LOGGER.debug("Failed to stop context handler and dispose its class loader.", e);
            }
        }

        try {
            server.stop();
        } catch (Exception e) {
            LOGGER.debug("Failed to stop the server.", e);
        }

        LOGGER.trace("Destroying destroyables");
        // Destroying newest first tears down contexts and connectors before the server they belong
        // to. The clear afterwards leaves nothing behind for a repeat call.
        destroyableSet.descendingIterator().forEachRemaining(Destroyable::destroy);
        destroyableSet.clear();

        LOGGER.info("Shutdown complete");
    }

    /**
     * jetty.home, jetty.base and agent.home all point at the base directory. The apps home is a
     * workdir under the temp directory, created on demand. Failing to create it throws and aborts
     * setup before the server exists.
     */
    private void setupSystemProperties() {
        System.setProperty("jetty.home", configuration.getBaseDir());
        System.setProperty("jetty.base", configuration.getBaseDir());
        System.setProperty("agent.home", configuration.getBaseDir());
        File workdir = new File(configuration.getBaseTempDirFile(), "workdir");
        if (!workdir.isDirectory()) {
            if (!workdir.mkdirs()) {
                throw new IllegalStateException("Could not create working dir at " + workdir.getAbsolutePath());
            }
        }
        System.setProperty("agent.apps.home", workdir.getAbsolutePath());
    }

    protected boolean isStarted() {
        return server != null;
    }

    protected void prepareApplication(WebAppContext webAppContext) {
        if (debugListener != null) {
            webAppContext.addEventListener(debugListener);
        }
    }

    /**
     * The context is only registered here, not started, and it will be destroyed at shutDown
     * unless removed first.
     */
    protected void addWebApp(WebAppContext webAppContext) {
        contexts.addHandler(webAppContext);
        destroyableSet.add(webAppContext);
    }

    /**
     * The context is destroyed at once and dropped from the deque, so shutDown does not destroy it
     * a second time.
     */
    protected void removeWebApp(WebAppContext webAppContext) {
        contexts.removeHandler(webAppContext);
        webAppContext.destroy();
        destroyableSet.remove(webAppContext);
    }

    /**
     * The returned handlers include the health context as well as the web apps.
     */
    protected Handler[] getWebApps() {
        return contexts.getHandlers();
    }
}
