/*
 * Holds one snapshot of Tomcat and JVM settings together with whether collecting them worked.
 * Every scalar value is fixed by the package-private constructor. Only the datasource list grows
 * afterward through add, and readers see it through a read-only view. The creation time is stamped
 * from the shared server info at construction, and toString prints every field except the
 * datasources.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only code in this package can build instances, since the constructor is package-private.
 */
public final class TomcatInfo {

	/**
	 * When okay is true, the stored error is the empty string whatever was passed in.
	 */
	private final boolean okay;
	private final String error;

	/**
	 * Set from the server info's current time in milliseconds at construction; callers cannot
	 * supply it.
	 */
	private final long timestamp;
	private final String user;
	private final String javaVersion;
	private final String tomcatVersion;
	/**
	 * Sizes are stored exactly as the caller passed them; no unit conversion happens here.
	 */
	private final int maxPermSize;
	private final int maxMetaspaceSize;
	private final int xms;
	private final int xmx;
	private final String userLanguage;
	private final String userRegion;
	private final String javaSecurityEgd;
	/**
	 * These flags have package-private getters, unlike the string and number values, so only code
	 * in this package reads them.
	 */
	private final boolean isJavaAwtHeadless;
	private final boolean isUseG1GC;
	private final boolean isDisableExplicitGC;
	private final String philipsReportCharset;
	private final String philipsLocationTasy;
	private final String philipsLocationTasyServer;
	private final String philipsLocationWhebRepositorio;
	private final String philipsLocationWhebServidor;
	private final String philipsLocationTasyReports;
	private final String philipsLocationWhebConfig;
	private final boolean isJmxremote;
	private final boolean isJmxSSL;
	private final boolean isJmxAuthenticate;
	private final boolean isJmxLocalOnly;
	private final String jmxHostname;
	private final int jmxPort;
	private final int jmxRmiPort;
	/**
	 * The only mutable state: it starts empty and grows through add.
	 */
	private final List<ITomcatDatasourceInfo> datasources;

	/**
	 * Parameters map in order onto the fields, with the JMX ones renamed: isSSL to isJmxSSL,
	 * isAuthenticate to isJmxAuthenticate, isLocalOnly to isJmxLocalOnly, and hostname, port and
	 * rmiPort to jmxHostname, jmxPort and jmxRmiPort.
	 */
	TomcatInfo(boolean okay, String error, String user, String javaVersion,
			String tomcatVersion, int maxPermSize, int maxMetaspaceSize, int xms,
			int xmx, String userLanguage, String userRegion, String javaSecurityEgd,
			boolean isJavaAwtHeadless, boolean isUseG1GC, boolean isDisableExplicitGC,
			String philipsReportCharset, String philipsLocationTasy,
			String philipsLocationTasyServer, String philipsLocationWhebRepositorio,
			String philipsLocationWhebServidor, String philipsLocationTasyReports,
			String philipsLocationWhebConfig, boolean isJmxremote, boolean isSSL,
			boolean isAuthenticate, boolean isLocalOnly, String hostname, int port, int rmiPort) {
		this.okay = okay;
		// Normalizing here means a successful snapshot never carries a null or leftover error
		// text, so getError can be printed without a null check in that case.
		if (okay) {
			this.error = "";
		} else {
			this.error = error;
		}
		// Reads the shared ServerInfoFactory instance each time an object is built.
		timestamp = ServerInfoFactory.getInstance().currentTimeMillis();
		this.user = user;
		this.javaVersion = javaVersion;
		this.tomcatVersion = tomcatVersion;
		this.maxPermSize = maxPermSize;
		this.maxMetaspaceSize = maxMetaspaceSize;
		this.xms = xms;
		this.xmx = xmx;
		this.userLanguage = userLanguage;
		this.userRegion = userRegion;
		this.javaSecurityEgd = javaSecurityEgd;
		this.isJavaAwtHeadless = isJavaAwtHeadless;
		this.isUseG1GC = isUseG1GC;
		this.isDisableExplicitGC = isDisableExplicitGC;
		this.philipsReportCharset = philipsReportCharset;
		this.philipsLocationTasy = philipsLocationTasy;
		this.philipsLocationTasyServer = philipsLocationTasyServer;
		this.philipsLocationWhebRepositorio = philipsLocationWhebRepositorio;
		this.philipsLocationWhebServidor = philipsLocationWhebServidor;
		this.philipsLocationTasyReports = philipsLocationTasyReports;
		this.philipsLocationWhebConfig = philipsLocationWhebConfig;
		this.isJmxremote = isJmxremote;
		isJmxSSL = isSSL;
		isJmxAuthenticate = isAuthenticate;
		isJmxLocalOnly = isLocalOnly;
		jmxHostname = hostname;
		jmxPort = port;
		jmxRmiPort = rmiPort;
		// A new list for each object, so snapshots never share datasource entries.
		datasources = new ArrayList<ITomcatDatasourceInfo>();
	}
	
	public boolean isOkay() {
		return okay;
	}

	/**
	 * The empty string when isOkay is true; otherwise exactly the value passed in, which may be
	 * null.
	 */
	public String getError() {
		return error;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUser() {
		return user;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getTomcatVersion() {
		return tomcatVersion;
	}

	public int getMaxPermSize() {
		return maxPermSize;
	}
	
	public int getMaxMetaspaceSize() {
		return maxMetaspaceSize;
	}

	public int getXms() {
		return xms;
	}

	public int getXmx() {
		return xmx;
	}

	public String getUserLanguage() {
		return userLanguage;
	}

	public String getUserRegion() {
		return userRegion;
	}

	public String getJavaSecurityEgd() {
		return javaSecurityEgd;
	}

	boolean isJavaAwtHeadless() {
		return isJavaAwtHeadless;
	}

	boolean isUseG1GC() {
		return isUseG1GC;
	}

	boolean isDisableExplicitGC() {
		return isDisableExplicitGC;
	}

	public String getPhilipsReportCharset() {
		return philipsReportCharset;
	}

	public String getPhilipsLocationTasy() {
		return philipsLocationTasy;
	}

	public String getPhilipsLocationTasyServer() {
		return philipsLocationTasyServer;
	}

	public String getPhilipsLocationWhebRepositorio() {
		return philipsLocationWhebRepositorio;
	}

	public String getPhilipsLocationWhebServidor() {
		return philipsLocationWhebServidor;
	}

	public String getPhilipsLocationTasyReports() {
		return philipsLocationTasyReports;
	}

	public String getPhilipsLocationWhebConfig() {
		return philipsLocationWhebConfig;
	}

	boolean isJmxremote() {
		return isJmxremote;
	}

	boolean isJmxSSL() {
		return isJmxSSL;
	}

	boolean isJmxAuthenticate() {
		return isJmxAuthenticate;
	}

	boolean isJmxLocalOnly() {
		return isJmxLocalOnly;
	}

	public String getJmxHostname() {
		return jmxHostname;
	}

	public int getJmxPort() {
		return jmxPort;
	}

	public int getJmxRmiPort() {
		return jmxRmiPort;
	}

	/**
	 * The view is read-only but live, so entries added later through add show up in a list
	 * returned earlier.
	 */
	public List<ITomcatDatasourceInfo> getDatasources() {
		return Collections.unmodifiableList(datasources);
	}

	/**
	 * No null or duplicate check; entries keep the order of the calls.
	 */
	void add(ITomcatDatasourceInfo datasource) {
		datasources.add(datasource);
	}
	
	@Override
	public String toString() {
		// Datasources are left out, so two snapshots that differ only in their datasources print
		// the same text.
		return "TomcatInfo [okay=" + okay + ", error=" + error
				+ ", timestamp=" + timestamp + ", user=" + user
				+ ", javaVersion=" + javaVersion + ", tomcatVersion="
				+ tomcatVersion + ", maxPermSize=" + maxPermSize
				+ ", maxMetaspaceSize=" + maxMetaspaceSize + ", xms=" + xms
				+ ", xmx=" + xmx + ", userLanguage=" + userLanguage
				+ ", userRegion=" + userRegion + ", javaSecurityEgd="
				+ javaSecurityEgd + ", isJavaAwtHeadless=" + isJavaAwtHeadless
				+ ", isUseG1GC=" + isUseG1GC + ", isDisableExplicitGC="
				+ isDisableExplicitGC + ", philipsReportCharset="
				+ philipsReportCharset + ", philipsLocationTasy="
				+ philipsLocationTasy + ", philipsLocationTasyServer="
				+ philipsLocationTasyServer
				+ ", philipsLocationWhebRepositorio="
				+ philipsLocationWhebRepositorio
				+ ", philipsLocationWhebServidor="
				+ philipsLocationWhebServidor + ", philipsLocationTasyReports="
				+ philipsLocationTasyReports + ", philipsLocationWhebConfig="
				+ philipsLocationWhebConfig + ", isJmxremote=" + isJmxremote
				+ ", isJmxSSL=" + isJmxSSL + ", isJmxAuthenticate="
				+ isJmxAuthenticate + ", isJmxLocalOnly=" + isJmxLocalOnly
				+ ", jmxHostname=" + jmxHostname + ", jmxPort=" + jmxPort
				+ ", jmxRmiPort=" + jmxRmiPort + "]";
	}

}
