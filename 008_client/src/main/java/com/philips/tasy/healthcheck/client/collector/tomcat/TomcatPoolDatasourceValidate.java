/*
 * Compares one TomcatPoolDatasourceInfo against fixed expected pool settings. Each isX method
 * reports whether the recorded value matches its constant, and the paired getX returns the
 * expected value as text, so a caller can show both the verdict and the target. The validator only
 * reads the wrapped info and never changes it.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

public final class TomcatPoolDatasourceValidate {
	/**
	 * The wrapped info must not be null, since every check calls a getter on it.
	 */
	private final TomcatPoolDatasourceInfo datasource;
	
	static final String FACTORY_CLASS_NAME = "oracle.jdbc.pool.OracleDataSource";
	static final int MAX_POOL_SIZE = 1000;
	static final int MIN_POOL_SIZE = 10;
	static final int MAX_IDLE_TIME = 14400;
	static final int INACTIVE_CONNECTION_TIMEOUT = 14400;
	static final String CONNECTION_POOL_NAME = "UCPPoolTasy";
	static final String SQL_FOR_VALIDATE_CONNECTION = "select 1 from DUAL";
	
	TomcatPoolDatasourceValidate(final TomcatPoolDatasourceInfo datasource) {
		this.datasource = datasource;
	}
	
	/**
	 * The constant is the receiver of equals, so a null recorded value yields false instead of
	 * throwing.
	 */
	public boolean isFactoryClassName() {
		return FACTORY_CLASS_NAME.equals(this.datasource.getFactoryClassName());
	}
	
	public String getFactoryClassName() {
		return FACTORY_CLASS_NAME;
	}
	
	public boolean isMaxPoolSize() {
		return MAX_POOL_SIZE == this.datasource.getMaxPoolSize();
	}
	
	public String getMaxPoolSize() {
		return String.valueOf(MAX_POOL_SIZE);
	}

	public boolean isMinPoolSize() {
		return MIN_POOL_SIZE == this.datasource.getMinPoolSize();
	}

	public String getMinPoolSize() {
		return String.valueOf(MIN_POOL_SIZE);
	}
	
	public boolean isMaxIdleTime() {
		return MAX_IDLE_TIME == this.datasource.getMaxIdleTime();
	}

	public String getMaxIdleTime() {
		return String.valueOf(MAX_IDLE_TIME);
	}

	/**
	 * Compares the recorded inactive connection timeout with INACTIVE_CONNECTION_TIMEOUT despite
	 * the spelling of the method name.
	 */
	public boolean isInativeConnectionTimeout() {
		return INACTIVE_CONNECTION_TIMEOUT == this.datasource.getInactiveConnectionTimeout();
	}

	public String getInativeConnectionTimeout() {
		return String.valueOf(INACTIVE_CONNECTION_TIMEOUT);
	}

	public boolean isConnectionPoolName() {
		return CONNECTION_POOL_NAME.equals(this.datasource.getConnectionPoolName());
	}

	public String getConnectionPoolName() {
		return CONNECTION_POOL_NAME;
	}
	
	/**
	 * Has no expected constant: the recorded flag itself is the verdict, so true means the setting
	 * is as wanted and no paired getter exists.
	 */
	public boolean isValidateConnectionOnBorrow() {
		return this.datasource.isValidateConnectionOnBorrow();
	}

	public boolean isSqlForValidateConnection() {
		return SQL_FOR_VALIDATE_CONNECTION.equals(datasource.getSqlForValidateConnection());
	}

	public String getSqlForValidateConnection() {
		return SQL_FOR_VALIDATE_CONNECTION;
	}
}
