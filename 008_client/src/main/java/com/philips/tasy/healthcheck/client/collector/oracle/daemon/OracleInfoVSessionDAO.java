package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Controller of database configuration of <b> v$session </b> for each database
 * gently.
 * 
 *        -
 *        Collect date processing v$session
 */
final class OracleInfoVSessionDAO extends OracleInfoGeneral {

	// cached property
	private int sessionsActive;

	private int sessionsInactive;

	private int sessionsSniped;

	/** The select sessions count. */
	// Requests
	private static final String SELECT_SESSIONS_COUNT = new StringBuilder()
			.append("select count(1) as value").append(" from v$session")
			.append(" where upper(schemaname) = ")
			.append("upper(sys_context('USERENV', 'CURRENT_SCHEMA'))")
			.append(" and status = ?").toString();
	/** The Constant VALUE. */
	private static final String VALUE = "VALUE";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleInfoGeneral
	 * #loadDefaultValues()
	 */
	@Override
	void loadDefaultValues() {
		sessionsActive = 0;

		sessionsInactive = 0;

		sessionsSniped = 0;

		addItems(EnOracleItem.SESSIONS_ACTIVE);
		addItems(EnOracleItem.SESSIONS_INACTIVE);
		addItems(EnOracleItem.SESSIONS_SNIPED);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleInfoGeneral
	 * #loadValues(java.lang.String)
	 */
	@Override
	void loadValues(String dbId) throws Exception {
		// Three separate queries run in turn, so the counts come from slightly different moments
		// and need not add up to any single total.
		sessionsActive = getSessionCount(dbId, EnDatabaseSessionsType.ACTIVE); // v$session
		sessionsInactive = getSessionCount(dbId,
				EnDatabaseSessionsType.INACTIVE);
		sessionsSniped = getSessionCount(dbId, EnDatabaseSessionsType.SNIPED);
	}

	/**
	 * Get number of active sessions.
	 *
	 * @return the number of sessions active
	 */
	int getSessionsActive() {
		return sessionsActive;
	}

	/**
	 * Get number of inactive sessions.
	 *
	 * @return the sessions inactive
	 */
	int getSessionsInactive() {
		return sessionsInactive;
	}

	/**
	 * Get number of sniped sessions.
	 *
	 * @return the sessions sniped
	 */
	int getSessionsSniped() {
		return sessionsSniped;
	}

	/**
	 * Gets the v$session information.
	 * 
	 * @param dbId the database connection id inside of {@link DatabaseUtil}
	 * @param sessionsType
	 *            the sessions type
	 * @return the sessions count
	 * @throws Exception
	 *             the exception
	 */
	private int getSessionCount(String dbId,
			EnDatabaseSessionsType sessionsType) throws Exception {
		// Connection Instance
		DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		// Request Build
		PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(
				dbId, SELECT_SESSIONS_COUNT);

		// Fill the parameter
		prepareStatement.setString(1, sessionsType.getName());
		// The status is bound as a parameter, so one prepared text serves every session type.
		try {
			ResultSet resultSet = prepareStatement.executeQuery();

			// The count query always returns one row; the 0 applies only if no row comes back.
			int count = 0;
			if (resultSet.next()) {
				count = resultSet.getInt(VALUE);
			}

			return count;
		} finally {
			// Closed on every path, including the early return of count.
			databaseUtil.close(prepareStatement);
		}
	}
}
