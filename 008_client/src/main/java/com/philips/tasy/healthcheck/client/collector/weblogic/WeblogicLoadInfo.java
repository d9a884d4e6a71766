/*
 * Gathers a snapshot of a running WebLogic server's configuration from the platform MBean server
 * and from the JVM start-up arguments, and puts it into one WeblogicInfo. getWeblogicInfo reads
 * the domain name first, because every later MBean object name is built from it. It then parses
 * JVM arguments through getArgument and its typed wrappers, reads domain and server MBean
 * attributes, and finally appends datasource and security-realm entries. Any exception that
 * escapes these steps becomes a WeblogicInfo with okay false, the stack trace as error text, and
 * empty, zero or false values everywhere else, so the caller always gets an object back.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public final class WeblogicLoadInfo {

	/**
	 * Suffix that marks a size in gigabytes; memCal compares it, ignoring case, with the last
	 * character of the argument.
	 */
	private static final String GIGA = "g";
	/**
	 * Common prefix of WebLogic MBean object names; the domain, server or datasource name is
	 * appended right after it.
	 */
	private static final String COM_BEA_NAME = "com.bea:Name=";
	/**
	 * Fragments of the Parent key in the datasource descriptor object names; loadDatasource places
	 * them around the datasource name.
	 */
	private static final String PATH_JDBC_RESOURCE = "],Path=JDBCResource[";
	private static final String JDBC_SYSTEM_RESOURCES = "]/JDBCSystemResources[";
	private static final Logger LOG = Logger.getLogger(WeblogicLoadInfo.class.getName());

	/**
	 * Package-private; the only side effect is a log of each instance creation at FINE level.
	 */
	WeblogicLoadInfo() {
		super();
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
	}

	/**
	 * Does not throw for MBean or parsing failures: any exception in the try block, including
	 * those from loadDatasource and loadSecurityConfig, is caught and turned into a failure
	 * result.
	 */
	WeblogicInfo getWeblogicInfo() {
		WeblogicInfo weblogicInfo;

		try {
			// Success values; the catch block builds the same fields with okay false and the error
			// text.
			final boolean okay = true;
			final String error = null;
			final String user = System.getProperty("user.name");
			final String javaVersion = System.getProperty("java.version");

			MBeanServer server = ManagementFactory.getPlatformMBeanServer();

			// Get Domain
			String domainName = server.getAttribute(
					new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean"), "DomainConfiguration").toString();
			// The attribute's text is an object name such as com.bea:Name=base_domain,Type=Domain,
			// and the text between the first '=' and the last ',' leaves base_domain. A string
			// with no ',' makes substring throw, which ends in the catch block.
			domainName = domainName.substring(domainName.indexOf('=') + 1, domainName.lastIndexOf(','));

			// Get Weblogic Version
			ObjectName domainObj = new ObjectName(new StringBuilder(COM_BEA_NAME).append(domainName).append(",Type=Domain").toString());
			// The domain object name built here is reused below for the production-mode read, so a
			// wrong domain name makes both reads fail.
			final String weblogicVersion = (String) server.getAttribute(domainObj, "DomainVersion");

			// Sizes in megabytes parsed from the JVM arguments; an absent argument yields 0, see
			// memCal.
			final int maxPermSize = memCal(EnWeblogicItem.MAX_PERM_SIZE);
			final int maxMetaspaceSize = memCal(EnWeblogicItem.MAX_METASPACE_SIZE);
			final int xms = memCal(EnWeblogicItem.XMS);
			final int xmx = memCal(EnWeblogicItem.XMX);

			// Each getter below scans the JVM arguments for the item's text and falls back to an
			// empty string, false or 0 when the argument is absent or cannot be parsed.
			final String userLanguage = getStringValue(EnWeblogicItem.USER_LANGUAGE);
			final String userRegion = getStringValue(EnWeblogicItem.USER_REGION);
			final String javaSecurityEgd = getStringValue(EnWeblogicItem.JAVA_SECURITY_EGD);

			final boolean isJavaAwtHeadless = getBooleanValue(EnWeblogicItem.JAVA_AWT_HEADLESS);
			final boolean isOracleJdbcUseFetchSize = getBooleanValue(EnWeblogicItem.ORACLE_JDBC_USE_FETCH_SIZE);
			final boolean isOracleJdbcFanEnable = getBooleanValue(EnWeblogicItem.ORACLE_JDBC_FAN_ENABLE);

			final int parallelGCThreads = getIntValue(EnWeblogicItem.PARALLEL_GC_THREADS);
			final int concGCThreads = getIntValue(EnWeblogicItem.CONC_GC_THREADS);
			// These two flags use isValue, which requires the whole argument to equal the item
			// text, instead of reading a value after '='.
			final boolean isUseG1GC = isValue(EnWeblogicItem.USE_G1GC);
			final boolean isDisableExplicitGC = isValue(EnWeblogicItem.DISABLE_EXPLICIT_GC);

			// Report and location settings
			final String philipsReportCharset = getStringValue(EnWeblogicItem.PHILIPS_REPORT_CHARSET);
			final String philipsLocationTasy = getStringValue(EnWeblogicItem.PHILIPS_LOCATION_TASY);
			final String philipsLocationTasyServer = getStringValue(EnWeblogicItem.PHILIPS_LOCATION_TASY_SERVER);
			final String philipsLocationWhebRepositorio = getStringValue(EnWeblogicItem.PHILIPS_LOCATION_WHEBREPOSITORIO);
			final String philipsLocationWhebServidor = getStringValue(EnWeblogicItem.PHILIPS_LOCATION_WHEBSERVIDOR);
			final String philipsLocationTasyReports = getStringValue(EnWeblogicItem.PHILIPS_LOCATION_TASY_REPORTS);
			final String philipsLocationWhebConfig = getStringValue(EnWeblogicItem.PHILIPS_LOCATION_WHEB_CONFIG);
			final boolean isPhilipsReportRemote = getBooleanValue(EnWeblogicItem.PHILIPS_REPORT_REMOTE);

			// JMX
			String jmxManagementInitial = getStringValue(EnWeblogicItem.JMX_MANAGEMENT_INITIAL);
			// isValue again, so the flag counts only when the matching argument equals the item
			// text exactly, ignoring case.
			final boolean isJmxRemote = isValue(EnWeblogicItem.JMX_REMOTE);
			final boolean isJmxSSL = getBooleanValue(EnWeblogicItem.JMX_SSL);
			final boolean isJmxAuthenticate = getBooleanValue(EnWeblogicItem.JMX_AUTHENTICATE);
			final boolean isJmxLocalOnly = getBooleanValue(EnWeblogicItem.JMX_LOCAL_ONLY);
			final String jmxHostname = getStringValue(EnWeblogicItem.JMX_HOSTNAME);
			final int jmxPort = getIntValue(EnWeblogicItem.JMX_PORT);
			final int jmxRmiPort = getIntValue(EnWeblogicItem.JMX_RMI_PORT);

			// Weblogic Prod Mode
			final boolean isProductionMode = (Boolean) server.getAttribute(domainObj, "ProductionModeEnabled");
			final boolean isArchivedRealPathEnabled = (Boolean) server.getAttribute(
					new ObjectName(new StringBuilder(COM_BEA_NAME).append(domainName).append(",Type=WebAppContainer").toString()), "ShowArchivedRealPathEnabled");

			// ListenAddress
			String listenAddress = (String) server.getAttribute(
					new ObjectName(new StringBuilder(COM_BEA_NAME).append(ServerInfoFactory.getInstance().getServerName()).append(",Type=Server").toString()), "ListenAddress");
			// The address comes from the Server MBean named by ServerInfoFactory's server name; a
			// null value is stored as an empty string.
			if (listenAddress == null) {
				listenAddress = "";
			}

			weblogicInfo = new WeblogicInfo(okay, error, user, javaVersion, weblogicVersion, maxPermSize, maxMetaspaceSize, xms, xmx, userLanguage, userRegion, javaSecurityEgd,
					isJavaAwtHeadless, isOracleJdbcUseFetchSize, isOracleJdbcFanEnable, parallelGCThreads, concGCThreads, isUseG1GC, isDisableExplicitGC, philipsReportCharset,
					philipsLocationTasy, philipsLocationTasyServer, philipsLocationWhebRepositorio, philipsLocationWhebServidor, philipsLocationTasyReports, philipsLocationWhebConfig,
					isPhilipsReportRemote, jmxManagementInitial, isJmxRemote, isJmxSSL, isJmxAuthenticate, isJmxLocalOnly, jmxHostname, jmxPort, jmxRmiPort,
					isProductionMode, isArchivedRealPathEnabled, listenAddress);

			// Datasources and realms are added after construction. An exception from either
			// discards the partly filled result, because the catch block replaces weblogicInfo
			// with a fresh failure object that has none of them.
			loadDatasource(weblogicInfo, domainName);
			loadSecurityConfig(weblogicInfo, domainName);

		} catch (final Exception e) {
			LOG.warning("Can not load info from Weblogic to fix it.");
			LOG.log(Level.FINEST, e.getMessage(), e);

			// The error text is the localized message followed by one stack frame per line.
			final StringBuilder builder = new StringBuilder();

			builder.append("Error: ");
			builder.append(e.getLocalizedMessage());
			builder.append("\nStack:\n");

			for (final StackTraceElement stackTraceElement : e.getStackTrace()) {
				builder.append(stackTraceElement.toString());
				builder.append("\n");
			}

			// Failure values: okay is false and error is set, all other fields are empty, zero or
			// false, and no datasource or security entries are added.
			final boolean okay = false;
			final String error = builder.toString();
			final String user = "";
			final String javaVersion = "";
			final String weblogicVersion = "";
			final int maxPermSize = 0;
			final int maxMetaspaceSize = 0;
			final int xms = 0;
			final int xmx = 0;
			final String userLanguage = "";
			final String userRegion = "";
			final String javaSecurityEgd = "";
			final boolean isJavaAwtHeadless = false;
			final boolean isOracleJdbcUseFetchSize = false;
			final boolean isOracleJdbcFanEnable = false;
			final int parallelGCThreads = 0;
			final int concGCThreads = 0;
			final boolean isUseG1GC = false;
			final boolean isDisableExplicitGC = false;
			final String philipsReportCharset = "";
			final String philipsLocationTasy = "";
			final String philipsLocationTasyServer = "";
			final String philipsLocationWhebRepositorio = "";
			final String philipsLocationWhebServidor = "";
			final String philipsLocationTasyReports = "";
			final String philipsLocationWhebConfig = "";
			final boolean isPhilipsReportRemote = false;
			final String jmxManagementInitial = "";
			final boolean isJmxRemote = false;
			final boolean isJmxSSL = false;
			final boolean isJmxAuthenticate = false;
			final boolean isJmxLocalOnly = false;
			final String jmxHostname = "";
			final int jmxPort = 0;
			final int jmxRmiPort = 0;
			final boolean isProductionMode = false;
			final boolean isArchivedRealPathEnabled = false;
			final String listenAddress = "";

			weblogicInfo = new WeblogicInfo(okay, error, user, javaVersion, weblogicVersion, maxPermSize, maxMetaspaceSize, xms, xmx, userLanguage, userRegion, javaSecurityEgd,
					isJavaAwtHeadless, isOracleJdbcUseFetchSize, isOracleJdbcFanEnable, parallelGCThreads, concGCThreads, isUseG1GC, isDisableExplicitGC, philipsReportCharset,
					philipsLocationTasy, philipsLocationTasyServer, philipsLocationWhebRepositorio, philipsLocationWhebServidor, philipsLocationTasyReports, philipsLocationWhebConfig,
					isPhilipsReportRemote, jmxManagementInitial, isJmxRemote, isJmxSSL, isJmxAuthenticate, isJmxLocalOnly, jmxHostname, jmxPort, jmxRmiPort,
					isProductionMode, isArchivedRealPathEnabled, listenAddress);
		}

		return weblogicInfo;
	}

	/**
	 * Adds one WeblogicDatasourceInfo per JDBC system resource of the domain. The pool attributes
	 * are required, so any failure there propagates to getWeblogicInfo; only the read timeout and
	 * the JNDI names have local fallbacks.
	 */
	private void loadDatasource(final WeblogicInfo weblogicInfo, final String domainName) throws InstanceNotFoundException, AttributeNotFoundException, MalformedObjectNameException,
			ReflectionException, MBeanException {

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();

		final Object[] jdbcResources = (Object[]) server.getAttribute(new ObjectName(new StringBuilder(COM_BEA_NAME).append(domainName).append(",Type=Domain").toString()),
				"JDBCSystemResources");

		for (final Object resource : jdbcResources) {
			// Extract the datasource name from its object name
			String datasource = resource.toString();
			// Same parsing as for the domain name: the text of the resource's object name between
			// the first '=' and the last ',' is the datasource name.
			datasource = datasource.substring(datasource.indexOf('=') + 1, datasource.lastIndexOf(','));

			final ObjectName jdbcPool = new ObjectName(new StringBuilder(COM_BEA_NAME).append(datasource)
					.append(",Type=weblogic.j2ee.descriptor.wl.JDBCConnectionPoolParamsBean,Parent=[").append(domainName).append(JDBC_SYSTEM_RESOURCES)
					.append(datasource).append(PATH_JDBC_RESOURCE).append(datasource).append("]/JDBCConnectionPoolParams").toString());

			// The Integer casts unbox, so a null attribute throws and ends the whole load.
			final int initialCapacity = (Integer) server.getAttribute(jdbcPool, "InitialCapacity");
			final int minCapacity = (Integer) server.getAttribute(jdbcPool, "MinCapacity");
			final int maxCapacity = (Integer) server.getAttribute(jdbcPool, "MaxCapacity");
			final String statementCacheType = (String) server.getAttribute(jdbcPool, "StatementCacheType");
			final int statementCacheSize = (Integer) server.getAttribute(jdbcPool, "StatementCacheSize");

			final int inactiveConnectionTimeoutSeconds = (Integer) server.getAttribute(jdbcPool, "InactiveConnectionTimeoutSeconds");
			final int highestNumWaiters = (Integer) server.getAttribute(jdbcPool, "HighestNumWaiters");
			final int connectionReserveTimeoutSeconds = (Integer) server.getAttribute(jdbcPool, "ConnectionReserveTimeoutSeconds");
			final int statementTimeout = (Integer) server.getAttribute(jdbcPool, "StatementTimeout");

			// Read from the driver's ReadTimeout property, whose Value is a string; a missing
			// property or a non-numeric value gives 0.
			int readTimeOut;
			try {
				ObjectName readTimeOutObj = new ObjectName(new StringBuilder(COM_BEA_NAME).append("oracle.jdbc.ReadTimeout")
						.append(",Type=weblogic.j2ee.descriptor.wl.JDBCPropertyBean,Parent=[").append(domainName).append(JDBC_SYSTEM_RESOURCES)
						.append(datasource).append(PATH_JDBC_RESOURCE).append(datasource)
						.append("]/JDBCDriverParams/Properties/Properties[oracle.jdbc.ReadTimeout]").toString());
				readTimeOut = Integer.parseInt((String) server.getAttribute(readTimeOutObj, "Value"));
			} catch (Exception e) {
				LOG.warning("Can not load datasource item: oracle.jdbc.ReadTimeout.");
				LOG.log(Level.FINEST, e.getMessage(), e);

				readTimeOut = 0;
			}

			// Initial capacity only; the list grows when there are more JNDI names.
			final int listSize = 5;
			List<String> jndis = new ArrayList<>(listSize);
			try {
				ObjectName jndiResource = new ObjectName(new StringBuilder(COM_BEA_NAME).append(datasource).append(
						",Type=weblogic.j2ee.descriptor.wl.JDBCDataSourceParamsBean,Parent=[").append(
						domainName).append(JDBC_SYSTEM_RESOURCES).append(datasource).append(PATH_JDBC_RESOURCE).append(datasource).append("]/JDBCDataSourceParams").toString());

				final String[] jndisNames = (String[]) server.getAttribute(jndiResource, "JNDINames");
				for (final String jndi : jndisNames) {
					jndis.add(jndi);
				}
			} catch (Exception e) {
				LOG.warning("Can not load datasource Jndis.");
				LOG.log(Level.FINEST, e.getMessage(), e);

				// A fresh empty list, so the datasource is still recorded, just without JNDI
				// names.
				jndis = new ArrayList<>(0);
			}

			weblogicInfo.add(new WeblogicDatasourceInfo(datasource, jndis, initialCapacity, minCapacity, maxCapacity, statementCacheType, statementCacheSize,
					inactiveConnectionTimeoutSeconds, highestNumWaiters, connectionReserveTimeoutSeconds, statementTimeout, readTimeOut));
		}
	}

	/**
	 * Adds a WeblogicSecurityInfo for each domain realm whose object-name text contains
	 * REALM_NAME. Realms that don't match are skipped, and a domain with no match adds nothing.
	 */
	private void loadSecurityConfig(final WeblogicInfo weblogicInfo, final String domainName) throws AttributeNotFoundException, InstanceNotFoundException, MalformedObjectNameException,
			MBeanException, ReflectionException {

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();

		final ObjectName[] realms = (ObjectName[]) server.getAttribute(new ObjectName(new StringBuilder(COM_BEA_NAME).append(domainName).append(",Type=SecurityConfiguration").toString()),
				"Realms");

		for (final ObjectName realm : realms) {
			final String realmName = realm.toString();

			if (realmName.contains(WeblogicSecurityValidate.REALM_NAME)) {
				String defaultAuthenticator;
				try {
					// The provider MBean names are fixed and not derived from the realm, so each
					// matching realm gets the same two values; a failed read falls back to an
					// empty string.
					defaultAuthenticator = (String) server.getAttribute(new ObjectName("Security:Name=Philips WhebServidorDefaultAuthenticator"), "Name");
				} catch (Exception e) {
					LOG.warning("Can not load security realms defaultAuthenticator.");
					LOG.log(Level.FINEST, e.getMessage(), e);

					defaultAuthenticator = "";
				}

				String defaultIdentityAsserter;
				try {
					defaultIdentityAsserter = (String) server.getAttribute(new ObjectName("Security:Name=Philips WhebServidorDefaultIdentityAsserter"), "Name");
				} catch (Exception e) {
					LOG.warning("Can not load security realms defaultIdentityAsserter.");
					LOG.log(Level.FINEST, e.getMessage(), e);

					defaultIdentityAsserter = "";
				}

				// The recorded realm name is the constant, not the realm's own object name.
				weblogicInfo.add(new WeblogicSecurityInfo(WeblogicSecurityValidate.REALM_NAME, defaultAuthenticator, defaultIdentityAsserter));
			}
		}
	}

	/**
	 * Converts a memory argument to megabytes: the first run of digits is the amount, and a
	 * trailing g or G multiplies it by 1024. For an argument such as -Xmx4g this gives 4 * 1024 =
	 * 4096; for -Xmx512m it gives 512, since no other suffix is scaled.
	 */
	private int memCal(final EnWeblogicItem argument) {
		final String value = getArgument(argument.getItem());
		if (value.length() > 0) {
			final boolean giga = value.substring(value.length() - 1).equalsIgnoreCase(GIGA);

			// find takes the first run of digits anywhere in the argument, and the pattern is
			// compiled again on each call.
			final Matcher matcher = Pattern.compile("\\d+").matcher(value);

			if (matcher.find()) {
				int mem;
				try {
					// A run of digits too large for int gives 0 instead of throwing.
					mem = Integer.parseInt(matcher.group());
				} catch (final NumberFormatException e) {
					mem = 0;
				}

				if (giga) {
					final int mega = 1024;
					mem = mem * mega;
				}

				return mem;
			}
		}

		return 0;
	}

	/**
	 * Returns the text between the first and second '=' of the matching argument. For example,
	 * -Duser.language=pt gives pt and -Dx=a=b gives a; with no '=', or nothing after it, the
	 * result is empty.
	 */
	private String getStringValue(final EnWeblogicItem argument) {
		final String value = getArgument(argument.getItem());
		final String[] split = value.split("=");

		if (split.length > 1) {
			return split[1];
		}

		return "";
	}

	/**
	 * Same split as getStringValue; a value that is missing, empty or not an integer gives 0.
	 */
	private int getIntValue(final EnWeblogicItem argument) {
		final String value = getArgument(argument.getItem());
		final String[] split = value.split("=");

		if (split.length > 1) {
			try {
				return Integer.parseInt(split[1]);
			} catch (final NumberFormatException e) {
				return 0;
			}
		}

		return 0;
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case; anything else,
	 * including an absent argument, gives false.
	 */
	private boolean getBooleanValue(final EnWeblogicItem argument) {
		final String value = getArgument(argument.getItem());
		final String[] split = value.split("=");

		if (split.length > 1) {
			try {
				return Boolean.parseBoolean(split[1]);
			} catch (final NumberFormatException e) {
				return false;
			}
		}

		return false;
	}

	/**
	 * True only when the first argument containing the item text also equals that text, ignoring
	 * case; this suits flags given without a value. An absent argument yields an empty string and
	 * so false.
	 */
	private boolean isValue(final EnWeblogicItem argument) {
		final String value = getArgument(argument.getItem());
		return argument.getItem().equalsIgnoreCase(value);
	}

	/**
	 * Returns the first JVM input argument that contains the item text, compared ignoring case, or
	 * an empty string. Argument order decides when several arguments match.
	 */
	private String getArgument(final String argument) {
		for (final String arg : ServerInfoFactory.getInstance().getInputArguments()) {
			if (arg.toLowerCase().contains(argument.toLowerCase())) {
				return arg;
			}
		}

		return "";
	}

}
