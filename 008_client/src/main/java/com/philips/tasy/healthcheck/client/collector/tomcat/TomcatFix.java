/*
 * Applies Tomcat startup settings that a caller switches on one at a time. Each setter only raises
 * a flag. execute turns the raised flags into JAVA_OPTS lines, adds a guarded hook to
 * bin/setenv.sh that sources bin/setenvPhilips.sh, and rewrites that second script with the merged
 * lines. Datasource entries gathered through addDatasourceItem are passed, in the same execute
 * call, to TomcatDatasourceFix for conf/context.xml. Flags and datasource items are never cleared,
 * so a reused instance repeats the same edits on each execute, and getMessage reports the failure
 * text of the latest execute.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public final class TomcatFix {

	/**
	 * One flag per option, false by default, set only by the matching setter and read when execute
	 * builds the option lines.
	 */
	private boolean isMaxPermSize;
	private boolean isMaxMetaspaceSize;
	private boolean isXms;
	private boolean isXmx;
	private boolean isUserLanguague;
	private boolean isUserRegion;
	private boolean isJavaSecurityEgd;
	private boolean isJavaAwtHeadless;
	private boolean isUseG1GC;
	private boolean isDisableExplicitGC;
	private boolean isPhilipsReportCharset;
	private boolean isPhilipsLocationTasy;
	private boolean isPhilipsLocationTasyServer;
	private boolean isPhilipsLocationWhebRepositorio;
	private boolean isPhilipsLocationWhebServidor;
	private boolean isPhilipsLocationTasyReports;
	private boolean isPhilipsLocationWhebConfig;
	private boolean isJmxremote;
	private boolean isJmxSSL;
	private boolean isJmxAuthenticate;
	private boolean isJmxLocalOnly;
	private boolean isJmxHostname;
	private boolean isJmxPort;
	private boolean isJmxRmiPort;
	/**
	 * Replaced by a fresh builder at the start of each execute, so it holds only the latest run's
	 * exception message, or nothing when that run succeeded.
	 */
	private StringBuilder internalMessage;

	private final IServerInfo serverInfo;
	/**
	 * Every option line is wrapped as prefix + option + suffix, so an option X becomes the shell
	 * line JAVA_OPTS="$JAVA_OPTS X" plus a newline, which appends to whatever JAVA_OPTS already
	 * holds.
	 */
	private final String prefix;
	private final String suffix;
	/**
	 * All three paths are fixed at construction from the Tomcat home the server info reports, so a
	 * different home needs a new instance.
	 */
	private final String setenvPath;
	private final String setenvPhilipsPath;
	private final String context;
	private final List<String> datasource;

	private static final String BIN_BASH = "#!/bin/bash";
	private static final String COMMENT_TITLE = "######################";
	private static final String TITLE = "# Philips EMR - Tasy #";
	private static final String EXPORT_JAVA_OPTS = "export JAVA_OPTS";
	private static final String NEW_LINE = "\n";
	/**
	 * Bounds of the port probe: the start is tried first and the end is excluded, giving 8686
	 * through 9999.
	 */
	private static final int START_PORT_NUMBER = 8686;
	private static final int END_PORT_NUMBER = 10000;
	private static final Logger LOG = Logger.getLogger(TomcatFix.class.getName());

	/**
	 * Reads the server info instance once and derives the file paths from it; no file is touched
	 * until execute.
	 */
	TomcatFix() {
		prefix = "JAVA_OPTS=\"$JAVA_OPTS ";
		suffix = "\"" + NEW_LINE;
		serverInfo = ServerInfoFactory.getInstance();
		setenvPath = new StringBuilder(serverInfo.getTomcatHome()).append("/bin/setenv.sh").toString();
		setenvPhilipsPath = new StringBuilder(serverInfo.getTomcatHome()).append("/bin/setenvPhilips.sh").toString();
		context = new StringBuilder(serverInfo.getTomcatHome()).append("/conf/context.xml").toString();
		internalMessage = new StringBuilder();
		datasource = new ArrayList<String>();
	}

	/**
	 * Setters take no value because each flag's written value is fixed in the prepare methods
	 * below; calling one twice has the same effect as once.
	 */
	public void setMaxPermSize() {
		isMaxPermSize = true;
	}

	public void setMaxMetaspaceSize() {
		isMaxMetaspaceSize = true;
	}

	public void setXms() {
		isXms = true;
	}

	public void setXmx() {
		isXmx = true;
	}

	public void setUserLanguague() {
		isUserLanguague = true;
	}

	public void setUserRegion() {
		isUserRegion = true;
	}

	public void setJavaSecurityEgd() {
		isJavaSecurityEgd = true;
	}

	public void setJavaAwtHeadless() {
		isJavaAwtHeadless = true;
	}

	public void setUseG1GC() {
		isUseG1GC = true;
	}

	public void setDisableExplicitGC() {
		isDisableExplicitGC = true;
	}

	public void setPhilipsReportCharset() {
		isPhilipsReportCharset = true;
	}

	public void setPhilipsLocationTasy() {
		isPhilipsLocationTasy = true;
	}

	public void setPhilipsLocationTasyServer() {
		isPhilipsLocationTasyServer = true;
	}

	public void setPhilipsLocationWhebRepositorio() {
		isPhilipsLocationWhebRepositorio = true;
	}

	public void setPhilipsLocationWhebServidor() {
		isPhilipsLocationWhebServidor = true;
	}

	public void setPhilipsLocationTasyReports() {
		isPhilipsLocationTasyReports = true;
	}

	public void setPhilipsLocationWhebConfig() {
		isPhilipsLocationWhebConfig = true;
	}

	public void setJmxremote() {
		isJmxremote = true;
	}

	public void setJmxSSL() {
		isJmxSSL = true;
	}

	public void setJmxAuthenticate() {
		isJmxAuthenticate = true;
	}

	public void setJmxLocalOnly() {
		isJmxLocalOnly = true;
	}

	public void setJmxHostname() {
		isJmxHostname = true;
	}

	public void setJmxPort() {
		isJmxPort = true;
	}

	public void setJmxRmiPort() {
		isJmxRmiPort = true;
	}

	/**
	 * Items keep insertion order, duplicates included, and go as one list to the datasource fix.
	 */
	public void addDatasourceItem(String item) {
		datasource.add(item);
	}

	/**
	 * Returns true when at least one of the two steps ran. configSetenv comes before
	 * createSetenvPhilips, so if the hook cannot be written the options file is left alone. Any
	 * exception is logged and its message kept for getMessage. Because the flag is raised before
	 * the datasource step, a failure there can still return true alongside a non-empty message.
	 */
	public boolean execute() {
		boolean execute = false;
		internalMessage = new StringBuilder();
		try {
			String prepareItems = getPrepareItems();
			// An empty result means no flag was raised, so neither shell script is created or
			// changed.
			if (!prepareItems.trim().isEmpty()) {
				configSetenv();
				createSetenvPhilips(prepareItems);
				execute = true;
			}
			// Independent of the option flags, so datasource fixes alone still make execute return
			// true.
			if (!datasource.isEmpty()) {
				new TomcatDatasourceFix(context).fix(datasource);
				execute = true;
			}
		} catch (Exception e) {
			// The warning names only the two setenv paths; the exception detail goes to FINEST and
			// into the message.
			LOG.warning(new StringBuilder("Can not edit files: ").append(setenvPath).append(" and ").append(setenvPhilipsPath).toString());
			LOG.log(Level.FINEST, e.getMessage(), e);
			internalMessage = new StringBuilder();
			internalMessage.append(e.getMessage());
		}
		return execute;
	}

	public String getMessage() {
		return internalMessage.toString();
	}

	/**
	 * Builds one string of option lines in a fixed order: JVM options, then location options, then
	 * JMX options, each ending in a newline.
	 */
	private String getPrepareItems() throws IOException {
		StringBuilder builder = new StringBuilder();
		getPrepareJvmItems(builder);
		getPreparePhilipsItems(builder);
		getPrepareMonitorItems(builder);
		return builder.toString();
	}

	private void getPrepareJvmItems(StringBuilder builder) {
		// The size options produce option=1024m, while Xms and Xmx append 1024m directly with no
		// equals sign.
		int size = 1024;
		if (isMaxPermSize) {
			setItem(builder, new StringBuilder(EnTomcatItem.MAX_PERM_SIZE.getItem()).append('=').append(size).append('m').toString());
		}
		if (isMaxMetaspaceSize) {
			setItem(builder, new StringBuilder(EnTomcatItem.MAX_METASPACE_SIZE.getItem()).append('=').append(size).append('m').toString());
		}
		if (isXms) {
			setItem(builder, new StringBuilder(EnTomcatItem.XMS.getItem()).append(size).append('m').toString());
		}
		if (isXmx) {
			setItem(builder, new StringBuilder(EnTomcatItem.XMX.getItem()).append(size).append('m').toString());
		}
		if (isUserLanguague) {
			// Language, region, entropy source and report charset values come from constants kept
			// in TomcatValidate.
			setItem(builder, new StringBuilder(EnTomcatItem.USER_LANGUAGE.getItem()).append('=').append(TomcatValidate.USER_LANGUAGE).toString());
		}
		if (isUserRegion) {
			setItem(builder, new StringBuilder(EnTomcatItem.USER_REGION.getItem()).append('=').append(TomcatValidate.USER_REGION).toString());
		}
		if (isJavaSecurityEgd) {
			setItem(builder, new StringBuilder(EnTomcatItem.JAVA_SECURITY_EGD.getItem()).append('=').append(TomcatValidate.JAVA_SECURITY_EGD).toString());
		}
		if (isJavaAwtHeadless) {
			setItem(builder, new StringBuilder(EnTomcatItem.JAVA_AWT_HEADLESS.getItem()).append('=').append(Boolean.TRUE).toString());
		}
		// These two options are written as bare flags with no value.
		if (isUseG1GC) {
			setItem(builder, EnTomcatItem.USE_G1GC.getItem());
		}
		if (isDisableExplicitGC) {
			setItem(builder, EnTomcatItem.DISABLE_EXPLICIT_GC.getItem());
		}
	}

	private void getPreparePhilipsItems(StringBuilder builder) {
		if (isPhilipsReportCharset) {
			setItem(builder, new StringBuilder(EnTomcatItem.PHILIPS_REPORT_CHARSET.getItem()).append('=').append(TomcatValidate.PHILIPS_REPORT_CHARSET).toString());
		}
		if (isPhilipsLocationTasy) {
			setItem(builder, new StringBuilder(EnTomcatItem.PHILIPS_LOCATION_TASY.getItem()).append('=').append(getUrl("/Tasy")).toString());
		}
		if (isPhilipsLocationTasyServer) {
			setItem(builder, new StringBuilder(EnTomcatItem.PHILIPS_LOCATION_TASY_SERVER.getItem()).append('=').append(getUrl("/TasyAppServer")).toString());
		}
		if (isPhilipsLocationWhebRepositorio) {
			setItem(builder, new StringBuilder(EnTomcatItem.PHILIPS_LOCATION_WHEBREPOSITORIO.getItem()).append('=').append(getUrl("/WhebRepositorio")).toString());
		}
		if (isPhilipsLocationWhebServidor) {
			setItem(builder, new StringBuilder(EnTomcatItem.PHILIPS_LOCATION_WHEBSERVIDOR.getItem()).append('=').append(getUrl("/WhebServidor")).toString());
		}
		if (isPhilipsLocationTasyReports) {
			setItem(builder, new StringBuilder(EnTomcatItem.PHILIPS_LOCATION_TASY_REPORTS.getItem()).append('=').append(getUrl("/TasyReports")).toString());
		}
		if (isPhilipsLocationWhebConfig) {
			setItem(builder, new StringBuilder(EnTomcatItem.PHILIPS_LOCATION_WHEB_CONFIG.getItem()).append('=').append(getUrl("/Wheb_Config")).toString());
		}
	}

	private void getPrepareMonitorItems(StringBuilder builder) throws IOException {
		if (isJmxremote) {
			setItem(builder, EnTomcatItem.JMX_REMOTE.getItem());
		}
		if (isJmxSSL) {
			// SSL, authentication and local-only are each written with the value false.
			setItem(builder, new StringBuilder(EnTomcatItem.JMX_SSL.getItem()).append('=').append(Boolean.FALSE).toString());
		}
		if (isJmxAuthenticate) {
			setItem(builder, new StringBuilder(EnTomcatItem.JMX_AUTHENTICATE.getItem()).append('=').append(Boolean.FALSE).toString());
		}
		if (isJmxLocalOnly) {
			setItem(builder, new StringBuilder(EnTomcatItem.JMX_LOCAL_ONLY.getItem()).append('=').append(Boolean.FALSE).toString());
		}
		if (isJmxHostname) {
			setItem(builder, new StringBuilder(EnTomcatItem.JMX_HOSTNAME.getItem()).append('=').append(serverInfo.getHost()).toString());
		}
		// The probe runs on every call, even when neither port flag is set. The JMX port and the
		// RMI port get the same number, and 0 is written if no port in range is free.
		int port = getFreePort();
		if (isJmxPort) {
			setItem(builder, new StringBuilder(EnTomcatItem.JMX_PORT.getItem()).append('=').append(port).toString());
		}
		if (isJmxRmiPort) {
			setItem(builder, new StringBuilder(EnTomcatItem.JMX_RMI_PORT.getItem()).append('=').append(port).toString());
		}
	}

	private void setItem(StringBuilder builder, String item) {
		builder.append(prefix);
		builder.append(item);
		builder.append(suffix);
	}

	/**
	 * The parameter shadows the field holding the context.xml path; here it is the URL path.
	 */
	private String getUrl(String context) {
		try {
			return new URL("http", serverInfo.getHost(), serverInfo.getPort(), context).toString();
		} catch (MalformedURLException e) {
			LOG.warning(new StringBuilder("Can not create url to ").append(context).toString());
			return "";
		}
	}

	// Returns the first port in range that can be bound locally, or 0 if none is free
	private int getFreePort() throws IOException {
		// Each candidate is bound and then closed in finally before the value is returned, so the
		// port is only known to have been free at probe time. A bind failure is logged and the
		// next number is tried; an IOException from close escapes to the caller.
		for (int port = START_PORT_NUMBER; port < END_PORT_NUMBER; port++) {
			ServerSocket socket = null;
			try {
				socket = new ServerSocket(port);
				return port;
			} catch (Exception e) {
				LOG.warning("Trying to use another port.");
				LOG.log(Level.FINEST, e.getMessage(), e);
			} finally {
				if (socket != null) {
					socket.close();
				}
			}
		}
		return 0;
	}

	/**
	 * The appended block sources setenvPhilips.sh only if that file exists at startup, so deleting
	 * it drops the options without editing setenv.sh again.
	 */
	private void configSetenv() throws IOException {
		StringBuilder setSetenvContent = new StringBuilder("# Philips - Fix Tomcat file - begin").append(NEW_LINE);
		setSetenvContent.append("if [ -e ").append(setenvPhilipsPath).append(" ] ; then").append(NEW_LINE);
		setSetenvContent.append("   . ").append(setenvPhilipsPath).append(NEW_LINE);
		setSetenvContent.append("fi").append(NEW_LINE);
		setSetenvContent.append("# Philips - Fix Tomcat file - end").append(NEW_LINE);
		File setenv = new File(setenvPath);
		// A missing setenv.sh is created holding only the block, with no backup since there is
		// nothing to keep.
		if (!setenv.isFile() || !setenv.exists()) {
			FileUtils.writeStringToFile(setenv, setSetenvContent.toString(), StandardCharsets.UTF_8.name());
		} else {
			String content = FileUtils.readFileToString(setenv, StandardCharsets.UTF_8.name());
			// The setenvPhilips.sh path appearing anywhere in the file counts as already hooked,
			// which stops repeated runs from appending the block twice. Before the first append,
			// the original is copied to setenv.sh.bkp. followed by the server info's current time.
			if (!content.contains(setenvPhilipsPath)) {
				File setenvBkp = new File(new StringBuilder(setenvPath).append(".bkp.").append(serverInfo.currentTime()).toString());
				FileUtils.copyFile(setenv, setenvBkp);
				FileUtils.writeStringToFile(setenv, new StringBuilder(content).append(NEW_LINE).append(setSetenvContent).toString(), StandardCharsets.UTF_8.name());
			}
		}
	}

	/**
	 * Writes the header, then the option lines, then export JAVA_OPTS last so every appended
	 * option is exported.
	 */
	private void createSetenvPhilips(String prepareItems) throws IOException {
		StringBuilder builder = new StringBuilder();
		builder.append(BIN_BASH).append(NEW_LINE);
		builder.append(COMMENT_TITLE).append(NEW_LINE);
		builder.append(TITLE).append(NEW_LINE);
		builder.append(COMMENT_TITLE).append(NEW_LINE);
		File setenvPhilips = new File(setenvPhilipsPath);
		// An existing file is merged, not replaced: its lines come first, then the new ones, and
		// the LinkedHashSet keeps first-seen order while dropping exact duplicates. Lines that
		// differ only in value, e.g. two JMX port lines with different numbers, are both kept,
		// with the newer one later.
		if (setenvPhilips.isFile() && setenvPhilips.exists()) {
			String prepareItemsOld = FileUtils.readFileToString(setenvPhilips, StandardCharsets.UTF_8.name());
			// The old file is deleted before the new content is written; a failed delete aborts
			// with IOException, which execute catches.
			boolean delete = setenvPhilips.delete();
			if (!delete) {
				throw new IOException(new StringBuilder("Can not delete the file ").append(setenvPhilipsPath).toString());
			}
			Set<String> items = new LinkedHashSet<String>();
			add(prepareItemsOld.split(NEW_LINE), items);
			add(prepareItems.split(NEW_LINE), items);
			for (String line : items) {
				builder.append(line).append(NEW_LINE);
			}
		} else {
			builder.append(prepareItems);
		}
		builder.append(EXPORT_JAVA_OPTS).append(NEW_LINE);
		FileUtils.writeStringToFile(setenvPhilips, builder.toString(), StandardCharsets.UTF_8.name());
	}

	// Collects the lines, skipping the header and export lines written by this class
	private void add(String[] itemsInLine, Set<String> items) {
		for (String item : itemsInLine) {
			// Matching is whole-line and ignores case, so the header and export lines are rebuilt
			// rather than duplicated; a blank line from the old file passes through once.
			if (!BIN_BASH.equalsIgnoreCase(item) && 
				!COMMENT_TITLE.equalsIgnoreCase(item) && 
				!TITLE.equalsIgnoreCase(item) &&
				!EXPORT_JAVA_OPTS.equalsIgnoreCase(item)) {
				items.add(item);
			}
		}
	}
}
