/*
 * Runs the agent server like RunCommand and then, through the afterStart hook, deploys one module
 * file given by --module. The deploy name comes from --context or from the file name. A module
 * already present under that name is stopped first, and then the file is sent with its MD5
 * checksum and version 0.0.0. Any failure is only logged, and the server keeps running.
 */
package com.philips.tasy.agent.client.core.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.philips.tasy.agent.client.core.server.AgentCommand;
import com.philips.tasy.agent.commons.Hash;
import com.philips.tasy.agent.commons.Version;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parameters(commandDescription = "Runs a single Tasy agent module")
public class RunSingleCommand extends RunCommand implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(RunSingleCommand.class);

    @Parameter(names = { "--module", "-m" }, description = "module to deploy")
    private String module;

    @Parameter(names = "--context", description = "context to be used for the module")
    private String context;

    @Override
    public void afterStart() {
        // Without --module the server simply runs with no extra deploy.
        if (module == null) {
            LOGGER.info("No module specified, skipping");

            return;
        }

        LOGGER.info("Preparing to deploying module {} with context {}", module, context);

        File moduleFile = new File(module);

        String moduleName;
        if (context == null) {
            moduleName = moduleFile.getName();

            // Remove the file extension
            moduleName = moduleName.substring(0, moduleName.length() - 4);
        } else {
            moduleName = context;
        }

        LOGGER.info("Inferred module name: {}", moduleName);
        LOGGER.info("Inferred module location: {}", moduleFile);

        if (moduleFile.exists()) {
            LOGGER.info("Module found at {}", moduleFile);
            // The stream stays open across the has, stop and deploy calls and is closed once
            // deploy returns or throws.
            try (InputStream fis = Files.newInputStream(moduleFile.toPath())) {

                // A module already present under this name is stopped before the new deploy.
                if (AgentCommand.has().moduleName(moduleName).get().invoke()) {
                    AgentCommand.stop().moduleName(moduleName).get().invoke();
                }

                // The module name also serves as the context, so --context sets both.
                AgentCommand.deploy() //
                        .inputStream(fis) //
                        .moduleName(moduleName) //
                        .context(moduleName) //
                        .md5(Hash.toHex(Hash.MD5.checksum(moduleFile))) //
                        .version(new Version(0, 0, 0)) //
                        .get().invoke();

            } catch (Exception e) {
                LOGGER.error("Exception while deploying single module:", e);
            }
        } else {
            LOGGER.info("Module not found at {}, skipping.", moduleFile);
        }
    }
}
