/*
 * Sends a monitoring template as JSON to this same server's REST endpoints, either as one
 * synchronous post or as one asynchronous post per tool. On the multi-request path, the template
 * is split by tool. Each piece gets its own client and a CallBackSelf that receives the reply, and
 * the caller gets back the callbacks to poll and close. On the single-request path, the client is
 * kept in clientSync so the returned Response can still be read after the call. closeSync releases
 * that client. Both paths build their URL from the local server info, and each request body is the
 * JSON sent as an octet stream.
 */
package com.philips.tasy.healthcheck.client.template;

import com.philips.tasy.healthcheck.client.collector.EnEvent;
import com.philips.tasy.healthcheck.client.services.CollectorManager;
import com.philips.tasy.healthcheck.commons.health.HealthManager;
import com.philips.tasy.healthcheck.commons.health.HealthStatus;
import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;
import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;
import com.philips.tasy.healthcheck.commons.template.MonitorTemplate;
import com.philips.tasy.healthcheck.commons.template.TemplateController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

/**
 * Make the rest request to the local server and get result.
 *
 *
 */
final class CallSelf {

    /**
     * Client of the last synchronous request. It is held past the end of collectSingleRequest
     * because the caller reads the returned Response afterwards; closeSync releases it.
     */
    private ResteasyClient clientSync;

    private final static String HTTP = "http://"; //$NON-NLS-1$

    private final static Logger LOG = Logger.getLogger(CallSelf.class.getName());

    CallSelf() {
        super();
        LOG.fine(new StringBuilder("Create new instance: ") //$NON-NLS-1$
                .append(this.getClass().getName()).append(".").toString()); //$NON-NLS-1$

        this.clientSync = null;
    }

    Response collectSingleRequest(MonitorTemplate monitorTemplate)
            throws IOException {
        LOG.finest("Collect metadata in a single request"); //$NON-NLS-1$

        final String jsonClient = TemplateController
                .createJsonClient(monitorTemplate);

        // A fresh client is built on each call and replaces whatever clientSync held, so closeSync
        // only ever releases the client of the latest call.
        this.clientSync = new ResteasyClientBuilder().build();

        final Invocation.Builder request = getRequestBuilder(this.clientSync,
                CollectorManager.LOCAL_COLLECT_SYNC);

        LOG.finest("Do post"); //$NON-NLS-1$

        // The Response is returned unread, so its body stays tied to clientSync until closeSync
        // runs.
        return request.post(Entity.entity(jsonClient,
                MediaType.APPLICATION_OCTET_STREAM_TYPE));

    }

    List<CallBackSelf> collectMultiRequest(MonitorTemplate monitorTemplate)
            throws IOException {
        LOG.finest("Collect metadata in multi request"); //$NON-NLS-1$

        // The list is sized to the number of pieces, but a piece with no tools or an unknown tool
        // name adds no callback, so it may end up shorter.
        final List<MonitorTemplate> templateByTool = TemplateController
                .brokeTemplateByTool(monitorTemplate);
        final List<CallBackSelf> callBacks = new ArrayList<CallBackSelf>(
                templateByTool.size());

        for (MonitorTemplate template : templateByTool) {
            if (!template.getTools().isEmpty()) {
                EnMonitorTool monitorTool = null;
                try {
                    // Only the first tool of each piece names the monitor tool, upper-cased to
                    // match an enum constant; for example, a tool named "abc" resolves to the
                    // constant ABC.
                    monitorTool = EnMonitorTool.valueOf(template.getTools()
                            .get(0).getName().toUpperCase());
                } catch (IllegalArgumentException e) {
                    LOG.warning(new StringBuilder("The tool ") //$NON-NLS-1$
                            .append(template.getTools().get(0).getName()
                                    .toUpperCase())
                            .append(" does not exists in the EnMonitorTool.") //$NON-NLS-1$
                            .toString());
                    LOG.log(Level.FINEST, e.getMessage(), e);
                    // An unknown tool name skips this piece entirely: no request is sent and no
                    // callback is added.
                    continue;
                }

                if (monitorTool != null) {
                    // A health step for this tool is recorded under the multi-request event and
                    // handed to the callback, so the caller can read its status next to the
                    // result.
                    final HealthStatus step = HealthManager.getInstance().step(
                            EnEvent.SEND_COLLECT_MULTI_REQUEST,
                            EnEvent.SEND_LOCAL_REQUEST, monitorTool.getName());

                    // Each asynchronous post has its own client, owned by its callback and
                    // released through CallBackSelf.close.
                    final ResteasyClient clientAsync = new ResteasyClientBuilder()
                    .build();

                    final CallBackSelf callBackSelf = new CallBackSelf(
                            clientAsync, monitorTool, step);

                    // The callback is listed before the post starts, so it is returned even if the
                    // request fails; its result then stays empty and isDone stays false.
                    callBacks.add(callBackSelf);

                    final String jsonClient = TemplateController
                            .createJsonClient(template);

                    LOG.finest(new StringBuilder("Do aync post to ") //$NON-NLS-1$
                            .append(monitorTool.getName()).toString());

                    final Invocation.Builder request = getRequestBuilder(clientAsync,
                            CollectorManager.LOCAL_COLLECT_ASYNC);

                    // The post returns at once; the reply arrives later in CallBackSelf.completed
                    // or failed.
                    request.async().post(Entity.entity(jsonClient,
                            MediaType.APPLICATION_OCTET_STREAM_TYPE),
                            callBackSelf);
                }
            }
        }
        return callBacks;
    }

    /**
     * Does nothing when no client is held, and resetting the field to null makes repeated calls
     * harmless.
     */
    void closeSync() {
        if (this.clientSync != null) {
            clientSync.close();
            clientSync = null;
        }
    }

    private Invocation.Builder getRequestBuilder(ResteasyClient client, String mode) throws IOException {
        final IServerInfo serverInfo = ServerInfoFactory.getInstance();

        final StringBuilder host = new StringBuilder();
        host.append(HTTP);
        host.append(serverInfo.getHost());
        host.append(":"); //$NON-NLS-1$
        host.append(serverInfo.getPort());
        host.append(serverInfo.getContextPath());
        host.append(mode);

        final ResteasyWebTarget target = client.target(host.toString());
        return target.request(MediaType.APPLICATION_OCTET_STREAM_TYPE);
    }

}
