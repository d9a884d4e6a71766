package com.philips.tasy.agent.client.core.server;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The keystore shipped with this module: a self-signed certificate for localhost, served by the
 * agent's and the hub's https connectors and trusted by the calls between them.
 */
public final class SSLData {

    private static final String KEYSTORE_RESOURCE = "agent-keystore.p12";
    private static final String KEYSTORE_TYPE = "PKCS12";
    private static final String KEYSTORE_PASSWORD = "agent-localhost";

    private SSLData() {
    }

    /**
     * A Jetty server-side SSL context factory over the shipped keystore.
     */
    public static SslContextFactory.Server contextFactoryForKeystore() {
        SslContextFactory.Server factory = new SslContextFactory.Server();
        // Both methods must use the same resource, type and password, or the two sides hold
        // different keys.
        factory.setKeyStoreResource(Resource.newClassPathResource(KEYSTORE_RESOURCE));
        factory.setKeyStoreType(KEYSTORE_TYPE);
        factory.setKeyStorePassword(KEYSTORE_PASSWORD);
        return factory;
    }

    /**
     * A client SSL context that trusts the shipped certificate (and nothing else).
     */
    public static SSLContext trustingContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        // A missing resource comes back as null from the class loader and is turned into an
        // IOException.
        try (InputStream in = SSLData.class.getClassLoader().getResourceAsStream(KEYSTORE_RESOURCE)) {
            if (in == null) {
                throw new IOException("Missing resource " + KEYSTORE_RESOURCE);
            }
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        // The trust managers are built from this keystore alone, so any certificate not in it
        // fails the handshake.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean this side presents no certificate; a null random source takes the
        // default.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }
}
