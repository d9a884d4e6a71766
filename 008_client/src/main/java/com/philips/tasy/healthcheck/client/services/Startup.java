/*
 * Starts and stops the client's background machinery together with the web application. On startup
 * it records the servlet context path in ServerInfoFactory, calls getInstance on each controller
 * in a fixed order, then starts one CollectorThread. On shutdown it closes that thread first and
 * then each controller in the exact reverse of the startup order, ending with ServerInfoFactory.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.collector.CollectorThread;
import com.philips.tasy.healthcheck.client.collector.app.daemon.AppDaemonThreadController;
import com.philips.tasy.healthcheck.client.collector.jvm.daemon.JvmDaemonThreadController;
import com.philips.tasy.healthcheck.client.collector.linux.daemon.LinuxDaemonThreadController;
import com.philips.tasy.healthcheck.client.collector.linux.daemon.LinuxSysctlDaemonThreadController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleDaemonThreadController;
import com.philips.tasy.healthcheck.client.collector.tasy.daemon.TasyDaemonThreadController;
import com.philips.tasy.healthcheck.client.collector.tomcat.TomcatCheck;
import com.philips.tasy.healthcheck.client.database.DatabaseUtil;
import com.philips.tasy.healthcheck.client.log.LogController;
import com.philips.tasy.healthcheck.client.template.ClientController;
import com.philips.tasy.healthcheck.client.template.ConfigController;
import com.philips.tasy.healthcheck.commons.health.HealthManager;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public final class Startup implements ServletContextListener {
    /**
     * Static and volatile so the thread stored by contextInitialized is visible to
     * contextDestroyed even when the container calls it from another thread.
     */
    private static volatile CollectorThread collectorThread;

    private final static Logger LOG = Logger.getLogger(Startup.class.getName());

    @Override
    public void contextInitialized(final ServletContextEvent sce) {
        LOG.fine(new StringBuilder("Context initialized: ").append(this.getClass().getName()).append(".").toString());
        ServerInfoFactory.getInstance().setContextPath(sce.getServletContext().getContextPath());

        // Initialize the instances here.
        LogController.getInstance();
        ConfigController.getInstance();
        DatabaseUtil.getInstance();
        HealthManager.getInstance();
        ClientController.getInstance();
        JvmDaemonThreadController.getInstance();
        LinuxDaemonThreadController.getInstance();
        LinuxSysctlDaemonThreadController.getInstance();
        AppDaemonThreadController.getInstance();
        TasyDaemonThreadController.getInstance();
        OracleDaemonThreadController.getInstance();
        TomcatCheck.getInstance();
        OracleController.getInstance();
        synchronized (this) {
            collectorThread = new CollectorThread();
            collectorThread.start();
        }
    }

    @Override
    public void contextDestroyed(final ServletContextEvent sce) {
        LOG.fine(new StringBuilder("Context destroyed: ").append(this.getClass().getName()).append(".").toString());

        // Null when contextInitialized never got as far as creating the thread.
        if (collectorThread != null) {
            collectorThread.close();
        }
        // Closed in the reverse of the getInstance order, so each controller closes before the
        // ones created ahead of it.
        OracleController.close();
        TomcatCheck.close();
        OracleDaemonThreadController.close();
        TasyDaemonThreadController.close();
        AppDaemonThreadController.close();
        LinuxSysctlDaemonThreadController.close();
        LinuxDaemonThreadController.close();
        JvmDaemonThreadController.close();
        ClientController.close();
        HealthManager.close();
        DatabaseUtil.close();
        ConfigController.close();
        LogController.close();
        ServerInfoFactory.close();
    }
}
