package com.philips.tasy.agent.client.core.server;

import com.philips.tasy.agent.client.core.SysPropertiesNames;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs a module: writes its stream to the modules folder under the base dir, adds its line to
 * mods.srv and hands a web app for it to the current container, which serves it at /context.
 */
class DeployCommand implements AgentCommand<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeployCommand.class);

    private static final String MODULES_FOLDER = "modules";

    private final AgentCommandBuilder<Void>.BuilderAccessor accessor;

    DeployCommand(AgentCommandBuilder<Void>.BuilderAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public Void invoke() throws Exception {
        // Without a container the module is neither written nor listed.
        ApplicationContainer container = accessor.getContainer();
        if (container == null) {
            throw new IllegalStateException("No application container");
        }
        String context = accessor.getContext();

        Application application = new Application();
        application.setContext(context);
        // With '/' as separator, context "lab/tools" gives "lab_tools.war", one flat name in the
        // modules folder.
        application.setFileName(context.replace(SysPropertiesNames.CONTEXT_SEPARATOR, '_') + ".war");
        application.setChecksum(accessor.getMd5());
        // A module installed from a file has no id of its own; its name stands in, so it can
        // still be found and removed by either.
        application.setModuleId(accessor.getModuleId() != null ? accessor.getModuleId() : accessor.getModuleName());
        application.setName(accessor.getModuleName());
        application.setVersion(accessor.getVersion());

        File file = moduleFile(application);
        Files.createDirectories(file.getParentFile().toPath());
        // Installing the same context again overwrites its previous war.
        Files.copy(accessor.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The module is listed before the container deploys it, so a failing deploy leaves it in
        // mods.srv and the next start tries it again.
        Applications.putApplication(application);
        LOGGER.info("Installed module {} at /{} from {}", application.getName(), context, file);

        container.deploy(webApp(application, file));
        return null;
    }

    /**
     * The module's file in the modules folder under the configured base dir.
     */
    static File moduleFile(Application application) {
        // The base dir is read on every call, so changing it moves where modules are written,
        // looked up and deleted.
        File folder = new File(ConfigurationProvider.getConfig().getBaseDir(), MODULES_FOLDER);
        return new File(folder, application.getFileName());
    }

    /**
     * "app" and "/app" both give "/app".
     */
    static String contextPath(String context) {
        // An empty context throws here, since charAt(0) has nothing to read.
        return context.charAt(0) == SysPropertiesNames.CONTEXT_SEPARATOR
                ? context : SysPropertiesNames.CONTEXT_SEPARATOR + context;
    }

    /**
     * A web app for the module's war, whose classes see the agent's classes and the extra/ jars.
     */
    static WebAppContext webApp(Application application, File file) throws Exception {
        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath(contextPath(application.getContext()));
        webApp.setWar(file.getAbsolutePath());
        webApp.setDisplayName(application.getName());
        // With no extra/ loader set, the web app's parent is this class's loader.
        ClassLoader parent = TasyAgentConfiguration.getExtraClassPathLoader() != null
                ? TasyAgentConfiguration.getExtraClassPathLoader()
                : DeployCommand.class.getClassLoader();
        webApp.setClassLoader(new WebAppClassLoader(parent, webApp));
        return webApp;
    }
}
