/*
 * Reads language settings from nls_session_parameters, so the values describe the session of the
 * connection DatabaseUtil opens for the given JNDI name, not the database defaults.
 * loadDefaultValues resets both fields to empty strings and registers their items through
 * addItems. loadValues runs one query, builds a map from lowercased parameter name to value and
 * copies the date-language and language entries into the fields that the getters return.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

final class OracleInfoNlsSessionParamDAO extends OracleInfoGeneral {

	private String nlsSessionDateLanguage;
	private String nlsSessionLanguage;

	/**
	 * Uses the same geAll() text as its IN list, fixed when the class loads; lowercasing the names
	 * makes them the map keys.
	 */
	private	static final String SELECT_SESSIONS_PARAMETERS =
						new StringBuilder("select lower(t1.parameter) as parameter, t1.value ")
							.append("from nls_session_parameters t1 where t1.parameter in (")
							.append(EnDatabaseParameterType.geAll())
							.append(")")
							.toString();

	private static final String PARAMETER = "PARAMETER";
	private static final String VALUE = "VALUE";

	@Override
	void loadDefaultValues() {
		nlsSessionDateLanguage = "";
		nlsSessionLanguage = "";
		addItems(EnOracleItem.NLS_DATE_LANGUAGE);
		addItems(EnOracleItem.NLS_LANGUAGE);
	}

	@Override
	void loadValues(final String jndi) throws Exception {
		final Map<String, Object> sessionParameter = getSessionParameters(jndi);
		// A name missing from the result gives null from Map.get, replacing the empty default;
		// keys match only if getItem() returns the lowercase form.
		nlsSessionDateLanguage = (String) sessionParameter.get(EnOracleItem.NLS_DATE_LANGUAGE.getItem());
		nlsSessionLanguage = (String) sessionParameter.get(EnOracleItem.NLS_LANGUAGE.getItem());
	}

	String getNlsSessionDateLanguage() {
		return nlsSessionDateLanguage;
	}

	String getNlsSessionLanguage() {
		return nlsSessionLanguage;
	}

	private Map<String, Object> getSessionParameters(final String jndi) throws Exception {
		final Map<String, Object> params = new HashMap<String, Object>();
		final DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, SELECT_SESSIONS_PARAMETERS);
		try {
			final ResultSet resultSet = prepareStatement.executeQuery();
			while (resultSet.next()) {
				final String param = resultSet.getString(PARAMETER);
				final String value = resultSet.getString(VALUE);
				// Duplicate names keep the last value read.
				params.put(param, value);
			}
		} finally {
			// The finally block closes the statement whether or not the query or reads fail.
			databaseUtil.close(prepareStatement);
		}
		return params;
	}
}
