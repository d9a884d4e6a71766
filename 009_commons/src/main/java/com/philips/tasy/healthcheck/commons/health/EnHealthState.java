/*
 * States a health status moves through: running, then okay or fail.
 */
package com.philips.tasy.healthcheck.commons.health;

public enum EnHealthState {

    RUNNING, OKAY, FAIL;

}
