package com.philips.tasy.agent.client.core.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed modules, as mods.srv lists them.
 */
class ListApplicationsCommand implements AgentCommand<List<Object>> {

    @Override
    public List<Object> invoke() {
        // The registry's list is copied, so callers cannot change it through the result.
        return new ArrayList<>(Applications.getApplications());
    }
}
