/*
 * Records, for each EnUserTablePrivilege constant, whether the current user has a given privilege
 * on a given object according to user_tab_privs. loadDefaultValues starts an empty EnumMap and
 * registers seventeen object-privilege items through addItems. loadValues replaces the map with
 * one built by a separate query for each constant, binding that constant's privilege and table
 * name. The getter exposes the current map read-only.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

final class OracleInfoUserTabPrivDAO extends OracleInfoGeneral {

	/**
	 * Remains null until loadDefaultValues or loadValues runs, so the getter must not be called
	 * before then.
	 */
	private EnumMap<EnUserTablePrivilege, Boolean> userTablePriv;

	/**
	 * Both the privilege and the object name must match, so holding a privilege on another object
	 * does not count.
	 */
	private static final String SELECT_USER_PRIVS =
							new StringBuilder("select 1 as value ")
								.append("from user_tab_privs t1 ")
								.append("where t1.privilege = ? ")
								.append("and t1.table_name = ?")
								.toString();

	private static final String VALUE = "VALUE";

	@Override
	void loadDefaultValues() {
		userTablePriv = new EnumMap<EnUserTablePrivilege, Boolean>(EnUserTablePrivilege.class);
		addItems(EnOracleItem.USER_TAB_PRIVS_DBA_IND_COLUMNS);
		addItems(EnOracleItem.USER_TAB_PRIVS_DBA_INDEXES);
		addItems(EnOracleItem.USER_TAB_PRIVS_DBA_OBJECTS);
		addItems(EnOracleItem.USER_TAB_PRIVS_DBA_TAB_COLUMNS);
		addItems(EnOracleItem.USER_TAB_PRIVS_DBMS_ALERT);
		addItems(EnOracleItem.USER_TAB_PRIVS_GV_SACCESS);
		addItems(EnOracleItem.USER_TAB_PRIVS_GV_SLOCK);
		addItems(EnOracleItem.USER_TAB_PRIVS_GV_SLOCKED_OBJECT);
		addItems(EnOracleItem.USER_TAB_PRIVS_GV_SSESSION);
		addItems(EnOracleItem.USER_TAB_PRIVS_UTL_RECOMP);
		addItems(EnOracleItem.USER_TAB_PRIVS_V_SACCESS);
		addItems(EnOracleItem.USER_TAB_PRIVS_V_SLOCK);
		addItems(EnOracleItem.USER_TAB_PRIVS_V_SMYSTAT);
		addItems(EnOracleItem.USER_TAB_PRIVS_V_SPROCESS);
		addItems(EnOracleItem.USER_TAB_PRIVS_V_SSESSION);
		addItems(EnOracleItem.USER_TAB_PRIVS_V_SSESSTAT);
		addItems(EnOracleItem.USER_TAB_PRIVS_V_SSTATNAME);
	}

	@Override
	void loadValues(final String jndi) throws Exception {
		userTablePriv = getUserTablePriv(jndi);
	}

	Map<EnUserTablePrivilege, Boolean> getUserTablePriv() {
		// The view wraps the map held at call time; because loadValues assigns a new map, a view
		// fetched before loading keeps showing the empty one.
		return Collections.unmodifiableMap(userTablePriv);
	}

	private EnumMap<EnUserTablePrivilege, Boolean> getUserTablePriv(final String jndi) throws Exception {
		final EnumMap<EnUserTablePrivilege, Boolean> params = new EnumMap<EnUserTablePrivilege, Boolean>(EnUserTablePrivilege.class);
		final DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		// A fresh statement per constant means one round trip each; the resulting map holds
		// exactly one entry for every constant.
		for (final EnUserTablePrivilege enUser : EnUserTablePrivilege.values()) {
			final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, SELECT_USER_PRIVS);
			prepareStatement.setString(1, enUser.getPrivilege());
			// The second parameter takes the object name from the same constant, so each pair is
			// checked as a unit.
			prepareStatement.setString(2, enUser.getTableName());
			try {
				final ResultSet resultSet = prepareStatement.executeQuery();
				final boolean value;
				// Only the first row is examined: a match returns 1 and gives true, and no match
				// gives false.
				if (resultSet.next()) {
					value = resultSet.getInt(VALUE) > 0;
				} else {
					value = false;
				}
				params.put(enUser, value);
			} finally {
				// Closing in finally releases each statement before the next iteration, even when
				// a query throws and ends the loop.
				databaseUtil.close(prepareStatement);
			}
		}
		return params;
	}
}
