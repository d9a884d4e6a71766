/*
 * Command-line entry point that builds a JCommander parser from every command name
 * SystemCLICommand reports, including names added by jars in an extra directory, then runs the
 * chosen one. main calls Register.register and then loadExtraCommands before constructing the
 * client, because the constructor reads the registered names only once.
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
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TasyAgentClient {

  private static final Logger logger = LoggerFactory.getLogger(TasyAgentClient.class);
  /**
   * Kept static and also handed to TasyAgentConfiguration, so classes from the extra jars can be
   * found later.
   */
  private static URLClassLoader extraClassLoader;

  private final Map<String, SystemCLICommand> commands = new HashMap<>();
  private final JCommander commander = new JCommander(this);

  @Parameter(names = {"--help", "-h"}, help = true, description = "Display usage info")
  private boolean helpRequested;

  private TasyAgentClient() {
    registerCommands();
    // Must follow registerCommands: each map key becomes a subcommand name.
    commands.forEach(commander::addCommand);
  }

  public static void main(String... args) {
    Register.register();
    loadExtraCommands();
    new TasyAgentClient().parseAndRun(args);
  }

  // Loads the jars found in extra/ and lets them register their own commands.
  private static void loadExtraCommands() {
    var file = new File("extra/");
    if (file.isDirectory()) {
      // listFiles returns null on an I/O error; the empty-array fallback then yields a loader with
      // no URLs.
      var urls = Arrays.stream(Optional.ofNullable(file.listFiles(f -> f.getName().endsWith(".jar"))).orElse(new File[]{}))
          .map(File::toURI)
          .map(uri -> {
            try {
              return uri.toURL();
            } catch (MalformedURLException ignored) {
              return null;
            }
          })
          .filter(Objects::nonNull)
          .toArray(URL[]::new);
      extraClassLoader = new URLClassLoader(urls);
      TasyAgentConfiguration.setExtraClassPathLoader(extraClassLoader);

      try {
        // Looked up by name since it exists only in the extra jars; if it is absent, the error is
        // logged and built-in commands still work.
        var clazz = extraClassLoader.loadClass("com.philips.tasy.agent.client.RegisterExtra");
        clazz.getMethod("register").invoke(null);
      } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
        logger.error("Unable to register extra REGISTERED_COMMANDS", e);
      }
    }
  }

  private void registerCommands() {
    for (String command : SystemCLICommand.getRegisteredCommands()) {
      try {
        this.commands.put(command, SystemCLICommand.getCommand(command));
      } catch (InstantiationException | IllegalAccessException e) {
        // Startup aborts if any registered command cannot be instantiated.
        throw new IllegalStateException("Command " + command + " not accessible or without default constructor", e);
      }
    }
  }

  private SystemCLICommand getCommand(String name) {
    return this.commands.get(name);
  }

  private void parseAndRun(String... args) {
    this.commander.parse(args);
    // getParsedCommand is null when no subcommand was given.
    if (helpRequested || this.commander.getParsedCommand() == null) {
      this.commander.usage();
    } else {
      this.getCommand(this.commander.getParsedCommand())
          .run();
    }
  }

}
