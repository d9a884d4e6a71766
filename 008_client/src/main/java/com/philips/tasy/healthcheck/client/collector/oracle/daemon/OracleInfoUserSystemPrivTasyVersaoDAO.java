/*
 * Records whether the current user holds each system privilege named by
 * EnUserSystemPrivilegeTasyVersao, reading user_sys_privs. loadDefaultValues starts an empty
 * EnumMap and registers four privilege items through addItems; loadValues swaps in a map filled by
 * one query per enum constant. The getter returns a read-only view of whatever map is current.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

final class OracleInfoUserSystemPrivTasyVersaoDAO extends OracleInfoGeneral {

	/**
	 * Null until loadDefaultValues or loadValues assigns it, and the getter needs it set.
	 */
	private EnumMap<EnUserSystemPrivilegeTasyVersao, Boolean> userSystemPrivTasyVersao;

	private static final String SELECT_SYS_PRIVS =
					new StringBuilder("select 1 as value from user_sys_privs t1 ")
						.append("where t1.privilege = ?")
						.toString();

	private static final String VALUE = "VALUE";

	@Override
	void loadDefaultValues() {
		userSystemPrivTasyVersao = new EnumMap<EnUserSystemPrivilegeTasyVersao, Boolean>(EnUserSystemPrivilegeTasyVersao.class);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_PROCEDURE);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_TABLE);
		addItems(EnOracleItem.USER_SYS_PRIVS_CREATE_VIEW);
		addItems(EnOracleItem.USER_SYS_PRIVS_UNLIMITED_TABLESPACE);
	}

	@Override
	void loadValues(final String jndi) throws Exception {
		userSystemPrivTasyVersao = getUserSystemPrivTasyVersao(jndi);
	}

	Map<EnUserSystemPrivilegeTasyVersao, Boolean> getUserSystemPrivTasyVersao() {
		// The view is bound to the map present at call time, so results loaded later are not
		// visible through an older view.
		return Collections.unmodifiableMap(userSystemPrivTasyVersao);
	}

	private EnumMap<EnUserSystemPrivilegeTasyVersao, Boolean> getUserSystemPrivTasyVersao(final String jndi) throws Exception {
		final EnumMap<EnUserSystemPrivilegeTasyVersao, Boolean> params =
																new EnumMap<EnUserSystemPrivilegeTasyVersao, Boolean>(EnUserSystemPrivilegeTasyVersao.class);
		final DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		// Each constant gets its own prepared statement, bound to its privilege name, executed and
		// then closed, so every constant ends up with one true or false entry.
		for (final EnUserSystemPrivilegeTasyVersao enUser : EnUserSystemPrivilegeTasyVersao.values()) {
			final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, SELECT_SYS_PRIVS);
			prepareStatement.setString(1, enUser.getPrivilege());
			try {
				final ResultSet resultSet = prepareStatement.executeQuery();
				final boolean value;
				// The query returns 1 per matching row; one row makes the value true and an empty
				// result makes it false.
				if (resultSet.next()) {
					value = resultSet.getInt(VALUE) > 0;
				} else {
					value = false;
				}
				params.put(enUser, value);
			} finally {
				// The finally block frees the statement even when executing or reading fails,
				// before the loop moves on.
				databaseUtil.close(prepareStatement);
			}
		}
		return params;
	}
}
