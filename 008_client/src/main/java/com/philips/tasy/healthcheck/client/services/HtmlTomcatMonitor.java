/*
 * Renders an HTML health-check page for a Tomcat server and applies the fixes chosen on it.
 * getBody reads the singleton TomcatCheck's info and validate objects and builds one table per
 * section: JVM options, location properties, remote JMX monitor, and one table per data source.
 * getLine and getLineWarning build the rows, adding a checkbox for failing fixable items.
 * Submitting with the fix button makes doPost copy each checkbox sent as "on" into the TomcatFix,
 * run it, keep the outcome in static fields and re-render through doGet. Checkbox names are the
 * item keys the load methods read back, so rendering and fixing must keep those names in step.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.collector.tomcat.EnTomcatItem;
import com.philips.tasy.healthcheck.client.collector.tomcat.ITomcatDatasourceInfo;
import com.philips.tasy.healthcheck.client.collector.tomcat.TomcatBasicDatasourceInfo;
import com.philips.tasy.healthcheck.client.collector.tomcat.TomcatBasicDatasourceValidate;
import com.philips.tasy.healthcheck.client.collector.tomcat.TomcatCheck;
import com.philips.tasy.healthcheck.client.collector.tomcat.TomcatFix;
import com.philips.tasy.healthcheck.client.collector.tomcat.TomcatInfo;
import com.philips.tasy.healthcheck.client.collector.tomcat.TomcatPoolDatasourceInfo;
import com.philips.tasy.healthcheck.client.collector.tomcat.TomcatPoolDatasourceValidate;
import com.philips.tasy.healthcheck.client.collector.tomcat.TomcatValidate;
import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class HtmlTomcatMonitor extends HtmlUtil {

	private static final long serialVersionUID = 2761599211566266958L;

	/** The data source whose lines are being rendered, kept per request thread. */
	private static final ThreadLocal<String> dsName = new ThreadLocal<String>();

	/**
	 * Package-visible constants; the no-argument getTitle returns TITLE.
	 */
	final static String URL = "tomcat";
	final static String TITLE = "Philips - Tomcat server health check";

	/**
	 * Shared by all instances and requests. doPost sets it when TomcatFix.execute() returns true,
	 * and getBody then shows the success banner. This class never sets it back to false.
	 */
	private static boolean isNeedRestart = false;
	/**
	 * Message from the last fix run, shared across requests. It is null when the run gave an empty
	 * message, and null hides the warning box in getBody.
	 */
	private static String internalMessage = null;

	private static final String ITEM = "Item";
	private static final String ACTUAL = "Actual";
	private static final String EXPECTED = "Expected";
	private static final String FIX = "Fix";

	/**
	 * Unit suffix added to numeric memory readings; an Xms reading of 2048 is shown as "2048m".
	 */
	private static final String M = "m";
	private static final String XMS_XMX= "-Xms = -Xmx";

	private static final String SET = "Set";
	private static final String NOT_SET = "Not set";
	private static final String USER_PROCESS = "User process";
	private static final String NOT_ROOT = "Not root";
	private static final String JAVA_VERSION = "Java version";
	private static final String TOMCAT_VERSION = "Tomcat version";
	private static final String LINUX_OS = "Linux OS";
	private static final String ONLINE = "Online";
	private static final String OFFLINE = "Offline";
	private static final String NEW_LINE = "\n";
	private static final String DB_SEPARATOR = "@";
	/**
	 * CSS class names for a row's status: okay when valid, notOkay for a failing getLine row,
	 * warning for a failing getLineWarning row.
	 */
	private static final String OKAY = "okay";
	private static final String NOT_OKAY = "notOkay";
	private static final String WARNING = "warning";

	private static final String BTN_FIX = "btn_fix";
	/**
	 * Value a browser sends for a checked checkbox that has no value attribute; the rendered
	 * checkboxes have none.
	 */
	private static final String ON = "on";

	private static final String ANY_PORT_DEFAULT_IS_8686 = "Any port. Default is 8686";
	private static final String JMXREMOTE_PORT_JMXREMOTE_RMI_PORT = "jmxremote.port = jmxremote.rmi.port";
	private static final String NO_DATABASE_WAS_FOUND = "No database was found.";
	private static final String THE_APPLICATION_IS_RUNNING_IN = "The application is running in ";
	private static final String WEBLOGIC_SERVER = "Weblogic server.";
	private static final String UNKNOWN_SERVER = "Unknown server.";

	private static final String SUCCESS_MSG = "Success! All changes have been activated.</br>"
			+ "The Tomcat must be restarted for the changes to take effect.";

	private static final String BR = "</br>";
	private static final String P = "<p>";
	private static final String B = "<b>";
	private static final String B_END = "</b>";
	private static final String TABLE = "<table>";
	private static final String TABLE_END = "</table>";
	private static final String DIV_END = "</div>";
	private static final String TD = "<td>";
	private static final String TD_END = "</td>";
	private static final String TR_END = "</tr>";
	private static final String PRE = "<pre>";
	private static final String PRE_END = "</pre>";

	/**
	 * Closes the open name attribute and the input tag as checked.
	 */
	private static final String CHECKED = "\" checked/>";

	private static final Logger LOG = Logger.getLogger(HtmlTomcatMonitor.class.getName());

	/**
	 * Page title, not the four-argument getTitle that builds a table header row.
	 */
	String getTitle() {
		return TITLE;
	}

	/**
	 * Builds the page body as one HTML string. Any exception thrown while building replaces the
	 * whole output with the throwException text.
	 */
	String getBody() {
		StringBuilder sbHt = new StringBuilder();

		try {

			IServerInfo serverInfo = ServerInfoFactory.getInstance();

			final TomcatCheck tomcatCheck = TomcatCheck.getInstance();
			final TomcatInfo info = tomcatCheck.getInfo();
			final TomcatValidate validate = tomcatCheck.getValidate();

			// Only a Tomcat server gets the check tables and the fix form; other servers get one
			// sentence naming the server type.
			if (serverInfo.isTomcat()) {
				// An error in the collected info is shown above the form, but the tables are still
				// rendered from whatever info holds.
				if (!info.isOkay()) {
					sbHt.append(getError(info.getError()));
				}

				sbHt.append("<form id=\"formTomcat\" action=\"\" method=\"post\">");

				if (isNeedRestart) {
					sbHt.append(BR).append("<div class=\"" + OKAY + "\">").append(SUCCESS_MSG).append(DIV_END);
					sbHt.append(BR);
					sbHt.append(BR);
				}

				if (null != internalMessage) {
					sbHt.append("<div class=\"normal itemCenter " + WARNING + "\">");
					// Each newline in the stored fix message becomes a paragraph tag, so
					// multi-line messages render as separate paragraphs.
					sbHt.append(internalMessage.replaceAll(NEW_LINE, P));
					sbHt.append(DIV_END);
					sbHt.append(BR);
				}

				sbHt.append(B).append("Jvm (setenv.sh)").append(B_END);
				/*-------------------------------------------------
				JVM (setenv.sh)
				-------------------------------------------------*/

				sbHt.append(TABLE);
				sbHt.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));

				// Chooses the metaspace row for "1.8.x" and for versions not starting with "1."
				// (for example "11.0.2"), and the perm-size row otherwise. For example, "1.7.0_80"
				// shows MaxPermSize.
				if (info.getJavaVersion().contains("1.8") || !info.getJavaVersion().startsWith("1.")) {
					sbHt.append(getLine(EnTomcatItem.MAX_METASPACE_SIZE.getItem(), info.getMaxMetaspaceSize() + M,
							 validate.getMaxMetaspaceSizeRage(), validate.isMaxMetaspaceSize(), true));
				} else {
					sbHt.append(getLine(EnTomcatItem.MAX_PERM_SIZE.getItem(), info.getMaxPermSize() + M,
							 validate.getMaxPermSizeRage(), validate.isMaxPermSize(), true));
				}
				
				sbHt.append(getLine(EnTomcatItem.XMS.getItem(), info.getXms() + M, 
						 validate.getXmsRage(), validate.isXms(), true));
				sbHt.append(getLine(EnTomcatItem.XMX.getItem(), info.getXmx() + M, 
						 validate.getXmxRage(), validate.isXmx(), true));
				// Compares the two heap readings with each other rather than with a range. fixCol
				// is false, so this row never gets a checkbox.
				sbHt.append(getLine(XMS_XMX, info.getXms() + M, info.getXmx() + M,
						 validate.isXmsEqualsXmx(), false));

				sbHt.append(getLine(EnTomcatItem.USER_LANGUAGE.getItem(), info.getUserLanguage(), 
						 validate.getUserLanguage(), validate.isUserLanguage(), true));
				sbHt.append(getLine(EnTomcatItem.USER_REGION.getItem(), info.getUserRegion(),
						 validate.getUserRegion(), validate.isUserRegion(), true));

				// The entropy source option is shown only on Linux; loadJvmItems still reads its
				// checkbox whenever one is posted.
				if (serverInfo.isLinux()) {
					sbHt.append(getLine(EnTomcatItem.JAVA_SECURITY_EGD.getItem(), info.getJavaSecurityEgd(), 
							validate.getJavaSecurityEgd(), validate.isJavaSecurityEgd(), true));
				}
				
				// The actual column shows the validation result itself, so this row reads either
				// "true/true" in okay style or "false/true" in notOkay style.
				sbHt.append(getLine(EnTomcatItem.JAVA_AWT_HEADLESS.getItem(), String.valueOf(validate.isJavaAwtHeadless()), 
						String.valueOf(true), validate.isJavaAwtHeadless(), true));


				sbHt.append(getLine(EnTomcatItem.USE_G1GC.getItem(),
						 validate.isUseG1GC()?HtmlTomcatMonitor.SET:HtmlTomcatMonitor.NOT_SET, 
						 HtmlTomcatMonitor.SET, 
						 validate.isUseG1GC(), 
						 true
						 ));
				
				sbHt.append(getLine(EnTomcatItem.DISABLE_EXPLICIT_GC.getItem(),
						 validate.isDisableExplicitGC()?HtmlTomcatMonitor.SET:HtmlTomcatMonitor.NOT_SET, 
						 HtmlTomcatMonitor.SET, 
						 validate.isDisableExplicitGC(), 
						 true
						 ));				

				// The row passes when the process user is not root. It only reports, since fixCol
				// is false.
				if (serverInfo.isLinux()) {
					sbHt.append(getLine(USER_PROCESS, info.getUser(), NOT_ROOT, !validate.isRootUser(), false));
				}

				// Version rows and the Linux row have no fix checkbox; a non-Linux host is shown
				// as a warning, not a failure.
				sbHt.append(getLine(JAVA_VERSION, info.getJavaVersion(), validate.getJavaVersionsSuportted(), 
						 validate.isJavaVerion(), false));
				sbHt.append(getLine(TOMCAT_VERSION, info.getTomcatVersion(), validate.getTomcatVersionsSuportted(), 
						 validate.isTomcatVerion(), false));
				sbHt.append(getLineWarning(LINUX_OS, String.valueOf(serverInfo.isLinux()), String.valueOf(true),
						 serverInfo.isLinux(), false));

				sbHt.append(TABLE_END);

				/*-------------------------------------------------
				PHILIPS (setenv.sh)
				-------------------------------------------------*/

				sbHt.append(BR).append(B).append("Philips (setenv.sh)").append(B_END);

				sbHt.append(TABLE);
				sbHt.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));

				sbHt.append(getLine(EnTomcatItem.PHILIPS_REPORT_CHARSET.getItem(), info.getPhilipsReportCharset(), 
						validate.getPhilipsReportCharset(), validate.isPhilipsReportCharset(), true));

				// An empty location reading is shown as "Offline"; the expected column always
				// reads "Online", and the validator decides the status.
				sbHt.append(getLine(EnTomcatItem.PHILIPS_LOCATION_TASY.getItem(), 
						info.getPhilipsLocationTasy().isEmpty() ? OFFLINE : info.getPhilipsLocationTasy(), ONLINE,
						validate.isPhilipsLocationTasy(), true));

				sbHt.append(getLine(EnTomcatItem.PHILIPS_LOCATION_WHEBREPOSITORIO.getItem(),
						info.getPhilipsLocationWhebRepositorio().isEmpty() ? 
								OFFLINE : info.getPhilipsLocationWhebRepositorio(), 
								ONLINE, validate.isPhilipsLocationWhebRepositorio(), true));

				sbHt.append(getLine(EnTomcatItem.PHILIPS_LOCATION_WHEBSERVIDOR.getItem(), 
						info.getPhilipsLocationWhebServidor().isEmpty() ? 
								OFFLINE : info.getPhilipsLocationWhebServidor(), 
						ONLINE, validate.isPhilipsLocationWhebServidor(), true));

				sbHt.append(getLine(EnTomcatItem.PHILIPS_LOCATION_WHEB_CONFIG.getItem(), 
						info.getPhilipsLocationWhebConfig().isEmpty() ? 
								OFFLINE : info.getPhilipsLocationWhebConfig(), 
						ONLINE, validate.isPhilipsLocationWhebConfig(), true));

				sbHt.append(getLine(EnTomcatItem.PHILIPS_LOCATION_TASY_REPORTS.getItem(), 
						info.getPhilipsLocationTasyReports().isEmpty() ? 
								OFFLINE : info.getPhilipsLocationTasyReports(), 
						ONLINE, validate.isPhilipsLocationTasyReports(), true));

				sbHt.append(getLine(EnTomcatItem.PHILIPS_LOCATION_TASY_SERVER.getItem(), 
						info.getPhilipsLocationTasyServer().isEmpty() ? 
								OFFLINE : info.getPhilipsLocationTasyServer(), 
						ONLINE, validate.isPhilipsLocationTasyServer(), true));

				sbHt.append(TABLE_END);

				/*-------------------------------------------------
				JMX Monitor (setenv.sh)
				-------------------------------------------------*/

				sbHt.append(BR).append(B).append("Remote monitor (setenv.sh)").append(B_END);

				sbHt.append(TABLE);
				sbHt.append(getTitle(ITEM, ACTUAL, EXPECTED, FIX));

				// The remote monitor rows use getLineWarning, so a failing setting shows in
				// warning style rather than as a failure.
				sbHt.append(getLineWarning(EnTomcatItem.JMX_REMOTE.getItem(),
						String.valueOf(validate.isJmxremote()), 
						String.valueOf(true), validate.isJmxremote(), true));
				// The actual column is the negated "disabled" flag. If SSL is disabled, it shows
				// "false" against the expected "false", and the row is okay.
				sbHt.append(getLineWarning(EnTomcatItem.JMX_SSL.getItem(),
						String.valueOf(!validate.isJmxSSLDisabled()), 
						String.valueOf(false), validate.isJmxSSLDisabled(), true));
				sbHt.append(getLineWarning(EnTomcatItem.JMX_AUTHENTICATE.getItem(),
						String.valueOf(!validate.isJmxAuthenticateDisabled()), 
						String.valueOf(false), validate.isJmxAuthenticateDisabled(), true));
				sbHt.append(getLineWarning(EnTomcatItem.JMX_LOCAL_ONLY.getItem(),
						String.valueOf(!validate.isJmxLocalOnlyDisabled()), 
						String.valueOf(false), validate.isJmxLocalOnlyDisabled(), true));
				// The expected hostname is the local server's host as reported by IServerInfo.
				sbHt.append(getLineWarning(EnTomcatItem.JMX_HOSTNAME.getItem(), 
						info.getJmxHostname(), serverInfo.getHost(), validate.isJmxHostname(), true));
				sbHt.append(getLineWarning(EnTomcatItem.JMX_PORT.getItem(), 
						String.valueOf(info.getJmxPort()),
						ANY_PORT_DEFAULT_IS_8686, validate.isJmxPort(), true));
				sbHt.append(getLineWarning(EnTomcatItem.JMX_RMI_PORT.getItem(), String.valueOf(info.getJmxRmiPort()),
						ANY_PORT_DEFAULT_IS_8686, validate.isJmxRmiPort(), true));

				// Both columns show port numbers; the validator decides whether they count as
				// matching.
				sbHt.append(getLineWarning(JMXREMOTE_PORT_JMXREMOTE_RMI_PORT, 
						String.valueOf(info.getJmxPort()), String.valueOf(info.getJmxRmiPort()),
						validate.isJmxPortEqualsJmxRmiPort(), true));

				sbHt.append(TABLE_END);

				/*-------------------------------------------------
				Context.xml
				-------------------------------------------------*/

				sbHt.append(BR).append(B).append("Context.xml").append(B_END);

				// Stays true when no data source is of either known type, which triggers the "No
				// database was found." box.
				boolean hasntFild = true;
				// Data sources of any other type are skipped without output.
				for (ITomcatDatasourceInfo ds : info.getDatasources()) {
					if (ds instanceof TomcatBasicDatasourceInfo) {
						TomcatBasicDatasourceInfo dataSourceInfo = (TomcatBasicDatasourceInfo) ds;
						TomcatBasicDatasourceValidate dataSourceValidate =
								 tomcatCheck.getDatasourceValidate(dataSourceInfo);

						sbHt.append(TABLE);
						/**
						 * User Oracle.
						 */
						setDsName(dataSourceInfo.getOracleUser());
						// dsName must be set before the rows below so getLine prefixes their
						// checkbox names with the user. The header also shows the user in upper
						// case.
						sbHt.append(getTitle(dsName.get(), ACTUAL, EXPECTED, FIX));
						sbHt.append(getLine(EnTomcatItem.DS_DRIVER_CLASS_NAME.getItem(), 
								dataSourceInfo.getDriverClassName(),
								dataSourceValidate.getDriverClassName().replace(NEW_LINE, BR), 
								dataSourceValidate.isDriverClassName(), true));
						sbHt.append(getLine(EnTomcatItem.DS_MAX_ACTIVE.getItem(), 
								String.valueOf(dataSourceInfo.getMaxActive()), dataSourceValidate.getMaxActive(),
								dataSourceValidate.isMaxActive(), true));
						sbHt.append(getLine(EnTomcatItem.DS_MAX_IDLE.getItem(), 
								String.valueOf(dataSourceInfo.getMaxIdle()), dataSourceValidate.getMaxIdle(),
								dataSourceValidate.isMaxIdle(), true));
						sbHt.append(getLine(EnTomcatItem.DS_MAX_WAIT.getItem(), 
								String.valueOf(dataSourceInfo.getMaxWait()), dataSourceValidate.getMaxWait(),
								dataSourceValidate.isMaxWait(), true));
						// Cleared after the table so later rows, and later requests on this
						// thread, get unprefixed checkbox names.
						setDsName(null);
						sbHt.append(TABLE_END);
						sbHt.append(BR);

						hasntFild = false;
					} else if (ds instanceof TomcatPoolDatasourceInfo) {
						// Pooled data sources get their own rows and validator but the same dsName
						// prefixing as the basic branch.
						TomcatPoolDatasourceInfo psds = (TomcatPoolDatasourceInfo) ds;
						TomcatPoolDatasourceValidate pdsValidate = 
								tomcatCheck.getDatasourceValidate(psds);

						sbHt.append(TABLE);
						/**
						 * User Oracle.
						 */
						setDsName(psds.getOracleUser());
						sbHt.append(getTitle(dsName.get(), ACTUAL, EXPECTED, FIX));
						sbHt.append(getLine(EnTomcatItem.DS_FACTORY_CLASS_NAME.getItem(), 
								psds.getFactoryClassName(),
								pdsValidate.getFactoryClassName(), pdsValidate.isFactoryClassName(), true));
						sbHt.append(getLine(EnTomcatItem.DS_MAX_POOL_SIZE.getItem(), 
								String.valueOf(psds.getMaxPoolSize()), pdsValidate.getMaxPoolSize(),
								pdsValidate.isMaxPoolSize(), true));
						sbHt.append(getLine(EnTomcatItem.DS_MIN_POOL_SIZE.getItem(), 
								String.valueOf(psds.getMinPoolSize()), pdsValidate.getMinPoolSize(),
								pdsValidate.isMinPoolSize(), true));
						sbHt.append(getLine(EnTomcatItem.DS_MAX_IDLE_TIME.getItem(),
								String.valueOf(psds.getMaxIdleTime()),
								pdsValidate.getMaxIdleTime(), pdsValidate.isMaxIdleTime(), true));
						sbHt.append(getLine(EnTomcatItem.DS_INACTIVE_CONNECTION_TIMEOUT.getItem(),
								String.valueOf(psds.getInactiveConnectionTimeout()),
								pdsValidate.getInativeConnectionTimeout(),
								pdsValidate.isInativeConnectionTimeout(), true));
						sbHt.append(getLine(EnTomcatItem.DS_CONNECTION_POOL_NAME.getItem(), 
								psds.getConnectionPoolName(),
								pdsValidate.getConnectionPoolName(), pdsValidate.isConnectionPoolName(), true));
						// The expected value is the literal "true"; the status comes from the
						// validator, not from comparing the two strings.
						sbHt.append(getLine(EnTomcatItem.DS_VALIDATE_CONNECTION_ON_BORROW.getItem(),
								String.valueOf(psds.isValidateConnectionOnBorrow()), 
								String.valueOf(true), pdsValidate.isValidateConnectionOnBorrow(), true));
						sbHt.append(getLine(EnTomcatItem.DS_SQL_FOR_VALIDATE_CONNECTION.getItem(),
								psds.getSqlForValidateConnection(),
								pdsValidate.getSqlForValidateConnection(), pdsValidate.isSqlForValidateConnection(),
								true));
						setDsName(null);
						sbHt.append(TABLE_END);
						sbHt.append(BR);

						hasntFild = false;
					}
				}
				// Shown in failure style inside the form, just above the submit button.
				if (hasntFild) {
					sbHt.append("<div class=\"normal itemCenter " + NOT_OKAY + "\">")
					.append(NO_DATABASE_WAS_FOUND).append(DIV_END);
				}

				// The button's name is the parameter doPost tests to decide whether to run a fix.
				sbHt.append("<input type=\"submit\" id=\"").append(BTN_FIX).append("\" name=\"").append(BTN_FIX)
				.append("\" value=\"Fix items\" />");

				sbHt.append("</form>");
			} else {
				sbHt.append(THE_APPLICATION_IS_RUNNING_IN);
				if (serverInfo.isWeblogic()) {
					sbHt.append(WEBLOGIC_SERVER);
				} else {
					sbHt.append(UNKNOWN_SERVER);
				}
			}
		} catch (Exception e) {
			// Drops any partial output so the page never shows half-built tables.
			sbHt = new StringBuilder();
			sbHt.append(throwException(e));
		}

		return sbHt.toString();
	}

	/**
	 * Styles the centred message boxes, tables and submit button; the status classes (okay,
	 * notOkay, warning) are not defined here.
	 */
	String getCss() {
		StringBuilder sbCss = new StringBuilder();

		sbCss.append(".itemCenter {");
		sbCss.append("\twidth: 50%;");
		sbCss.append("}");

		sbCss.append("table {");
		sbCss.append("\twidth: 50%;");
		sbCss.append("}");

		sbCss.append("input[type=\"submit\"] {");
		sbCss.append("\tfont-size: 18pt;");
		sbCss.append("\twidth: 25%;");
		sbCss.append("}");

		return sbCss.toString();
	}

	/**
	 * Runs a fix only when the fix button is among the parameters. It always re-renders through
	 * doGet, so a plain post just redraws the page.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		if (req.getParameter(BTN_FIX) != null) {
			final TomcatFix f = TomcatCheck.getInstance().getFix();
			// Each loader maps the fixed-name checkboxes of one section onto TomcatFix setters;
			// data-source checkboxes are found by the loop below.
			loadJvmItems(req, f);
			loadPhilipsItems(req, f);
			loadMonitorItems(req, f);
			// Datasource items are posted as "<oracle user>@<item>"
			for (@SuppressWarnings("rawtypes") Map.Entry e : req.getParameterMap().entrySet()) {
				// Takes keys that split into exactly two parts on "@" and have a single value
				// "on". "U@I" qualifies, while "U@" splits into one part and "A@B@C" into three.
				if (e.getKey().toString().split(DB_SEPARATOR).length == 2 && ((String[]) e.getValue()).length == 1
						&& ON.equals(((String[]) e.getValue())[0])) {
					f.addDatasourceItem(e.getKey().toString());
				}
			}
			// Only a successful execute sets the restart banner; the message is stored either way,
			// replacing the previous one.
			if (f.execute()) {
				setToRestart();
			}
			setMessage(f.getMessage());
		}

		try {
			// Any failure while rendering is logged and rethrown as ServletException.
			this.doGet(req, resp);
		} catch (Exception e) {
			LOG.warning("Something gone wrong in the doGet processes.");
			LOG.log(Level.FINEST, e.getMessage(), e);
			throw new ServletException(e);
		}
	}

	/**
	 * Reads the same item keys that getLineWarning used as checkbox names in the remote monitor
	 * table.
	 */
	private void loadMonitorItems(final HttpServletRequest req, final TomcatFix f) {
		if (ON.equals(req.getParameter(EnTomcatItem.JMX_REMOTE.getItem()))) {
			f.setJmxremote();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.JMX_SSL.getItem()))) {
			f.setJmxSSL();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.JMX_AUTHENTICATE.getItem()))) {
			f.setJmxAuthenticate();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.JMX_LOCAL_ONLY.getItem()))) {
			f.setJmxLocalOnly();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.JMX_HOSTNAME.getItem()))) {
			f.setJmxHostname();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.JMX_PORT.getItem()))) {
			f.setJmxPort();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.JMX_RMI_PORT.getItem()))) {
			f.setJmxRmiPort();
		}
	}

	/**
	 * Covers the seven location and charset items; key names must match the ones getLine rendered.
	 */
	private void loadPhilipsItems(final HttpServletRequest req, final TomcatFix f) {
		if (ON.equals(req.getParameter(EnTomcatItem.PHILIPS_REPORT_CHARSET.getItem()))) {
			f.setPhilipsReportCharset();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.PHILIPS_LOCATION_TASY.getItem()))) {
			f.setPhilipsLocationTasy();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.PHILIPS_LOCATION_TASY_SERVER.getItem()))) {
			f.setPhilipsLocationTasyServer();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.PHILIPS_LOCATION_WHEBREPOSITORIO.getItem()))) {
			f.setPhilipsLocationWhebRepositorio();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.PHILIPS_LOCATION_WHEBSERVIDOR.getItem()))) {
			f.setPhilipsLocationWhebServidor();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.PHILIPS_LOCATION_TASY_REPORTS.getItem()))) {
			f.setPhilipsLocationTasyReports();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.PHILIPS_LOCATION_WHEB_CONFIG.getItem()))) {
			f.setPhilipsLocationWhebConfig();
		}
	}

	private void loadJvmItems(final HttpServletRequest req, final TomcatFix f) {
		// Both the perm-size and the metaspace keys are read, although only one of them is
		// rendered for a given Java version.
		if (ON.equals(req.getParameter(EnTomcatItem.MAX_PERM_SIZE.getItem()))) {
			f.setMaxPermSize();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.MAX_METASPACE_SIZE.getItem()))) {
			f.setMaxMetaspaceSize();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.XMS.getItem()))) {
			f.setXms();
		}
		if (ON.equals(req.getParameter(EnTomcatItem.XMX.getItem()))) {
			f.setXmx();
		}

		if (ON.equals(req.getParameter(EnTomcatItem.USER_LANGUAGE.getItem()))) {
			f.setUserLanguague();
		}

		if (ON.equals(req.getParameter(EnTomcatItem.USER_REGION.getItem()))) {
			f.setUserRegion();
		}

		if (ON.equals(req.getParameter(EnTomcatItem.JAVA_SECURITY_EGD.getItem()))) {
			f.setJavaSecurityEgd();
		}

		if (ON.equals(req.getParameter(EnTomcatItem.JAVA_AWT_HEADLESS.getItem()))) {
			f.setJavaAwtHeadless();
		}

		if (ON.equals(req.getParameter(EnTomcatItem.USE_G1GC.getItem()))) {
			f.setUseG1GC();
		}

		if (ON.equals(req.getParameter(EnTomcatItem.DISABLE_EXPLICIT_GC.getItem()))) {
			f.setDisableExplicitGC();
		}

	}

	/**
	 * Sets the data source user for the current thread only; getLine reads it to prefix checkbox
	 * names.
	 */
	private static void setDsName(String name) {
		dsName.set(name);
	}

	private static void setToRestart() {
		HtmlTomcatMonitor.isNeedRestart = true;
	}

	/**
	 * Resets the shared message first, so an empty message clears an earlier one.
	 */
	private static void setMessage(String message) {
		HtmlTomcatMonitor.internalMessage = null;
		if (!message.isEmpty()) {
			HtmlTomcatMonitor.internalMessage = message;
		}
	}

	/**
	 * Builds a header row with each of the four labels in upper case.
	 */
	private String getTitle(String field, String actual, String expected, String fix) {
		StringBuilder sbTitle = new StringBuilder();

		sbTitle.append("<tr class=\"normal gridTitle\">");
		sbTitle.append(TD);
		sbTitle.append(field.toUpperCase());
		sbTitle.append(TD_END);
		sbTitle.append(TD);
		sbTitle.append(actual.toUpperCase());
		sbTitle.append(TD_END);
		sbTitle.append(TD);
		sbTitle.append(expected.toUpperCase());
		sbTitle.append(TD_END);
		sbTitle.append(TD);
		sbTitle.append(fix.toUpperCase());
		sbTitle.append(TD_END);
		sbTitle.append(TR_END);

		return sbTitle.toString();
	}

	/**
	 * Builds one table row in okay or notOkay style with field, actual and expected cells. A fix
	 * checkbox is added only when fixCol is set and the item failed.
	 */
	private String getLine(String field, String actual, String expected, boolean status, boolean fixCol) {

		final String classLine = status ? OKAY : NOT_OKAY;

		StringBuilder sbLine = new StringBuilder();

		sbLine.append("<tr class=\"normal ").append(classLine).append("\">");
		sbLine.append(TD);
		sbLine.append(field);
		sbLine.append(TD_END);
		sbLine.append(TD);
		sbLine.append(actual);
		sbLine.append(TD_END);
		sbLine.append(TD);

		sbLine.append(expected);

		sbLine.append(TD_END);
		sbLine.append(TD);
		if (fixCol && !status) {
			String fieldName = field;
			// Inside a data-source table the checkbox name becomes "user@field", which doPost's
			// split loop recognises.
			if (null != dsName.get()) {
				fieldName = new StringBuilder(dsName.get()).append(DB_SEPARATOR).append(field).toString();
			}
			sbLine.append("<input type=\"checkbox\" id=\"").append(fieldName)
			.append("\" name=\"").append(fieldName);
			final HttpServletRequest req = getReq();
			// A missing parameter, as on a plain page load or when the box was not sent, renders
			// the box checked. Only a value other than "on" leaves it unchecked.
			if (req.getParameter(fieldName) == null) {
				sbLine.append(CHECKED);
			} else if (ON.equals(req.getParameter(fieldName))) {
				sbLine.append(CHECKED);
			} else {
				sbLine.append("\"/>");
			}
		}
		sbLine.append(TD_END);
		sbLine.append(TR_END);

		return sbLine.toString();
	}

	/**
	 * Same as getLine but in warning style, and the checkbox name is always the bare field, with
	 * no data-source prefix.
	 */
	private String getLineWarning(String field, String actual, String expected, boolean status, boolean fixCol) {

		final String classLine = status ? OKAY : WARNING;

		StringBuilder sbLine = new StringBuilder();

		sbLine.append("<tr class=\"normal ").append(classLine).append("\">");
		sbLine.append(TD);
		sbLine.append(field);
		sbLine.append(TD_END);
		sbLine.append(TD);
		sbLine.append(actual);
		sbLine.append(TD_END);
		sbLine.append(TD);

		sbLine.append(expected);

		sbLine.append(TD_END);
		sbLine.append(TD);
		if (fixCol && !status) {
			sbLine.append("<input type=\"checkbox\" id=\"").append(field).append("\" name=\"").append(field);
			final HttpServletRequest req = getReq();
			if (req.getParameter(field) == null) {
				sbLine.append(CHECKED);
			} else if (ON.equals(req.getParameter(field))) {
				sbLine.append(CHECKED);
			} else {
				sbLine.append("\"/>");
			}
		}
		sbLine.append(TD_END);
		sbLine.append(TR_END);

		return sbLine.toString();
	}

	/**
	 * Wraps the error in a preformatted block so its line breaks and spacing are kept.
	 */
	private String getError(String error) {
		StringBuilder sbError = new StringBuilder();
		sbError.append("<div class=\"normal itemCenter " + NOT_OKAY + "\">");
		sbError.append(PRE).append(error).append(PRE_END);
		sbError.append(DIV_END);

		return sbError.toString();
	}

}
