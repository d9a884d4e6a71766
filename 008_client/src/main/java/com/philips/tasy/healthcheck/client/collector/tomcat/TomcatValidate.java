/*
 * Answers each check on the Tomcat settings captured in a TomcatInfo given at construction.
 * Numeric memory values are tested against closed ranges, and text settings against fixed expected
 * strings. Location settings are tested by making an HTTP GET to the configured URL. Where the
 * page needs it, a boolean check has a getter that returns the expected value or range as display
 * text. Only isConnect reaches the network, and each call of a location check connects again.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validate the collected Tomcat info against the expected values.
 */
public final class TomcatValidate {

	/**
	 * The captured settings every check reads; the field is never replaced after construction.
	 */
	private final TomcatInfo tomcatInfo;

	/* MAGIC NUMBERS */
	static final int MAX_PERM_SIZE_MIN = 512;
	/**
	 * Range bounds are inclusive on both ends, and the range texts append "m" to them.
	 */
	static final int MAX_PERM_SIZE_MAX = 1024;

	static final int MAX_MEATASPACE_SIZE_MIN = 512;
	static final int MAX_MEATASPACE_SIZE_MAX = 1024;

	static final int XMS_XMX_MIN = 1024;
	static final int XMS_XMX_MAX = 8192;

	static final String USER_LANGUAGE = "pt";
	static final String USER_REGION = "BR";

	/**
	 * Expected only on Linux; see isJavaSecurityEgd.
	 */
	static final String JAVA_SECURITY_EGD = "file:/dev/./urandom";

	static final String JAVA_1_7 = "1.7";
	static final String JAVA_1_8 = "1.8";

	static final String TOMCAT_7_0 = "7.0";
	static final String TOMCAT_8_5 = "8.5";

	static final String PHILIPS_REPORT_CHARSET = "UTF-8";

	/* LOG */
	private static final Logger LOG = Logger.getLogger(TomcatValidate.class.getName());

	/**
	 * Instance tomcat validate.
	 * @param tomcatInfo Info collected.
	 */
	TomcatValidate(final TomcatInfo tomcatInfo) {
		this.tomcatInfo = tomcatInfo;
	}

	/**
	 * @return the isMaxPermSize
	 */
	public boolean isMaxPermSize() {
		// Example: a value of 768 passes, while 256 or 2048 fails; 512 and 1024 themselves count
		// as inside.
		return this.tomcatInfo.getMaxPermSize() >= MAX_PERM_SIZE_MIN
				&& this.tomcatInfo.getMaxPermSize() <= MAX_PERM_SIZE_MAX;
	}

	/**
	 * @return the maxPermSizeRage
	 */
	public String getMaxPermSizeRage() {
		// Yields "512m - 1024m" for the current bounds.
		return new StringBuilder().append(MAX_PERM_SIZE_MIN).append("m - ")
				.append(MAX_PERM_SIZE_MAX).append("m").toString();
	}

	/**
	 * @return the isMaxMetaspaceSize
	 */
	public boolean isMaxMetaspaceSize() {
		return this.tomcatInfo.getMaxMetaspaceSize() >= MAX_MEATASPACE_SIZE_MIN
				&& this.tomcatInfo.getMaxMetaspaceSize() <= MAX_MEATASPACE_SIZE_MAX;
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
		// Xms and Xmx share one range: 4096 passes, while 512 or 16384 fails.
		return this.tomcatInfo.getXms() >= XMS_XMX_MIN
				&& this.tomcatInfo.getXms() <= XMS_XMX_MAX;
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
		return this.tomcatInfo.getXmx() >= XMS_XMX_MIN
				&& this.tomcatInfo.getXmx() <= XMS_XMX_MAX;
	}

	/**
	 * @return the xmxRage
	 */
	public String getXmxRage() {
		return new StringBuilder().append(XMS_XMX_MIN).append("m - ")
				.append(XMS_XMX_MAX).append("m").toString();
	}

	public boolean isXmsEqualsXmx() {
		// Needs both values equal and positive, so two unset values of 0 do not count as equal.
		return this.tomcatInfo.getXms() == this.tomcatInfo.getXmx()
				&& Math.max(this.tomcatInfo.getXms(), this.tomcatInfo.getXmx()) > 0;
	}

	/**
	 * @return the isUserLanguage
	 */
	public boolean isUserLanguage() {
		return USER_LANGUAGE.equals(this.tomcatInfo.getUserLanguage());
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
		return USER_REGION.equals(this.tomcatInfo.getUserRegion());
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
		// On any system other than Linux this is false, whatever the setting holds.
		return ServerInfoFactory.getInstance().isLinux()
				&& JAVA_SECURITY_EGD.equals(this.tomcatInfo.getJavaSecurityEgd());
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
		return this.tomcatInfo.isJavaAwtHeadless();
	}

	/**
	 * @return the isUseG1GC
	 */
	public boolean isUseG1GC() {
		return this.tomcatInfo.isUseG1GC();
	}

	/**
	 * @return the isDisableExplicitGC
	 */
	public boolean isDisableExplicitGC() {
		return this.tomcatInfo.isDisableExplicitGC();
	}

	/**
	 * @return the isRootUser
	 */
	public boolean isRootUser() {
		// Case is ignored, so "ROOT" counts as root too.
		return "root".equalsIgnoreCase(this.tomcatInfo.getUser());
	}

	/**
	 * @return the isJavaVerion supported
	 */
	public boolean isJavaVerion() {
		// A substring test, so a full version text such as "1.8.0_202" is accepted.
		return this.tomcatInfo.getJavaVersion().contains(JAVA_1_7) || this.tomcatInfo.getJavaVersion().contains(JAVA_1_8);
	}

	/**
	 * @return the javaVerions supported
	 */
	public String getJavaVersionsSuportted() {
		// Yields "1.7 or 1.8".
		return new StringBuilder(JAVA_1_7).append(" or ").append(JAVA_1_8).toString();
	}

	/**
	 * @return the isTomcatVerion supported
	 */
	public boolean isTomcatVerion() {
		// Also a substring test: "8.5.40" matches "8.5".
		return this.tomcatInfo.getTomcatVersion().contains(TOMCAT_7_0) || this.tomcatInfo.getTomcatVersion().contains(TOMCAT_8_5);
	}

	/**
	 * @return the TomcatVersionsSuportted
	 */
	public String getTomcatVersionsSuportted() {
		return new StringBuilder(TOMCAT_7_0).append(" or ").append(TOMCAT_8_5).toString();
	}

	/**
	 * @return the Report Charset supported
	 */
	public boolean isPhilipsReportCharset() {
		return PHILIPS_REPORT_CHARSET.equals(this.tomcatInfo.getPhilipsReportCharset());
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
		return isConnect(this.tomcatInfo.getPhilipsLocationTasy());
	}

	/**
	 * @return the philipsLocationTasyServer
	 */
	public boolean isPhilipsLocationTasyServer() {
		return isConnect(this.tomcatInfo.getPhilipsLocationTasyServer());
	}

	/**
	 * @return the philipsLocationWhebRepositorio
	 */
	public boolean isPhilipsLocationWhebRepositorio() {
		return isConnect(this.tomcatInfo.getPhilipsLocationWhebRepositorio());
	}

	/**
	 * @return the philipsLocationWhebServidor
	 */
	public boolean isPhilipsLocationWhebServidor() {
		return isConnect(this.tomcatInfo.getPhilipsLocationWhebServidor());
	}

	/**
	 * @return the philipsLocationTasyReports
	 */
	public boolean isPhilipsLocationTasyReports() {
		return isConnect(this.tomcatInfo.getPhilipsLocationTasyReports());
	}

	/**
	 * @return the philipsLocationWhebConfig
	 */
	public boolean isPhilipsLocationWhebConfig() {
		// The check requests a fixed page below the configured location rather than the location
		// itself.
		return isConnect(new StringBuilder(this.tomcatInfo.getPhilipsLocationWhebConfig()).append("/wheb_estilos.jsp").toString());
	}

	/**
	 * @return isJmxremote
	 */
	public boolean isJmxremote() {
		return this.tomcatInfo.isJmxremote();
	}

	/**
	 * @return isJmxSSLDisabled
	 */
	public boolean isJmxSSLDisabled() {
		// This check and the JMX checks below return false whenever remote JMX is off, so a
		// disabled option only counts while remote JMX is on.
		return isJmxremote() && !this.tomcatInfo.isJmxSSL();
	}

	/**
	 * @return isJmxAuthenticateDisabled
	 */
	public boolean isJmxAuthenticateDisabled() {
		return isJmxremote() && !this.tomcatInfo.isJmxAuthenticate();
	}

	/**
	 * @return isJmxLocalOnlyDisabled
	 */
	public boolean isJmxLocalOnlyDisabled() {
		return isJmxremote() && !this.tomcatInfo.isJmxLocalOnly();
	}

	/**
	 * @return isJmxHostname
	 */
	public boolean isJmxHostname() {
		// The hostname must equal, by String.equals, the host that the server info reports.
		return isJmxremote() && ServerInfoFactory.getInstance().getHost().equals(this.tomcatInfo.getJmxHostname());
	}

	/**
	 * @return isJmxPort
	 */
	public boolean isJmxPort() {
		return isJmxremote() && this.tomcatInfo.getJmxPort() > 0;
	}

	/**
	 * @return isJmxRmiPort
	 */
	public boolean isJmxRmiPort() {
		return isJmxremote() && this.tomcatInfo.getJmxRmiPort() > 0;
	}

	/**
	 * @return isJmxPortEqualsJmxRmiPort
	 */
	public boolean isJmxPortEqualsJmxRmiPort() {
		// Like isXmsEqualsXmx, both ports must match and be above 0. Unlike the checks above, it
		// does not look at the remote JMX flag.
		return this.tomcatInfo.getJmxPort() == this.tomcatInfo.getJmxRmiPort()
				&& Math.max(this.tomcatInfo.getJmxPort(), this.tomcatInfo.getJmxRmiPort()) > 0;
	}

	/**
	 * @param urlTasy
	 *            the url to connect
	 * @return True if is connect.
	 */
	private boolean isConnect(final String urlTasy) {

		/* is connect? */
		boolean isConnect = false;
		HttpURLConnection huc = null;

		// A null or blank URL returns false without any network call.
		if (urlTasy != null && !urlTasy.trim().isEmpty()) {

			try {

				int responseCode;
				// The 15-second limit applies separately to connecting and to reading, so one
				// check can wait about 30 seconds.
				final int timeout = 15000;

				final URL url = new URL(urlTasy);
				huc = (HttpURLConnection) url.openConnection();

				huc.setRequestMethod("GET");
				huc.setConnectTimeout(timeout);
				huc.setReadTimeout(timeout);

				huc.connect();

				// Any status other than 200 or 401, such as 404 or 500, leaves the result false.
				responseCode = huc.getResponseCode();

				/* Status 200 or 401*/
				isConnect = (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED);

			} catch (Exception e) {
				/* is connect is false */
				LOG.warning("Can not connect to validate url.");
				// Bad URLs, refused connections and timeouts all end here and give false; the
				// cause is logged only at FINEST.
				LOG.log(Level.FINEST, e.getMessage(), e);
			} finally {
				if (huc != null) {
					// Disconnect runs after success and after failure, once a connection object
					// exists.
					huc.disconnect();
				}
			}

		}

		return isConnect;
	}
}
