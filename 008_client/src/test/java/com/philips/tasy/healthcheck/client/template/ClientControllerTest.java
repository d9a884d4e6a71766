/*
 * Tests ClientController's ping, template download and report upload against a MonitorServer
 * running on a port the system picks, plus ProxyCallServer's reading of proxy arguments.
 * startServer writes a one-tool template, starts the server with a keystore in a temporary
 * directory, and points catalina.home and the JVM truststore there so HTTPS calls trust the
 * server. stopServer stops the server, closes the ClientController singleton and puts the system
 * properties back. All tests share the server and ClientController's singleton state.
 */
package com.philips.tasy.healthcheck.client.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;
import com.philips.tasy.healthcheck.commons.template.MonitorConfig;
import com.philips.tasy.healthcheck.commons.template.MonitorItem;
import com.philips.tasy.healthcheck.commons.template.MonitorTemplate;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;
import com.philips.tasy.healthcheck.commons.template.TemplateController;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.monitor.MonitorServer;

/**
 * ClientController's calls to the monitoring server, against the stand-in on a free port.
 */
class ClientControllerTest {

    /**
     * The client id sent with every call; configAnswersTheServerTemplate checks that the server
     * returns it as the template's client id.
     */
    private static final String UUID = "1A5A6771-7DF9-4764-BA9A-79A587480766";

    /**
     * One tool, id 2 named jvm, with a single non-historic key and no values; the server answers
     * it as the template.
     */
    private static final String TEMPLATE = "{\"tools\":[{\"id\":2,\"name\":\"jvm\",\"items\":"
            + "[{\"key\":\"java.version\",\"historic\":false,\"values\":[]}]}]}";

    /** The health check runs in a Tomcat: catalina.home, then the truststore that trusts the stand-in. */
    private static final String[] PROPERTIES = { "catalina.home", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" };

    /**
     * Static, so one directory holds the template, keystore, catalina.home and received reports
     * for every test of the class.
     */
    @TempDir
    static Path dir;

    private static MonitorServer server;

    private static String host;

    /**
     * The values the properties had before, with null where a property was unset.
     */
    private static String[] saved = new String[PROPERTIES.length];

    @BeforeAll
    static void startServer() throws Exception {
        // Makes sure the JVM temporary directory exists before the server and client use it.
        Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir")));
        final Path template = Files.writeString(dir.resolve("template.json"), TEMPLATE);
        final Path keystore = dir.resolve("monitor.p12");
        // Port 0 lets the system choose a free port; the keystore at this path is then used below
        // as the client's truststore.
        server = MonitorServer.start(0, template, dir.resolve("out"), keystore);
        host = "localhost:" + server.getPort();
        // In the same order as PROPERTIES, so values[i] is the new value of PROPERTIES[i].
        final String[] values = { dir.toString(), keystore.toString(), MonitorServer.STORE_PASSWORD, "PKCS12" };
        for (int i = 0; i < PROPERTIES.length; i++) {
            saved[i] = System.getProperty(PROPERTIES[i]);
            System.setProperty(PROPERTIES[i], values[i]);
        }
        ServerInfoFactory.close();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        ClientController.close();
        for (int i = 0; i < PROPERTIES.length; i++) {
            // System.setProperty rejects a null value, so a property that was unset before is
            // cleared instead.
            if (saved[i] == null) {
                System.clearProperty(PROPERTIES[i]);
            } else {
                System.setProperty(PROPERTIES[i], saved[i]);
            }
        }
        ServerInfoFactory.close();
    }

    @Test
    void pingReadsTheServerTime() {
        // The ping must not be longer than the whole time the check took, measured from just
        // before the call.
        final long before = System.currentTimeMillis();
        ClientController.getInstance().checkServer(host, UUID);

        // checkServer keeps its result in the singleton, where getPingStatus reads it.
        final PingStatus status = ClientController.getInstance().getPingStatus();
        assertTrue(status.isOnline(), status.toString());
        assertEquals(host, status.getHost());
        assertTrue(status.getPing() <= System.currentTimeMillis() - before, status.toString());
    }

    @Test
    void pingOfAStoppedServerIsOffline() throws Exception {
        final int port;
        // Binding port 0 and closing the socket gives a port on which nothing listens, so the
        // check is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ClientController.getInstance().checkServer("localhost:" + port, UUID);

        assertFalse(ClientController.getInstance().getPingStatus().isOnline());
    }

    @Test
    void configAnswersTheServerTemplate() throws Exception {
        // The answer is the template JSON that the server built for this client id and host.
        final String json = ClientController.getInstance().getTemplateFromServer(UUID, host);

        final MonitorTemplate template = TemplateController.createMonitorTemplate(json);
        assertEquals("jvm", template.getTools().get(0).getName());
        assertEquals("java.version", template.getTools().get(0).getItems().get(0).getKey());
        assertEquals(UUID, template.getClient().getId());
    }

    @Test
    void proxyArgumentWithAnEqualsSign() {
        // The password itself holds an equals sign, so only the first "=" may split name from
        // value: "-Dhttp.proxyPassword=pa=ss" must give "pa=ss".
        final List<String> arguments = List.of("-Dhttp.proxyHost=proxy.local", "-Dhttp.proxyPassword=pa=ss");
        // The factory is handed a proxy that answers only getInputArguments, so ProxyCallServer
        // reads these two arguments as the JVM's.
        ServerInfoFactory.setIntance((IServerInfo) Proxy.newProxyInstance(IServerInfo.class.getClassLoader(),
                new Class<?>[] { IServerInfo.class },
                (proxy, method, args) -> "getInputArguments".equals(method.getName()) ? arguments : null));
        try {
            assertEquals("pa=ss", new ProxyCallServer(EnProxy.ARGUMENTS).getHttpProxyPass());
        } finally {
            // Closing the factory drops the proxy so later tests do not read these arguments.
            ServerInfoFactory.close();
        }
    }

    @Test
    void sendStoresTheReport() throws Exception {
        // The last argument is the host the template is sent to, here the running server.
        final MonitorTemplate template = new MonitorTemplate(
                new MonitorConfig(60, 0, 0, 10, 10, 10, 10, 10, false, false, false, host));
        final MonitorTool tool = new MonitorTool(2, "jvm");
        tool.addItem("java.version", "17.0.1", 1234L);
        template.addTool(tool);

        // assertSame below works because the expected status is the Response.Status.OK constant
        // itself.
        final Response.StatusType status = ClientController.getInstance().sendToServer(UUID, host, template);

        assertSame(Response.Status.OK, status);
        final List<Path> reports;
        // The server writes each report into out under a name starting with "template-" and the
        // client id, so this finds exactly the one just sent.
        try (Stream<Path> files = Files.list(dir.resolve("out"))) {
            reports = files.filter(file -> file.getFileName().toString().startsWith("template-" + UUID))
                    .collect(Collectors.toList());
        }
        assertEquals(1, reports.size());
        final MonitorItem item = TemplateController.createMonitorTemplate(Files.readString(reports.get(0)))
                .getTools().get(0).getItem("java.version");
        assertEquals("17.0.1", item.getValues().get(0).getValue());
        assertEquals(1234L, item.getValues().get(0).getClock());
    }
}
