package com.philips.tasy.healthcheck.client.collector.tasy.daemon;

import com.philips.tasy.healthcheck.client.collector.HistoricCollectorThread;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleUser;
import com.philips.tasy.healthcheck.client.database.DatabaseUtil;
import com.philips.tasy.healthcheck.client.template.ConfigController;
import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.lang.management.ManagementFactory;
import java.security.InvalidParameterException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.ucp.jdbc.PoolDataSourceImpl;

/**
 * Daemon thread that collects information about the Tasy datasource pools.
 * 
 *
 */
final class TasyDaemonThread extends HistoricCollectorThread {
	
	
	/**
	 * Name of source of info "PoolList".
	 */
	private static final String POOL_LIST = "PoolList";

	/**
	 * Name of source of info "PoolType".
	 */
	private static final String POOL_TYPE = "PoolType";
	
	/**
	 * Name of source of info "ActiveConnectionsCurrentCount".
	 */
	private static final String ACTIVE_CONNECTIONS_CURRENT_COUNT = "ActiveConnectionsCurrentCount";
	
	/**
	 * Name of source of info "NumAvailable".
	 */
	private static final String NUM_AVAILABLE = "NumAvailable";
	
	/**
	 * Name of source of info "CurrCapacity".
	 */
	private static final String CURR_CAPACITY = "CurrCapacity";
	
	/**
	 * Name of source of info "ActiveConnectionsHighCount".
	 */
	private static final String ACTIVE_CONNECTIONS_HIGH_COUNT = "ActiveConnectionsHighCount";
	
	/**
	 * Name of source of info "ConnectionDelayTime".
	 */
	private static final String CONNECTION_DELAY_TIME = "ConnectionDelayTime";
	
	/**
	 * Name of source of info "ConnectionsTotalCount".
	 */
	private static final String CONNECTIONS_TOTAL_COUNT = "ConnectionsTotalCount";
	
	/**
	 * Name of source of info "FailedReserveRequestCount".
	 */
	private static final String FAILED_RESERVE_REQUEST_COUNT = "FailedReserveRequestCount";
	
	/**
	 * Name of source of info "WaitingForConnectionFailureTotal".
	 */
	private static final String WAITING_FOR_CONNECTION_FAILURE_TOTAL = "WaitingForConnectionFailureTotal";
	
	/**
	 * Name of source of info "WaitingForConnectionSuccessTotal".
	 */
	private static final String WAITING_FOR_CONNECTION_SUCCESS_TOTAL = "WaitingForConnectionSuccessTotal";
	
	/**
	 * Name of source of info "WaitingForConnectionCurrentCount".
	 */
	private static final String WAITING_FOR_CONNECTION_CURRENT_COUNT = "WaitingForConnectionCurrentCount";
	
	/**
	 * Logger of class.
	 */
	private static final Logger LOG = Logger.getLogger(TasyDaemonThread.class.getName());
	
	/**
	 * Construct daemon thread.
	 */
	TasyDaemonThread() {
		// The thread is named after this class, and the second argument is the Tasy wait time read
		// from ConfigController.
		super(TasyDaemonThread.class.getSimpleName(), ConfigController.getInstance().getTasyWaitTime());
	}
	
	/**
	 * This never throws. Any failure is logged and the key maps to "", so an unknown item and a
	 * failed read give the same result.
	 */
	@Override
	protected String getValue(final String key) {
		String value;
		try {
			LOG.finest(new StringBuilder("get value from key: ").append(key).toString());
			value = this.getItemTasy(key);
		} catch (Exception e) {
			LOG.warning(new StringBuilder("Can not read the key: ").append(key).toString());
			LOG.log(Level.FINEST, e.getMessage(), e);
			value = "";
		}
		LOG.finest(new StringBuilder("add key ").append(key).append(" value ").append(value).toString());
		return value;
	}
	
	/**
	 * Read an item of the production datasource pools. The key has the form "pool.item" or just "item".
	 * 
	 * @param key key of the item to read.
	 * @return the value read, or an empty String when the item is not known.
	 * @throws NamingException when the datasource lookup fails.
	 * @throws AttributeNotFoundException when a JMX attribute is not found.
	 * @throws InstanceNotFoundException when a JMX instance is not found.
	 * @throws MalformedObjectNameException when a JMX object name is malformed.
	 * @throws MBeanException when a JMX bean fails.
	 * @throws ReflectionException when a JMX call fails.
	 */
	private String getItemTasy(final String key) 
			throws NamingException, AttributeNotFoundException, InstanceNotFoundException
				, MalformedObjectNameException, MBeanException, ReflectionException {
		
		String pool;
		String item;
		// The key is split on a literal dot. "tasy.NumAvailable" gives pool "tasy" and item
		// "NumAvailable", and text after a second dot is dropped. "NumAvailable" or "a." (whose
		// trailing empty part is removed) has length 1, so the pool is "" and the item is the
		// whole key.
		String[] split = key.split("\\.");
		if (split.length > 1) {
			pool = split[0];
			item = split[1];
		} else {
			pool = "";
			item = key;	
		}
		
		String value = "";
		// Without a valid production user this throws InvalidParameterException, which getValue
		// turns into "".
		OracleUser oracleUser = OracleController.getInstance().getProductionOracleUser();
		if (oracleUser.isValid()) {
			
			// PoolList ignores the pool part and returns the string form of the user's JNDI names.
			if (POOL_LIST.equals(item)) {
				value = oracleUser.getJndis().toString();
				
			} else {
				String jdbcString = DatabaseUtil.getInstance().getJdbcString();
				// An empty JDBC string falls back to the "philips/" prefix, so pool "tasy" is
				// looked up as "philips/tasy". With no pool part, the prefix alone is looked up.
				jdbcString = (jdbcString.isEmpty() ? "philips/" : jdbcString);
				String jndi = jdbcString + pool;
				
				// The context is closed in finally, even when the lookup or the read throws.
				InitialContext context = null;
				try {
					context = new InitialContext();
					DataSource ds = (DataSource) context.lookup(jndi);
					
					// PoolType is matched case-sensitively, while pool items are matched ignoring
					// case.
					if (POOL_TYPE.equals(item)) {
						value = ds.getClass().getName();
					} else {
						value = getInfoFromSomePool(item, jndi, ds);
					}
				} finally {
					if (context != null) {
						context.close();
					}
				}
			}
		} else {
			throw new InvalidParameterException("Database production not found! Please, check the datasources.");
		}

		return value;
	}

	/**
	 * Read an item from an Oracle UCP pool or, on Weblogic, from the JMX runtime of the pool.
	 * 
	 * @param item name of the item to read.
	 * @param jndi JNDI name of the datasource.
	 * @param ds the datasource.
	 * @return the value read, or an empty String when the pool type is not supported.
	 * @throws AttributeNotFoundException when a JMX attribute is not found.
	 * @throws InstanceNotFoundException when a JMX instance is not found.
	 * @throws MalformedObjectNameException when a JMX object name is malformed.
	 * @throws MBeanException when a JMX bean fails.
	 * @throws ReflectionException when a JMX call fails.
	 */
	private String getInfoFromSomePool(final String item, final String jndi, final DataSource ds) 
			throws AttributeNotFoundException, InstanceNotFoundException, 
			MalformedObjectNameException, MBeanException, ReflectionException {
		String value = "";
		// A UCP pool is read from its own statistics. A Weblogic RmiDataSource is compared by
		// class name, so no Weblogic type is referenced, and it is read only when the server
		// reports Weblogic. Any other datasource gives "".
		if (ds instanceof PoolDataSourceImpl) {
			value = getValueFromPool((PoolDataSourceImpl) ds, item);
			
		} else if ("weblogic.jdbc.common.internal.RmiDataSource".equals(ds.getClass().getName())
				&& ServerInfoFactory.getInstance().isWeblogic()) {
			value = getValueFromWeblogicJmx(jndi, item);
		}
		return value;
	}

	/**
	 * Get values from Oracle Pool.
	 * @param ds the Oracle pool datasource.
	 * @param item name of the item to read.
	 * @return the value read, or an empty String when the item is not known.
	 */
	private String getValueFromPool(PoolDataSourceImpl ds, String item) {
		// Weblogic-style attribute names are mapped onto UCP statistics, ignoring case. For
		// example, CurrCapacity reads the remaining pool capacity. An unmatched item gives "".
		String value = "";
		if (ACTIVE_CONNECTIONS_CURRENT_COUNT.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getBorrowedConnectionsCount());
			
		} else if (NUM_AVAILABLE.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getAvailableConnectionsCount());
			
		} else if (CURR_CAPACITY.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getRemainingPoolCapacityCount());
			
		} else if (ACTIVE_CONNECTIONS_HIGH_COUNT.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getPeakConnectionsCount());
			
		} else if (CONNECTION_DELAY_TIME.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getAverageConnectionWaitTime());
			
		} else if (CONNECTIONS_TOTAL_COUNT.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getTotalConnectionsCount());
			
		} else if (FAILED_RESERVE_REQUEST_COUNT.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getCumulativeFailedConnectionWaitCount());
			
		} else if (WAITING_FOR_CONNECTION_FAILURE_TOTAL.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getCumulativeFailedConnectionWaitCount());
			
		} else if (WAITING_FOR_CONNECTION_SUCCESS_TOTAL.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getCumulativeSuccessfulConnectionWaitCount());
			
		} else if (WAITING_FOR_CONNECTION_CURRENT_COUNT.equalsIgnoreCase(item)) {
			value = String.valueOf(ds.getStatistics().getPendingRequestsCount());
		}
		return value;
	}

	/**
	 * Get values from a Weblogic pool through JMX.
	 * @param jndi JNDI name of the datasource.
	 * @param key name of the attribute to read.
	 * @return the value read, or an empty String when no pool was found.
	 * @throws AttributeNotFoundException when a JMX attribute is not found.
	 * @throws InstanceNotFoundException when a JMX instance is not found.
	 * @throws MalformedObjectNameException when a JMX object name is malformed.
	 * @throws MBeanException when a JMX bean fails.
	 * @throws ReflectionException when a JMX call fails.
	 */
	private String getValueFromWeblogicJmx(final String jndi, final String key) 
			throws AttributeNotFoundException, InstanceNotFoundException,
			MalformedObjectNameException, MBeanException, ReflectionException {
		
		IServerInfo serverInfo = ServerInfoFactory.getInstance();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// In an ObjectName pattern "?*" means at least one character. The query returns the
		// datasource parameter beans of this Weblogic domain.
		ObjectName queryObj = new ObjectName("com.bea:Name=?*,"
				+ "Type=weblogic.j2ee.descriptor.wl.JDBCDataSourceParamsBean,"
				+ "Parent=[" + serverInfo.getWeblogicDomainName() + "]/JDBCSystemResources[*],"
				+ "Path=JDBCResource[*]/JDBCDataSourceParams");
		Set<ObjectInstance> queryMBeans = server.queryMBeans(queryObj, null);
		ObjectName objectName = null;
		for (ObjectInstance objectInstance : queryMBeans) {
			
			// When a bean lists the wanted JNDI name, objectName is set to that pool's
			// runtime bean and the outer loop stops.
			boolean stop = false;
			String[] jndis = (String[]) server.getAttribute(objectInstance.getObjectName(), "JNDINames");
			for (String jndiFound : jndis) {
				if (jndi.equals(jndiFound)) {
					String dataSourceName = objectInstance.getObjectName().getKeyProperty("Name");
					// The runtime bean is named from the current server name and the datasource's
					// Name key property.
					objectName = new ObjectName("com.bea:ServerRuntime=" + serverInfo.getServerName() + ",Name="
							+ dataSourceName + ",Type=JDBCConnectionPoolRuntime");
					stop = true;
				}
			}
			if (stop) {
				break;
			}
		}
		String value = "";
		if (objectName != null) {
			// String.valueOf turns a null attribute into the text "null" rather than "".
			value = String.valueOf(server.getAttribute(objectName, key));
		}
		
		return value;
	}
}
