/*
 * Stand-in for the remote monitoring server and its UUID service that the health check reports to
 * (they can't be had). It listens on loopback over HTTPS with its own self-signed certificate and
 * serves the paths the health check calls:
 *   /philips-server/rest/client/ping[/<uuid>]   answers the server time in milliseconds;
 *   /philips-server/rest/client/config/<uuid>   answers the template file it was given, as one
 *                                               serialized String holding the JSON;
 *   /philips-server/rest/client/template/<uuid> stores the gzipped JSON report in the output folder;
 *   /philips-uuid-ws/rest/client/               stores the posted UUID form in the output folder.
 * Usage: MonitorServer <port> <template.json> <output folder> [<keystore.p12>]
 */
package stubs.monitor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MonitorServer {

    public static final String PING = "/philips-server/rest/client/ping";
    public static final String CONFIG = "/philips-server/rest/client/config/";
    public static final String TEMPLATE = "/philips-server/rest/client/template/";
    public static final String UUID = "/philips-uuid-ws/rest/client";

    /** Password of the stand-in's own keystore; the Tomcat's setenv.sh uses it as truststore. */
    public static final String STORE_PASSWORD = "changeit";

    private static final Logger LOG = Logger.getLogger(MonitorServer.class.getName());

    private final Path templateFile;
    private final Path outputDir;
    private final HttpsServer server;
    private final ExecutorService executor;

    private MonitorServer(final int port, final Path templateFile, final Path outputDir, final Path keystore)
            throws Exception {
        this.templateFile = templateFile;
        this.outputDir = Files.createDirectories(outputDir);
        this.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final SSLContext sslContext = createSslContext(keystore);
        this.server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(final HttpsParameters params) {
                params.setSSLParameters(sslContext.getDefaultSSLParameters());
            }
        });
        this.server.createContext("/", this::handle);
        this.executor = Executors.newFixedThreadPool(2);
        this.server.setExecutor(executor);
    }

    /**
     * Starts the stand-in; port 0 takes a free port (see {@link #getPort()}). The keystore is made
     * with the JDK's keytool when it does not exist yet.
     */
    public static MonitorServer start(final int port, final Path templateFile, final Path outputDir,
            final Path keystore) throws Exception {
        final MonitorServer monitorServer = new MonitorServer(port, templateFile, outputDir, keystore);
        monitorServer.server.start();
        LOG.info("Monitoring server stand-in on https://localhost:" + monitorServer.getPort() + ", template "
                + templateFile + ", output " + outputDir + ".");
        return monitorServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: MonitorServer <port> <template.json> <output folder> [<keystore.p12>]");
            System.exit(2);
        }
        final Path outputDir = Path.of(args[2]);
        final Path keystore = args.length > 3 ? Path.of(args[3]) : outputDir.resolve("monitor.p12");
        start(Integer.parseInt(args[0]), Path.of(args[1]), outputDir, keystore);
    }

    private static SSLContext createSslContext(final Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            createKeystore(keystore);
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, STORE_PASSWORD.toCharArray());
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        return sslContext;
    }

    private static void createKeystore(final Path keystore) throws IOException, InterruptedException {
        if (keystore.toAbsolutePath().getParent() != null) {
            Files.createDirectories(keystore.toAbsolutePath().getParent());
        }
        final String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        final Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "monitor", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext",
                "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        LOG.info("Created the self-signed certificate in " + keystore + ".");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        try {
            if (path.equals(PING) || path.startsWith(PING + "/")) {
                ping(exchange);
            } else if (path.startsWith(CONFIG) && "POST".equals(method)) {
                config(exchange, path.substring(CONFIG.length()));
            } else if (path.startsWith(TEMPLATE) && "POST".equals(method)) {
                template(exchange, path.substring(TEMPLATE.length()));
            } else if ((path.equals(UUID) || path.equals(UUID + "/")) && "POST".equals(method)) {
                uuid(exchange);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (final RuntimeException | IOException e) {
            LOG.log(Level.WARNING, method + " " + path + " failed: " + e, e);
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Answers this server's clock, which the client compares with its own. */
    private void ping(final HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        LOG.info("Ping " + exchange.getRequestURI().getPath() + ".");
        send(exchange, 200, "text/plain", String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Answers the template file with the client's description from the request; a file without a
     * config takes the one the client sent.
     */
    private void config(final HttpExchange exchange, final String uuid) throws IOException {
        final JsonObject client = readGzipJson(exchange).getAsJsonObject();
        final JsonObject template = JsonParser.parseString(Files.readString(templateFile)).getAsJsonObject();
        if (!template.has("config")) {
            template.add("config", client.get("config"));
        }
        template.add("client", client.get("client"));
        template.addProperty("origin", "SERVER");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Gson().toJson(template));
        }
        LOG.info("Config for " + uuid + ": answered the template " + templateFile + ".");
        send(exchange, 200, "application/octet-stream", bytes.toByteArray());
    }

    /** Stores the report as JSON, one file a report. */
    private void template(final HttpExchange exchange, final String uuid) throws IOException {
        final JsonElement report = readGzipJson(exchange);
        final Path file = outputDir.resolve("template-" + fileName(uuid) + "-" + System.currentTimeMillis() + ".json");
        Files.writeString(file, new Gson().toJson(report));
        LOG.info("Template from " + uuid + " stored in " + file + ".");
        send(exchange, 200, "text/plain", new byte[0]);
    }

    /** Stores the posted UUID form (client, database, id) as a properties file named by client. */
    private void uuid(final HttpExchange exchange) throws IOException {
        final Map<String, String> form = new LinkedHashMap<>();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (final String pair : body.split("&")) {
            final int index = pair.indexOf('=');
            if (index > 0) {
                form.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        final String client = form.get("client");
        if (client == null || client.trim().isEmpty() || !form.containsKey("database") || !form.containsKey("id")) {
            throw new IllegalArgumentException("The form needs client, database and id: " + form.keySet());
        }
        final StringBuilder content = new StringBuilder();
        for (final Map.Entry<String, String> entry : form.entrySet()) {
            content.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        final Path file = outputDir.resolve("uuid-" + fileName(client) + ".properties");
        Files.writeString(file, content);
        LOG.info("Uuid of " + client + " stored in " + file + ".");
        send(exchange, 200, "application/json", new byte[0]);
    }

    private static JsonElement readGzipJson(final HttpExchange exchange) throws IOException {
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Keeps a name from the request to letters, digits and dashes, so it stays in the folder. */
    private static String fileName(final String name) {
        final String clean = name.replaceAll("[^A-Za-z0-9-]", "_");
        return clean.isEmpty() ? "_" : clean;
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
