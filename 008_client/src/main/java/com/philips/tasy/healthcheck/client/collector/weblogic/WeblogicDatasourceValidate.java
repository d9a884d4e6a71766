/*
 * Checks one datasource's collected settings against fixed expected values. Each setting has a
 * pair of methods. The is-method returns true only on an exact match with its constant, and the
 * get-method returns that expected value as text, so a caller can show the expected value next to
 * the found one. For the jndi check, both the test and the expected text depend on whether the
 * datasource's oracle user contains "_VERSAO", which the constructor decides once.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

public final class WeblogicDatasourceValidate {

	private final WeblogicDatasourceInfo datasource;

	/**
	 * Set once from the oracle user. It selects which jndis isJndis requires and which text
	 * getJndis reports.
	 */
	private final boolean isTasyVersao;

	// Valores esperados de configuração do datasource
	static final int INITIAL_CAPACITY = 1;
	static final int MAX_CAPACITY = 1000;
	static final int MIN_CAPACITY = 1;

	static final String STATEMENT_CACHE_TYPE = "LRU";

	static final int STATEMENT_CACHE_SIZE = 100;
	static final int INATIVE_CONNECTION_TIMEOUT_SECONDS = 14400;
	static final int HIGHEST_NUM_WAITERS = 14400;
	static final int CONNECTION_RESERVE_TIMEOUT_SECONDS = 10;
	static final int STATEMENT_TIMEOUT = 14400;
	static final int ORACLE_JDBC_READ_TIMEOUT = 14400000;

	/**
	 * Expected jndi names. A normal user needs both of the first two; a user marked with _VERSAO
	 * needs only the third.
	 */
	static final String JNDI_TASY = "philips/TASY";
	static final String JNDI_WTASY = "philips/WTASY";
	static final String JNDI_TASY_VERSAO = "philips/TASY_VERSAO";

	/**
	 * info and its oracle user must not be null, because contains is called on the user right
	 * away. The test is case-sensitive: a user APP_VERSAO sets the flag, while app_versao does
	 * not.
	 */
	WeblogicDatasourceValidate(final WeblogicDatasourceInfo info) {
		super();

		datasource = info;
		isTasyVersao = info.getOracleUser().contains("_VERSAO");
	}

	public boolean isInitialCapacity() {
		// Exact int equality. For example, a collected initial capacity of 5 gives false, while
		// getInitialCapacity still reports "1".
		return ((INITIAL_CAPACITY == datasource.getInitialCapacity()) ? true : false);
	}

	public String getInitialCapacity() {
		return String.valueOf(INITIAL_CAPACITY);
	}

	public boolean isMaxCapacity() {
		return ((MAX_CAPACITY == datasource.getMaxCapacity()) ? true : false);
	}

	public String getMaxCapacity() {
		return String.valueOf(MAX_CAPACITY);
	}

	public boolean isMinCapacity() {
		return ((MIN_CAPACITY == datasource.getMinCapacity()) ? true : false);
	}

	public String getMinCapacity() {
		return String.valueOf(MIN_CAPACITY);
	}

	public boolean isStatementCacheType() {
		// equals is called on the constant, so a null cache type from the datasource yields false
		// rather than an exception.
		return STATEMENT_CACHE_TYPE.equals(datasource.getStatementCacheType());
	}

	public String getStatementCacheType() {
		return STATEMENT_CACHE_TYPE;
	}

	public boolean isStatementCacheSize() {
		return ((STATEMENT_CACHE_SIZE == datasource.getStatementCacheSize()) ? true : false);
	}

	public String getStatementCacheSize() {
		return String.valueOf(STATEMENT_CACHE_SIZE);
	}

	public boolean isInactiveConnectionTimeoutSeconds() {
		return ((INATIVE_CONNECTION_TIMEOUT_SECONDS == datasource.getInactiveConnectionTimeoutSeconds()) ? true : false);
	}

	public String getInactiveConnectionTimeoutSeconds() {
		return String.valueOf(INATIVE_CONNECTION_TIMEOUT_SECONDS);
	}

	public boolean isHighestNumWaiters() {
		return ((HIGHEST_NUM_WAITERS == datasource.getHighestNumWaiters()) ? true : false);
	}

	public String getHighestNumWaiters() {
		return String.valueOf(HIGHEST_NUM_WAITERS);
	}

	public boolean isConnectionReserveTimeoutSeconds() {
		return ((CONNECTION_RESERVE_TIMEOUT_SECONDS == datasource.getConnectionReserveTimeoutSeconds()) ? true : false);
	}

	public String getConnectionReserveTimeoutSeconds() {
		return String.valueOf(CONNECTION_RESERVE_TIMEOUT_SECONDS);
	}

	public boolean isStatementTimeout() {
		return ((STATEMENT_TIMEOUT == datasource.getStatementTimeout()) ? true : false);
	}

	public String getStatementTimeout() {
		return String.valueOf(STATEMENT_TIMEOUT);
	}

	public boolean isReadTimeOut() {
		return ((ORACLE_JDBC_READ_TIMEOUT == datasource.getReadTimeOut()) ? true : false);
	}

	public String getReadTimeOut() {
		return String.valueOf(ORACLE_JDBC_READ_TIMEOUT);
	}

	/**
	 * Only presence is checked, so extra jndis in the list never cause a failure. For example, a
	 * normal user with only [philips/TASY] fails because philips/WTASY is missing. A _VERSAO user
	 * with [philips/TASY_VERSAO, philips/TASY] passes.
	 */
	public boolean isJndis() {
		// Valida jndis
		if (isTasyVersao) {
			return datasource.getJndis().contains(JNDI_TASY_VERSAO);
		} else {
			return (datasource.getJndis().contains(JNDI_TASY) && datasource.getJndis().contains(JNDI_WTASY));
		}
	}

	/**
	 * For a normal user, the two expected names are joined by a newline, giving two lines of text:
	 * philips/TASY, then philips/WTASY.
	 */
	public String getJndis() {
		if (isTasyVersao) {
			return JNDI_TASY_VERSAO;
		} else {
			return new StringBuilder(JNDI_TASY).append("\n").append(JNDI_WTASY).toString();
		}
	}

}
