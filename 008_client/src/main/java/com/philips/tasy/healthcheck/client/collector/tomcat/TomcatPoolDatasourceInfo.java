/*
 * Holds the settings read from one UCP connection pool in TomcatLoadInfo, as an immutable value
 * that is added to TomcatInfo and checked field by field by TomcatPoolDatasourceValidate. Only
 * code in this package can create one, because the constructor is package-private. All fields are
 * final and stored exactly as given, nulls included, since UCP getters may return null strings.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

public final class TomcatPoolDatasourceInfo implements ITomcatDatasourceInfo {
	/**
	 * TomcatLoadInfo passes the JNDI name the pool was found under into this field.
	 */
	private final String oracleUser;
	private final String url;
	private final String factoryClassName;
	private final int maxPoolSize;
	private final int minPoolSize;
	private final int maxIdleTime;
	private final int inactiveConnectionTimeout;
	private final String connectionPoolName;
	private final boolean validateConnectionOnBorrow;
	private final String sqlForValidateConnection;
	
	/**
	 * Parameters are stored without checks, so a null string argument stays null and later makes
	 * the matching validator check return false.
	 */
	TomcatPoolDatasourceInfo(String oracleUser, String url, String factoryClassName, int maxPoolSize, int minPoolSize,
			int maxIdleTime, int inactiveConnectionTimeout, String connectionPoolName,
			boolean validateConnectionOnBorrow, String sqlForValidateConnection) {
		this.oracleUser = oracleUser;
		this.url = url;
		this.factoryClassName = factoryClassName;
		this.maxPoolSize = maxPoolSize;
		this.minPoolSize = minPoolSize;
		this.maxIdleTime = maxIdleTime;
		this.inactiveConnectionTimeout = inactiveConnectionTimeout;
		this.connectionPoolName = connectionPoolName;
		this.validateConnectionOnBorrow = validateConnectionOnBorrow;
		this.sqlForValidateConnection = sqlForValidateConnection;
	}

	public String getOracleUser() {
		return oracleUser;
	}

	public String getUrl() {
		return url;
	}

	public String getFactoryClassName() {
		return factoryClassName;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public int getMinPoolSize() {
		return minPoolSize;
	}

	public int getMaxIdleTime() {
		return maxIdleTime;
	}

	public int getInactiveConnectionTimeout() {
		return inactiveConnectionTimeout;
	}

	public String getConnectionPoolName() {
		return connectionPoolName;
	}

	/**
	 * Named with an is prefix because the value is a boolean, which TomcatPoolDatasourceValidate
	 * relies on.
	 */
	public boolean isValidateConnectionOnBorrow() {
		return validateConnectionOnBorrow;
	}

	public String getSqlForValidateConnection() {
		return sqlForValidateConnection;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("TomcatPoolDatasourceInfo [").append("url=").append(url)
				.append(", factoryClassName=").append(factoryClassName).append(", minPoolSize=")
				.append(minPoolSize).append(", maxPoolSize=").append(maxPoolSize).append(", maxIdleTime=")
				.append(maxIdleTime).append(", inactiveConnectionTimeout=").append(inactiveConnectionTimeout)
				.append(", connectionPoolName=").append(connectionPoolName)
				.append(", validateConnectionOnBorrow=").append(validateConnectionOnBorrow)
				.append(", sqlForValidateConnection=").append(sqlForValidateConnection)
				.append("]");
		return builder.toString();
	}
}
