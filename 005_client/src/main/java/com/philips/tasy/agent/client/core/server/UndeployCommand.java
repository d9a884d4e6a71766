/*
 * Removes one installed module. It finds the module's entry by name or id, stops its web app in
 * the current container when that container serves it, then deletes the entry and the module file.
 * An unknown module is only logged.
 */
package com.philips.tasy.agent.client.core.server;

import java.nio.file.Files;
import java.util.Objects;
import java.util.Optional;

import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes an installed module, found by its name or its id: stops it in the current container,
 * deletes its mods.srv line and its file.
 */
class UndeployCommand implements AgentCommand<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UndeployCommand.class);

    private final AgentCommandBuilder<Void>.BuilderAccessor accessor;

    UndeployCommand(AgentCommandBuilder<Void>.BuilderAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public Void invoke() throws Exception {
        Optional<Application> found = find(accessor.getModuleName());
        // Not installed is not an error: a warning is logged and nothing changes.
        if (!found.isPresent()) {
            LOGGER.warn("Module {} is not installed", accessor.getModuleName());
            return null;
        }
        Application application = found.get();
        ApplicationContainer container = accessor.getContainer();
        // With no current container, only the entry and the file are removed.
        if (container != null) {
            Optional<WebAppContext> webApp = container.getContext(application.getContext());
            if (webApp.isPresent()) {
                container.undeploy(webApp.get());
            }
        }
        Applications.deleteApplication(application);
        // The file is deleted after the web app has stopped, and a file that is already gone is
        // not an error.
        Files.deleteIfExists(DeployCommand.moduleFile(application).toPath());
        LOGGER.info("Removed module {} from /{}", application.getName(), application.getContext());
        return null;
    }

    /**
     * The installed module whose name or id is the one given.
     */
    static Optional<Application> find(String nameOrId) {
        // When several modules match, by name or by id, the first in listing order is used.
        return Applications.getApplications().stream()
                .filter(a -> Objects.equals(a.getName(), nameOrId) || Objects.equals(a.getModuleId(), nameOrId))
                .findFirst();
    }
}
