/*
 * Command-line entry point: it runs static registration, optionally loads jars from an "extra/"
 * directory through their own class loader so they can register more commands, then creates every
 * registered command, hands them to JCommander and runs the one named in the arguments. Both
 * registration steps in main must finish before the constructor, which reads the registered
 * command names only once.
 */
package com.philips.tasy.agent.client;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;
import com.philips.tasy.agent.commons.SystemCLICommand;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TasyAgentClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(TasyAgentClient.class);

    /**
     * Stays null when no "extra/" directory exists; otherwise it is also handed to
     * TasyAgentConfiguration.
     */
    private static URLClassLoader extraClassPathLoader;

    private final Map<String, SystemCLICommand> commands = new HashMap<>();

    private final JCommander jc = new JCommander(this);

    @Parameter(names = { "--help", "-h" }, help = true, description = "Display usage info")
    private boolean help;

    private TasyAgentClient() {
        // The map must be filled before the next step registers each entry with jc under the same
        // name.
        addCommand();
        commands.forEach(jc::addCommand);
    }

    public static void main(String... args) throws Exception {
        Register.register();
        installExtra();

        new TasyAgentClient().run(args);
    }

    // Loads jars from the "extra/" directory and lets them register additional commands.
    private static void installExtra() {
        File extraPath = new File("extra/");
        if (extraPath.isDirectory()) {
            // listFiles returns null on an I/O error, which the Optional turns into an empty
            // array; URLs that fail conversion become null and are filtered out, so the array may
            // be empty.
            URL[] path = Arrays.stream(Optional.ofNullable(extraPath.listFiles(s -> s.getName().endsWith(".jar"))).orElse(new File[0]))
                    .map(File::toURI)
                    .map(u -> {
                        try {
                            return u.toURL();
                        } catch (MalformedURLException e) {
                            return null;
                        }
                    }).filter(s -> s != null).toArray(URL[]::new);

            extraClassPathLoader = new URLClassLoader(path);
            TasyAgentConfiguration.setExtraClassPathLoader(extraClassPathLoader);

            try {
                Class<?> registerClass = extraClassPathLoader.loadClass("com.philips.tasy.agent.client.RegisterExtra");
                // Invoked with a null target, so register must be a static no-argument method; any
                // failure is only logged and the client continues with the base commands.
                registerClass.getMethod("register").invoke(null);
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                LOGGER.error("Unable to register extra REGISTERED_COMMANDS", e);
            }

        }
    }

    private void addCommand() {
        for (String command : SystemCLICommand.getRegisteredCommands()) {
            try {
                commands.put(command, SystemCLICommand.getCommand(command));
            } catch (InstantiationException | IllegalAccessException e) {
                // One command that cannot be instantiated aborts construction, so no command runs.
                throw new IllegalStateException("Command " + command + " not accessible or without default constructor", e);
            }
        }
    }

    private SystemCLICommand getCommand(String name) {
        return commands.get(name);
    }

    private void run(String... args) {

        jc.parse(args);

        // Empty arguments leave no parsed command, so usage is printed instead.
        if (help || jc.getParsedCommand() == null) {
            jc.usage();
        } else {
            getCommand(jc.getParsedCommand()).run();
        }
    }
}
