/*
 * Renders the WebLogic health-check page as HTML and applies the fixes a user ticks on it. On
 * render, getBody takes collected values and verdicts from the WeblogicCheck singleton and writes
 * one row per item. Each failing row that can be fixed gets a checkbox named after its item,
 * prefixed with the data source name and @ inside data source tables. doPost reads those
 * checkboxes back through one loader per section and queues each ticked item on a WeblogicFix. It
 * then executes the fix, records the restart flags and the fix message in static fields shared by
 * all requests, and re-renders through doGet. dsName is thread-local so getLine can tell which
 * data source table it is writing without an extra parameter.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.collector.weblogic.EnWeblogicItem;
import com.philips.tasy.healthcheck.client.collector.weblogic.WeblogicCheck;
import com.philips.tasy.healthcheck.client.collector.weblogic.WeblogicDatasourceInfo;
import com.philips.tasy.healthcheck.client.collector.weblogic.WeblogicDatasourceValidate;
import com.philips.tasy.healthcheck.client.collector.weblogic.WeblogicFix;
import com.philips.tasy.healthcheck.client.collector.weblogic.WeblogicInfo;
import com.philips.tasy.healthcheck.client.collector.weblogic.WeblogicSecurityInfo;
import com.philips.tasy.healthcheck.client.collector.weblogic.WeblogicSecurityValidate;
import com.philips.tasy.healthcheck.client.collector.weblogic.WeblogicValidate;
import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Display the HTML page for WebLogic server. This class show general items of
 * the JVM, Philips, WebLogic domain, remote monitor, data sources and
 * security realms. Also it has the system to fix some items if needs.
 */
public final class HtmlWeblogicMonitor extends HtmlUtil {
	private static final long serialVersionUID = 8335186813547300687L;

	/** The data source whose lines are being rendered, kept per request thread. */
	private static final ThreadLocal<String> dsName = new ThreadLocal<String>();
	
	static final String URL = "weblogic";
	static final String TITLE = "Philips - Weblogic server health check";
	/**
	 * These flags live on the class, not on the request. They are only ever set to true in this
	 * class (a failed fix takes back the restart flags its items set), and getBody reads them on
	 * every render.
	 */
	private static boolean isNeedRestart = false;
	private static boolean restartInstance = false;
	private static boolean restartDomain = false;
	/**
	 * Holds the last non-empty message from a fix run. getBody shows it in a warning box on every
	 * later render until setMessage replaces or clears it.
	 */
	private static String internalMessage = null;

	/**
	 * EDT_USER and EDT_PASS are both the names of the form inputs and the request attribute keys.
	 * saveInfo copies the posted values into attributes, and getBody and doPost read those
	 * attributes back.
	 */
	private static final String EDT_USER = "edt_user";
	private static final String DEFAULT_USER = "weblogic";
	private static final String EDT_PASS = "edt_pass";

	/**
	 * Header labels for every table; getTitle upper-cases them, so the header reads ITEM, ACTUAL,
	 * EXPECTED, FIX.
	 */
	private static final String ITEM = "Item";
	private static final String ACTUAL = "Actual";
	private static final String EXPECTED = "Expected";
	private static final String FIX = "Fix";

	private static final String XMS_XMX = "-Xms = -Xmx";
	/**
	 * Suffix appended to the raw memory numbers, so a collected value of 2048 is shown as 2048m.
	 */
	private static final String M = "m";
	private static final String SET = "Set";
	private static final String NOT_SET = "Not set";
	private static final String USER_PROCESS = "User process";
	private static final String NOT_ROOT = "Not root";
	private static final String JAVA_VERSION = "Java version";
	private static final String WEBLOGIC_VERSION = "Weblogic version";
	private static final String LINUX_OS = "Linux OS";
	private static final String ONLINE = "Online";
	private static final String OFFLINE = "Offline";
	private static final String ANY_PORT_DEFAULT_IS_8601 = "Any port. Default is 8601";
	private static final String JMXREMOTE_PORT_JMXREMOTE_RMI_PORT = "jmxremote.port = jmxremote.rmi.port";
	
	private static final String NONE = "None";
	
	/**
	 * Joins a data source name and an item label in a checkbox name, as in name@item. getLine
	 * builds it and loadDatasourceItems splits it back, accepting only keys that split into
	 * exactly two parts.
	 */
	private static final String DB_SEPARATOR = "@";

	/**
	 * Row CSS classes: getLine picks okay or notOkay and getLineWarning picks okay or warning from
	 * a row's status.
	 */
	private static final String OKAY = "okay";
	private static final String NOT_OKAY = "notOkay";
	private static final String WARNING = "warning";
	/**
	 * getBody turns these newlines into HTML breaks or paragraphs in fix messages and expected
	 * JNDI lists.
	 */
	private static final String NEW_LINE = "\n";
	private static final String WEBLOGIC_USER = "Weblogic user";
	private static final String WEBLOGIC_PASS = "Weblogic pass";
	private static final String BTN_FIX = "btn_fix";
	/**
	 * Value a browser posts for a ticked checkbox that has no value attribute, which is how every
	 * checkbox here is written; each loader compares against it.
	 */
	private static final String ON = "on";
	
	/**
	 * getBody picks one of the three restart texts from which of restartDomain and restartInstance
	 * are set.
	 */
	private static final String SUCCESS_ALL_CHANGES_HAVE_BEEN_ACTIVATED = "Success! All changes have been activated.";
	private static final String DOMAIN_MSG = "The Weblogic domain must be restarted for the changes to take effect.";
	private static final String INSTANCE_MSG = "The Weblogic instance must be restarted for the changes to take effect.";
	private static final String DOMAIN_INSTANCE_MSG = "The Weblogic domain and instance must be restarted for the changes to take effect.";
	
	private static final String NO_DATABASE_WAS_FOUND = "No database was found.";

	private static final String THE_APPLICATION_IS_RUNNING_IN = "The application is running in ";
	private static final String TOMCAT_SERVER = "Tomcat server.";
	private static final String UNKNOWN_SERVER = "Unknown server.";

	private static final String BR = "</br>";
	private static final String P = "<p>";

	private static final String B = "<b>";
	private static final String B_END = "</b>";
	private static final String DIV_END = "</div>";
	private static final String TABLE = "<table>";
	private static final String TABLE_END = "</table>";
	private static final String TR = "<tr>";
	private static final String TR_END = "</tr>";
	private static final String TD = "<td>";
	private static final String TD_END = "</td>";
	private static final String CHECKED = "\" checked/>";
	private static final String NAME = "\" name=\"";
	private static final String TD_CLASS_COL1 = "<td class=\"col1\">";
	private static final String TD_CLASS_COL2 = "<td class=\"col2\">";

	private static final String WIDTH_50 = "\twidth: 50%;";

	private static final Logger LOG = Logger.getLogger(HtmlWeblogicMonitor.class.getName());
	
	@Override
	String getTitle() {
		return TITLE;
	}

	/**
	 * Fills the user and password attributes only when they are absent, so a value already stored,
	 * such as one saveInfo copied from a post, is kept. The user defaults to weblogic and the
	 * password to an empty string.
	 */
	@Override
	void loadDefault() {
		final HttpServletRequest req = getReq();
		if (req.getAttribute(EDT_USER) == null) {
			req.setAttribute(EDT_USER, DEFAULT_USER);
		}

		if (req.getAttribute(EDT_PASS) == null) {
			req.setAttribute(EDT_PASS, "");
		}
	}

	/**
	 * Builds the whole body in one StringBuilder. On a WebLogic server it writes the error banner,
	 * the fix outcome, the Jvm, Philips, Weblogic and Remote monitor tables, the data source and
	 * realm tables, then the credential form; otherwise it writes one line naming the server type.
	 * Any exception drops the partial page.
	 */
	@Override
	String getBody() {
		final HttpServletRequest req = getReq();
		StringBuilder builder = new StringBuilder();

		try {
			final IServerInfo serverInfo = ServerInfoFactory.getInstance();

			// The singleton supplies both sides of every row: the collected values come from info,
			// and the verdicts and expected texts come from validate.
			final WeblogicCheck weblogicCheck = WeblogicCheck.getInstance();
			final WeblogicInfo weblogicInfo = weblogicCheck.getInfo();
			final WeblogicValidate weblogicValidate = weblogicCheck.getValidate();

			// Everything below depends on WebLogic values; other servers only get a sentence
			// saying what they run in.
			if (serverInfo.isWeblogic()) {
				// The collector's error is shown above the form, but rendering goes on, so the
				// rows still appear with whatever the info object holds.
				if (!weblogicInfo.isOkay()) {
					builder.append(getError(weblogicInfo));
				}

				// One form wraps every table, so all ticked checkboxes and both credential fields
				// post to doPost together; the empty action posts back to the same URL.
				builder.append("<form id=\"formWeblogic\" action=\"\" method=\"post\">");

				// Once a successful fix run sets isNeedRestart, this class never clears it, so the
				// success box appears on every later render. The follow-up text depends on the two
				// restart flags; with neither set, only the success line appears.
				if (isNeedRestart) {
					builder.append(BR);
					builder.append("<div class=\"okay\">");
					builder.append(SUCCESS_ALL_CHANGES_HAVE_BEEN_ACTIVATED).append(BR);
					if (restartDomain && !restartInstance) {
						builder.append(DOMAIN_MSG);
					}

					if (!restartDomain && restartInstance) {
						builder.append(INSTANCE_MSG);
					}

					if (restartDomain && restartInstance) {
						builder.append(DOMAIN_INSTANCE_MSG);
					}
					
					builder.append(DIV_END);
					builder.append(BR);
					builder.append(BR);
				}
				
				if (internalMessage != null) {
					builder.append("<div class=\"normal itemCenter warning\">");
					// replaceAll reads its first argument as a regular expression, and the plain
					// newline pattern matches each line break. Example: a message of two lines
					// joined by a newline renders as two paragraphs.
					builder.append(internalMessage.replaceAll(NEW_LINE, P));
					builder.append(DIV_END);
					builder.append(BR);
				}

				builder.append(B).append("Jvm").append(B_END);
				builder.append(TABLE);
				builder.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));

				// Java 1.8 and later (a version string containing "1.8" or not starting with "1.")
				// are checked for metaspace size. Older versions are checked for perm size instead.
				if (weblogicInfo.getJavaVersion().contains("1.8") || !weblogicInfo.getJavaVersion().startsWith("1.")) {
					// Examples: 1.8.0_202 and 11.0.2 take this branch, while 1.7.0_80 takes the
					// perm size branch below. The two branches carry different item names, and
					// loadJvmItems handles both.
					builder.append(getLine(EnWeblogicItem.MAX_METASPACE_SIZE.getItem(),
							weblogicInfo.getMaxMetaspaceSize() + M, weblogicValidate.getMaxMetaspaceSizeRage(),
							weblogicValidate.isMaxMetaspaceSize(), true));
				} else {
					builder.append(getLine(EnWeblogicItem.MAX_PERM_SIZE.getItem(),
							weblogicInfo.getMaxPermSize() + M, weblogicValidate.getMaxPermSizeRage(),
							weblogicValidate.isMaxPermSize(), true));
				}
				
				builder.append(getLine(EnWeblogicItem.XMS.getItem(), weblogicInfo.getXms() + M,
						weblogicValidate.getXmsRage(), weblogicValidate.isXms(), true));
				
				builder.append(getLine(EnWeblogicItem.XMX.getItem(), weblogicInfo.getXmx() + M,
						weblogicValidate.getXmxRage(), weblogicValidate.isXmx(), true));
				
				// This derived row compares the two heap sizes with each other. fixCol is false,
				// so it never gets a checkbox and can only be corrected through the Xms and Xmx
				// rows.
				builder.append(getLine(XMS_XMX, weblogicInfo.getXms() + M, weblogicInfo.getXmx() + M,
						weblogicValidate.isXmsEqualsXmx(), false));

				builder.append(getLine(EnWeblogicItem.USER_LANGUAGE.getItem(), weblogicInfo.getUserLanguage(),
						weblogicValidate.getUserLanguage(), weblogicValidate.isUserLanguage(), true));
				builder.append(getLine(EnWeblogicItem.USER_REGION.getItem(), weblogicInfo.getUserRegion(),
						weblogicValidate.getUserRegion(), weblogicValidate.isUserRegion(), true));
				
				// The entropy source row is rendered only on Linux, so its checkbox can only be
				// ticked there.
				if (serverInfo.isLinux()) {
					builder.append(getLine(EnWeblogicItem.JAVA_SECURITY_EGD.getItem(), weblogicInfo.getJavaSecurityEgd(),
							weblogicValidate.getJavaSecurityEgd(), weblogicValidate.isJavaSecurityEgd(), true));
				}

				// For boolean flags the actual column shows the validator's verdict as text, so a
				// failing row reads false against an expected true.
				builder.append(getLine(EnWeblogicItem.JAVA_AWT_HEADLESS.getItem(),
						String.valueOf(weblogicValidate.isJavaAwtHeadless()), String.valueOf(true),
						weblogicValidate.isJavaAwtHeadless(), true));

				builder.append(getLine(EnWeblogicItem.ORACLE_JDBC_USE_FETCH_SIZE.getItem(),
						String.valueOf(weblogicValidate.isOracleJdbcUseFetchSize()), String.valueOf(true),
						weblogicValidate.isOracleJdbcUseFetchSize(), true));
				
				// The FAN row appears only when the WebLogic version string contains 12.2.1. Its
				// status is negated, so the row is okay when FAN is off, matching the expected
				// text false.
				if (weblogicInfo.getWeblogicVersion().contains("12.2.1")) {
					builder.append(getLine(EnWeblogicItem.ORACLE_JDBC_FAN_ENABLE.getItem(),
							String.valueOf(weblogicValidate.isOracleJdbcFanEnable()), String.valueOf(false),
							!weblogicValidate.isOracleJdbcFanEnable(), true));
				}

				builder.append(getLine(EnWeblogicItem.PARALLEL_GC_THREADS.getItem(),
						String.valueOf(weblogicInfo.getParallelGCThreads()),
						weblogicValidate.getParallelGCThreads(), weblogicValidate.isParallelGCThreads(),
						true));
				
				builder.append(getLine(EnWeblogicItem.CONC_GC_THREADS.getItem(),
						String.valueOf(weblogicInfo.getConcGCThreads()),
						weblogicValidate.getConcGCThreads(), weblogicValidate.isConcGCThreads(), true));

				// Flags that carry no value of their own are shown as Set or Not set instead.
				builder.append(getLine(EnWeblogicItem.USE_G1GC.getItem(), 
						weblogicValidate.isUseG1GC() ? SET : NOT_SET, SET,
						weblogicValidate.isUseG1GC(), true));

				builder.append(getLine(EnWeblogicItem.DISABLE_EXPLICIT_GC.getItem(), 
						weblogicValidate.isDisableExplicitGC() ? SET : NOT_SET, SET,
						weblogicValidate.isDisableExplicitGC(), true));
				
				// On Linux the process owner is shown. The row is okay unless the validator
				// reports root, and it has no checkbox.
				if (serverInfo.isLinux()) {
					builder.append(getLine(USER_PROCESS, 
							weblogicInfo.getUser(), 
							NOT_ROOT, 
							!weblogicValidate.isRootUser(), false));
				}

				// Version rows are informational: fixCol is false, so a failing version turns the
				// row red without offering a fix.
				builder.append(getLine(JAVA_VERSION, 
						weblogicInfo.getJavaVersion(),
						weblogicValidate.getJavaVersionsSuportted(), 
						weblogicValidate.isJavaVerion(), false));

				builder.append(getLine(WEBLOGIC_VERSION, 
						weblogicInfo.getWeblogicVersion(),
						weblogicValidate.getWeblogicVersionsSuportted(), 
						weblogicValidate.isWeblogicVerion(), false));

				// Running on a system other than Linux gives only a warning row, not a failure.
				builder.append(getLineWarning(LINUX_OS, String.valueOf(serverInfo.isLinux()), String.valueOf(true),
						serverInfo.isLinux(), false));

				builder.append(TABLE_END);

				builder.append(BR).append(B).append("Philips").append(B_END);
				builder.append(TABLE);
				builder.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));

				builder.append(getLine(EnWeblogicItem.PHILIPS_REPORT_CHARSET.getItem(),
						weblogicInfo.getPhilipsReportCharset(), weblogicValidate.getPhilipsReportCharset(),
						weblogicValidate.isPhilipsReportCharset(), true));

				// An empty location is shown as Offline; otherwise the actual column shows the
				// location itself against the expected Online. The same rule holds for the five
				// location rows that follow.
				builder.append(getLine(EnWeblogicItem.PHILIPS_LOCATION_TASY.getItem(),
						weblogicInfo.getPhilipsLocationTasy().isEmpty() ? OFFLINE : weblogicInfo.getPhilipsLocationTasy(), 
								ONLINE,
						weblogicValidate.isPhilipsLocationTasy(), true));
				
				builder.append(getLine(EnWeblogicItem.PHILIPS_LOCATION_WHEBREPOSITORIO.getItem(),
						weblogicInfo.getPhilipsLocationWhebRepositorio().isEmpty() ? OFFLINE : weblogicInfo.getPhilipsLocationWhebRepositorio(),
								ONLINE,
						weblogicValidate.isPhilipsLocationWhebRepositorio(), true));
				
				builder.append(getLine(EnWeblogicItem.PHILIPS_LOCATION_WHEBSERVIDOR.getItem(),
						weblogicInfo.getPhilipsLocationWhebServidor().isEmpty() ? OFFLINE : weblogicInfo.getPhilipsLocationWhebServidor(), 
								ONLINE,
						weblogicValidate.isPhilipsLocationWhebServidor(), true));
				
				builder.append(getLine(EnWeblogicItem.PHILIPS_LOCATION_WHEB_CONFIG.getItem(),
						weblogicInfo.getPhilipsLocationWhebConfig().isEmpty() ? OFFLINE : weblogicInfo.getPhilipsLocationWhebConfig(), 
								ONLINE,
						weblogicValidate.isPhilipsLocationWhebConfig(), true));
				
				builder.append(getLine(EnWeblogicItem.PHILIPS_LOCATION_TASY_REPORTS.getItem(),
						weblogicInfo.getPhilipsLocationTasyReports().isEmpty() ? OFFLINE : weblogicInfo.getPhilipsLocationTasyReports(),
								ONLINE,
						weblogicValidate.isPhilipsLocationTasyReports(), true));
				
				builder.append(getLine(EnWeblogicItem.PHILIPS_LOCATION_TASY_SERVER.getItem(),
						weblogicInfo.getPhilipsLocationTasyServer().isEmpty() ? OFFLINE : weblogicInfo.getPhilipsLocationTasyServer(), 
								ONLINE,
						weblogicValidate.isPhilipsLocationTasyServer(), true));
				
				builder.append(TABLE_END);
				
				builder.append(BR).append(B).append("Weblogic").append(B_END);
				builder.append(TABLE);
				builder.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));

				builder.append(getLine(EnWeblogicItem.PRODUCTION_MODE.getItem(),
						String.valueOf(weblogicValidate.isProductionMode()), String.valueOf(true),
						weblogicValidate.isProductionMode(), true));

				builder.append(getLine(EnWeblogicItem.ARCHIVED_REAL_PATH_ENABLE.getItem(),
						String.valueOf(weblogicValidate.isArchivedRealPathEnabled()), String.valueOf(true),
						weblogicValidate.isArchivedRealPathEnabled(), true));

				builder.append(getLine(EnWeblogicItem.SERVER_LISTEN_ADDRESS.getItem(),
						weblogicInfo.getListenAddress(), NOT_SET, 
						weblogicValidate.isListenAddress(), true));

				builder.append(TABLE_END);


				builder.append(BR).append(B).append("Remote monitor").append(B_END);
				builder.append(TABLE);
				builder.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));

				// Every remote monitor row uses getLineWarning, so failures show amber rather than
				// red. Their checkboxes are named by the bare item label, never with a data source
				// prefix.
				builder.append(getLineWarning(EnWeblogicItem.JMX_MANAGEMENT_INITIAL.getItem(),
						weblogicInfo.getJmxManagementInitial(),
						weblogicValidate.getJmxManagementInitial(), 
						weblogicValidate.isJmxManagementInitial(), true));

				builder.append(getLineWarning(EnWeblogicItem.JMX_REMOTE.getItem(),
						String.valueOf(weblogicInfo.isJmxremote()), String.valueOf(true),
						weblogicValidate.isJmxremote(), true));

				builder.append(getLineWarning(EnWeblogicItem.JMX_SSL.getItem(), 
						String.valueOf(weblogicValidate.isJmxSSLDisabled()),
						String.valueOf(false), 
						weblogicValidate.isJmxSSLDisabled(), true));
				
				builder.append(getLineWarning(EnWeblogicItem.JMX_AUTHENTICATE.getItem(), 
						String.valueOf(weblogicValidate.isJmxAuthenticateDisabled()),
						String.valueOf(false), 
						weblogicValidate.isJmxAuthenticateDisabled(), true));
				
				builder.append(getLineWarning(EnWeblogicItem.JMX_LOCAL_ONLY.getItem(), 
						String.valueOf(weblogicValidate.isJmxLocalOnlyDisabled()),
						String.valueOf(false), 
						weblogicValidate.isJmxLocalOnlyDisabled(), true));
				
				builder.append(getLineWarning(EnWeblogicItem.JMX_HOSTNAME.getItem(), 
						weblogicInfo.getJmxHostname(),
						serverInfo.getHost(), 
						weblogicValidate.isJmxHostname(), true));
				
				// The expected text accepts any port. Whether the two ports agree is judged
				// separately by the last row of the table.
				builder.append(getLineWarning(EnWeblogicItem.JMX_PORT.getItem(), 
						String.valueOf(weblogicInfo.getJmxPort()),
						ANY_PORT_DEFAULT_IS_8601, 
						weblogicValidate.isJmxPort(), true));
				
				builder.append(getLineWarning(EnWeblogicItem.JMX_RMI_PORT.getItem(), 
						String.valueOf(weblogicInfo.getJmxRmiPort()),
						ANY_PORT_DEFAULT_IS_8601, 
						weblogicValidate.isJmxRmiPort(), true));

				builder.append(getLineWarning(JMXREMOTE_PORT_JMXREMOTE_RMI_PORT,
						String.valueOf(weblogicInfo.getJmxPort()),
						String.valueOf(weblogicInfo.getJmxRmiPort()), weblogicValidate.isJmxPortEqualsJmxRmiPort(),
						true));

				builder.append(TABLE_END);


				// notFound starts true and each data source turns it off, so an empty list yields
				// the No database was found box instead of a table.
				builder.append(BR).append(B).append("Data Sources").append(B_END);
				WeblogicDatasourceValidate datasourceValidate;
				StringBuilder builderJndi;
				boolean notFound = true;
				for (WeblogicDatasourceInfo datasourceInfo : weblogicInfo.getDatasources()) {
					// A fresh validator is taken from weblogicCheck for each data source, so
					// expected values and verdicts are computed per data source.
					datasourceValidate = weblogicCheck.getDatasourceValidate(datasourceInfo);

					builder.append(TABLE);

					// Setting dsName before the title and rows makes getLine prefix every checkbox
					// in this table with the data source's Oracle user, as in user@item, which
					// loadDatasourceItems splits apart on post. The same name becomes the table's
					// first header cell, upper-cased by getTitle.
					setDsName(datasourceInfo.getOracleUser());
					builder.append(getTitle(dsName.get(), ACTUAL, EXPECTED, FIX));

					builder.append(getLine(EnWeblogicItem.DS_INITIAL_CAPACITY.getItem(),
							String.valueOf(datasourceInfo.getInitialCapacity()), datasourceValidate.getInitialCapacity(),
							datasourceValidate.isInitialCapacity(), true));

					builder.append(getLine(EnWeblogicItem.DS_MAXIMUM_CAPACITY.getItem(),
							String.valueOf(datasourceInfo.getMaxCapacity()), datasourceValidate.getMaxCapacity(),
							datasourceValidate.isMaxCapacity(), true));

					builder.append(getLine(EnWeblogicItem.DS_MINIMUM_CAPACITY.getItem(),
							String.valueOf(datasourceInfo.getMinCapacity()), datasourceValidate.getMinCapacity(),
							datasourceValidate.isMinCapacity(), true));

					// The cache type is upper-cased only for display in the actual column.
					builder.append(getLine(EnWeblogicItem.DS_STATEMENT_CACHE_TYPE.getItem(),
							datasourceInfo.getStatementCacheType().toUpperCase(), datasourceValidate.getStatementCacheType(),
							datasourceValidate.isStatementCacheType(), true));

					builder.append(getLine(EnWeblogicItem.DS_STATEMENT_CACHE_SIZE.getItem(),
							String.valueOf(datasourceInfo.getStatementCacheSize()), datasourceValidate.getStatementCacheSize(),
							datasourceValidate.isStatementCacheSize(), true));

					builder.append(getLine(EnWeblogicItem.DS_INATIVE_CONNECTION_TIMEOUT.getItem(),
							String.valueOf(datasourceInfo.getInactiveConnectionTimeoutSeconds()), datasourceValidate.getInactiveConnectionTimeoutSeconds(),
							datasourceValidate.isInactiveConnectionTimeoutSeconds(), true));

					builder.append(getLine(EnWeblogicItem.DS_MAXIMUM_WAITING_CONNECTION.getItem(),
							String.valueOf(datasourceInfo.getHighestNumWaiters()), datasourceValidate.getHighestNumWaiters(),
							datasourceValidate.isHighestNumWaiters(), true));

					builder.append(getLine(EnWeblogicItem.DS_CONNECTION_RESERVE_TIMEOUT.getItem(),
							String.valueOf(datasourceInfo.getConnectionReserveTimeoutSeconds()), datasourceValidate.getConnectionReserveTimeoutSeconds(),
							datasourceValidate.isConnectionReserveTimeoutSeconds(), true));

					builder.append(getLine(EnWeblogicItem.DS_STATEMENT_TIMEOUT.getItem(),
							String.valueOf(datasourceInfo.getStatementTimeout()), datasourceValidate.getStatementTimeout(),
							datasourceValidate.isStatementTimeout(), true));

					builder.append(getLine(EnWeblogicItem.DS_ORACLE_JDBC_READTIMEOUT.getItem(),
							String.valueOf(datasourceInfo.getReadTimeOut()), datasourceValidate.getReadTimeOut(),
							datasourceValidate.isReadTimeOut(), true));

					// Each JNDI name is followed by a break, so three names render as three lines.
					// The expected list arrives separated by newlines and gets the same breaks
					// through replace.
					builderJndi = new StringBuilder();
					for (String jndi : datasourceInfo.getJndis()) {
						builderJndi.append(jndi);
						builderJndi.append(BR);
					}

					builder.append(getLine(EnWeblogicItem.DS_JNDI.getItem(),
							builderJndi.toString(), datasourceValidate.getJndis().replace(NEW_LINE, BR), datasourceValidate.isJndis(), true));

					// Clearing dsName before the table closes stops later rows, such as the
					// security realms, from getting a data source prefix on their checkbox names.
					setDsName(null);
					builder.append(TABLE_END);

					notFound = false;
				}
				
				if (notFound) {
					builder.append("<div class=\"normal itemCenter notOkay\">");
					builder.append(NO_DATABASE_WAS_FOUND);
					builder.append(DIV_END);
				}


				builder.append(BR).append(B).append("Security Realms").append(B_END);
				// The flag is reused for the realms. With no realm at all, a single failing
				// Security Realms row is shown with None against the expected realm; its checkbox
				// leads loadSecurityItems to call setSrSecurityRealms.
				notFound = true;
				WeblogicSecurityValidate securityValidate;
				for (WeblogicSecurityInfo securityInfo : weblogicInfo.getSecurities()) {
					securityValidate = weblogicCheck.getSecurityValidate(securityInfo);

					builder.append(TABLE);
					builder.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));

					builder.append(getLine(EnWeblogicItem.SR_NAME.getItem(), securityInfo.getRealmName(),
							securityValidate.getRealmName(),
							securityValidate.isRealmName(), true));

					builder.append(getLine(EnWeblogicItem.SR_PROVIDER_AUTHENTICATION.getItem(), securityInfo.getDefaultAuthenticator(),
							securityValidate.getDefaultAuthenticator(),
							securityValidate.isDefaultAuthenticator(), true));

					builder.append(getLine(EnWeblogicItem.SR_PROVIDER_ASSERTION.getItem(), securityInfo.getDefaultIdentityAsserter(),
							securityValidate.getDefaultIdentityAsserter(),
							securityValidate.isDefaultIdentityAsserter(), true));
					
					builder.append(TABLE_END);
					
					notFound = false;
				}
				
				if (notFound) {
					builder.append(TABLE);
					builder.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));
					builder.append(getLine(EnWeblogicItem.SR_SECURITY_REALMS.getItem(), NONE, "Philips WhebServidor", false, true));
					builder.append(TABLE_END);
				}

				// The credential form: each field echoes its request attribute, escaped so quotes
				// and angle brackets are written as entities inside the value attribute. The
				// posted values are what doPost hands to getFix.
				builder.append(BR);
				builder.append(TABLE);
				builder.append(TR);
				builder.append(TD_CLASS_COL1);
				builder.append(WEBLOGIC_USER);
				builder.append(TD_END);
				builder.append(TD_CLASS_COL2);
				builder.append("<input type=\"text\" id=\"").append(EDT_USER).append(NAME).append(EDT_USER).append("\" value=\"").append(escapeAttribute(req.getAttribute(EDT_USER))).append("\"/>");

				builder.append(TR);
				builder.append(TD_CLASS_COL1);
				builder.append(WEBLOGIC_PASS);
				builder.append(TD_END);
				builder.append(TD_CLASS_COL2);
				builder.append("<input type=\"password\" id=\"").append(EDT_PASS).append(NAME).append(EDT_PASS).append("\" value=\"").append(escapeAttribute(req.getAttribute(EDT_PASS))).append("\"/>");

				builder.append(TR);
				builder.append(TD_CLASS_COL1);
				builder.append("");
				builder.append(TD_END);
				builder.append(TD_CLASS_COL2);
				// doPost checks for this button's name; a post without it only stores the
				// credentials and re-renders the page.
				builder.append("<input type=\"submit\" id=\"").append(BTN_FIX).append(NAME).append(BTN_FIX).append("\" value=\"Fix items\" />");

				builder.append(TABLE_END);
				builder.append("</form>");

			} else {
				builder.append(THE_APPLICATION_IS_RUNNING_IN);

				if (serverInfo.isTomcat()) {
					builder.append(TOMCAT_SERVER);
				} else {
					builder.append(UNKNOWN_SERVER);
				}
			}
		} catch (Exception e) {
			// The partial page is dropped so the reply holds only what throwException returns for
			// the error.
			builder = new StringBuilder();
			builder.append(throwException(e));
		}

		return builder.toString();
	}

	/**
	 * Page styles: centered boxes, tables and the submit button each take half the width, and the
	 * button uses 18pt text.
	 */
	@Override
	String getCss() {
		final StringBuilder builder = new StringBuilder();

		builder.append(".itemCenter {");
		builder.append(WIDTH_50);
		builder.append("}");

		builder.append("table {");
		builder.append(WIDTH_50);
		builder.append("}");

		builder.append("input[type=\"submit\"] {");
		builder.append("\tfont-size: 18pt;");
		builder.append(WIDTH_50);
		builder.append("}");

		return builder.toString();
	}

	/**
	 * Handles the form post. saveInfo must run first because getFix reads the user and password
	 * from the attributes it sets. When the fix button was pressed, the six loaders queue each
	 * ticked item on the fix and flag the restart it needs; execute then applies them all in one
	 * run.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		saveInfo(req);

		if (req.getParameter(BTN_FIX) != null) {
			WeblogicFix weblogicFix = WeblogicCheck.getInstance().getFix((String)req.getAttribute(EDT_USER), (String) req.getAttribute(EDT_PASS));
			// The loaders below flag the restarts; a failed execute takes its flags back.
			final boolean wasRestartInstance = restartInstance;
			final boolean wasRestartDomain = restartDomain;

			loadJvmItems(req, weblogicFix);
			loadPhilipsItems(req, weblogicFix);
			loadWelogicItems(req, weblogicFix);
			loadMonitorItems(req, weblogicFix);
			loadSecurityItems(req, weblogicFix);
			loadDatasourceItems(req, weblogicFix);

			// Only a successful run sets isNeedRestart. Example: if restartDomain was false and a
			// realm item set it, a failed run puts it back to false, while a true left by an
			// earlier successful run stays.
			if (weblogicFix.execute()) {
				setToRestart();
			} else {
				restartInstance = wasRestartInstance;
				restartDomain = wasRestartDomain;
			}

			// The message is recorded whether the run succeeded or not; an empty message clears
			// the warning box.
			setMessage(weblogicFix.getMessage());
		}

		// The page is re-rendered after the post. Any failure there is logged and handed to the
		// container.
		try {
			doGet(req, resp);
		} catch (Exception e) {
			LOG.warning("Something gone wrong in the doGet processes.");
			LOG.log(Level.FINEST, e.getMessage(), e);
			throw new ServletException(e);
		}		
	}

	/**
	 * Each JVM item whose checkbox was posted as on is queued on the fix, and each one flags only
	 * an instance restart. Both the perm size and metaspace items are read here, although getBody
	 * shows only one of them for a given Java version.
	 */
	private void loadJvmItems(HttpServletRequest req, WeblogicFix weblogicFix) {
		if (ON.equals(req.getParameter(EnWeblogicItem.MAX_PERM_SIZE.getItem()))) {
			weblogicFix.setMaxPermSize();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.MAX_METASPACE_SIZE.getItem()))) {
			weblogicFix.setMaxMetaspaceSize();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.XMS.getItem()))) {
			weblogicFix.setXms();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.XMX.getItem()))) {
			weblogicFix.setXmx();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.USER_LANGUAGE.getItem()))) {
			weblogicFix.setUserLanguague();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.USER_REGION.getItem()))) {
			weblogicFix.setUserRegion();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.JAVA_SECURITY_EGD.getItem()))) {
			weblogicFix.setJavaSecurityEgd();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.JAVA_AWT_HEADLESS.getItem()))) {
			weblogicFix.setJavaAwtHeadless();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.ORACLE_JDBC_USE_FETCH_SIZE.getItem()))) {
			weblogicFix.setOracleJdbcUseFetchSize();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.ORACLE_JDBC_FAN_ENABLE.getItem()))) {
			weblogicFix.setOracleJdbcFanEnable();
			setRestartInstance();
		}
		
		if (ON.equals(req.getParameter(EnWeblogicItem.PARALLEL_GC_THREADS.getItem()))) {
			weblogicFix.setParallelGCThreads();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.CONC_GC_THREADS.getItem()))) {
			weblogicFix.setConcGCThreads();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.USE_G1GC.getItem()))) {
			weblogicFix.setUseG1GC();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.DISABLE_EXPLICIT_GC.getItem()))) {
			weblogicFix.setDisableExplicitGC();
			setRestartInstance();
		}
	}

	/**
	 * Same pattern for the report charset and the Philips locations; each of them also needs only
	 * an instance restart.
	 */
	private void loadPhilipsItems(HttpServletRequest req, WeblogicFix weblogicFix) {
		if (ON.equals(req.getParameter(EnWeblogicItem.PHILIPS_REPORT_CHARSET.getItem()))) {
			weblogicFix.setPhilipsReportCharset();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.PHILIPS_LOCATION_TASY.getItem()))) {
			weblogicFix.setPhilipsLocationTasy();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.PHILIPS_LOCATION_TASY_SERVER.getItem()))) {
			weblogicFix.setPhilipsLocationTasyServer();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.PHILIPS_LOCATION_WHEBREPOSITORIO.getItem()))) {
			weblogicFix.setPhilipsLocationWhebRepositorio();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.PHILIPS_LOCATION_WHEBSERVIDOR.getItem()))) {
			weblogicFix.setPhilipsLocationWhebServidor();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.PHILIPS_LOCATION_TASY_REPORTS.getItem()))) {
			weblogicFix.setPhilipsLocationTasyReports();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.PHILIPS_LOCATION_WHEB_CONFIG.getItem()))) {
			weblogicFix.setPhilipsLocationWhebConfig();
			setRestartInstance();
		}
	}
	
	/**
	 * Production mode and archived real path flag a domain restart, while the listen address flags
	 * only an instance restart, so one post can set both flags.
	 */
	private void loadWelogicItems(HttpServletRequest req, WeblogicFix weblogicFix) {
		if (ON.equals(req.getParameter(EnWeblogicItem.PRODUCTION_MODE.getItem()))) {
			weblogicFix.setProductionMode();
			setRestartDomain();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.ARCHIVED_REAL_PATH_ENABLE.getItem()))) {
			weblogicFix.setArchivedRealPathEnabled();
			setRestartDomain();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.SERVER_LISTEN_ADDRESS.getItem()))) {
			weblogicFix.setListenAddress();
			setRestartInstance();
		}
	}

	/**
	 * Every remote monitor item flags an instance restart.
	 */
	private void loadMonitorItems(HttpServletRequest req, WeblogicFix weblogicFix) {
		if (ON.equals(req.getParameter(EnWeblogicItem.JMX_MANAGEMENT_INITIAL.getItem()))) {
			weblogicFix.setJmxManagementInitial();
			setRestartInstance();
		}


		if (ON.equals(req.getParameter(EnWeblogicItem.JMX_REMOTE.getItem()))) {
			weblogicFix.setJmxremote();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.JMX_SSL.getItem()))) {
			weblogicFix.setJmxSSL();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.JMX_AUTHENTICATE.getItem()))) {
			weblogicFix.setJmxAuthenticate();
			setRestartInstance();
		}
		
		if (ON.equals(req.getParameter(EnWeblogicItem.JMX_LOCAL_ONLY.getItem()))) {
			weblogicFix.setJmxLocalOnly();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.JMX_HOSTNAME.getItem()))) {
			weblogicFix.setJmxHostname();
			setRestartInstance();
		}
		
		if (ON.equals(req.getParameter(EnWeblogicItem.JMX_PORT.getItem()))) {
			weblogicFix.setJmxPort();
			setRestartInstance();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.JMX_RMI_PORT.getItem()))) {
			weblogicFix.setJmxRmiPort();
			setRestartInstance();
		}

	}

	/**
	 * Every security realm item flags a domain restart. The first check matches the placeholder
	 * row getBody shows when no realm exists.
	 */
	private void loadSecurityItems(HttpServletRequest req, WeblogicFix weblogicFix) {
		if (ON.equals(req.getParameter(EnWeblogicItem.SR_SECURITY_REALMS.getItem()))) {
			weblogicFix.setSrSecurityRealms();
			setRestartDomain();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.SR_NAME.getItem()))) {
			weblogicFix.setSrName();
			setRestartDomain();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.SR_PROVIDER_AUTHENTICATION.getItem()))) {
			weblogicFix.setSrProviderAuthentication();
			setRestartDomain();
		}

		if (ON.equals(req.getParameter(EnWeblogicItem.SR_PROVIDER_ASSERTION.getItem()))) {
			weblogicFix.setSrProviderAssertion();
			setRestartDomain();
		}
	}

	/**
	 * Walks every posted parameter rather than fixed names, because the data source names are only
	 * known from the checkbox keys. A key qualifies when splitting on @ gives exactly two parts
	 * and it carries the single value on. Example: user1@item posted as on is queued under user1;
	 * a key with two @ signs splits into three parts and is skipped, as is a key with none.
	 */
	private void loadDatasourceItems(HttpServletRequest req, WeblogicFix weblogicFix) {
		String name;
		String item;

		// Data source checkboxes are named "<datasource>@<item>"
		for (Map.Entry<String, String[]> entry : req.getParameterMap().entrySet()) {
			if ((entry.getKey().split(DB_SEPARATOR).length == 2)
					&& (entry.getValue().length == 1)
					&& (ON.equals(entry.getValue()[0]))) {

				String[] split = entry.getKey().split(DB_SEPARATOR);
				name = split[0];
				item = split[1];

				// A failure to map or queue one item is logged and skipped while the others stay
				// queued; restartDomain is set only when the add succeeded.
				try {
					weblogicFix.addDatasourceItem(name, EnWeblogicItem.geEnWeblogicItem(item));
					setRestartDomain();
				} catch (Exception e) {
					LOG.warning("Can not add datasource item to fix.");
					LOG.log(Level.FINEST, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Copies the posted credentials into request attributes; when a field is missing from the
	 * post, its attribute is set to null.
	 */
	private void saveInfo(HttpServletRequest req) {
		req.setAttribute(EDT_USER, req.getParameter(EDT_USER));
		req.setAttribute(EDT_PASS, req.getParameter(EDT_PASS));
	}

	private static void setDsName(String name) {
		dsName.set(name);
	}

	private static void setToRestart() {
		isNeedRestart = true;
	}

	private static void setRestartInstance() {
		restartInstance = true;
	}

	private static void setRestartDomain() {
		restartDomain = true;
	}

	/**
	 * An empty message resets internalMessage to null, which hides the warning box in getBody; any
	 * other message replaces the previous one.
	 */
	private static void setMessage(String message) {
		internalMessage = null;
		if (!message.isEmpty()) {
			internalMessage = message;
		}
	}

	// Escapes a request value before it is written into an HTML attribute
	private static String escapeAttribute(Object value) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped a second time. Example: a"b becomes a&quot;b, and a null value becomes the
		// text null through String.valueOf.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Builds a header row of four cells, each label upper-cased; in data source tables the first
	 * label is the data source name.
	 */
	private String getTitle(String field, String actual, String expected, String fix) {
		StringBuilder builder = new StringBuilder();

		builder.append("<tr class=\"normal gridTitle\">");
		builder.append(TD);
		builder.append(field.toUpperCase());
		builder.append(TD_END);
		builder.append(TD);
		builder.append(actual.toUpperCase());
		builder.append(TD_END);
		builder.append(TD);
		builder.append(expected.toUpperCase());
		builder.append(TD_END);
		builder.append(TD);
		builder.append(fix.toUpperCase());
		builder.append(TD_END);
		builder.append(TR_END);

		return builder.toString();
	}
	
	/**
	 * Builds one table row with class okay or notOkay by status. A fix checkbox is added only when
	 * fixCol is set and the row fails; inside a data source table its name is the item label
	 * prefixed with dsName and @. The box starts ticked when the request has no parameter of that
	 * name, as on a first visit, or when it was posted as on; any other posted value leaves it
	 * unticked.
	 */
	private String getLine(String field, String actual, String expected, boolean status, boolean fixCol) {
		String classLine = status ? OKAY : NOT_OKAY;
		
		StringBuilder builder = new StringBuilder();
		builder.append("<tr class=\"normal ").append(classLine).append("\">");
		builder.append(TD);
		builder.append(field);
		builder.append(TD_END);
		builder.append(TD);
		builder.append(actual);
		builder.append(TD_END);
		builder.append(TD);
		builder.append(expected);
		builder.append(TD_END);
		builder.append(TD);
		if (fixCol && !status) {
			String fieldName = field;
			if (dsName.get() != null) {
				fieldName = new StringBuilder(dsName.get()).append(DB_SEPARATOR).append(field).toString();
			}
			
			builder.append("<input type=\"checkbox\" id=\"").append(fieldName).append(NAME).append(fieldName);

			final HttpServletRequest req = getReq();
			if (req.getParameter(fieldName) == null) {
				builder.append(CHECKED);
			} else if (ON.equals(req.getParameter(fieldName))) {
				builder.append(CHECKED);
			} else {
				builder.append("\"/>");
			}
		}
		builder.append(TD_END);
		builder.append(TR_END);
		
		return builder.toString();
	}

	/**
	 * Same layout and checkbox rule as getLine, but a failing row gets the warning class, and the
	 * checkbox name is always the bare item label with no data source prefix.
	 */
	private String getLineWarning(String field, String actual, String expected, boolean status, boolean fixCol) {
		String classLine = status ? OKAY : WARNING;
		
		StringBuilder builder = new StringBuilder();
		builder.append("<tr class=\"normal ").append(classLine).append("\">");
		builder.append(TD);
		builder.append(field);
		builder.append(TD_END);
		builder.append(TD);
		builder.append(actual);
		builder.append(TD_END);
		builder.append(TD);
		builder.append(expected);
		builder.append(TD_END);
		builder.append(TD);
		if (fixCol && !status) {
			
			builder.append("<input type=\"checkbox\" id=\"").append(field).append(NAME).append(field);

			final HttpServletRequest req = getReq();
			if (req.getParameter(field) == null) {
				builder.append(CHECKED);
			} else if (ON.equals(req.getParameter(field))) {
				builder.append(CHECKED);
			} else {
				builder.append("\"/>");
			}
		}
		builder.append(TD_END);
		builder.append(TR_END);

		return builder.toString();
	}

	/**
	 * Shows the collector's error text in a preformatted block inside a red box. When the text
	 * names the WebLogic runtime service MBean, a hint with the JVM argument to check is added
	 * below a horizontal rule.
	 */
	private String getError(WeblogicInfo weblogicInfo) {
		final StringBuilder builder = new StringBuilder();
		
		builder.append("<div class=\"normal itemCenter notOkay\">");
		builder.append("<pre>");
		builder.append(weblogicInfo.getError());
		builder.append("</pre>");

		if (weblogicInfo.getError().contains("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean")) {
			builder.append("<hr>");
			builder.append("Please, check if the jvm argument is set:");
			builder.append("<br>");
			builder.append("-Djavax.management.builder.initial=weblogic.management.jmx.mbeanserver.WLSMBeanServerBuilder");
		}
		
		builder.append(DIV_END);
		
		return builder.toString();
	}
}
