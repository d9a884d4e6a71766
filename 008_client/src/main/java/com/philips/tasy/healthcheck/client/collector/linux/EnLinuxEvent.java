package com.philips.tasy.healthcheck.client.collector.linux;

import com.philips.tasy.healthcheck.commons.health.IHealthEvent;

/**
 * Class that represents the event for all the message process by Linux {@link LinuxCollector}. The value is the
 * description.
 *
 */
public enum EnLinuxEvent implements IHealthEvent {

    /**
     * Each description is returned by getEventDescr. EXECUTE_LINUX_SYSCTL is the separate event
     * for sysctl data.
     */
    EXECUTE_LINUX("Get metadata from Linux"), 
    EXECUTE_LINUX_SYSCTL("Get metadata from Linux sysctl");

    private String eventDescr;


    EnLinuxEvent(String eventDescr) {
        this.eventDescr = eventDescr;
    }


	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public String getEventDescr() {
		return this.eventDescr;
	}

 
}
