package com.philips.tasy.agent.client.core.events;

import com.google.common.eventbus.EventBus;

/**
 * Instance holder for the global event bus.
 */
public final class GlobalEventBus {

    /**
     * A single bus shared by the whole process; every subscriber registered on it gets every event
     * posted to it.
     */
    public static final EventBus INSTANCE = new EventBus("agent-global");

    private GlobalEventBus() {
    }
}
