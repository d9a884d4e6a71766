package com.philips.tasy.agent.commons;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * The basic CLI-executable interface
 *
 */
public interface SystemCLICommand extends Runnable {

    /**
     * Set the global config file to be used for actual executing of the command
     * @param configFile Path to the required config file
     */
    void setConfigFile(final String configFile);

    /**
     * Determine whether the command should output to console or not
     *
     * @param logToConsole true to output to console, false to log
     */
    void setConsoleLog(final boolean logToConsole);

    /**
     * Register a command to the CLI command handler
     *
     * @param name The name of the command as allowed for CLI use
     * @param clazz The class object to create an instance to execute the command
     */
    static void register(final String name, final Class<? extends SystemCLICommand> clazz) {
        // A second registration under the same name replaces the earlier class; the map is an
        // unsynchronized HashMap, so concurrent registration is not guarded.
        Internal.REGISTERED_COMMANDS.put(name, clazz);
    }

    /**
     * Retrieve a registered command by name
     *
     * @param name Name of the registered command
     * @return A new instance of the registered command ready to be executed
     * @throws IllegalAccessException If the registered class does not have a publically available zero-param constructor
     * @throws InstantiationException If anything went wrong during object instantiation from class
     */
    static SystemCLICommand getCommand(String name) throws IllegalAccessException, InstantiationException {
        // An unregistered name makes get return null, and the call then fails with a
        // NullPointerException rather than one of the declared exceptions.
        return Internal.REGISTERED_COMMANDS.get(name).newInstance();
    }

    /**
     * Retrieve a set of the registered command names
     *
     * @return Set of string names of registered commands, or an empty set if no commands are registered. The set is a copy, changes to it do not affect the registered commands
     */
    static Set<String> getRegisteredCommands() {
        // Copied so callers cannot add or remove registrations through the returned set.
        return new HashSet<>(Internal.REGISTERED_COMMANDS.keySet());
    }

    // internal class to make the REGISTERED_COMMANDS private from external classes
    class Internal {
        private static final Map<String, Class<? extends SystemCLICommand>> REGISTERED_COMMANDS = new HashMap<>();
    }

}
