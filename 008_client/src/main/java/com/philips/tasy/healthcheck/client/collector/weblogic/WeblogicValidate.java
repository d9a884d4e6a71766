/*
 * Checks configuration values collected in a WeblogicInfo against fixed expected values and
 * inclusive ranges for the WebLogic JVM. Most checks come in pairs: a boolean method reports
 * whether the collected value passes, and a String method returns the expected value or range for
 * display next to it. The GC thread defaults are computed once, at class load, from the processor
 * count of the JVM running this class. The location checks make a live HTTP GET to each configured
 * URL. The JMX checks only pass when the JMX builder class matches and remote JMX is on.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validate if the info is True.
 */
public final class WeblogicValidate {
	
	/**
	 * Every check reads this object without a null check, so a null info makes any check that uses
	 * it throw NullPointerException.
	 */
	private final WeblogicInfo weblogicInfo;
	
	/* MAGIC NUMBERS */ 
	static final int MAX_PERM_SIZE_MIN = 512;
	/**
	 * Bounds are inclusive, and the range text labels them with the suffix m.
	 */
	static final int MAX_PERM_SIZE_MAX = 1024;
	
	static final int MAX_MEATASPACE_SIZE_MIN = 512;
	static final int MAX_MEATASPACE_SIZE_MAX = 1024;
	
	/**
	 * Xms and Xmx share one inclusive range, and isXms and isXmx apply it to each separately.
	 */
	static final int XMS_XMX_MIN = 1024;
	static final int XMS_XMX_MAX = 8192;
	
	static final String USER_LANGUAGE = "pt";
	static final String USER_REGION = "BR";
	
	/**
	 * Must match exactly, and it only counts on a Linux host.
	 */
	static final String JAVA_SECURITY_EGD = "file:/dev/./urandom";
	
	static final String JAVA_1_7 = "1.7";
	static final String JAVA_1_8 = "1.8";
	
	static final String WEBLOGIC_12_1_2 = "12.1.2";
	static final String WEBLOGIC_12_2_1 = "12.2.1";
	
	/**
	 * Assigned in the static block below, so the expected value depends on the cores of the
	 * machine running this client.
	 */
	static final int DEFAULT_PARALLEL_GC_THREADS;
	static final int DEFAULT_CONC_GC_THREADS;
	
	static final String PHILIPS_REPORT_CHARSET = "UTF-8";

	static final String JMX_WEBLOGIC_MANAGEMENT = "weblogic.management.jmx.mbeanserver.WLSMBeanServerBuilder";
	
	/* PARALLEL GC THREADS */
	private static final int CORES_6 = 6;
	/**
	 * Hosts with fewer than 6 cores are mapped to a fixed ParallelGCThreads value by
	 * loadDefaultParallelGCThreads.
	 */
	private static final int CORES_5 = 5;
	private static final int CORES_4 = 4;
	private static final int PARALLELGC_3 = 3;
	private static final int PARALLELGC_2 = 2;
	private static final int PARALLELGC_1 = 1;

	/* CONC GC THREADS */
	private static final int CONC_MAX = 12;
	
	static {
		// Static initializers run in textual order, so LOG is still null here and the two load
		// methods must not log.
		DEFAULT_PARALLEL_GC_THREADS = loadDefaultParallelGCThreads();
		DEFAULT_CONC_GC_THREADS = loadDefaultConcGCThreads();
	}
	
	/* LOG */
	private static final Logger LOG = Logger.getLogger(WeblogicValidate.class.getName());

	/**
	 * Instance weblogic validate.
	 * @param weblogicInfo Info collected.
	 */
	WeblogicValidate(final WeblogicInfo weblogicInfo) {
		this.weblogicInfo = weblogicInfo; 
	}

	/**
	 * @return the isMaxPermSize
	 */
	public boolean isMaxPermSize() {
		// Inclusive: 512 and 1024 pass, 511 and 1025 fail.
		return this.weblogicInfo.getMaxPermSize() >= MAX_PERM_SIZE_MIN
				&& this.weblogicInfo.getMaxPermSize() <= MAX_PERM_SIZE_MAX;
	}

	/**
	 * @return the maxPermSizeRage
	 */
	public String getMaxPermSizeRage() {
		// Gives the text "512m - 1024m".
		return new StringBuilder().append(MAX_PERM_SIZE_MIN).append("m - ")
				.append(MAX_PERM_SIZE_MAX).append("m").toString();
	}

	/**
	 * @return the isMaxMetaspaceSize
	 */
	public boolean isMaxMetaspaceSize() {
		return this.weblogicInfo.getMaxMetaspaceSize() >= MAX_MEATASPACE_SIZE_MIN
				&& this.weblogicInfo.getMaxMetaspaceSize() <= MAX_MEATASPACE_SIZE_MAX;
	}

	/**
	 * @return the maxMetaspaceSizeRage
	 */
	public String getMaxMetaspaceSizeRage() {
		return new StringBuilder().append(MAX_MEATASPACE_SIZE_MIN).append("m - ")
				.append(MAX_MEATASPACE_SIZE_MAX).append("m").toString();
	}
	
	/**
	 * @return the isXms
	 */
	public boolean isXms() {
		return this.weblogicInfo.getXms() >= XMS_XMX_MIN
				&& this.weblogicInfo.getXms() <= XMS_XMX_MAX;
	}

	/**
	 * @return the xmsRage
	 */
	public String getXmsRage() {
		return new StringBuilder().append(XMS_XMX_MIN).append("m - ")
				.append(XMS_XMX_MAX).append("m").toString();
	}

	/**
	 * @return the isXmx
	 */
	public boolean isXmx() {
		return this.weblogicInfo.getXmx() >= XMS_XMX_MIN
				&& this.weblogicInfo.getXmx() <= XMS_XMX_MAX;
	}

	/**
	 * @return the xmxRage
	 */
	public String getXmxRage() {
		return new StringBuilder().append(XMS_XMX_MIN).append("m - ")
				.append(XMS_XMX_MAX).append("m").toString();
	}
	
	public boolean isXmsEqualsXmx() {
		// Both must be equal and above zero: Xms=Xmx=2048 passes, but Xms=Xmx=0 fails because
		// Math.max of two zeros is not positive.
		return this.weblogicInfo.getXms() == this.weblogicInfo.getXmx() 
				&& Math.max(this.weblogicInfo.getXms(), this.weblogicInfo.getXmx()) > 0;
	}

	/**
	 * @return the isUserLanguage
	 */
	public boolean isUserLanguage() {
		// Calling equals on the constant makes a null collected language return false rather than
		// throw.
		return USER_LANGUAGE.equals(this.weblogicInfo.getUserLanguage());
	}

	/**
	 * @return the userLanguage
	 */
	public String getUserLanguage() {
		return USER_LANGUAGE;
	}

	/**
	 * @return the isUserRegion
	 */
	public boolean isUserRegion() {
		return USER_REGION.equals(this.weblogicInfo.getUserRegion());
	}

	/**
	 * @return the userRegion
	 */
	public String getUserRegion() {
		return USER_REGION;
	}
	
	/**
	 * @return the isJavaSecurityEgd
	 */
	public boolean isJavaSecurityEgd() {
		// On any host that is not Linux this is false whatever the collected value is.
		return ServerInfoFactory.getInstance().isLinux()
				&& JAVA_SECURITY_EGD.equals(this.weblogicInfo.getJavaSecurityEgd());
	}

	/**
	 * @return the javaSecurityEgd
	 */
	public String getJavaSecurityEgd() {
		return JAVA_SECURITY_EGD;
	}

	/**
	 * @return the java.awt.headless
	 */
	public boolean isJavaAwtHeadless() {
		return this.weblogicInfo.isJavaAwtHeadless();
	}

	/**
	 * @return the oracle.jdbc.useFetchSize
	 */
	public boolean isOracleJdbcUseFetchSize() {
		return this.weblogicInfo.isOracleJdbcUseFetchSize();
	}

	/**
	 * @return the oracle.jdbc.fanEnabled
	 */
	public boolean isOracleJdbcFanEnable() {
		return this.weblogicInfo.isOracleJdbcFanEnable();
	}
	
	/**
	 * @return the isParallelGCThreads
	 */
	public boolean isParallelGCThreads() {
		// Exact match with the computed default, for example 4 on an 8-core machine.
		return DEFAULT_PARALLEL_GC_THREADS == this.weblogicInfo.getParallelGCThreads();
	}

	/**
	 * @return the getParallelGCThreads
	 */
	public String getParallelGCThreads() {
		return String.valueOf(DEFAULT_PARALLEL_GC_THREADS);
	}
	
	/**
	 * @return the isConcGCThreads
	 */
	public boolean isConcGCThreads() {
		return DEFAULT_CONC_GC_THREADS == this.weblogicInfo.getConcGCThreads();
	}

	/**
	 * @return the getConcGCThreads
	 */
	public String getConcGCThreads() {
		return String.valueOf(DEFAULT_CONC_GC_THREADS);
	}
	
	
	/**
	 * @return the isUseG1GC
	 */
	public boolean isUseG1GC() {
		return this.weblogicInfo.isUseG1GC();
	}
	
	/**
	 * @return the isDisableExplicitGC
	 */
	public boolean isDisableExplicitGC() {
		return this.weblogicInfo.isDisableExplicitGC();
	}
	
	/**
	 * @return the isRootUser
	 */
	public boolean isRootUser() {
		// Case-insensitive, so "ROOT" also counts; a null user gives false.
		return "root".equalsIgnoreCase(this.weblogicInfo.getUser());
	}

	/**
	 * @return the isJavaVerion supported
	 */
	public boolean isJavaVerion() {
		// A substring match, so a version such as "1.8.0_202" passes; a null version throws
		// NullPointerException.
		return this.weblogicInfo.getJavaVersion().contains(JAVA_1_7) || this.weblogicInfo.getJavaVersion().contains(JAVA_1_8);
	}

	/**
	 * @return the javaVerions supported
	 */
	public String getJavaVersionsSuportted() {
		// Gives "1.7 or 1.8".
		return new StringBuilder(JAVA_1_7).append(" or ").append(JAVA_1_8).toString();
	}

	/**
	 * @return the isWeblogicVerion supported
	 */
	public boolean isWeblogicVerion() {
		return this.weblogicInfo.getWeblogicVersion().contains(WEBLOGIC_12_1_2) || this.weblogicInfo.getWeblogicVersion().contains(WEBLOGIC_12_2_1);
	}

	/**
	 * @return the WeblogicVersionsSuportted
	 */
	public String getWeblogicVersionsSuportted() {
		return new StringBuilder(WEBLOGIC_12_1_2).append(" or ").append(WEBLOGIC_12_2_1).toString();
	}
	
	/**
	 * @return the Report Charset supported
	 */
	public boolean isPhilipsReportCharset() {
		return PHILIPS_REPORT_CHARSET.equals(this.weblogicInfo.getPhilipsReportCharset());
	}

	/**
	 * @return the PhilipsReportCharset
	 */
	public String getPhilipsReportCharset() {
		return PHILIPS_REPORT_CHARSET;
	}
	
	/**
	 * @return the philipsLocationTasy
	 */
	public boolean isPhilipsLocationTasy() {
		// isConnect returns false for a null or blank location without making a request.
		return isConnect(this.weblogicInfo.getPhilipsLocationTasy());
	}

	/**
	 * @return the philipsLocationTasyServer
	 */
	public boolean isPhilipsLocationTasyServer() {
		return isConnect(this.weblogicInfo.getPhilipsLocationTasyServer());
	}

	/**
	 * @return the philipsLocationWhebRepositorio
	 */
	public boolean isPhilipsLocationWhebRepositorio() {
		return isConnect(this.weblogicInfo.getPhilipsLocationWhebRepositorio());
	}

	/**
	 * @return the philipsLocationWhebServidor
	 */
	public boolean isPhilipsLocationWhebServidor() {
		return isConnect(this.weblogicInfo.getPhilipsLocationWhebServidor());
	}

	/**
	 * @return the philipsLocationTasyReports
	 */
	public boolean isPhilipsLocationTasyReports() {
		return isConnect(this.weblogicInfo.getPhilipsLocationTasyReports());
	}

	/**
	 * @return the philipsLocationWhebConfig
	 */
	public boolean isPhilipsLocationWhebConfig() {
		// The probe requests the page wheb_estilos.jsp under the configured base location rather
		// than the base itself.
		return isConnect(new StringBuilder(this.weblogicInfo.getPhilipsLocationWhebConfig()).append("/wheb_estilos.jsp").toString());
	}

	/**
	 * @return isProductionMode
	 */
	public boolean isProductionMode() {
		return this.weblogicInfo.isProductionMode();
	}

	/**
	 * @return isArchivedRealPathEnabled
	 */
	public boolean isArchivedRealPathEnabled() {
		return this.weblogicInfo.isArchivedRealPathEnabled();
	}

	/**
	 * @return isListenAddress
	 */
	public boolean isListenAddress() {
		// True when the listen address is empty or only whitespace; a null address throws
		// NullPointerException.
		return this.weblogicInfo.getListenAddress().trim().isEmpty();
	}

	/**
	 * @return isJmxManagementInitial
	 */
	public boolean isJmxManagementInitial() {
		// Exact, case-sensitive match on the builder class name.
		return JMX_WEBLOGIC_MANAGEMENT.equals(this.weblogicInfo.getJmxManagementInitial());
	}

	/**
	 * @return getJmxManagementInitial
	 */
	public String getJmxManagementInitial() {
		return JMX_WEBLOGIC_MANAGEMENT;
	}

	/**
	 * @return isJmxremote
	 */
	public boolean isJmxremote() {
		// The SSL, authenticate, local-only, host name and port checks below all go through this
		// method, so each is false when the builder class does not match or remote JMX is off.
		return isJmxManagementInitial() && this.weblogicInfo.isJmxremote();
	}

	/**
	 * @return isJmxSSLDisabled
	 */
	public boolean isJmxSSLDisabled() {
		return isJmxremote() && !this.weblogicInfo.isJmxSSL();
	}

	/**
	 * @return isJmxAuthenticateDisabled
	 */
	public boolean isJmxAuthenticateDisabled() {
		return isJmxremote() && !this.weblogicInfo.isJmxAuthenticate();
	}

	/**
	 * @return isJmxLocalOnlyDisabled
	 */
	public boolean isJmxLocalOnlyDisabled() {
		return isJmxremote() && !this.weblogicInfo.isJmxLocalOnly();
	}

	/**
	 * @return isJmxHostname
	 */
	public boolean isJmxHostname() {
		// Compares the configured JMX host name with the local host name, with case-sensitive
		// equals.
		return isJmxremote() && ServerInfoFactory.getInstance().getHost().equals(this.weblogicInfo.getJmxHostname()); 
	}

	/**
	 * @return isJmxPort
	 */
	public boolean isJmxPort() {
		return isJmxremote() && this.weblogicInfo.getJmxPort() > 0; 
	}

	/**
	 * @return isJmxRmiPort
	 */
	public boolean isJmxRmiPort() {
		return isJmxremote() && this.weblogicInfo.getJmxRmiPort() > 0; 
	}

	/**
	 * @return isJmxPortEqualsJmxRmiPort
	 */
	public boolean isJmxPortEqualsJmxRmiPort() {
		// Unlike the other JMX checks, this one is not gated by isJmxremote; it uses the same rule
		// as isXmsEqualsXmx, equal and positive.
		return this.weblogicInfo.getJmxPort() == this.weblogicInfo.getJmxRmiPort() 
				&& Math.max(this.weblogicInfo.getJmxPort(), this.weblogicInfo.getJmxRmiPort()) > 0;
	}

	/**
	 * Load the default value of ParallelGCThreads.
	 * @return the default ParallelGCThreads for the available cores
	 */
	private static int loadDefaultParallelGCThreads() {
		
		final int ret;
		// Processors available to this JVM, which can be fewer than the machine has.
		final int cores = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
		
		// Below 6 cores: 4 gives 2, 5 gives 3, and 1 to 3 give 1. From 6 cores it is 62 percent,
		// truncated: 8 gives 496/100 = 4, and 16 gives 992/100 = 9.
		if (cores < CORES_6) {
			switch (cores) {
			case CORES_4:
				ret = PARALLELGC_2;
				break;
			case CORES_5:
				ret = PARALLELGC_3;
				break;
			default:
				ret = PARALLELGC_1;
				break;
			}
		} else {
			final int perc = 62;
			final int perc100 = 100;
			ret = Math.max(PARALLELGC_1,(cores * perc / perc100));
		}
		return ret;
	}

	/**
	 * Load the default value of ConcGCThreads.
	 * @return the default ConcGCThreads for the available cores
	 */
	private static int loadDefaultConcGCThreads() {

		final int ret;
		final int cores = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();

		if (cores < CORES_6) {
			ret = PARALLELGC_1;
		} else {
			int calcConcGC; 
			final int perc = 16;
			final int perc100 = 100;
			// Integer division truncates: 6 cores give 96/100 = 0, 8 give 1 and 16 give 2. The cap
			// of 12 first applies at 82 cores, where 1312/100 = 13.
			calcConcGC = (cores * perc / perc100);
			if (calcConcGC > CONC_MAX) {
				ret = CONC_MAX;
			} else {
				ret = calcConcGC;
			}
		}
		
		return ret;
	}
	
	/**
	 * @param urlTasy
	 *            the url to connect
	 * @return True if is connect.
	 */
	private boolean isConnect(final String urlTasy) {

		/* is connect? */
		boolean isConnect = false;
		// Declared outside the try so the finally block can disconnect it.
		HttpURLConnection huc = null;

		// A null or blank URL is reported as not connected without any network call.
		if (urlTasy != null && !urlTasy.trim().isEmpty()) {

			try {

				int responseCode;
				final int timeout = 15000;

				// A malformed URL, or a scheme whose connection is not an HttpURLConnection,
				// throws inside the try and ends up as false.
				final URL url = new URL(urlTasy);
				huc = (HttpURLConnection) url.openConnection();

				huc.setRequestMethod("GET");
				// Connecting and reading the response each have a limit of 15 s.
				huc.setConnectTimeout(timeout);
				huc.setReadTimeout(timeout);

				huc.connect();

				// 200 and 401 both count as reachable, since a 401 still shows the server
				// answered; any other status, such as 404 or 500, gives false.
				responseCode = huc.getResponseCode();

				/* Status 200 or 401*/
				isConnect = (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED);

			} catch (Exception e) {
				/* is connect is false */
				LOG.warning("Can not connect to validate url.");
				// The warning omits the URL and cause; the full exception is only logged at
				// FINEST.
				LOG.log(Level.FINEST, e.getMessage(), e);
			} finally {
				if (huc != null) {
					// Runs on both success and failure, releasing the connection after each probe.
					huc.disconnect();
				}
			}

		}

		return isConnect;
	}

	
}
