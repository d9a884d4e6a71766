/*
 * Stand-in for the module repository server, which can't be had: the agent installs and updates its
 * modules from it (RequireService, UpdateService, the Modules tab). It serves the war files of one folder
 * on loopback; the folder's index file "repository.json" gives each module's id, name, version, context
 * and file, and may give the newest client version, whose files are the folder's "client/" folder:
 *
 *   {"clientVersion": "1.0.1",
 *    "modules": [{"id": "hello-1", "name": "hello", "version": "1.0.0", "context": "hello", "file": "hello-1.0.0.war"}]}
 *
 * The index is read again at every request and every md5 is computed from the file. The JSON has the form
 * of agent-commons' App, Apps and UpdateResult (a version is the string "1.2.3").
 *
 * Start: java -cp "stubs/target/stubs-1.0.0.jar:stubs/target/lib/*" stubs.repository.RepositoryServer
 *        <port> <folder> [<context path>, default /repository]
 */
package stubs.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RepositoryServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryServer.class);
    private static final String INDEX = "repository.json";
    private static final String CLIENT_APP = "CLIENTVERSION";
    private static final String CLIENT_FOLDER = "client";
    private static final String MODULE_PREFIX = "/resources/module/";
    private static final String WAR_SUFFIX = "/files/war";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Path folder;
    private final String contextPath;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private RepositoryServer(int port, Path folder, String contextPath) throws IOException {
        this.folder = folder;
        String path = contextPath.startsWith("/") ? contextPath : "/" + contextPath;
        this.contextPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(this.contextPath.isEmpty() ? "/" : this.contextPath, this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: RepositoryServer <port> <folder> [<context path>]");
            System.exit(2);
        }
        RepositoryServer repository = start(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 ? args[2] : "/repository");
        System.out.println("Module repository at " + repository.getUri() + " serving " + repository.folder.toAbsolutePath());
    }

    /** Starts a repository for the folder; port 0 takes a free port. */
    public static RepositoryServer start(int port, Path folder, String contextPath) throws IOException {
        RepositoryServer repository = new RepositoryServer(port, folder, contextPath);
        repository.server.start();
        return repository;
    }

    /** The repository's address: the agent's repository URL and context path together. */
    public URI getUri() {
        return URI.create("http://localhost:" + server.getAddress().getPort() + contextPath);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(contextPath.length());
            String method = exchange.getRequestMethod();
            LOGGER.info("{} {}", method, exchange.getRequestURI());
            if ("GET".equals(method) && path.equals(MODULE_PREFIX + "_apps")) {
                sendJson(exchange, apps());
            } else if ("GET".equals(method) && path.startsWith(MODULE_PREFIX) && path.endsWith(WAR_SUFFIX)) {
                sendWar(exchange, path.substring(MODULE_PREFIX.length(), path.length() - WAR_SUFFIX.length()));
            } else if ("POST".equals(method) && path.equals("/resources/update/_check")) {
                sendJson(exchange, updates(mapper.readTree(exchange.getRequestBody())));
            } else if ("POST".equals(method) && path.equals("/resources/update/_pack")) {
                sendPack(exchange, updates(mapper.readTree(exchange.getRequestBody())));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException | IOException e) {
            LOGGER.warn("Request failed", e);
            if (exchange.getResponseCode() == -1) {
                exchange.sendResponseHeaders(e instanceof JsonProcessingException ? 400 : 500, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private ArrayNode apps() throws IOException {
        ArrayNode apps = mapper.createArrayNode();
        readIndex().forEach(module -> apps.add(module.toApp()));
        return apps;
    }

    /** selector is "id:{id}" or "name:{name},v:{version}". */
    private void sendWar(HttpExchange exchange, String selector) throws IOException {
        Optional<Module> found = Optional.empty();
        if (selector.startsWith("id:")) {
            String id = selector.substring("id:".length());
            found = readIndex().stream().filter(module -> module.id.equals(id)).findFirst();
        } else if (selector.startsWith("name:") && selector.contains(",v:")) {
            String name = selector.substring("name:".length(), selector.lastIndexOf(",v:"));
            String version = selector.substring(selector.lastIndexOf(",v:") + ",v:".length());
            found = readIndex().stream()
                    .filter(module -> module.name.equals(name) && compare(module.version, version) == 0)
                    .findFirst();
        }
        if (found.isEmpty() || !Files.isRegularFile(found.get().path())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        Module module = found.get();
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().add("X-md5", md5(module.path()));
        exchange.getResponseHeaders().add("X-context", module.context);
        exchange.getResponseHeaders().add("X-moduleId", module.id);
        exchange.getResponseHeaders().add("X-moduleVersion", module.version);
        exchange.getResponseHeaders().add("X-moduleName", module.name);
        exchange.sendResponseHeaders(200, Files.size(module.path()));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(module.path(), out);
        }
    }

    /**
     * The UpdateResult for the posted Apps: for each installed module the newest version of the same
     * name above the installed one, and the client version when the index has a higher one.
     */
    private ObjectNode updates(JsonNode posted) throws IOException {
        List<Module> index = readIndex();
        ObjectNode result = mapper.createObjectNode();
        ArrayNode modules = result.putArray("modules");
        for (JsonNode app : posted.path("appList")) {
            String name = app.path("moduleName").asText();
            String version = app.path("version").asText();
            if (!app.path("version").isTextual()) {
                continue;
            }
            if (CLIENT_APP.equals(name)) {
                String clientVersion = readClientVersion();
                if (clientVersion != null && compare(clientVersion, version) > 0) {
                    result.put("newClientVersion", clientVersion);
                }
                continue;
            }
            index.stream()
                    .filter(module -> module.name.equals(name) && compare(module.version, version) > 0)
                    .max((a, b) -> compare(a.version, b.version))
                    .ifPresent(newest -> {
                        ObjectNode update = modules.addObject();
                        update.set("newApp", newest.toApp());
                        update.set("oldApp", app);
                        update.put("warFile", newest.file);
                        update.put("md5", md5(newest.path()));
                    });
        }
        return result;
    }

    /** A zip with /index.json, /modules/<warFile> and, for a new client version, /client/; 204 when nothing is newer. */
    private void sendPack(HttpExchange exchange, ObjectNode result) throws IOException {
        if (result.path("modules").isEmpty() && !result.has("newClientVersion")) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, 0);
        try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody())) {
            zip.putNextEntry(new ZipEntry("index.json"));
            zip.write(mapper.writeValueAsBytes(result));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("modules/"));
            zip.closeEntry();
            Set<String> files = new LinkedHashSet<>();
            result.path("modules").forEach(module -> files.add(module.path("warFile").asText()));
            for (String file : files) {
                zip.putNextEntry(new ZipEntry("modules/" + file));
                Files.copy(folder.resolve(file), zip);
                zip.closeEntry();
            }
            Path client = folder.resolve(CLIENT_FOLDER);
            if (result.has("newClientVersion") && Files.isDirectory(client)) {
                List<Path> paths;
                try (Stream<Path> walk = Files.walk(client)) {
                    paths = walk.sorted().collect(Collectors.toList());
                }
                for (Path path : paths) {
                    String name = folder.relativize(path).toString().replace('\\', '/');
                    if (Files.isDirectory(path)) {
                        zip.putNextEntry(new ZipEntry(name + "/"));
                    } else {
                        zip.putNextEntry(new ZipEntry(name));
                        Files.copy(path, zip);
                    }
                    zip.closeEntry();
                }
            }
        }
    }

    private void sendJson(HttpExchange exchange, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode readIndexFile() throws IOException {
        Path index = folder.resolve(INDEX);
        try {
            return Files.isRegularFile(index) ? mapper.readTree(index.toFile()) : mapper.createObjectNode();
        } catch (JsonProcessingException e) {
            throw new IOException("Unreadable index " + index, e);
        }
    }

    private String readClientVersion() throws IOException {
        JsonNode version = readIndexFile().get("clientVersion");
        return version == null || version.isNull() ? null : version.asText();
    }

    private List<Module> readIndex() throws IOException {
        List<Module> modules = new ArrayList<>();
        for (JsonNode node : readIndexFile().path("modules")) {
            modules.add(new Module(node.path("id").asText(), node.path("name").asText(),
                    node.path("version").asText().trim(), node.path("context").asText(), node.path("file").asText()));
        }
        return modules;
    }

    /** Compares two "major.minor.patch" versions by their numbers. */
    private static int compare(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int result = Integer.compare(i < left.length ? Integer.parseInt(left[i]) : 0,
                    i < right.length ? Integer.parseInt(right[i]) : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /** Upper-case hex, as agent-commons' Hash.toHex writes it. */
    private static String md5(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] block = new byte[8192];
            int length;
            while ((length = in.read(block)) > 0) {
                digest.update(block, 0, length);
            }
            return HexFormat.of().withUpperCase().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot digest " + file, e);
        }
    }

    private final class Module {
        private final String id;
        private final String name;
        private final String version;
        private final String context;
        private final String file;

        private Module(String id, String name, String version, String context, String file) {
            this.id = id;
            this.name = name;
            this.version = version;
            this.context = context;
            this.file = file;
        }

        private Path path() {
            return folder.resolve(file);
        }

        /** An App as agent-commons writes it. */
        private ObjectNode toApp() {
            ObjectNode app = mapper.createObjectNode();
            app.put("moduleName", name);
            app.put("version", version);
            app.put("moduleId", id);
            app.put("context", context);
            return app;
        }
    }
}
