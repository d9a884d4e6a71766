/*
 * Records, for each EnUserSystemPrivilege constant, whether the current user holds that system
 * privilege according to user_sys_privs. loadDefaultValues starts an empty EnumMap and registers
 * nine privilege items through addItems; loadValues replaces it with a map built by one query per
 * constant. The getter exposes the current map read-only, so callers cannot change the stored
 * results.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

final class OracleInfoUserSystemPrivDAO extends OracleInfoGeneral {

	/**
	 * Stays null until loadDefaultValues or loadValues has run, and the getter needs it set.
	 */
	private EnumMap<EnUserSystemPrivilege, Boolean> userSystemPriv;

	private static final String SELECT_SYS_PRIVS =
					new StringBuilder("select 1 as value from user_sys_privs t1 ")
						.append("where t1.privilege = ?")
						.toString();

	private static final String VALUE = "VALUE";

	@Override
	void loadDefaultValues() {
		userSystemPriv = new EnumMap<EnUserSystemPrivilege, Boolean>(EnUserSystemPrivilege.class);
		addItems(EnOracleItem.USER_SYS_PRIVS_ALTER_SESSION);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_PROCEDURE);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_SEQUENCE);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_SESSION);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_TABLE);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_TRIGGER);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_TYPE);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_VIEW);
		addItems(EnOracleItem.USER_SYS_PRIVS_UNLIMITED_TABLESPACE);
	}

	@Override
	void loadValues(final String jndi) throws Exception {
		userSystemPriv = getUserSystemPriv(jndi);
	}

	Map<EnUserSystemPrivilege, Boolean> getUserSystemPriv() {
		// The read-only view wraps the map held now; loadValues assigns a new map, so a view taken
		// earlier keeps showing the old results.
		return Collections.unmodifiableMap(userSystemPriv);
	}

	private EnumMap<EnUserSystemPrivilege, Boolean> getUserSystemPriv(final String jndi) throws Exception {
		final EnumMap<EnUserSystemPrivilege, Boolean> params = new EnumMap<EnUserSystemPrivilege, Boolean>(EnUserSystemPrivilege.class);
		final DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		// One statement is prepared, executed and closed per constant, so the map ends with an
		// entry for every constant, each true or false.
		for (final EnUserSystemPrivilege enUser : EnUserSystemPrivilege.values()) {
			final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, SELECT_SYS_PRIVS);
			prepareStatement.setString(1, enUser.getPrivilege());
			try {
				final ResultSet resultSet = prepareStatement.executeQuery();
				final boolean value;
				// Only the first row is read: a matching row holds 1, giving true, and no row
				// gives false.
				if (resultSet.next()) {
					value = resultSet.getInt(VALUE) > 0;
				} else {
					value = false;
				}
				params.put(enUser, value);
			} finally {
				// The statement is closed before the next constant's statement is opened,
				// including when the query throws.
				databaseUtil.close(prepareStatement);
			}
		}
		return params;
	}
}
