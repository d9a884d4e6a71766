package com.philips.tasy.agent.commons.http;

/**
 * Abstracts the 'stop-ability' of server
 */
public interface Stoppable {
    /**
     * Called from the stop monitor's thread just before it exits the JVM.
     */
    void stop();
}
