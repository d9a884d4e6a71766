package com.philips.tasy.agent.client.core;

/**
 * Names of system properties and shared constants used by the agent.
 */
public final class SysPropertiesNames {
    /**
     * Defines the property for the agent to know his {@link File} root base
     */
    public static final String AGENT_BASE = "agent.base";

    /**
     * Separator between the parts of a context path.
     */
    public static final char CONTEXT_SEPARATOR = '/';

    private SysPropertiesNames() {
        // Hide constructor
    }
}
