package com.philips.tasy.agent.client.core.server;

/**
 * True when an installed module has the name or id given as module name.
 */
class HasApplicationCommand implements AgentCommand<Boolean> {

    private final AgentCommandBuilder<Boolean>.BuilderAccessor accessor;

    HasApplicationCommand(AgentCommandBuilder<Boolean>.BuilderAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public Boolean invoke() {
        // The module name may hold an id; the first module matching either name or id counts.
        return UndeployCommand.find(accessor.getModuleName()).isPresent();
    }
}
