package com.philips.tasy.healthcheck.client.collector.jvm;

import com.philips.tasy.healthcheck.commons.health.IHealthEvent;

/**
 * Class that represents the event for all the message process by JVM {@link JvmCollector}. The value is the
 * description.
 *
 */
public enum EnJvmEvent implements IHealthEvent {

	/**
	 * The only JVM event. Its text is what getEventDescr returns, so editing it changes the
	 * reported message.
	 */
	EXECUTE_JVM("Get metadata from Jvm");

    private String eventDescr;


    EnJvmEvent(String eventDescr) {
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
