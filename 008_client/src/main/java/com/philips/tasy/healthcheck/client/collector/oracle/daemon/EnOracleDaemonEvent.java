/*
 * Health events for the Oracle daemon checks. There is one event per area inspected (version,
 * v$parameter, NLS database and session settings, table and system privileges, locks, sessions)
 * plus an overall ORACLE_MONITOR event. Each returns a fixed description through IHealthEvent.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.commons.health.IHealthEvent;

public enum EnOracleDaemonEvent implements IHealthEvent {

	//@formatter:off
	ORACLE_MONITOR(             "Check Oracle database"),
	VERSION("Get version"), 
	VPARAMETER(             "Check v$parameter"), 
	NLS_DATABASE_PARAMETERS(    "Check nls_database_parameters"), 
	NLS_SESSION_PARAMETERS(     "Check nls_session_parameters"), 
	USER_TAB_PRIVS(             "Check user_tab_privs"), 
	USER_SYS_PRIVS(             "Check user_sys_privs"), 
	LOCKS(                      "Check lock items"), 
	SESSIONS(                   "Check database sessions");
	//@formatter:on

	private String eventDescr;

	EnOracleDaemonEvent(final String eventDescr) {
		this.eventDescr = eventDescr;
	}

	@Override
	public String getEventDescr() {
		return eventDescr;
	}
}
