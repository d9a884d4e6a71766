package com.philips.tasy.agent.hub.server;

import com.philips.tasy.agent.client.core.server.SSLData;
import com.philips.tasy.agent.commons.http.SimpleResponse;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * GET requests from the hub to the agents' https endpoints, trusting the shipped certificate.
 */
final class AgentRequest {

    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Built once on first use; only the synchronized accessor reads or sets it.
     */
    private static SSLSocketFactory socketFactory;

    private AgentRequest() {
    }

    /**
     * The body of the answer; an agent that does not answer, or answers with an error status, gives an IOException.
     */
    static String get(URI uri) throws IOException {

        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        connection.setSSLSocketFactory(socketFactory());
        // Connect and read each time out after 5 seconds, so a silent agent costs a caller about
        // 10 seconds per request at most.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestMethod("GET");
        return new SimpleResponse(connection).contentAsString();
    }

    private static synchronized SSLSocketFactory socketFactory() throws IOException {

        if (socketFactory == null) {
            try {
                socketFactory = SSLData.trustingContext().getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException("Unable to trust the shipped certificate", e);
            }
        }
        return socketFactory;
    }
}
