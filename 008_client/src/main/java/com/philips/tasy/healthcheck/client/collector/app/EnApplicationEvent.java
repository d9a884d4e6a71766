package com.philips.tasy.healthcheck.client.collector.app;

import com.philips.tasy.healthcheck.commons.health.IHealthEvent;

/**
 * This Class contains the informations of Application events.
 */
public enum EnApplicationEvent implements IHealthEvent {
    /**
     * The only event; its description is reported as the text of application collection events.
     */
    EXECUTE_APPLICATION("Get metadata from applications");

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private String eventDescr;

    /**
     * Default constructor.
     * @param eventDescr the event description.
     */
    private EnApplicationEvent(String eventDescr) {
        this.eventDescr = eventDescr;
    }

    /**
     * This method return the event description.
     * @return the event description.
     */
    @Override
    public String getEventDescr() {
        return this.eventDescr;
    }
}
