/*
 * Defines a command that yields a result of type T. The deploy, stop and has factories pass a
 * command constructor to a builder, while list returns a ready-made command.
 */
package com.philips.tasy.agent.client.core.server;

import java.util.List;

public interface AgentCommand<T> {

    static AgentCommandBuilder<Void> deploy() {
        return new AgentCommandBuilder<Void>(DeployCommand::new);
    }

    static AgentCommandBuilder<Void> stop() {
        return new AgentCommandBuilder<Void>(UndeployCommand::new);
    }

    static AgentCommandBuilder<Boolean> has() {
        return new AgentCommandBuilder<Boolean>(HasApplicationCommand::new);
    }

    static AgentCommand<List<Object>> list() {
        return new ListApplicationsCommand();
    }

    T invoke() throws Exception;
}
