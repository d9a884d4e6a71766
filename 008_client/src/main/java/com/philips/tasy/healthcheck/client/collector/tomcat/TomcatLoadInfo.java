/*
 * Builds one TomcatInfo snapshot of the running server: process user, Java and Tomcat versions,
 * memory sizes, selected settings parsed from the input arguments of ServerInfoFactory, and the
 * settings of each connection pool found through JNDI. getTomcatInfo drives the whole run. The
 * helper readers (memCal, getStringValue, getIntValue, getBooleanValue, isValue) all go through
 * getArgument, which picks the first input argument that contains an item's text. loadDatasource
 * then appends one datasource entry per JNDI name of every Oracle user. Any exception anywhere
 * replaces the result with a failed TomcatInfo that carries the error text and stack instead of
 * values.
 */
package com.philips.tasy.healthcheck.client.collector.tomcat;

import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleUser;
import com.philips.tasy.healthcheck.client.database.DatabaseUtil;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceImpl;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

final class TomcatLoadInfo {
	/**
	 * memCal compares this suffix, ignoring case, with only the last character of a memory
	 * argument.
	 */
	private static final String GIGA = "g";
	private static final Logger LOG = Logger.getLogger(TomcatLoadInfo.class.getName());
	
	/**
	 * Logs at FINE only, so creating an instance leaves no trace at default log levels.
	 */
	TomcatLoadInfo() {
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
	}

	/**
	 * Never returns null. The success path and the failure path each build a TomcatInfo with the
	 * same constructor argument order, so both calls must change together when a field is added.
	 */
	TomcatInfo getTomcatInfo() {
		TomcatInfo tomcatInfo = null;
		
		try {
			boolean okay = true;
			String error = null;
			String user = System.getProperty("user.name");
			String javaVersion = System.getProperty("java.version");
			
			// If no MBean named Catalina:type=Server is registered, getAttribute throws, and the
			// method takes the failure path.
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName mBeanName = new ObjectName("Catalina:type=Server");
			String tomcatVersion = (String) server.getAttribute(mBeanName, "serverInfo");
			
			// These values come from memCal, so each is a number in the argument's own unit, or
			// that number times 1024 for a g suffix, or 0 when no argument matches.
			int maxPermSize = memCal(EnTomcatItem.MAX_PERM_SIZE);
			int maxMetaspaceSize = memCal(EnTomcatItem.MAX_METASPACE_SIZE);
			int xms = memCal(EnTomcatItem.XMS);
			int xmx = memCal(EnTomcatItem.XMX);
			String userLanguage = getStringValue(EnTomcatItem.USER_LANGUAGE);
			String userRegion = getStringValue(EnTomcatItem.USER_REGION);
			String javaSecurityEgd = getStringValue(EnTomcatItem.JAVA_SECURITY_EGD);
			boolean isJavaAwtHeadless = getBooleanValue(EnTomcatItem.JAVA_AWT_HEADLESS);
			boolean isUseG1GC = isValue(EnTomcatItem.USE_G1GC);
			boolean isDisableExplicitGC = isValue(EnTomcatItem.DISABLE_EXPLICIT_GC);
			String philipsReportCharset = getStringValue(EnTomcatItem.PHILIPS_REPORT_CHARSET);
			String philipsLocationTasy = getStringValue(EnTomcatItem.PHILIPS_LOCATION_TASY);
			// A location value that contains TasyReports is reported as empty rather than as read.
			if (philipsLocationTasy.contains("TasyReports")){
				philipsLocationTasy ="";
			}
			
			String philipsLocationTasyServer = getStringValue(EnTomcatItem.PHILIPS_LOCATION_TASY_SERVER);
			String philipsLocationWhebRepositorio =  getStringValue(EnTomcatItem.PHILIPS_LOCATION_WHEBREPOSITORIO);
			String philipsLocationWhebServidor =  getStringValue(EnTomcatItem.PHILIPS_LOCATION_WHEBSERVIDOR);
			String philipsLocationTasyReports =  getStringValue(EnTomcatItem.PHILIPS_LOCATION_TASY_REPORTS);
			String philipsLocationWhebConfig = getStringValue(EnTomcatItem.PHILIPS_LOCATION_WHEB_CONFIG);
			boolean isJmxRemote = isValue(EnTomcatItem.JMX_REMOTE);
			boolean isJmxSSL = getBooleanValue(EnTomcatItem.JMX_SSL);
			boolean isJmxAuthenticate = getBooleanValue(EnTomcatItem.JMX_AUTHENTICATE);
			boolean isJmxLocalOnly = getBooleanValue(EnTomcatItem.JMX_LOCAL_ONLY);
			String jmxHostname =  getStringValue(EnTomcatItem.JMX_HOSTNAME);
			int jmxPort = getIntValue(EnTomcatItem.JMX_PORT);
			int jmxRmiPort = getIntValue(EnTomcatItem.JMX_RMI_PORT);
			
			tomcatInfo = new TomcatInfo(okay, error, user, javaVersion, tomcatVersion,
					maxPermSize, maxMetaspaceSize, xms, xmx, userLanguage, userRegion,
					javaSecurityEgd, isJavaAwtHeadless, isUseG1GC, isDisableExplicitGC, philipsReportCharset, 
					philipsLocationTasy,philipsLocationTasyServer, philipsLocationWhebRepositorio, philipsLocationWhebServidor,
					philipsLocationTasyReports, philipsLocationWhebConfig, isJmxRemote,
					isJmxSSL, isJmxAuthenticate, isJmxLocalOnly, jmxHostname, jmxPort, jmxRmiPort);
			// Runs after the TomcatInfo exists because it adds datasource entries to it. A lookup
			// or reflection failure here sends the whole result to the failure path.
			this.loadDatasource(tomcatInfo);
			
		} catch (Exception e) {
			LOG.warning("Can not load info from Tomcat to fix it.");
			LOG.log(Level.FINEST, e.getMessage(), e);
			StringBuilder error = new StringBuilder();
			error.append("Error: ").append(e.getLocalizedMessage()).append("\n").append("Stack:").append("\n");
			
			for (StackTraceElement element : e.getStackTrace()) {
				error.append(element.toString()).append("\n");
			}
			
			boolean okay = false;
			String erro = error.toString();
			String user = "";
			String javaVersion = "";
			String tomcatVersion = "";
			int maxPermSize = 0;
			int maxMetaspaceSize = 0;
			int xms = 0; 
			int xmx = 0;
			String userLanguage = "";
			String userRegion = "";
			String javaSecurityEgd = "";
			boolean isJavaAwtHeadless = false;
			boolean isUseG1GC = false;
			boolean isDisableExplicitGC = false;
			String philipsReportCharset = "";
			String philipsLocationTasy = "";
			String philipsLocationTasyServer = "";
			String philipsLocationWhebRepositorio = "";
			String philipsLocationWhebServidor = "";
			String philipsLocationTasyReports = "";
			String philipsLocationWhebConfig = "";
			boolean isJmxRemote = false;
			boolean isJmxSSL = false;
			boolean isJmxAuthenticate = false;
			boolean isJmxLocalOnly = false;
			String jmxHostname = "";
			int jmxPort = 0;
			int jmxRmiPort = 0;
			
			tomcatInfo = new TomcatInfo(okay, erro, user, javaVersion, tomcatVersion,
					maxPermSize, maxMetaspaceSize, xms, xmx, userLanguage, userRegion,
					javaSecurityEgd, isJavaAwtHeadless, isUseG1GC, isDisableExplicitGC, philipsReportCharset, 
					philipsLocationTasy,philipsLocationTasyServer, philipsLocationWhebRepositorio, philipsLocationWhebServidor,
					philipsLocationTasyReports, philipsLocationWhebConfig, isJmxRemote,
					isJmxSSL, isJmxAuthenticate, isJmxLocalOnly, jmxHostname, jmxPort, jmxRmiPort);
		}
		
		return tomcatInfo;
	}
	
	/**
	 * A fresh InitialContext is created for each JNDI name, and the name looked up is the JDBC
	 * string from DatabaseUtil with the JNDI name appended. A result of any other type, or null,
	 * is skipped without a record. Checked exceptions are left to the caller's catch.
	 */
	private void loadDatasource(TomcatInfo tomcatInfo) throws NamingException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		String jdbcUrl = DatabaseUtil.getInstance().getJdbcString();
		
		for (OracleUser oracleUser : OracleController.getInstance().getOracleUsers()) {
			for (String jndi : oracleUser.getJndis()) {
				InitialContext ctx = new InitialContext();
				DataSource ds = (DataSource) ctx.lookup(new StringBuilder(jdbcUrl).append(jndi).toString());
				
				// DBCP pools are read through their typed getters. The JNDI name, not the Oracle
				// user, is stored as the first field of the record.
				if (ds instanceof BasicDataSource) {
					BasicDataSource basicDataSource = (BasicDataSource) ds;
			        String url = basicDataSource.getUrl();
			        String driverClassName = basicDataSource.getDriverClassName();
			        int maxActive = basicDataSource.getMaxActive();
			        int maxIdle = basicDataSource.getMaxIdle();
			        long maxWait = basicDataSource.getMaxWait();
			        tomcatInfo.add(new TomcatBasicDatasourceInfo(jndi, url, driverClassName, maxActive, maxIdle, maxWait));
				} else if (ds instanceof PoolDataSourceImpl) {
					PoolDataSource poolDataSource = (PoolDataSourceImpl) ds;
					String url = poolDataSource.getURL();
			        String factoryClassName = poolDataSource.getConnectionFactoryClassName();
			        int maxPoolSize = poolDataSource.getMaxPoolSize();
			        int minPoolSize = poolDataSource.getMinPoolSize();
			        int maxIdleTime = poolDataSource.getMaxIdleTime();
			        int inactiveConnectionTimeout = poolDataSource.getInactiveConnectionTimeout();
			        String connectionPoolName = poolDataSource.getConnectionPoolName();
			        boolean validateConnectionOnBorrow = poolDataSource.getValidateConnectionOnBorrow();
			        String sqlForValidateConnection = poolDataSource.getSQLForValidateConnection();
			        tomcatInfo.add(new TomcatPoolDatasourceInfo(jndi, url, factoryClassName, maxPoolSize, minPoolSize, maxIdleTime, 
			        		inactiveConnectionTimeout, connectionPoolName, validateConnectionOnBorrow, sqlForValidateConnection));
				} else if (ds != null && BasicDataSource.class.getName().equals(ds.getClass().getName())) {
					// Same data source class loaded by another class loader: read it through reflection
					Method m  = ds.getClass().getMethod("getUrl");
					String url = (String) m.invoke(ds);
					m  = ds.getClass().getMethod("getDriverClassName");
					String driverClassName = (String) m.invoke(ds);
					// The casts unbox the reflective results, so a getter returning another
					// wrapper type throws ClassCastException, which is handled by getTomcatInfo's
					// catch.
					m  = ds.getClass().getMethod("getMaxActive");
					int maxActive = (Integer) m.invoke(ds);
					m  = ds.getClass().getMethod("getMaxIdle");
					int maxIdle = (Integer) m.invoke(ds);
					m  = ds.getClass().getMethod("getMaxWait");
					long maxWait = (Long) m.invoke(ds);
					tomcatInfo.add(new TomcatBasicDatasourceInfo(jndi, url, driverClassName, maxActive, maxIdle, maxWait));
				}
			}
		}
	}

	/**
	 * Returns 0 when no argument matches or when the argument holds no digits.
	 */
	private int memCal(EnTomcatItem tomcatItem) {
		int size = 0;
		String argument = this.getArgument(tomcatItem.getItem());

		if (argument.length() > 0) {
			// Only the final character decides the scale, so 512m, 512 and 512k all give 512.
			boolean gb = argument.substring(argument.length() - 1).equalsIgnoreCase(GIGA);
			// The first run of digits anywhere in the whole argument is taken, so text such as
			// 1024m in the argument gives 1024.
			Matcher m = Pattern.compile("\\d+").matcher(argument);
			
			if (m.find()) {
				try {
					// A digit run too long for an int, such as 99999999999, throws
					// NumberFormatException and falls back to 0.
					size = Integer.parseInt(m.group());
				} catch (NumberFormatException e) {
					size = 0;
				}
				
				// For 4g the digits give 4 and the suffix scales it to 4 * 1024 = 4096.
				if (gb) {
					int mb = 1024;
					size = size * mb;
				}
			}
		}
		
		return size;
	}

	/**
	 * Returns the text between the first and second equals signs, so -Duser.language=pt gives pt.
	 * It returns an empty string when no argument matches or when the argument has no equals sign.
	 */
	private String getStringValue(EnTomcatItem tomcatItem) {
		String arg = this.getArgument(tomcatItem.getItem());
		String[] args = arg.split("=");
		
		if (args.length > 1) {
			return args[1];
		}
		return "";
	}

	/**
	 * Parses the text after the first equals sign. A missing argument, a missing value or a value
	 * that is not a number gives 0, so 0 cannot be told apart from an absent setting.
	 */
	private int getIntValue(EnTomcatItem tomcatItem) {
		String arg = this.getArgument(tomcatItem.getItem());
		String[] args = arg.split("=");
		
		if (args.length > 1) {
			try {
				return Integer.parseInt(args[1]);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
	
	/**
	 * Boolean.parseBoolean yields true only for the text true in any letter case, so yes, 1 or an
	 * absent argument all give false.
	 */
	private boolean getBooleanValue(EnTomcatItem tomcatItem) {
		String arg = this.getArgument(tomcatItem.getItem());
		String[] args = arg.split("=");
		
		if (args.length > 1) {
			try {
				return Boolean.parseBoolean(args[1]);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * True only when the whole matched argument equals the item text, ignoring case, so a matching
	 * argument with extra text, such as an appended =value, yields false.
	 */
	private boolean isValue(EnTomcatItem tomcatItem) {
		String argument = this.getArgument(tomcatItem.getItem());
		return tomcatItem.getItem().equalsIgnoreCase(argument);
	}
	
	/**
	 * Matching is a case-insensitive substring test, and arguments are checked in list order, so
	 * when several arguments contain the item text the first one wins.
	 */
	private String getArgument(String argument) {
		for (String arg : ServerInfoFactory.getInstance().getInputArguments()) {
			if (arg.toLowerCase().contains(argument.toLowerCase())) {
				return arg;
			}
		}
		
		return "";
	}
}
