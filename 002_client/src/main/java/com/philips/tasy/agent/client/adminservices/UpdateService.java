/*
 * Keeps installed modules and the client itself current by posting the installed modules plus the
 * client version to the repository's update endpoints. A 200 pack reply is saved as update.zip and
 * opened as a zip file system. Its index.json drives the stop-and-redeploy of each listed module
 * from /modules. When a new client version is announced, /client is copied into the update folder
 * and update.bat is launched. startUp must run first, since it creates the ObjectMapper that every
 * request method uses. Each public request method clears the update folder first and logs failures
 * instead of throwing.
 */
package com.philips.tasy.agent.client.adminservices;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.philips.tasy.agent.client.core.About;
import com.philips.tasy.agent.client.core.server.AgentCommand;
import com.philips.tasy.agent.client.core.server.Application;
import com.philips.tasy.agent.client.core.server.Applications;
import com.philips.tasy.agent.client.core.server.ClientPaths;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;
import com.philips.tasy.agent.commons.App;
import com.philips.tasy.agent.commons.Apps;
import com.philips.tasy.agent.commons.UpdateResult;
import com.philips.tasy.agent.commons.http.SimpleRequest;
import com.philips.tasy.agent.commons.http.SimpleResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Stream;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communication layer to the admin service.
 */
public class UpdateService extends AdminService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateService.class);
    private static final String LATEST = "latest";
    private static final String UPDATER_SERVICE_FAILED_WILL_RETRY_SOON = "Updater service failed. Will retry soon.";
    private static final String UPDATE_PACK_PATH = "/resources/update/_pack";
    private static final String UPDATE_CHECK_PATH = "/resources/update/_check";
    /**
     * Set in startUp and shared by request serialization, response parsing and index parsing, so
     * startUp must run before any update or check.
     */
    private ObjectMapper objectMapper;

    public UpdateService(TasyAgentConfiguration configuration) {
        super(configuration);
    }

    /**
     * Opens the zip through the jar: URI scheme; for example, /x/update.zip becomes
     * jar:file:/x/update.zip. The caller closes the returned file system, as
     * executeUpdateWithStream does with try-with-resources.
     */
    private static FileSystem createZipFileSystem(Path zipFileName) throws IOException {
        URI uri;
        try {
            uri = new URI("jar:file", null, zipFileName.toUri().getPath(), null);
        } catch (URISyntaxException e) {
            // Should never happen.
            throw new IOException("Failed to map Path as URI", e);
        }
        return FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
    }

    /**
     * Fixed spot in the update folder where a downloaded pack is written and then reopened as a
     * zip.
     */
    private static Path updateZip() {
        return ClientPaths.updateFolder().toPath().resolve("update.zip");
    }

    public void startUp() throws IOException {
        LOGGER.info("UPDATE - will check at " + configuration.getRepositoryUrl());
        // If the update folder is a directory, the walk deletes it with its contents; if it is a
        // plain file, deleteIfExists on the next line removes it instead.
        deleteUpdateDir();
        Files.deleteIfExists(ClientPaths.updateFolder().toPath());
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Deletes files first and each directory after its contents, the update folder itself last. It
     * does nothing if the path is not a directory, and any deletion failure propagates as an
     * IOException.
     */
    private void deleteUpdateDir() throws IOException {
        if (Files.isDirectory(ClientPaths.updateFolder().toPath())) {
            Files.walkFileTree(ClientPaths.updateFolder().toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Scheduled entry point: asks the pack endpoint for the latest versions of everything
     * installed and applies whatever pack comes back. It does nothing without a base URI, and
     * every failure is only logged, so the next scheduled run tries again.
     */
    public void updateToLatest() {
        if (!hasBaseUri()) {
            return;
        }
        try {
            deleteUpdateDir();
            LOGGER.info("UPDATE_SRV - checking for updates");
            Apps apps = getAppsUpdatableApps();

            URI uri = this.baseUri().path(UPDATE_PACK_PATH)
                .queryParam(LATEST, true).build();

            SimpleResponse response = new SimpleRequest(uri)
                .method("POST")
                .mediaType(MediaType.APPLICATION_JSON_TYPE.toString())
                .go(objectMapper.writeValueAsString(apps));

            processUpdateResponse(response);
        } catch (Exception e) {
            LOGGER.warn(UPDATER_SERVICE_FAILED_WILL_RETRY_SOON, e);
        }
    }

    public void updateApp(App app) {
        if (!hasBaseUri()) {
            return;
        }
        try {
            deleteUpdateDir();
            // Same flow as updateToLatest, but the request names only the given app, so the pack
            // covers just that one.
            Apps apps = new Apps();
            apps.addApp(app);

            URI uri = this.baseUri().path(UPDATE_PACK_PATH)
                .queryParam(LATEST, true).build();

            SimpleResponse response = new SimpleRequest(uri)
                .method("POST")
                .mediaType(MediaType.APPLICATION_JSON_TYPE.toString())
                .go(objectMapper.writeValueAsString(apps));

            processUpdateResponse(response);
        } catch (Exception e) {
            LOGGER.warn(UPDATER_SERVICE_FAILED_WILL_RETRY_SOON, e);
        }
    }

    /**
     * Asks which updates exist without downloading a pack. It returns the parsed result on 200,
     * and null when there is no base URI, on any other status or on any exception.
     */
    public UpdateResult checkForUpdates() {
        if (!hasBaseUri()) {
            return null;
        }
        UpdateResult result = null;
        try {
            deleteUpdateDir();
            Apps apps = getAppsUpdatableApps();

            URI uri = this.baseUri().path(UPDATE_CHECK_PATH).build();

            SimpleResponse response = new SimpleRequest(uri)
                .method("POST")
                .mediaType(MediaType.APPLICATION_JSON_TYPE.toString())
                .go(objectMapper.writeValueAsString(apps));

            if (response.getStatusCode() == 200) {
                result = objectMapper.readValue(response.contentAsString(), UpdateResult.class);
            }
        } catch (Exception e) {
            LOGGER.warn(UPDATER_SERVICE_FAILED_WILL_RETRY_SOON, e);
        }
        return result;
    }

    private void processUpdateResponse(SimpleResponse response) throws IOException {
        LOGGER.info("UPDATE_SRV - Response : " + response.getStatusCode());
        // Only a 200 carries a pack; any other status is just logged, so a reply with no update is
        // not treated as an error.
        if (response.getStatusCode() == 200) {
            LOGGER.info("UPDATE_SRV - Update found!");
            try (InputStream zipInputStream = response.contentAsInputStream()) {
                executeUpdateWithStream(zipInputStream);
            }
        }
    }

    private void executeUpdateWithStream(InputStream zipInputStream) throws IOException {
        // The stream is spooled to disk, replacing any earlier update.zip, because the zip file
        // system is opened from a file path.
        Files.copy(zipInputStream, updateZip(), StandardCopyOption.REPLACE_EXISTING);

        try (FileSystem zipFs = createZipFileSystem(updateZip())) {
            UpdateResult appsUpdated;
            try (InputStream indexInputStream = Files.newInputStream(zipFs.getPath("/index.json"));) {
                appsUpdated = objectMapper.readValue(indexInputStream, UpdateResult.class);
            }

            if (appsUpdated != null) {
                // Modules are redeployed before the client step, which may start a separate
                // process.
                updateApplications(zipFs, appsUpdated);

                if (appsUpdated.mayGetNewClientVersion().isPresent()) {
                    updateClient(zipFs);
                }
            }
        }
    }

    /**
     * Mirrors the zip's /client tree into the update folder, creating each directory before its
     * files are copied, then runs client/update.bat under cmd if the pack supplied one.
     */
    private void updateClient(FileSystem zipFs) throws IOException {
        LOGGER.info("updating client application!");

        Path root = zipFs.getPath("/client");
        // Normalized so that the startsWith check in insideFolder compares normalized paths on
        // both sides.
        final Path destDir = ClientPaths.updateFolder().toPath().normalize();

        if (!Files.isDirectory(destDir)) {
            Files.createDirectories(destDir);
        }

        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Each zip path is re-rooted under destDir; for example, /client/update.bat lands
                // at <update folder>/client/update.bat, which is where the script is looked for
                // below. An entry that escapes destDir makes the whole copy fail.
                final Path destFile = insideFolder(destDir, file);
                Files.copy(file, destFile, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(Path dir,
                                                     BasicFileAttributes attrs) throws IOException {
                final Path dirToCreate = insideFolder(destDir, dir);
                if (Files.notExists(dirToCreate)) {
                    Files.createDirectory(dirToCreate);
                }
                return FileVisitResult.CONTINUE;
            }
        });

        Path updatebat = ClientPaths.updateFolder().toPath()
            .resolve("client")
            .resolve("update.bat");

        if (Files.isRegularFile(updatebat)) {
            // run update.bat
            updatebat = Paths.get(System.getProperty("agent.base")).relativize(updatebat);

            LOGGER.info("Runnning update.bat!");
            ProcessBuilder processBuilder = new ProcessBuilder(
                "cmd",
                "/c",
                updatebat.toString());
            processBuilder.environment().put("INSTDIR", System.getProperty("agent.base"));

            processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
            processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            // The process is not waited on, so DONE is logged while the script may still be
            // running; its output and errors go to this JVM's streams.
            processBuilder.start();

            LOGGER.info("DONE");
        }
    }

    /**
     * Joins the entry's string under folder and normalizes it. For example, folder /u with entry
     * /client/a.txt gives /u/client/a.txt, while /client/../../x gives /x, which fails the prefix
     * check and throws.
     */
    private static Path insideFolder(Path folder, Path entry) throws IOException {
        Path target = Paths.get(folder.toString(), entry.toString()).normalize();
        if (!target.startsWith(folder)) {
            throw new IOException("Update entry " + entry + " lies outside " + folder);
        }
        return target;
    }

    private void updateApplications(FileSystem zipFs, UpdateResult appsUpdated) {
        // Each index entry is handled on its own. An exception is logged and skips only that
        // module, and modules with no matching installed application are skipped silently.
        appsUpdated.getModules().forEach(module -> {
            LOGGER.info("UPDATE_SRV - Updating module"
                + module.getNewApp().getModuleName()
                + " to version "
                + module.getNewApp().getVersion().toStringValue());
            try {


                Optional<Application> oldApp = Applications.getApplications()
                    .stream()
                    .filter(a -> a.getName().equals(module.getOldApp().getModuleName()) && a.getVersion().equals(module.getOldApp().getVersion()))
                    .findAny();

                if (oldApp.isPresent()) {
                    AgentCommand.stop().moduleName(oldApp.get().getModuleId()).get().invoke();

                    try (InputStream warIS = Files.newInputStream(zipFs.getPath("/modules", module.getWarFile()))) {
                        AgentCommand.deploy()
                            .context(oldApp.get().getContext())
                            .md5(module.getMd5())
                            .moduleName(module.getNewApp().getModuleName())
                            .inputStream(warIS)
                            .moduleId(module.getNewApp().getModuleId())
                            .version(module.getNewApp().getVersion())
                            .get()
                            .invoke();
                    }
                }
            } catch (Exception e) {
                // load whatever you can
                LOGGER.error("Exception updating module " + module.getNewApp().getModuleName(), e);
            }
        });
    }

    /**
     * Describes the current state for the server: one installed-module entry per known
     * application, with name, version and context, followed by one client entry carrying this
     * client's version.
     */
    private Apps getAppsUpdatableApps() {
        Apps apps = new Apps();
        Stream
            .concat(
                Applications.getApplications().stream().map(a -> App.installedModule(a.getName(), a.getVersion(), a.getContext())),
                Stream.of(App.clientModule(About.getVersion()))
            ).forEach(apps::addApp);
        return apps;
    }
}
