/*
 * Parses the hub's command line with JCommander, which knows the "start" and "stop" commands. It
 * runs the chosen command object, which must implement Runnable, or prints usage when no command
 * was given.
 */
package com.philips.tasy.agent.hub;

import com.beust.jcommander.JCommander;
import com.philips.tasy.agent.hub.command.StartCommand;
import com.philips.tasy.agent.hub.command.StopCommand;

public final class AgentHub {

    private AgentHub() {
    }

    public static void main(String... args) {
        JCommander jc = JCommander.newBuilder()
            .addCommand("start", new StartCommand())
            .addCommand("stop", new StopCommand())
            .build();
        jc.parse(args);

        // Without a command, usage is printed instead.
        if (jc.getParsedCommand() == null) {
            jc.usage();
        } else {
            ((Runnable) jc.getCommands().get(jc.getParsedCommand()).getObjects().get(0)).run();
        }
    }
}
