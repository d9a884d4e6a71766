package com.philips.tasy.healthcheck.client.collector.tasy;

import com.philips.tasy.healthcheck.commons.health.IHealthEvent;

/**
 * Enumeration to catalog the events that can occur while collecting Tasy information.
 *
 */
public enum EnTasyEvent implements IHealthEvent {
    /** EXECUTE_TASY. */
    EXECUTE_TASY("Get metadata from Tasy");

    /** String to express than type of event is. */
    private String eventDescr;
    /**
    * Create Health Event with description to express than this event is.
    *
    * @param eventDescr
    *            to express than this event is.
    */
    private EnTasyEvent(
            String eventDescr) {
        // EXECUTE_TASY is the only constant, so every event from this enum carries the one
        // description given here.
        this.eventDescr = eventDescr;
    }

    /**
    * Return String with the description of event.
    *
    * @return a String informing the message according to the type of event.
    */
    @Override
    public String getEventDescr() {
        return this.eventDescr;
    }
}
