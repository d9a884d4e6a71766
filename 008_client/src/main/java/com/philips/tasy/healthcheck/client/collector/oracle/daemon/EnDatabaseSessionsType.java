/*
 * Oracle session status values ACTIVE, INACTIVE and SNIPED, each exposing its status text through
 * getName.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

enum EnDatabaseSessionsType {
	//@formatter:off
	ACTIVE("ACTIVE"), INACTIVE("INACTIVE"), SNIPED("SNIPED");
	//@formatter:on

	private final String name;

	private EnDatabaseSessionsType(final String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}
}
