/*
 * Maps each constant to the literal text of one Tomcat setting: JVM start-up options, system
 * properties, and attribute names of datasource Resource elements. getItem returns that text.
 * TomcatDatasourceFix uses the datasource entries both to match requested attribute names and as
 * the attribute keys it writes.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

public enum EnTomcatItem {
	/**
	 * JVM heap, metaspace and garbage collector options; the text holds the option itself with no
	 * value attached.
	 */
	MAX_PERM_SIZE("-XX:MaxPermSize"),
	MAX_METASPACE_SIZE("-XX:MaxMetaspaceSize"),
	XMS("-Xms"),
	XMX("-Xmx"),
	USER_LANGUAGE("-Duser.language"),
	USER_REGION("-Duser.region"),
	JAVA_SECURITY_EGD("-Djava.security.egd"),
	JAVA_AWT_HEADLESS("-Djava.awt.headless"),
	USE_G1GC("-XX:+UseG1GC"),
	DISABLE_EXPLICIT_GC("-XX:+DisableExplicitGC"),

	PHILIPS_REPORT_CHARSET("-Dphilips.report.charset"),
	PHILIPS_LOCATION_TASY("-Dphilips.location.Tasy"),
	PHILIPS_LOCATION_TASY_SERVER("-Dphilips.location.tasy.server"),
	PHILIPS_LOCATION_WHEBREPOSITORIO("-Dphilips.location.WhebRepositorio"),
	PHILIPS_LOCATION_WHEBSERVIDOR("-Dphilips.location.WhebServidor"),
	PHILIPS_LOCATION_TASY_REPORTS("-Dphilips.location.TasyReports"),
	PHILIPS_LOCATION_WHEB_CONFIG("-Dphilips.location.Wheb_Config"),

	/**
	 * System properties that configure remote JMX and RMI monitoring.
	 */
	JMX_REMOTE("-Dcom.sun.management.jmxremote"),
	JMX_SSL("-Dcom.sun.management.jmxremote.ssl"),
	JMX_AUTHENTICATE("-Dcom.sun.management.jmxremote.authenticate"),
	JMX_LOCAL_ONLY("-Dcom.sun.management.jmxremote.local.only"),
	JMX_HOSTNAME("-Djava.rmi.server.hostname"),
	JMX_PORT("-Dcom.sun.management.jmxremote.port"),
	JMX_RMI_PORT("-Dcom.sun.management.jmxremote.rmi.port"),

	/**
	 * Resource attributes checked by TomcatBasicDatasourceValidate and rewritten by
	 * TomcatDatasourceFix.
	 */
	DS_DRIVER_CLASS_NAME("driverClassName"),
	DS_MAX_ACTIVE("maxActive"),
	DS_MAX_IDLE("maxIdle"),
	DS_MAX_WAIT("maxWait"),

	/**
	 * Resource attributes of pooled datasources, rewritten by TomcatDatasourceFix with values from
	 * TomcatPoolDatasourceValidate constants.
	 */
	DS_FACTORY_CLASS_NAME("connectionFactoryClassName"),
	DS_MAX_POOL_SIZE("maxPoolSize"),
	DS_MIN_POOL_SIZE("minPoolSize"),
	DS_MAX_IDLE_TIME("maxIdleTime"),
	DS_INACTIVE_CONNECTION_TIMEOUT("inactiveConnectionTimeout"),
	DS_CONNECTION_POOL_NAME("connectionPoolName"),
	DS_VALIDATE_CONNECTION_ON_BORROW("validateConnectionOnBorrow"),
	DS_SQL_FOR_VALIDATE_CONNECTION("sqlForValidateConnection");

	private String item;

	private EnTomcatItem(String item) {
		this.item = item;
	}

	public String getItem() {
		return item;
	}
}
