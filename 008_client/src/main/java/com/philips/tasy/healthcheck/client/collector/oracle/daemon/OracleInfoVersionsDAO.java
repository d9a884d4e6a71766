package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Controller of database versions of <b> v$parameter </b> for each database
 * gently
 * 
 *        -
 *        Collect data processing version Oracle with the database user.
 */
final class OracleInfoVersionsDAO extends OracleInfoGeneral {

	// we need to know if its tasy version that its acessing, cannot register tasy
	// version if true
	private boolean isTasyVersao = false;

	// cached property
	private String version;

	private String os;

	private String tasyVersion;

	/** The select version request for the database. */
	// Requests
	private static final String SELECT_VERSION = new StringBuilder(
			"select t1.banner as value")
			.append(" from v$version t1")
			.append(" where upper(t1.banner) like '%ORACLE%'").toString();

	/** The select os request for the database. */
	private static final String SELECT_OS = new StringBuilder(
			"select dbms_utility.port_string as value").append(" from dual")
			.toString();

	/** The select Tasy version request for the database. */
	private static final String SELECT_TASY_VERSION = new StringBuilder(
			"select t1.cd_versao_atual as value")
			.append(" from aplicacao_tasy t1")
			.append(" where t1.cd_aplicacao_tasy = 'Tasy'").toString();

	/** The Constant VALUE. */
	private static final String VALUE = "VALUE";

	/**
	 * Must be called before loadDefaultValues and loadValues; set afterwards, the Tasy version
	 * item is already registered and may be queried once more.
	 */
	void setTasyVersao() {
		isTasyVersao = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.philips.tasy.healthcheck.client.collector.oracle.daemon.
	 * OracleInfoGeneral#loadDefaultValues()
	 */
	@Override
	void loadDefaultValues() {
		// Placeholder banner reported until a real version is read.
		version = "Oracle Database 0g";
		os = "";
		tasyVersion = "";

		addItems(EnOracleItem.VERSION);
		addItems(EnOracleItem.OS);
		// For a versao user the Tasy version item is neither registered nor read, so tasyVersion
		// keeps its empty default.
		if (!isTasyVersao) {
			addItems(EnOracleItem.TASY_VERSION);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.philips.tasy.healthcheck.client.collector.oracle.daemon.
	 * OracleInfoGeneral#loadValues(java.lang.String)
	 */
	@Override
	void loadValues(String dbId) throws Exception {
		// Each lookup throws InvalidParameterException when its query returns no row, which aborts
		// the rest of the load.
		version = getDBVersion(dbId); // v$version
		os = getDBOS(dbId); // dbms_utility.port_string
		if (!isTasyVersao) {
			tasyVersion = getTasyVersion(dbId); // cd_versao_atual
		}
	}

	/**
	 * Gets the version of the database.
	 * 
	 * @return the version
	 */
	String getVersion() {
		return version;
	}

	/**
	 * Gets the operation system version.
	 * 
	 * @return the os
	 */
	String getOs() {
		return os;
	}

	/**
	 * Gets the tasy version.
	 * 
	 * @return the Tasy version
	 */
	String getTasyVersion() {
		return tasyVersion;
	}

	/**
	 * Gets the database version information.
	 * 
	 * @param dbId
	 *            the database connection id inside of {@link DatabaseUtil}
	 * @return the version string
	 * @throws Exception
	 *             the exception
	 */
	private String getDBVersion(String dbId) throws Exception {
		// Connection Instance
		DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		// Request Build
		PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(
				dbId, SELECT_VERSION);
		try {
			ResultSet resultSet = prepareStatement.executeQuery();

			// Only the first matching banner line is used; v$version can hold several lines
			// containing ORACLE.
			if (resultSet.next()) {
				return resultSet.getString(VALUE);
			} else {
				throw new InvalidParameterException(
						"Can`t identify database version.");
			}
		} finally {
			databaseUtil.close(prepareStatement);
		}
	}

	/**
	 * Gets the database operation system information.
	 * 
	 * @param dbId
	 *            the database connection id inside of {@link DatabaseUtil}
	 * @return the OS string
	 * @throws Exception
	 *             the exception
	 */
	private String getDBOS(String dbId) throws Exception {
		// Connection Instance
		DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		// Request Build
		PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(
				dbId, SELECT_OS);
		try {
			ResultSet resultSet = prepareStatement.executeQuery();

			if (resultSet.next()) {
				return resultSet.getString(VALUE);
			} else {
				throw new InvalidParameterException(
						"Can`t identify database operation system.");
			}
		} finally {
			databaseUtil.close(prepareStatement);
		}
	}

	/**
	 * Gets the Tasy version information inside of database.
	 * 
	 * @param dbId
	 *            the database connection id inside of {@link DatabaseUtil}
	 * @return the version string
	 * @throws Exception
	 *             the exception
	 */
	private String getTasyVersion(String dbId) throws Exception {
		// Connection Instance
		DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		// Request Build
		PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(
				dbId, SELECT_TASY_VERSION);
		try {
			ResultSet resultSet = prepareStatement.executeQuery();

			// Only the first row is read if more than one application row matches.
			if (resultSet.next()) {
				return resultSet.getString(VALUE);
			} else {
				throw new InvalidParameterException(
						"Tried to execute select on table \'APLICACAO_TASY\' and didnt find version of tasy in database.");
			}
		} finally {
			databaseUtil.close(prepareStatement);
		}
	}
}
