/*
 * Reads the database-wide character-set settings from nls_database_parameters and keeps them for
 * the collector. loadDefaultValues resets both values to empty strings and registers their two
 * items through addItems. loadValues runs one query through DatabaseUtil, collects the rows into a
 * name-to-value map and copies the two wanted entries into the fields, which the getters return.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

final class OracleInfoNlsDBParamDAO extends OracleInfoGeneral {

	private String nlsCharacterset;
	private String nlsNcharCharacterset;

	/**
	 * Built once when the class loads; whatever text geAll() returns is spliced verbatim into the
	 * IN list, and parameter names come back lowercased so they act as map keys.
	 */
	private	static final String SELECT_DATABASE_PARAMETERS =
					new StringBuilder("select lower(t1.parameter) as parameter, t1.value ")
						.append("from nls_database_parameters t1 where t1.parameter in (")
						.append(EnDatabaseParameterType.geAll())
						.append(")")
						.toString();

	private static final String PARAMETER = "PARAMETER";
	private static final String VALUE = "VALUE";

	@Override
	void loadDefaultValues() {
		nlsCharacterset = "";
		nlsNcharCharacterset = "";
		addItems(EnOracleItem.NLS_CHARACTERSET);
		addItems(EnOracleItem.NLS_NCHAR_CHARACTERSET);
	}

	@Override
	void loadValues(final String jndi) throws Exception {
		final Map<String, Object> dbParameter = getDatabaseParameters(jndi);
		// Map.get returns null for a name the query did not return, so the field then holds null
		// instead of the empty default; a lookup matches only when getItem() gives the lowercase
		// parameter name.
		nlsCharacterset = (String) dbParameter.get(EnOracleItem.NLS_CHARACTERSET.getItem());
		nlsNcharCharacterset = (String) dbParameter.get(EnOracleItem.NLS_NCHAR_CHARACTERSET.getItem());
	}

	String getNlsCharacterset() {
		return nlsCharacterset;
	}

	String getNlsNcharCharacterset() {
		return nlsNcharCharacterset;
	}

	private Map<String, Object> getDatabaseParameters(final String jndi) throws Exception {
		final Map<String, Object> params = new HashMap<String, Object>();
		final DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, SELECT_DATABASE_PARAMETERS);
		try {
			final ResultSet resultSet = prepareStatement.executeQuery();
			// Each row becomes one map entry, and a later row with the same name replaces an
			// earlier one.
			while (resultSet.next()) {
				final String param = resultSet.getString(PARAMETER);
				final String value = resultSet.getString(VALUE);
				params.put(param, value);
			}
		} finally {
			// Closing in finally releases the statement even when the query or a read throws.
			databaseUtil.close(prepareStatement);
		}
		return params;
	}
}
