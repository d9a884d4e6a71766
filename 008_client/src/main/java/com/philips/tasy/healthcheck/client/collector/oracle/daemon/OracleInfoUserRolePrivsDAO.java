/*
 * Checks whether a given user has been granted the CONNECT role, using user_role_privs.
 * setOracleUser supplies the user, loadDefaultValues sets the flag to false and registers its
 * item, and loadValues queries the database and stores the answer for isConnect().
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

final class OracleInfoUserRolePrivsDAO extends OracleInfoGeneral {

	private boolean connect;
	private OracleUser oracleUser;

	private static final String SELECT_IS_CONNECT =
					new StringBuilder("select 1 as value from user_role_privs t1 ")
						.append("where t1.granted_role = 'CONNECT' ")
						.append("and t1.username = upper(?) ")
						.append("and t1.granted_role = 'CONNECT'")
						.toString();

	private static final String VALUE = "VALUE";

	void setOracleUser(final OracleUser oracleUser) {
		this.oracleUser = oracleUser;
	}

	@Override
	void loadDefaultValues() {
		connect = false;
		addItems(EnOracleItem.CONNECT);
	}

	@Override
	void loadValues(final String jndi) throws Exception {
		// Without a prior setOracleUser call the empty string is bound, so the flag then depends
		// on matching that empty name.
		final String userName = oracleUser == null ? "" : oracleUser.getUserName();
		connect = isConnect(jndi, userName);
	}

	boolean isConnect() {
		return connect;
	}

	private boolean isConnect(final String jndi, final String user) throws Exception {
		final DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, SELECT_IS_CONNECT);
		// The name is uppercased on the database side by upper(?), so any casing of the user name
		// matches.
		prepareStatement.setString(1, user);
		try {
			final ResultSet resultSet = prepareStatement.executeQuery();
			final boolean value;
			// Any returned row holds 1, so one row gives true and no row gives false.
			if (resultSet.next()) {
				value = resultSet.getInt(VALUE) > 0;
			} else {
				value = false;
			}
			return value;
		} finally {
			databaseUtil.close(prepareStatement);
		}
	}
}
