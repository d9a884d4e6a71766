package com.philips.tasy.agent.client.core.events;

/**
 * Events to control the lifecycle.
 */
public class Stop {

}
