/*
 * Compares one TomcatBasicDatasourceInfo against fixed expected values. Each is* method answers
 * whether a setting matches, and the paired get* method returns the expected value as text for
 * reporting. TomcatDatasourceFix reuses the package-visible constants when it rewrites the same
 * attributes.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

public final class TomcatBasicDatasourceValidate {
	private final TomcatBasicDatasourceInfo datasource;

	private static final String DRIVER_CLASS_NAME_01 = "oracle.jdbc.OracleDriver";
	final static String DRIVER_CLASS_NAME_02 = "oracle.jdbc.driver.OracleDriver";
	final static int MAX_ACTIVE = -1;
	final static int MAX_IDLE = -1;
	final static int MAX_WAIT = -1;

	TomcatBasicDatasourceValidate(TomcatBasicDatasourceInfo datasource) {
		this.datasource = datasource;
	}

	/**
	 * A null driver name yields false, because equals is called on the constant.
	 */
	public boolean isDriverClassName() {
		return DRIVER_CLASS_NAME_01.equals(datasource.getDriverClassName()) || DRIVER_CLASS_NAME_02.equals(datasource.getDriverClassName());
	}

	/**
	 * Lists both accepted names on two lines, in the order they are tested.
	 */
	public String getDriverClassName() {
		StringBuilder sb = new StringBuilder();
		sb.append(DRIVER_CLASS_NAME_01).append("\n");
		sb.append(DRIVER_CLASS_NAME_02);

		return sb.toString();
	}

	public boolean isMaxActive() {
		return MAX_ACTIVE == datasource.getMaxActive();
	}

	public String getMaxActive() {
		return String.valueOf(MAX_ACTIVE);
	}

	public boolean isMaxIdle() {
		return MAX_IDLE == datasource.getMaxIdle();
	}

	public String getMaxIdle() {
		return String.valueOf(MAX_IDLE);
	}

	/**
	 * The int constant widens to long, so a stored maxWait of -1L matches.
	 */
	public boolean isMaxWait() {
		return MAX_WAIT == datasource.getMaxWait();
	}

	public String getMaxWait() {
		return String.valueOf(MAX_WAIT);
	}

}
