package com.philips.tasy.healthcheck.client.template;

import com.philips.tasy.healthcheck.commons.health.HealthStatus;
import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;

/**
 * The call back after send the async request to collect local metadata.
 * 
 */
public final class CallBackSelf implements InvocationCallback<Response> {

    private final ResteasyClient client;
    private final EnMonitorTool monitorTool;
    private final HealthStatus healthStatus;
    private String json;

    private final static Logger LOG = Logger.getLogger(CallBackSelf.class
            .getName());

    /**
     * Build the callback.
     * 
     * @param client
     *            The client of the async request that is necessary to close.
     * @param monitorTool
     *            The monitor tool of this callback.
     * @param healthStatus
     *            The health status of this request step.
     */
    public CallBackSelf(ResteasyClient client, EnMonitorTool monitorTool,
            HealthStatus healthStatus) {
        super();
        LOG.fine(new StringBuilder("Create new instance: ")
                .append(this.getClass().getName()).append(".").toString()); //$NON-NLS-1$ //$NON-NLS-2$

        this.client = client;
        this.monitorTool = monitorTool;
        this.healthStatus = healthStatus;
        // Starts empty so isDone() is false until completed() stores a result.
        this.json = ""; //$NON-NLS-1$
    }

    @Override
    public void completed(Response response) {
        // The entity is read as a raw stream for Java deserialization. It is closed in the finally
        // block whether or not reading succeeds.
        InputStream returnStrem = response.readEntity(InputStream.class);
        ObjectInputStream objInput = null;

        try {
            objInput = new ObjectInputStream(new BufferedInputStream(
                    returnStrem)) {
                // Only java.lang.String may be resolved from the stream. Any other class aborts
                // the read with InvalidClassException, which the catch below logs, and json stays
                // unchanged.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(),
                                "Unexpected class in response"); //$NON-NLS-1$
                    }
                    return super.resolveClass(desc);
                }

                // Dynamic proxy classes never reach resolveClass, so they are refused here
                // separately.
                @Override
                protected Class<?> resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException {
                    throw new InvalidClassException(
                            "Unexpected proxy class in response"); //$NON-NLS-1$
                }
            };

            // Obtém o objeto do tipo desejado
            Object obj = objInput.readObject();

            // Verifica se o objeto é do tipo esperado
            if (obj instanceof String) {
                logFinest(new StringBuilder("Rest return: ").append(obj) //$NON-NLS-1$
                        .toString());
                logFinest("Done"); //$NON-NLS-1$
                // Only a String result is kept. Anything else leaves json empty, so isDone() stays
                // false.
                this.json = (String) obj;
            }

        } catch (Exception e) {
            // Errors are only logged. The caller sees them only as isDone() returning false.
            LOG.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            try {
                // The response stream is closed first so it is released even when the
                // ObjectInputStream constructor threw and objInput is null.
                returnStrem.close();
                if (objInput != null) {
                    objInput.close();
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    @Override
    public void failed(Throwable throwable) {
        // A failed request leaves json empty, so isDone() stays false. The client is not closed
        // here; the owner must call close().
        LOG.log(Level.SEVERE, throwable.getMessage(), throwable);
    }

    /**
     * @return the monitorTool
     */
    public EnMonitorTool getMonitorTool() {
        return this.monitorTool;
    }

    /**
     * @return the healthStatus
     */
    public HealthStatus getHealthStatus() {
        return this.healthStatus;
    }

    /**
     * True once a non-blank String was stored. A blank or whitespace-only result counts as not
     * done.
     */
    boolean isDone() {
        return !json.trim().isEmpty();
    }

    /**
     * @return the json
     */
    public String getReturn() {
        return this.json;
    }

    /**
     * Close the client of the async request that is necessary to close.
     */
    public void close() {
        if (client != null) {
            client.close();
        }
    }

    private static void logFinest(String message) {
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest(message);
        }
    }

}
