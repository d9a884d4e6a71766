/*
 * Immutable snapshot of one basic datasource's user, URL, driver class and pool limits, handed to
 * TomcatBasicDatasourceValidate for checking. The constructor is package-private, so only code in
 * this package builds it. Values are stored as given, including null strings.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

public final class TomcatBasicDatasourceInfo implements ITomcatDatasourceInfo {
	private final String oracleUser;
	private final String url;
	private final String driverClassName;
	private final int maxActive;
	private final int maxIdle;
	private final long maxWait;

	TomcatBasicDatasourceInfo(String oracleUser, String url, String driverClassName, int maxActive, int maxIdle, long maxWait) {
		super();
		this.oracleUser = oracleUser;
		this.url = url;
		this.driverClassName = driverClassName;
		this.maxActive = maxActive;
		this.maxIdle = maxIdle;
		this.maxWait = maxWait;
	}

	public String getOracleUser() {
		return oracleUser;
	}

	public String getUrl() {
		return url;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public long getMaxWait() {
		return maxWait;
	}
	
	/**
	 * Prints all six fields, so the URL and user appear in any log line that includes this object.
	 */
	@Override
	public String toString() {
		return "TomcatDatasourceInfo [oracleUser=" + oracleUser + ", url=" + url + ", driverClassName=" + driverClassName + ", maxActive=" + maxActive
				+ ", maxIdle=" + maxIdle + ", maxWait=" + maxWait + "]";
	}
}
