/*
 * Runs this client's exchanges with the monitoring server and with its own local service, as one
 * lazily created shared instance. Each server call (ping, template fetch, template send, uuid
 * send) checks its arguments, calls CallServer, closes it in a finally block and logs the outcome.
 * Ping and template fetch first build a MonitorTemplate describing this host, its database and
 * current settings. Collection goes through CallSelf, either as one request whose serialized
 * String answer is read by a stream that admits no other class, or as one request per tool, polled
 * a fixed number of times and joined. Health events are started before collecting and marked okay
 * or failed afterwards. close() discards the shared instance, so the next getInstance() builds a
 * new one.
 */
package com.philips.tasy.healthcheck.client.template;

import com.philips.tasy.healthcheck.client.collector.EnEvent;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleUser;
import com.philips.tasy.healthcheck.client.database.EnDatabaseType;
import com.philips.tasy.healthcheck.commons.health.HealthManager;
import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;
import com.philips.tasy.healthcheck.commons.template.MonitorClient;
import com.philips.tasy.healthcheck.commons.template.MonitorConfig;
import com.philips.tasy.healthcheck.commons.template.MonitorTemplate;
import com.philips.tasy.healthcheck.commons.template.TemplateController;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Client controller.
 * <p>
 * Responsible for manager all events from the client to server and to own client resources.
 * </p>
 *
 */
public final class ClientController {

    /**
     * Used by every server call and closed in each call's finally block, so one instance serves
     * many requests in turn.
     */
    private CallServer callServer;

    /**
     * Makes the requests to this client's own service for metadata collection; closed after the
     * single request, and per callback after multi requests.
     */
    private CallSelf callSelf;

    /**
     * Holds the result of the latest checkServer; replaced on each call and set to null by
     * innerClose.
     */
    private PingStatus pingStatus;

    //
    // Internal variables
    //
    private static volatile ClientController clientController;

    //
    // Internal constants
    //
    private static final int TRY_TIMES = 3;

    /**
     * Lower bound, in seconds, of the sleep between checks in collectMetadataMultiRequests.
     */
    private static final int MIM_TIME = 5;

    /**
     * Upper bound, in seconds, of that same sleep.
     */
    private static final int MAX_TIME = 60;

    /**
     * Prefix of the info log lines that report each server call's outcome.
     */
    private static final String THE_SERVER = "The server ";

    //
    // Messages
    //
    private static final String MSG_THE_UUID_IS_EMPTY = "The uuid is empty.";
    /**
     * Shared by every method that checks its server argument.
     */
    private static final String MSG_THE_SERVER_ADDRESS_IS_EMPTY = "The server address is empty.";
    private static final String MSG_THE_MONITOR_TEMPLATE_IS_EMPTY = "The monitor template is empty.";

    //
    // internal
    //
    private static final Logger LOG = Logger.getLogger(ClientController.class.getName());

    /**
     * Private so instances come only from getInstance; the placeholder status (blank server,
     * offline, zero times) keeps getPingStatus non-null before the first check.
     */
    private ClientController() {
        LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
        callServer = new CallServer();
        callSelf = new CallSelf();
        pingStatus = new PingStatus("", false, 0L, 0L);
    }

    /**
     * Double-checked locking: the volatile field lets a thread that sees a non-null instance also
     * see its constructed fields, and the class lock stops two threads from both creating one.
     */
    public static ClientController getInstance() {
        if (clientController == null) {
            synchronized (ClientController.class) {
                if (clientController == null) {
                    clientController = new ClientController();
                }
            }
        }
        return clientController;
    }

    /**
     * Holds the same class lock that getInstance uses to create, so closing and creating cannot
     * interleave. The old instance's collaborators are cleared, so callers should fetch
     * getInstance() again rather than keep an old reference.
     */
    public static synchronized void close() {
        if (clientController != null) {
            clientController.innerClose();
        }
        clientController = null;
    }

    /**
     * Get the Ping from the server.
     *
     * @param server {@summary The server address to connect.}
     * @param uuidTemplate {@summary The uuid template.}
     */
    public void checkServer(final String server, final String uuidTemplate) {
        // Only the server is checked here; the uuid goes unchecked into the client info built
        // below.
        if ((server == null) || server.trim().isEmpty()) {
            throw new InvalidParameterException(MSG_THE_SERVER_ADDRESS_IS_EMPTY);
        }
        LOG.fine(new StringBuilder("Try to get the ping from server: ").append(server).append(".").toString());
        boolean isOKay = false;
        final MonitorTemplate monitorTemplate = getMonitorTemplateClientInfo(uuidTemplate);
        final IServerInfo serverInfo = ServerInfoFactory.getInstance();
        // Reset to offline before the call, so an exception or a non-OK answer leaves an offline
        // status for this server instead of the previous result.
        pingStatus = new PingStatus(server, false, 0L, 0L);
        final long startTime = serverInfo.currentTimeMillis();
        try {
            final Response response = callServer.pingServer(server, uuidTemplate, monitorTemplate);
            // A null response and any status other than 200 OK both count as not reachable.
            isOKay = (response == null ? false : response.getStatusInfo() == Response.Status.OK);
            if (isOKay) {
                // The body is read as the server's clock reading in milliseconds.
                final Long serverTime = response.readEntity(Long.class);
                // ping compares two different clocks, so it also absorbs clock skew. Example:
                // start 1000, server says 1040, local end 1100 gives ping 40 and pong 100, the
                // full local round trip.
                final long ping = Math.abs(serverTime - startTime);
                final long pong = serverInfo.currentTimeMillis() - startTime;
                pingStatus = new PingStatus(server, isOKay, ping, pong);
            }
        } finally {
            // Closed even when the call throws; the log then reports offline because pingStatus
            // still holds the reset value.
            callServer.close();
            LOG.info(new StringBuilder(THE_SERVER).append(server).append(" using the \"Ping\" service is ")
                    .append((pingStatus.isOnline() ? "online" : "offline"))
                    .append(".").toString());
        }
    }

    /**
     * Get the latest ping status from server.
     *
     * @return the {@link PingStatus} or empty if not execute the {@link #checkServer(java.lang.String, java.lang.String) }.
     */
    public PingStatus getPingStatus() {
        return pingStatus;
    }

    /**
     * Get the template from the server.
     *
     * @param uuidTemplate {@summary The uuid template.}
     * @param server {@summary The server address to connect.}
     * @return the received JSON, or empty if it could not be received.
     * @throws IOException failed to receive the JSON.
     */
    public String getTemplateFromServer(final String uuidTemplate, final String server) throws IOException {
        // Unlike checkServer, the uuid must be non-blank here.
        if ((uuidTemplate == null) || uuidTemplate.trim().isEmpty()) {
            throw new InvalidParameterException(MSG_THE_UUID_IS_EMPTY);
        }
        if ((server == null) || server.trim().isEmpty()) {
            throw new InvalidParameterException(MSG_THE_SERVER_ADDRESS_IS_EMPTY);
        }
        LOG.fine(new StringBuilder("Try to get the template from server: ").append(server).append(".").toString());
        boolean isOKay = false;
        final MonitorTemplate monitorTemplate = getMonitorTemplateClientInfo(uuidTemplate);
        try {
            final Response response = callServer.configServer(server, uuidTemplate, monitorTemplate);
            isOKay = (response == null ? false : response.getStatusInfo() == Response.Status.OK);
            final StringBuilder builder
                    = new StringBuilder(THE_SERVER).append(server).append(" using the \"Config\" service excute with");
            // Stays empty for a non-OK or unreadable answer, so callers get "" rather than an
            // exception in those cases.
            String json = "";
            if (isOKay) {
                json = readJsonStream(response);
                builder.append(" success. Recieved the json with the items to collect.");
            }
            // Any blank result appends " fail.", including an OK answer whose body did not yield a
            // String.
            if (json.trim().isEmpty()) {
                builder.append(" fail.");
            }
            LOG.info(builder.toString());
            return json;
        } finally {
            // Closed whether the answer was used or an exception escaped readJsonStream.
            callServer.close();
        }
    }

    /**
     * Send collected template to server.
     *
     * @param uuidTemplate @summary The uuid template.
     * @param server {@summary The server address to send.}
     * @param template {@summary The client template.}
     * @return The method return status.
     */
    public Response.StatusType sendToServer(final String uuidTemplate, final String server, final MonitorTemplate template) {
        if ((uuidTemplate == null) || uuidTemplate.trim().isEmpty()) {
            throw new InvalidParameterException(MSG_THE_UUID_IS_EMPTY);
        }
        if ((server == null) || server.trim().isEmpty()) {
            throw new InvalidParameterException(MSG_THE_SERVER_ADDRESS_IS_EMPTY);
        }
        if (template == null) {
            throw new InvalidParameterException(MSG_THE_MONITOR_TEMPLATE_IS_EMPTY);
        }
        LOG.fine(new StringBuilder("Try to send the itens to server: ").append(server).append(".").toString());
        Response.StatusType status;
        try {
            final Response response = callServer.sendTemplate(server, uuidTemplate, template);
            // A null response is reported as 404 NOT_FOUND, so callers always receive a status to
            // inspect.
            status = response == null ? Response.Status.NOT_FOUND : response.getStatusInfo();
            LOG.info(
                    new StringBuilder(THE_SERVER).append(server).append(" using the \"Template\" service return the status ")
                    .append(status.getStatusCode()).append(".").toString());
        } finally {
            callServer.close();
        }
        return status;
    }

    /**
     * Send the client uuid to server save in database.
     *
     * @param server {@summary The server address to send.}
     * @param uuidTemplate {@summary The uuid template.}
     * @param database @summary The database.
     * @param clientId {@summary The client id.}
     * @return The method return status.
     */
    public Response.StatusType sendUuid(final String server, final String uuidTemplate, final String database, final String clientId) {
        // Checks run in argument order; the first blank value decides which message is thrown.
        if ((server == null) || server.trim().isEmpty()) {
            throw new InvalidParameterException(MSG_THE_SERVER_ADDRESS_IS_EMPTY);
        }
        if ((uuidTemplate == null) || uuidTemplate.trim().isEmpty()) {
            throw new InvalidParameterException(MSG_THE_UUID_IS_EMPTY);
        }
        if ((database == null) || database.trim().isEmpty()) {
            throw new InvalidParameterException("The uuid database is empty.");
        }
        if ((clientId == null) || clientId.trim().isEmpty()) {
            throw new InvalidParameterException("The cliente id is empty.");
        }
        LOG.fine(new StringBuilder("Try to send client uuid to server: ").append(server).append(".").toString());
        Response.StatusType status;
        try {
            final Response response = callServer.sendUuid(server, uuidTemplate, database, clientId);
            // Same null-to-404 mapping as sendToServer.
            status = response == null ? Response.Status.NOT_FOUND : response.getStatusInfo();
            LOG.info(
                    new StringBuilder(THE_SERVER).append(server).append(" using the \"Uuid\" service return the status ")
                    .append(status.getStatusCode()).append(".").toString());
        } finally {
            callServer.close();
        }
        return status;
    }

    /**
     * Collect metadata of database, operation system and system information using a single request.
     *
     * @param template {@summary The template to collect.}
     * @return the collected information.
     * @throws IOException An input output error has occurred.
     */
    public MonitorTemplate collectMetadataSingleRequest(final MonitorTemplate template) throws IOException {
        logFinest("Collect metadata single request");
        if (template == null) {
            throw new InvalidParameterException(MSG_THE_MONITOR_TEMPLATE_IS_EMPTY);
        }
        String json = "";
        // The health event is started before the call so a failure below can be recorded against
        // it.
        final HealthManager healthManager = HealthManager.getInstance();
        healthManager.start(EnEvent.SEND_COLLECT_SINGLE_REQUEST);
        InputStream returnStrem = null;
        ObjectInputStream objInput = null;
        try {
            // The entity is taken as a raw stream and read below as one serialized object.
            returnStrem = callSelf.collectSingleRequest(template).readEntity(InputStream.class);
            objInput = createStringInputStream(returnStrem);
            final Object obj = objInput.readObject();
            if (obj instanceof String) {
                logFinest(new StringBuilder("Rest return: ").append(obj).toString());
                logFinest("Done");
                healthManager.okay(EnEvent.SEND_COLLECT_SINGLE_REQUEST);
                json = (String) obj;
            }
        } catch (final Exception e) {
            // Falls back to the exception class name so the recorded health failure never has an
            // empty reason.
            String message = e.getMessage();
            if ((message == null) || (message.isEmpty())) {
                message = e.getClass().getName();
            }
            healthManager.fail(EnEvent.SEND_COLLECT_SINGLE_REQUEST, message);
            LOG.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            // Both streams and the self call are closed even when the call or reading fails.
            if (returnStrem != null) {
                returnStrem.close();
            }
            if (objInput != null) {
                objInput.close();
            }
            callSelf.closeSync();
        }
        // json is still empty when the call, the read or the type check failed; whatever
        // createMonitorTemplate builds from that is returned.
        return TemplateController.createMonitorTemplate(json);
    }

    /**
     * Collect metadata of database, operation system and system information using a rest request for each tool.
     * <p>
     * The requests are checked up to a fixed number of times, waiting between the checks. The returned templates are
     * joined; the requests not done in time are closed and marked as failed.
     * </p>
     *
     * @param template {@summary The template to collect.}
     * @return the collected information.
     * @throws IOException An input output error has occurred.
     */
    public MonitorTemplate collectMetadataMultiRequests(final MonitorTemplate template) throws IOException {
        logFinest("Collect metadata multi request");
        if (template == null) {
            throw new InvalidParameterException(MSG_THE_MONITOR_TEMPLATE_IS_EMPTY);
        }
        final HealthManager healthManager = HealthManager.getInstance();
        healthManager.start(EnEvent.SEND_COLLECT_MULTI_REQUEST);
        // Two events are tracked, and both end with the same outcome below.
        healthManager.start(EnEvent.COLLECT_MULTI_REQUEST);
        logFinest("Calculate time to wait");
        // Computed before the requests start; the same value sets every sleep and the failure
        // message.
        final int waitTime = getTimeToWait();
        // This list is shrunk as callbacks finish, so what remains after polling is exactly the
        // unfinished set.
        final List<CallBackSelf> callBackSelf = callSelf.collectMultiRequest(template);
        logFinest("Dealing with the callbacks");
        final List<MonitorTemplate> templates = new ArrayList<>(callBackSelf.size());
        // At most TRY_TIMES checks, each followed by a sleep unless all are done; the sleep after
        // the third check is not followed by another check. With a 5 s wait, polling lasts up to
        // 15 s.
        for (int i = 0; i < TRY_TIMES; i++) {
            boolean allDone = true;
            // Iterates over a copy because finished callbacks are removed from the original list
            // inside the loop.
            for (final CallBackSelf callBack : new ArrayList<>(callBackSelf)) {
                if (callBack.isDone()) {
                    templates.add(TemplateController.createMonitorTemplate(callBack.getReturn()));
                    callBackSelf.remove(callBack);
                    // A finished callback's result is taken before it is closed, and its own
                    // health status is marked okay.
                    callBack.close();
                    callBack.getHealthStatus().okay();
                } else {
                    allDone = false;
                }
            }
            //
            // Stop if done
            //
            if (allDone) {
                break;
            }
            //
            // Waiting for the executions
            //
            try {
                // waitTime is in seconds; the multiplication is done in long to get milliseconds.
                Thread.sleep(waitTime * 1000L);
            } catch (final InterruptedException e) {
                LOG.
                        warning("Something happen to stoped it.");
                LOG.log(Level.FINEST, e.getMessage(), e);
                // Restores the interrupt flag; later sleeps then throw at once, so the remaining
                // checks run without waiting.
                Thread.currentThread().interrupt();
            }
        }
        // Both events are okay only when every callback was collected; a single late one fails
        // both.
        if (callBackSelf.isEmpty()) {
            healthManager.okay(EnEvent.SEND_COLLECT_MULTI_REQUEST);
            healthManager.okay(EnEvent.COLLECT_MULTI_REQUEST);
        } else {
            healthManager.fail(EnEvent.SEND_COLLECT_MULTI_REQUEST, "Someone not respond in time");
            healthManager.fail(EnEvent.COLLECT_MULTI_REQUEST, "Someone not respond in time");
        }
        //
        // Close the open sessions and save as fail the health.
        //
        for (final CallBackSelf callBack : callBackSelf) {
            // Each unfinished callback is closed and its own health status failed with the wait
            // used, e.g. "Not done in time: 5s".
            callBack.close();
            callBack.getHealthStatus().fail(new StringBuilder("Not done in time: ").append(waitTime).append("s").toString());
        }
        MonitorTemplate joinTools;
        // With no finished tools, the input template is returned unchanged instead of an empty
        // join.
        if (templates.isEmpty()) {
            logFinest("No tools, using the same template");
            joinTools = template;
        } else {
            logFinest("Join all the results");
            joinTools = TemplateController.joinToolsInTemplate(templates);
        }
        logFinest("Done");
        return joinTools;
    }

    //
    // internal call
    //
    private String readJsonStream(final Response response) throws IOException {
        // Returns "" for anything but a String; read errors are logged, not thrown, and only
        // closing can raise IOException.
        String json = "";
        InputStream jsonStream;
        ObjectInputStream objInput = null;
        // Taken outside the try, so a failure to get the entity reaches the caller instead of
        // yielding "".
        jsonStream = response.readEntity(InputStream.class);
        try {
            // Building the stream already reads the serialization header, which is why it is
            // inside the try.
            objInput = createStringInputStream(jsonStream);
            final Object obj = objInput.readObject();
            if (obj instanceof String) {
                json = (String) obj;
            }
        } catch (final Exception e) {
            LOG.warning("Can not read json template.");
            LOG.log(Level.FINEST, e.getMessage(), e);
        } finally {
            jsonStream.close();
            if (objInput != null) {
                objInput.close();
            }
        }
        return json;
    }

    /**
     * The returned stream resolves class descriptors only when they name java.lang.String and
     * refuses every proxy class, so readObject yields a String, null, or throws
     * InvalidClassException before any other class is loaded.
     */
    private static ObjectInputStream createStringInputStream(final InputStream input) throws IOException {
        return new ObjectInputStream(new BufferedInputStream(input)) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Compared by class name, before super.resolveClass would load anything.
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in the stream");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException, ClassNotFoundException {
                // Proxy descriptors are rejected unconditionally, whatever interfaces they list.
                throw new InvalidClassException("Unexpected proxy class in the stream");
            }
        };
    }

    /**
     * Describes this client for the server: host, port and server name from the local info, the
     * production database identity, and the current settings.
     */
    private MonitorTemplate getMonitorTemplateClientInfo(final String uuidTemplate) {
        final IServerInfo serverInfo = ServerInfoFactory.getInstance();
        final String host = serverInfo.getHost();
        final int port = serverInfo.getPort();
        final String serverName = serverInfo.getServerName();
        String databaseUuid = "";
        // Defaults kept if the Oracle lookup throws, so server calls still go out with an empty
        // database uuid and HOMOLOGATION type.
        EnDatabaseType databaseType = EnDatabaseType.HOMOLOGATION;
        try {
            final OracleUser oracleUser = OracleController.getInstance().getProductionOracleUser();
            databaseUuid = oracleUser.getUuidDatabase();
            databaseType = oracleUser.getDatabaseType();
        } catch (final Exception e) {
            LOG.warning("Can not get the database Uuid.");
            LOG.log(Level.FINEST, e.getMessage(), e);
        }
        final ConfigController configController = ConfigController.getInstance();
        // Read from ConfigController on every call, so each request carries the settings current
        // at that moment.
        final MonitorConfig monitorConfig = new MonitorConfig(configController.getWaitTime(), 0, 0,
                configController.getOracleWaitTime(), configController.getJvmWaitTime(), configController.getLinuxWaitTime(),
                configController.getAppWaitTime(), configController.getTasyWaitTime(), configController.isThreadByTool(),
                configController.isProductionOnly(), configController.isResendUuid(), configController.getHosts());
        // The database type is sent as its getType() value, not as the enum.
        final MonitorClient monitorClient = new MonitorClient(uuidTemplate, databaseUuid, host, port, serverName, databaseType.getType());
        LOG.config(new StringBuilder("Create new MonitorTemplate, using new instances of:\n-MonitorConfig: ")
                .append(monitorConfig.toString()).append("\n-MonitorClient: ").append(monitorClient.toString()).append(".").toString());
        return new MonitorTemplate(monitorConfig, monitorClient);
    }

    /**
     * Divides the configured wait by 60 with integer division, then clamps to MIM_TIME..MAX_TIME.
     * Examples: 600 gives 10; 599 gives 9; 120 gives 2, raised to 5; 7200 gives 120, cut to 60.
     */
    private int getTimeToWait() {
        final ConfigController configController = ConfigController.getInstance();
        final int waitTime = configController.getWaitTime();
        final int second = 60;
        int time = waitTime / second;
        if (time > MAX_TIME) {
            time = MAX_TIME;
        }
        if (time < MIM_TIME) {
            time = MIM_TIME;
        }
        return time;
    }

    /**
     * Only drops references; callServer and callSelf are not closed here, and pingStatus becomes
     * null on this instance.
     */
    private void innerClose() {
        callServer = null;
        callSelf = null;
        pingStatus = null;
    }

    private static void logFinest(final String message) {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest(message);
        }
    }
}
