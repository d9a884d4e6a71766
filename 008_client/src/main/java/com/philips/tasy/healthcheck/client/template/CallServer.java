/*
 * Calls a remote server over HTTPS to ping it, send configuration or a template, and register
 * identifiers, choosing among three proxy settings. The constructor fills an ordered proxy list.
 * pingServer tries a copy of that list in turn and moves the first setting that works to the
 * front, while the other calls use only the front entry. Every call builds a new client with TLS,
 * an optional proxy and optional proxy credentials, and stores it in clientSync, so a returned
 * Response stays readable until close is called. Template bodies are JSON compressed with GZip and
 * sent as an octet stream, with the uuid as the last path segment.
 */
package com.philips.tasy.healthcheck.client.template;

import com.philips.tasy.healthcheck.commons.template.MonitorTemplate;
import com.philips.tasy.healthcheck.commons.template.TemplateController;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;

/**
 * Make the rest request to the server and get result.
 * 
 */
final class CallServer {

    /**
     * Client of the latest request. Each call replaces it, and close releases it once the caller
     * has read the returned Response.
     */
    private ResteasyClient clientSync = null;
    /**
     * Order matters here: index 0 is the proxy used by configServer, sendTemplate and sendUuid,
     * and pingServer moves a working proxy to that index.
     */
    private final List<ProxyCallServer> proxys = new ArrayList<ProxyCallServer>();
    
    private static final String HTTPS       = "https://";                  //$NON-NLS-1$

    private static final String TLS = "TLS";                               //$NON-NLS-1$
    
    public static final String SERVER_PING = "/philips-server/rest/client/ping"; //$NON-NLS-1$
    public static final String SERVER_CONFIG = "/philips-server/rest/client/config"; //$NON-NLS-1$
    public static final String SERVER_TEMPLATE = "/philips-server/rest/client/template"; //$NON-NLS-1$
    public static final String SERVER_UUID = "/philips-uuid-ws/rest/client/"; //$NON-NLS-1$

    private final static String MSG_CONNECTION_REFUSED = "Connection refused! Please check the hosts in the process configuration."; //$NON-NLS-1$
    

    private final static Logger LOG = Logger.getLogger(CallServer.class
            .getName());

    CallServer() {
        super();

        // Adiciona a lista de proxy para acessar
        proxys.add(new ProxyCallServer(EnProxy.ARGUMENTS)); // Pega o parâmetro
        // configurado na
        // inicialização com
        // prioridade
        proxys.add(new ProxyCallServer(EnProxy.JVM)); // Pega as infos do proxy
        // da jvm
        proxys.add(new ProxyCallServer(EnProxy.DIRECT)); // Configuração sem
        // proxy
    }

    /**
     * Read-only view only; the underlying list still changes when pingServer reorders it.
     */
    List<ProxyCallServer> getProxys() {
        return Collections.unmodifiableList(proxys);
    }

    /**
     * Returns the first reply with status OK. If no proxy succeeds, it returns the last reply
     * received, or null if no request ever completed, since serverResponse keeps its value across
     * loop passes and failed attempts.
     */
    Response pingServer(String host, String uuid, MonitorTemplate monitorTemplate) {

        
        LOG.fine(new StringBuilder("Prepare to call the host: ").append(host).append(".").toString()); //$NON-NLS-1$ $NON-NLS-2$
        
        Response serverResponse = null;

        // Tenta acessar o servidor a partir da lista de proxys
        // Sendo que quanto obtido sucesso em algum acesso, reordena a lista deixando este
        // proxy como o primeiro a ser usado nas chamadas.
        for (ProxyCallServer proxy : new ArrayList<ProxyCallServer>(proxys)) {
            
            // Iterating over a copy lets a successful pass reorder proxys without disturbing the
            // loop; each proxy gets a freshly built client.
            try {
                // Monta o stream json
                final String json = TemplateController.createJsonClient(monitorTemplate);

                // Configura o client. Um por requisição.
                final ResteasyClientBuilder resteasyClientBuilder = new ResteasyClientBuilder();
                configSslTls(resteasyClientBuilder);
                setProxy(proxy, resteasyClientBuilder);
                
                // The client of a failed earlier attempt is closed first.
                close();
                this.clientSync = resteasyClientBuilder.build();
                setProxyAuthentication(proxy, clientSync);

                final ResteasyWebTarget target = clientSync
                        .target(getUrl(host, SERVER_PING)).path(uuid);

                final Invocation.Builder request = target
                        .request(MediaType.TEXT_PLAIN);

                // The body is the template JSON compressed with GZip, and a plain-text reply is
                // requested.
                serverResponse = request.post(Entity.entity(
                        TemplateController.compressWithGZip(json),
                        MediaType.APPLICATION_OCTET_STREAM_TYPE));
                
                // A null reply or any status other than OK counts as a failure for this proxy;
                // only NOT_FOUND leads to the second attempt.
                if (serverResponse == null || serverResponse.getStatusInfo() != Response.Status.OK) {
                    
                    if (serverResponse != null && serverResponse.getStatusInfo() == Response.Status.NOT_FOUND) {
                        // Recurso não encontrado no servidor, tenta o ping via GET sem o uuid
                    
                        close();
                        
                        // Configura o client. Um por requisição.
                        final ResteasyClientBuilder resteasyClientBuilderOLD = new ResteasyClientBuilder();
                        configSslTls(resteasyClientBuilderOLD);
                        setProxy(proxy, resteasyClientBuilderOLD);
                        
                        // The fallback uses a new client with the same proxy and credentials,
                        // because the client of the failed POST was closed just before.
                        this.clientSync = resteasyClientBuilderOLD.build();
                        setProxyAuthentication(proxy, clientSync);

                        final ResteasyWebTarget targetOLD = clientSync
                                .target(getUrl(host, SERVER_PING));

                        final Invocation.Builder requestOLD = targetOLD
                                .request();

                        serverResponse = requestOLD.get();
                        
                        if (serverResponse != null && serverResponse.getStatusInfo() == Response.Status.OK) {
                            
                            // Reordena a lista de proxy para que da próxima vez
                            // que tentar faça com esta configuração.
                            proxys.remove(proxy);
                            // Putting the working proxy at index 0 makes the single-attempt calls
                            // use it from now on.
                            proxys.add(0, proxy);
                        
                            LOG.fine("Request execute with success."); //$NON-NLS-1$
                        
                            return serverResponse;
                            
                        }
                    }

                    // Reached when the GET fallback also fails or the status was neither OK nor
                    // NOT_FOUND; the loop then moves on to the next proxy.
                    LOG.warning(getWarningMessagePing(proxy));                    
                    
                } else {

                    // Reordena a lista de proxy para que da próxima vez que
                    // tentar faça com esta configuração.
                    proxys.remove(proxy);
                    proxys.add(0, proxy);

                    LOG.fine("Request execute with success."); //$NON-NLS-1$
                    
                    return serverResponse;

                }


            } catch (Exception e) {

                // Any exception, from TLS setup, proxy setup or the connection, just moves on to
                // the next proxy. The stack trace is logged only at FINEST.
                LOG.warning(getWarningMessagePing(proxy));                    
                LOG.log(Level.FINEST, e.getMessage(), e);

            }

            
        }

        return serverResponse;
    }

    /**
     * Makes a single attempt through the proxy at index 0. That is the one chosen by an earlier
     * successful pingServer, or the ARGUMENTS entry if none succeeded.
     */
    Response configServer(String host, String uuid, MonitorTemplate monitorTemplate) {

        // Monta o stream json
        final String json = TemplateController.createJsonClient(monitorTemplate);

        // Faz o post pra url com o target de config
        return callPostServerWithJsonStream(getUrl(host, SERVER_CONFIG), uuid, json);

    }

    /**
     * Same flow as configServer; only the target path differs.
     */
    Response sendTemplate(String host, String uuid, MonitorTemplate monitorTemplate) {

        // Monta o stream json
        final String json = TemplateController.createJsonClient(monitorTemplate);
        
        // Faz o post pra url com o target de template
        return callPostServerWithJsonStream(getUrl(host, SERVER_TEMPLATE), uuid, json);

    }

    /**
     * Unlike the template calls, this sends the uuid, database uuid and client id as form fields
     * and asks for a JSON reply. The URL ends at the UUID service path, with no uuid segment.
     */
    Response sendUuid(String host, String uuid, String uuidDatabase, String clientId) {

        final String url = getUrl(host, SERVER_UUID);

        LOG.fine(new StringBuilder("Prepare to call the url: ").append(url).append(".").toString()); //$NON-NLS-1$ $NON-NLS-2$
        
        Response response = null;

        // Usa o primeiro proxy da lista.
        try {

            // Configura o client. Um por requisição.
            final ResteasyClientBuilder resteasyClientBuilder = new ResteasyClientBuilder();
            configSslTls(resteasyClientBuilder);
            setProxy(proxys.get(0), resteasyClientBuilder);

            this.clientSync = resteasyClientBuilder.build();
            setProxyAuthentication(proxys.get(0), clientSync);

            final ResteasyWebTarget target = clientSync.target(url);

            final Form form = new Form();
            form.param("client", uuid); //$NON-NLS-1$
            form.param("database", uuidDatabase); //$NON-NLS-1$
            form.param("id", clientId); //$NON-NLS-1$
            
            final Invocation.Builder request = target.request("application/json"); //$NON-NLS-1$

            response = request.post(Entity.form(form));

            LOG.fine("Post uuid execute with success."); //$NON-NLS-1$

        } catch (Exception e) {

            LOG.warning(MSG_CONNECTION_REFUSED);                    
            LOG.log(Level.FINEST, e.getMessage(), e);

        }

        // The result is null only when an exception was thrown; HTTP error statuses come back as
        // ordinary responses.
        return response;

    }

    void close() {
        if (this.clientSync != null) {
            this.clientSync.close();
            this.clientSync = null;
        }
    }

    private String getUrl(String host, String target) {
        final StringBuilder builder = new StringBuilder();
        builder.append(HTTPS);
        builder.append(host);
        builder.append(target);
        return builder.toString();
    }

    /**
     * A blank proxy host is reported as an attempt without a proxy; otherwise the message names
     * the proxy type and its host.
     */
    private String getWarningMessagePing(ProxyCallServer proxy) {
        final StringBuilder builder = new StringBuilder(MSG_CONNECTION_REFUSED); 
        if (!proxy.getHttpProxyHost().trim().isEmpty()) {
            builder.append(" Tried to use ").append(proxy.getType()) //$NON-NLS-1$
                    .append(", with ip: ").append(proxy.getHttpProxyHost()); //$NON-NLS-1$
        } else {
            builder.append(" Tried to not use proxy."); //$NON-NLS-1$
        }
        return builder.toString();
    }
    
    /**
     * A single attempt with the proxy at index 0; the uuid becomes the last path segment and the
     * body is GZip-compressed JSON.
     */
    private Response callPostServerWithJsonStream(String url, String uuid, String json) {

        LOG.fine(new StringBuilder("Prepare to call the url: ").append(url).append(".").toString()); //$NON-NLS-1$ $NON-NLS-2$
        
        Response response = null;

        // Usa o primeiro proxy da lista.
        try {

            // Configura o client. Um por requisição.
            final ResteasyClientBuilder resteasyClientBuilder = new ResteasyClientBuilder();
            configSslTls(resteasyClientBuilder);
            setProxy(proxys.get(0), resteasyClientBuilder);

            this.clientSync = resteasyClientBuilder.build();
            setProxyAuthentication(proxys.get(0), clientSync);

            final ResteasyWebTarget target = clientSync.target(url)
                    .path(uuid);

            final Invocation.Builder request = target
                    .request(MediaType.APPLICATION_OCTET_STREAM_TYPE);

            response = request.post(Entity.entity(
                    TemplateController.compressWithGZip(json),
                    MediaType.APPLICATION_OCTET_STREAM_TYPE));

            LOG.fine("Post execute with success."); //$NON-NLS-1$

        } catch (Exception e) {

            LOG.warning(MSG_CONNECTION_REFUSED);                    
            LOG.log(Level.FINEST, e.getMessage(), e);

        }

        return response;

    }

    private void configSslTls(ResteasyClientBuilder resteasyClientBuilder) throws NoSuchAlgorithmException, KeyManagementException {
        
        // "TLS" lets the client and the server agree on the newest protocol both allow.
        LOG.fine("Using secure connection with SSL/TLS."); //$NON-NLS-1$
        // Passing null key and trust managers to init makes the context use the JVM's default key
        // and trust managers.
        final SSLContext sslContext = SSLContext.getInstance(TLS);
        sslContext.init(null, null, new SecureRandom());
        resteasyClientBuilder.sslContext(sslContext);

    }
    
    /**
     * A blank proxy host leaves the builder without a default proxy, so the request connects
     * directly.
     */
    private void setProxy(ProxyCallServer proxy, ResteasyClientBuilder resteasyClientBuilder) {
        
        if (!proxy.getHttpProxyHost().trim().isEmpty()) {

            LOG.fine(new StringBuilder("Setting the proxy to host: ") //$NON-NLS-1$
                    .append(proxy.getHttpProxyHost()).append(", and port: ") //$NON-NLS-1$
                    .append(proxy.getHttpProxyPort()).append(".").toString()); //$NON-NLS-1$

            resteasyClientBuilder.defaultProxy(proxy.getHttpProxyHost(), proxy.getHttpProxyPort());

        }
        
    }
    
    private void setProxyAuthentication(ProxyCallServer proxy, ResteasyClient client) {
        
        // Credentials are attached only when a proxy user is set; a blank user leaves the client
        // without proxy authentication.
        if (!proxy.getHttpProxyUser().trim().isEmpty()) {

            LOG.fine(new StringBuilder("Setting the proxy user: ") //$NON-NLS-1$
                    .append(proxy.getHttpProxyUser()).append(".").toString()); //$NON-NLS-1$)
            
            // Configura o user e senha
            final Credentials credentials = new UsernamePasswordCredentials(proxy.getHttpProxyUser(), proxy.getHttpProxyPass());
            // The credentials go into a new HttpContext set on the client's Apache HttpClient 4
            // engine, which reads them from there when the proxy asks for authentication.
            final ApacheHttpClient4Engine engine = (ApacheHttpClient4Engine) client.httpEngine();
            final HttpContext context = new BasicHttpContext();
            engine.setHttpContext(context);

            // The two nulls leave realm and scheme open, so the credentials match any
            // authentication challenge from that proxy host and port.
            final AuthScope authScope = new AuthScope(proxy.getHttpProxyHost(), proxy.getHttpProxyPort(), null, null);

            final CredentialsProvider provider = new BasicCredentialsProvider();
            provider.setCredentials(authScope, credentials);

            context.setAttribute(ClientContext.CREDS_PROVIDER, provider);

        }
        
    }

}
