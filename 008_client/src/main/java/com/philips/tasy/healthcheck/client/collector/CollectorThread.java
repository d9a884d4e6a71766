package com.philips.tasy.healthcheck.client.collector;

import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleUser;
import com.philips.tasy.healthcheck.client.database.EnDatabaseType;
import com.philips.tasy.healthcheck.client.template.ClientController;
import com.philips.tasy.healthcheck.client.template.ConfigController;
import com.philips.tasy.healthcheck.client.template.PingStatus;
import com.philips.tasy.healthcheck.commons.health.HealthManager;
import com.philips.tasy.healthcheck.commons.health.HealthStatus;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;
import com.philips.tasy.healthcheck.commons.template.MonitorConfig;
import com.philips.tasy.healthcheck.commons.template.MonitorTemplate;
import com.philips.tasy.healthcheck.commons.template.TemplateController;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * This thread is a final class to execute the altimate goal of this
 * application: get all the information from server or other monitored source
 * that is configurable in the web, using one or more monitoring tools.
 */
public final class CollectorThread extends Thread {

    /**
     * Not volatile: close() runs on another thread, so the loop sees the flag change reliably only
     * because interrupt() wakes the sleep that follows.
     */
    private boolean close;

    private final String threadName;

    /**
     * Count of consecutive failed cycles before the thread backs off for a whole day instead of 30
     * seconds.
     */
    private static final int TRY_10X = 10;
    private static final int WAIT_FOR_30 = 30;
    /**
     * Seconds in a day; multiplied by 1000L so the millisecond value is computed as a long.
     */
    private static final int A_DAY = 86400;
    /**
     * Seconds subtracted from both ends of a computed collection window, e.g. now=1000, wait=60
     * gives 930..990.
     */
    private static final int BUFFER_TO_COLLECT = 10;
    private static final String MSG_SLEEP = "Some strange thing happended to stop a sleep process.";

    private static final Logger LOG = Logger.getLogger(CollectorThread.class.getName());

    /**
     * Constructor: set the name and start the object (not the thread).
     */
    public CollectorThread() {
        threadName = "Tasy-healthcheck-" + getClass().getSimpleName();

        LOG.fine("Create new instance: " + getClass().getName() + ", this is a thread, name: " + threadName + ", Daemon: " + true + ", Priority: MIN_PRIORITY" + ".");

        close = false;

        this.setName(threadName);
        this.setDaemon(true);
        this.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * The thread will be active only while the flag {@link #close} be false.
     */
    @Override
    public void run() {
        LOG.info("The thread " + threadName + " was started.");

        final ConfigController configController = ConfigController.getInstance();
        final ClientController clientController = ClientController.getInstance();

        int error = 0;

        while (!close) {
            try {
                // Only the first configured host is checked and asked for the template; results
                // still go to every host in sendTemplateToServers.
                final String server = configController.getHosts()[0];

                // Returns an empty string, not null, when no valid UUID is found, so collection is
                // skipped but the ping still runs.
                final String uuid = getUuid(true);

                clientController.checkServer(server, uuid);

                final PingStatus pingStatus = clientController.getPingStatus();

                if (pingStatus.isOnline() && uuid != null && !uuid.trim().isEmpty()) {
                    executeCollection(uuid);
                }

                final int waitTime = ConfigController.getInstance().getWaitTime();

                LOG.fine("The thread " + threadName + " reached the end and will wait " + waitTime + " seconds. After this time, he will execute again.");

                // Wait time is read after executeCollection, so a new value received from the
                // server applies to this same sleep.
                Thread.sleep(waitTime * 1000L);

                // Reset only after a full cycle including the sleep; any exception before this
                // keeps the count growing.
                error = 0;
            } catch (final InterruptedException e) {
                // interrupted by close(): the loop condition ends the thread
            } catch (final Exception e) {
                LOG.warning(MSG_SLEEP);
                LOG.log(Level.FINEST, e.getMessage(), e);

                error++;
                // Attempts 1 to 9 wait 30 seconds; the 10th resets the counter and sleeps a day.
                if (error < TRY_10X) {
                    LOG.warning("Something gone wrong. The thread will wait " + WAIT_FOR_30 + " seconds and try " + TRY_10X + " times. This is a attempt: " + error + ".");
                    try {
                        Thread.sleep(WAIT_FOR_30 * 1000L);
                    } catch (final InterruptedException ie) {
                        LOG.warning(MSG_SLEEP);
                        // Logs the original exception e, not the interruption ie.
                        LOG.log(Level.FINEST, e.getMessage(), e);
                    }
                } else {
                    LOG.warning("I tried to much today. I will sleep for a day and I will try again tomorrow. Bye.");
                    try {
                        error = 0;
                        Thread.sleep(A_DAY * 1000L);
                    } catch (final InterruptedException ie) {
                        LOG.warning(MSG_SLEEP);
                        LOG.log(Level.FINEST, e.getMessage(), e);
                    }
                }
            }
        }

        LOG.info("The server is going down, I see you soon.");
    }

    /**
     * This method is called to close the server.
     */
    public void close() {
        this.close = true;
        // Interrupt wakes any sleep at once so the loop can observe the close flag instead of
        // waiting out up to a day.
        this.interrupt();
    }

    /**
     * Load from database the user UUID. If not found any valid UUID, then
     * change the database type of the production user and retry once.
     * 
     * @param tryCreate
     *            If true then change the database type and retry, to get one.
     * @return The UUID found in upper case, or an empty string.
     */
    private String getUuid(final boolean tryCreate) {
        String uuid;
        final HealthManager healthManager = HealthManager.getInstance();

        // Only the outer call starts the GET_UUID event; the recursive retry reports into the same
        // event.
        if (tryCreate) {
            healthManager.start(EnEvent.GET_UUID);
        }

        try {
            uuid = OracleController.getInstance().getProductionOracleUser().getUuid();

            // this only will test the result from getuuid is a generic uuid.
            UUID.fromString(uuid);

            healthManager.okay(EnEvent.GET_UUID);
            LOG.fine("Get the client uuid: " + uuid + ".");
        } catch (final Exception e) {
            if (tryCreate) {
                try {
                    final OracleUser productionOracleUser = OracleController.getInstance().getProductionOracleUser();
                    // Marks the production user as HOMOLOGATION before retrying; the retry passes
                    // false, so recursion is at most one level deep.
                    OracleController.getInstance().setDatabaseType(productionOracleUser.getId(), EnDatabaseType.HOMOLOGATION);

                    return getUuid(false);
                } catch (final Exception e1) {
                    // A failure while switching the type escapes to run(), where it counts as a
                    // failed cycle.
                    throw new RuntimeException(e1);
                }
            }

            LOG.warning("Can not get the client uuid.");
            LOG.log(Level.FINEST, e.getMessage(), e);

            uuid = "";

            String message = e.getMessage();
            if (message == null || message.isEmpty()) {
                message = e.getClass().getName();
            }
            healthManager.fail(EnEvent.GET_UUID, message);
        }

        // Empty on failure, so the caller's blank check skips collection.
        return uuid.toUpperCase();
    }

    /**
     * Here we call the controller that do all we need (the real things,
     * methods, acts or etc). This method will be call after first defined the
     * sleep time, after this time, it will be execute again. We can change this
     * time in the configuration file: {@link ConfigController}.
     * 
     * @param uuid
     *            The client UUID.
     * @throws Exception
     *             Generic message for any error that can occur.
     */
    private void executeCollection(final String uuid) throws Exception {
        final MonitorTemplate templateServer = getTemplate(uuid);

        // Config must be updated before isProductionOnly and isThreadByTool are read below, since
        // both come from the new template.
        updateConfig(templateServer);

        final ConfigController configController = ConfigController.getInstance();

        LOG.fine("Run the collection process only on production data base.");

        EnEvent production = EnEvent.PRODUCTION_ONLY;
        if (!configController.isProductionOnly()) {
            LOG.fine("Changed to ignore production only.");
            production = EnEvent.IGNORE_PRODUCTION_ONLY;
        }

        final HealthManager healthManager = HealthManager.getInstance();
        healthManager.start(production);
        // With IGNORE_PRODUCTION_ONLY the production check is skipped entirely.
        if (production != EnEvent.IGNORE_PRODUCTION_ONLY && !OracleController.getInstance().isProduction()) {
            final String message = "Is not a production";
            healthManager.fail(production, message);

            LOG.warning(message);
        } else {
            healthManager.okay(production);

            // May switch the user back to PRODUCTION before collecting; an exception here aborts
            // the cycle without sending.
            resendUuid(templateServer);

            final ClientController clientController = ClientController.getInstance();
            MonitorTemplate monitorTemplate;
            if (configController.isThreadByTool()) {
                monitorTemplate = clientController.collectMetadataMultiRequests(templateServer);
            } else {
                monitorTemplate = clientController.collectMetadataSingleRequest(templateServer);
            }

            sendTemplate(uuid, monitorTemplate);
        }
    }

    /**
     * Get the template from server using the end point define in the
     * configuration file: {@link ConfigController}.
     * <p>
     * The server will combine the complete template in a MonitorTemplate
     * object, and this object will be returned to this method.
     * 
     * @param uuid
     *            The client UUID.
     * @return A MonitorTemplate object loaded from the server.
     * @throws RemoteException
     *             Generic message for any error that can occur.
     */
    private MonitorTemplate getTemplate(final String uuid) throws RemoteException {
        final ConfigController configController = ConfigController.getInstance();
        final ClientController clientController = ClientController.getInstance();
        final HealthManager healthManager = HealthManager.getInstance();

        MonitorTemplate templateServer = null;

        healthManager.start(EnEvent.GET_TEMPLATE);
        try {
            final String jsonServer = clientController.getTemplateFromServer(uuid, configController.getHosts()[0]);

            templateServer = TemplateController.createMonitorTemplate(jsonServer);

            healthManager.okay(EnEvent.GET_TEMPLATE);
        } catch (final Exception e) {
            LOG.warning("Can not get the items from server.");
            LOG.log(Level.FINEST, e.getMessage(), e);

            String message = e.getMessage();
            if (message == null || message.isEmpty()) {
                message = e.getClass().getName();
            }
            healthManager.fail(EnEvent.GET_TEMPLATE, message);

            throw new RemoteException("Server not sended the template.", e);
        }

        return templateServer;
    }

    /**
     * Update the local configurations with the template received from server.
     * 
     * @param templateServer
     *            The template with items (envelop).
     * @throws IOException
     *             If any error occur to save the configurations.
     */
    private void updateConfig(final MonitorTemplate templateServer) throws IOException {
        final HealthManager healthManager = HealthManager.getInstance();

        healthManager.start(EnEvent.UPDATE_CONFIG);
        try {
            final MonitorConfig monitorConfig = templateServer.getConfig();

            LOG.config("Using the MonitorConfig received from server to update the local configurations: " + monitorConfig.toString() + ".");

            int startTime = monitorConfig.getStartTime();
            int endTime = monitorConfig.getEndTime();

            // A start or end below 1 means the server gave no window, so one ending now and
            // spanning the wait time is derived.
            if (startTime < 1 || endTime < 1) {
                final long currentTimeMillis = ServerInfoFactory.getInstance().currentTime();

                // Cast to int truncates the long time value; the window arithmetic assumes it fits
                // in an int.
                endTime = (int) currentTimeMillis;
                startTime = endTime - monitorConfig.getWaitTime();

                startTime -= CollectorThread.BUFFER_TO_COLLECT;
                endTime -= CollectorThread.BUFFER_TO_COLLECT;
            }

            final ConfigController configController = ConfigController.getInstance();
            // Same object as monitorConfig above.
            final MonitorConfig config = templateServer.getConfig();
            configController.setWaitTime(config.getWaitTime());
            configController.setOracleWaitTime(config.getOracleWaitTime());
            configController.setJvmWaitTime(config.getJvmWaitTime());
            configController.setLinuxWaitTime(config.getLinuxWaitTime());
            configController.setAppWaitTime(config.getAppWaitTime());
            configController.setTasyWaitTime(config.getTasyWaitTime());
            configController.setStartTime(startTime);
            configController.setEndTime(endTime);
            configController.setThreadByTool(config.isThreadByTool());
            configController.setProductionOnly(config.isProductionOnly());
            configController.setHosts(config.getHosts());
            // Setters only stage values; update() persists them, and its IOException is wrapped
            // below.
            configController.update();

            healthManager.okay(EnEvent.UPDATE_CONFIG);
        } catch (final Exception e) {
            LOG.warning("Can not update the config file.");
            LOG.log(Level.FINEST, e.getMessage(), e);

            String message = e.getMessage();
            if (message == null || message.isEmpty()) {
                message = e.getClass().getName();
            }
            healthManager.fail(EnEvent.UPDATE_CONFIG, message);

            throw new IOException(e);
        }
    }

    /**
     * Send a template to store in the server.
     * 
     * @param uuid
     *            The client UUID.
     * @param monitorTemplate
     *            The template to send to server.
     * @throws RemoteException
     *             If any error occur with the server communication.
     */
    private void sendTemplate(final String uuid, final MonitorTemplate monitorTemplate) throws RemoteException {
        final HealthManager healthManager = HealthManager.getInstance();

        healthManager.start(EnEvent.SEND_TEMPLATE);
        try {
            sendTemplateToServers(uuid, monitorTemplate, healthManager);

            healthManager.okay(EnEvent.SEND_TEMPLATE);
        } catch (final Exception e) {
            LOG.warning("Can not send the items to server.");
            LOG.log(Level.FINEST, e.getMessage(), e);

            String message = e.getMessage();
            if (message == null || message.isEmpty()) {
                message = e.getClass().getName();
            }
            healthManager.fail(EnEvent.SEND_TEMPLATE, message);

            throw new RemoteException("Server not recived the template.", e);
        }
    }

    /**
     * A failing host is recorded in its own step and does not stop delivery to the remaining
     * hosts, so SEND_TEMPLATE still reports okay.
     */
    private void sendTemplateToServers(final String uuid, final MonitorTemplate monitorTemplate, final HealthManager healthManager) {
        final ConfigController configController = ConfigController.getInstance();
        final ClientController clientController = ClientController.getInstance();

        int servers = 0;
        for (final String host : configController.getHosts()) {
            servers++;
            LOG.fine("Send the items to " + host + ". Server " + servers + "/" + configController.getHosts().length + ".");

            final HealthStatus step = healthManager.step(EnEvent.SEND_TEMPLATE, EnEvent.HOST_ADDRESS, host);
            try {
                clientController.sendToServer(uuid, host, monitorTemplate);

                step.okay();
            } catch (final Exception e) {
                LOG.warning("Can not send template to server: " + host);
                LOG.log(Level.FINEST, e.getMessage(), e);

                step.fail(e.getMessage());
            }
        }
    }

    private void resendUuid(final MonitorTemplate templateServer) throws Exception {
        // Runs only when the server's config asks for it; otherwise no RESEND_UUID event is
        // recorded.
        if (templateServer.getConfig().isResendUuid()) {
            final HealthManager healthManager = HealthManager.getInstance();
            try {
                healthManager.start(EnEvent.RESEND_UUID);

                // Define o tipo do banco: se nao for PRODUCTION, o usuario
                // e convertido para PRODUCTION.
                final OracleUser productionOracleUser = OracleController.getInstance().getProductionOracleUser();
                if (productionOracleUser.getDatabaseType() != EnDatabaseType.PRODUCTION) {
                    final HealthStatus stepDatabase = healthManager.step(EnEvent.RESEND_UUID, EnEvent.UPDATE_UUID, "");
                    OracleController.getInstance().setDatabaseType(productionOracleUser.getId(), EnDatabaseType.PRODUCTION);
                    stepDatabase.okay();
                }

                // envia o Uuid para o servidor.
                final Response.StatusType statusType = ClientController.getInstance().sendUuid(ConfigController.getInstance().getHosts()[0], productionOracleUser.getUuid(), productionOracleUser.getUuidDatabase(), productionOracleUser.getCgc());

                // Any status other than exactly OK, including other 2xx codes, is recorded as a
                // failure without throwing.
                if (statusType == Response.Status.OK) {
                    healthManager.okay(EnEvent.RESEND_UUID);
                } else {
                    LOG.warning("Resend UUID, HTML Code: " + statusType.getStatusCode());
                    healthManager.fail(EnEvent.RESEND_UUID, "HTML Code: " + statusType.getStatusCode() + " - " + statusType.getReasonPhrase());
                }
            } catch (final Exception e) {
                LOG.warning("Can not resend client UUID");
                LOG.log(Level.FINEST, e.getMessage(), e);

                String message = e.getMessage();
                if (message == null || message.isEmpty()) {
                    message = e.getClass().getName();
                }
                healthManager.fail(EnEvent.RESEND_UUID, message);

                // Rethrown so executeCollection stops before collecting and sending the template.
                throw e;
            }
        }
    }
}
