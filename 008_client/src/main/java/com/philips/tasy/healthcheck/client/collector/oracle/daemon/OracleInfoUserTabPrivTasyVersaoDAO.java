/*
 * Records whether the current user has each object privilege listed in
 * EnUserTablePrivilegeTasyVersao, using user_tab_privs with both the privilege and the object name
 * bound. loadDefaultValues starts an empty EnumMap and registers three items through addItems;
 * loadValues replaces that map with one filled by a separate query per enum constant. The getter
 * returns a read-only view of the current map.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

final class OracleInfoUserTabPrivTasyVersaoDAO extends OracleInfoGeneral {

	/**
	 * Null until loadDefaultValues or loadValues assigns it; the getter needs it set.
	 */
	private EnumMap<EnUserTablePrivilegeTasyVersao, Boolean> userTablePrivTasyVersao;

	private static final String SELECT_USER_PRIVS =
							new StringBuilder("select 1 as value ")
								.append("from user_tab_privs t1 ")
								.append("where t1.privilege = ? ")
								.append("and t1.table_name = ?")
								.toString();

	private static final String VALUE = "VALUE";

	@Override
	void loadDefaultValues() {
		userTablePrivTasyVersao = new EnumMap<EnUserTablePrivilegeTasyVersao, Boolean>(EnUserTablePrivilegeTasyVersao.class);
		addItems(EnOracleItem.USER_TAB_PRIVS_GV_SSESSION);
		addItems(EnOracleItem.USER_TAB_PRIVS_V_SSESSTAT);
		addItems(EnOracleItem.USER_TAB_PRIVS_V_SSTATNAME);
	}

	@Override
	void loadValues(final String jndi) throws Exception {
		userTablePrivTasyVersao = getUserTablePrivTasyVersao(jndi);
	}

	Map<EnUserTablePrivilegeTasyVersao, Boolean> getUserTablePrivTasyVersao() {
		// The view tracks only the map that exists when it is created, so reloading replaces the
		// map without updating older views.
		return Collections.unmodifiableMap(userTablePrivTasyVersao);
	}

	private EnumMap<EnUserTablePrivilegeTasyVersao, Boolean> getUserTablePrivTasyVersao(final String jndi) throws Exception {
		final EnumMap<EnUserTablePrivilegeTasyVersao, Boolean> params =
																new EnumMap<EnUserTablePrivilegeTasyVersao, Boolean>(EnUserTablePrivilegeTasyVersao.class);
		final DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		// Each constant binds its own privilege and object name to a new statement, so a privilege
		// held on another object does not count, and every constant receives exactly one entry.
		for (final EnUserTablePrivilegeTasyVersao enUser : EnUserTablePrivilegeTasyVersao.values()) {
			final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, SELECT_USER_PRIVS);
			prepareStatement.setString(1, enUser.getPrivilege());
			prepareStatement.setString(2, enUser.getTableName());
			try {
				final ResultSet resultSet = prepareStatement.executeQuery();
				final boolean value;
				// A matching row carries 1 and gives true; an empty result gives false.
				if (resultSet.next()) {
					value = resultSet.getInt(VALUE) > 0;
				} else {
					value = false;
				}
				params.put(enUser, value);
			} finally {
				// The statement is closed in finally so no statement stays open when a query fails
				// partway through the loop.
				databaseUtil.close(prepareStatement);
			}
		}
		return params;
	}
}
