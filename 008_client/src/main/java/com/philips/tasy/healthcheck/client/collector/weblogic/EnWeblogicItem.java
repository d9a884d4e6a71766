package com.philips.tasy.healthcheck.client.collector.weblogic;

/**
 * Each constant maps to the literal key searched for in WebLogic settings: JVM options keep their
 * leading dash and are matched against the JVM arguments and written into the start scripts;
 * domain and datasource entries are the bean attribute names the checks read, while the security
 * ({@code SR_*}) entries are labels and field names only (the checks read {@code Realms} and
 * {@code Name}). The page uses these texts as field names, so none of them holds the datasource
 * separator "@".
 */
public enum EnWeblogicItem {
	MAX_PERM_SIZE("-XX:MaxPermSize"),
	MAX_METASPACE_SIZE("-XX:MaxMetaspaceSize"),
	XMS("-Xms"),
	XMX("-Xmx"),
	USER_LANGUAGE("-Duser.language"),
	USER_REGION("-Duser.region"),
	JAVA_SECURITY_EGD("-Djava.security.egd"),
	JAVA_AWT_HEADLESS("-Djava.awt.headless"),
	ORACLE_JDBC_USE_FETCH_SIZE("-Doracle.jdbc.useFetchSizeWithLongColumn"),
	ORACLE_JDBC_FAN_ENABLE("-Doracle.jdbc.fanEnabled"),
	PARALLEL_GC_THREADS("-XX:ParallelGCThreads"),
	CONC_GC_THREADS("-XX:ConcGCThreads"),
	/**
	 * These two flags take no value; the text includes the "+", so the check is about presence.
	 */
	USE_G1GC("-XX:+UseG1GC"),
	DISABLE_EXPLICIT_GC("-XX:+DisableExplicitGC"),

	PHILIPS_REPORT_CHARSET("-Dphilips.report.charset"),
	PHILIPS_REPORT_REMOTE("-Dphilips.report.remote"),
	PHILIPS_LOCATION_TASY("-Dphilips.location.Tasy"),
	PHILIPS_LOCATION_TASY_SERVER("-Dphilips.location.tasy.server"),
	PHILIPS_LOCATION_WHEBREPOSITORIO("-Dphilips.location.WhebRepositorio"),
	PHILIPS_LOCATION_WHEBSERVIDOR("-Dphilips.location.WhebServidor"),
	PHILIPS_LOCATION_TASY_REPORTS("-Dphilips.location.TasyReports"),
	PHILIPS_LOCATION_WHEB_CONFIG("-Dphilips.location.Wheb_Config"),

	JMX_MANAGEMENT_INITIAL("-Djavax.management.builder.initial"),
	JMX_REMOTE("-Dcom.sun.management.jmxremote"),
	JMX_SSL("-Dcom.sun.management.jmxremote.ssl"),
	JMX_AUTHENTICATE("-Dcom.sun.management.jmxremote.authenticate"),
	JMX_LOCAL_ONLY("-Dcom.sun.management.jmxremote.local.only"),
	JMX_HOSTNAME("-Djava.rmi.server.hostname"),
	JMX_PORT("-Dcom.sun.management.jmxremote.port"),
	JMX_RMI_PORT("-Dcom.sun.management.jmxremote.rmi.port"),

	/**
	 * Domain and server attributes, changed through WLST rather than passed as JVM options.
	 */
	PRODUCTION_MODE("ProductionModeEnabled"),
	ARCHIVED_REAL_PATH_ENABLE("ShowArchivedRealPathEnabled"),
	SERVER_LISTEN_ADDRESS("ListenAddress"),

	/**
	 * Datasource attributes; the pool ones are the JDBCConnectionPoolParams attribute names that
	 * WeblogicDatasourceFix sets.
	 */
	DS_INITIAL_CAPACITY("InitialCapacity"),
	DS_MAXIMUM_CAPACITY("MaxCapacity"),
	DS_MINIMUM_CAPACITY("MinCapacity"),
	DS_STATEMENT_CACHE_TYPE("StatementCacheType"),
	DS_STATEMENT_CACHE_SIZE("StatementCacheSize"),
	DS_INATIVE_CONNECTION_TIMEOUT("InactiveConnectionTimeoutSeconds"),
	DS_MAXIMUM_WAITING_CONNECTION("HighestNumWaiters"),
	DS_CONNECTION_RESERVE_TIMEOUT("ConnectionReserveTimeoutSeconds"),
	DS_STATEMENT_TIMEOUT("StatementTimeout"),
	/**
	 * A dotted driver property, not a pool attribute; WeblogicDatasourceFix sets it through the
	 * driver properties.
	 */
	DS_ORACLE_JDBC_READTIMEOUT("oracle.jdbc.ReadTimeout"),
	DS_JNDI("JNDINames"),

	/**
	 * Security realm entries.
	 */
	SR_SECURITY_REALMS("SecurityRealms"),
	SR_NAME("RealmName"),
	SR_PROVIDER_AUTHENTICATION("AuthenticationProvider"),
	SR_PROVIDER_ASSERTION("IdentityAsserter");

	private String item;

	private EnWeblogicItem(String item) {
		this.item = item;
	}

	/**
	 * WeblogicDatasourceFix writes this text verbatim into WLST set() calls, so changing it
	 * changes the attribute that gets set.
	 */
	public String getItem() {
		return item;
	}

	/**
	 * Finds the constant whose item text equals the given one; an unknown text throws
	 * IllegalArgumentException, which the page logs and skips.
	 */
	public static EnWeblogicItem geEnWeblogicItem(String item) {
		// Exact, case-sensitive match; a null text matches nothing and throws.
		for (EnWeblogicItem value : values()) {
			if (value.getItem().equals(item)) {
				return value;
			}
		}

		throw new IllegalArgumentException(new StringBuilder("Unknown Weblogic item: ").append(item).toString());
	}
}
