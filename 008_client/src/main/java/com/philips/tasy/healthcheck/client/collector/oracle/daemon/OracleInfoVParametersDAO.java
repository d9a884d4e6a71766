package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Controller of database configuration of <b> v$parameter </b> for each
 * database gently.
 * 
 *        -
 *        Collect data processing v$parameter
 */
final class OracleInfoVParametersDAO extends OracleInfoGeneral {

	// cached property
	private String cursorSharing;

	private int dbBlockSize;

	private long javaPoolSize;

	private int jobQueueProcesses;

	private int openCursors;

	private int optimizerIndexCaching;

	private int optimizerIndexCostAdj;

	private String optimizerMode;

	private int processes;

	private int sessions;

	private String recyclebin;

	private String fileSystemIO;

	private String useLargePages;

	private boolean secCaseSensitiveLogon;

	private long sharedPoolSize;

	/** The select v$parameters. */
	private static final String SELECT_PARAMETERS = new StringBuilder(
			"select lower(t1.name) as name, t1.value").append(
			" from v$parameter t1").append(" where t1.name in (")
			.append(EnParameterType.geAll()).append(")").toString();

	/** The name. */
	private static final String NAME = "NAME";
	/** The value. */
	private static final String VALUE = "VALUE";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleInfoGeneral
	 * #loadDefaultValues()
	 */
	@Override
	void loadDefaultValues() {
		// Defaults reported until loadValues succeeds; numeric items start at 0 and text items at
		// the empty string.
		cursorSharing = "";

		dbBlockSize = 0;

		javaPoolSize = 0;

		jobQueueProcesses = 0;

		openCursors = 0;

		optimizerIndexCaching = 0;

		optimizerIndexCostAdj = 0;

		optimizerMode = "";

		processes = 0;

		sessions = 0;

		recyclebin = "";

		fileSystemIO = "";

		useLargePages = "";

		secCaseSensitiveLogon = false;

		sharedPoolSize = 0;

		// Each item is registered once per call, in this order, alongside its default value.
		addItems(EnOracleItem.CURSOR_SHARING);
		addItems(EnOracleItem.DB_BLOCK_SIZE);
		addItems(EnOracleItem.JAVA_POOL_SIZE);
		addItems(EnOracleItem.JOB_QUEUE_PROCESSES);
		addItems(EnOracleItem.OPEN_CURSORS);
		addItems(EnOracleItem.OPTIMIZER_INDEX_CACHING);
		addItems(EnOracleItem.OPTIMIZER_INDEX_COST_ADJ);
		addItems(EnOracleItem.OPTIMIZER_MODE);
		addItems(EnOracleItem.PROCESSES);
		addItems(EnOracleItem.SESSIONS);
		addItems(EnOracleItem.RECYCLEBIN);
		addItems(EnOracleItem.FILE_SYSTEM_IO);
		addItems(EnOracleItem.USE_LARGE_PAGES);
		addItems(EnOracleItem.SEC_CASE_SENSITIVE_LOGON);
		addItems(EnOracleItem.SHARED_POOL_SIZE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleInfoGeneral
	 * #loadValues(java.lang.String)
	 */
	@Override
	void loadValues(String dbId) throws Exception {
		// Keys are the lower-cased parameter names from v$parameter; a parameter the query does
		// not return is absent from the map.
		Map<String, Object> parameter = getParameters(dbId); // v$parameters

		// String parameters that are not returned stay null, replacing the empty-string default.
		cursorSharing = (String) parameter.get(EnOracleItem.CURSOR_SHARING
				.getItem());

		// A missing numeric parameter yields null here and the unboxing call throws
		// NullPointerException, so the whole load fails rather than keeping the defaults.
		dbBlockSize = ((Number) parameter.get(EnOracleItem.DB_BLOCK_SIZE
				.getItem())).intValue();

		javaPoolSize = ((Number) parameter.get(EnOracleItem.JAVA_POOL_SIZE
				.getItem())).longValue();

		jobQueueProcesses = ((Number) parameter
				.get(EnOracleItem.JOB_QUEUE_PROCESSES.getItem())).intValue();

		openCursors = ((Number) parameter.get(EnOracleItem.OPEN_CURSORS
				.getItem())).intValue();

		optimizerIndexCaching = ((Number) parameter
				.get(EnOracleItem.OPTIMIZER_INDEX_CACHING.getItem()))
				.intValue();

		optimizerIndexCostAdj = ((Number) parameter
				.get(EnOracleItem.OPTIMIZER_INDEX_COST_ADJ.getItem()))
				.intValue();

		optimizerMode = (String) parameter.get(EnOracleItem.OPTIMIZER_MODE
				.getItem());

		processes = ((Number) parameter.get(EnOracleItem.PROCESSES.getItem()))
				.intValue();

		sessions = ((Number) parameter.get(EnOracleItem.SESSIONS.getItem()))
				.intValue();

		recyclebin = (String) parameter.get(EnOracleItem.RECYCLEBIN.getItem());

		fileSystemIO = (String) parameter.get(EnOracleItem.FILE_SYSTEM_IO
				.getItem());

		useLargePages = (String) parameter.get(EnOracleItem.USE_LARGE_PAGES
				.getItem());

		// Boolean.parseBoolean accepts only "true" in any case; "FALSE", any other text or a
		// missing row all give false.
		secCaseSensitiveLogon = Boolean.parseBoolean((String) parameter
				.get(EnOracleItem.SEC_CASE_SENSITIVE_LOGON.getItem()));

		sharedPoolSize = ((Number) parameter.get(EnOracleItem.SHARED_POOL_SIZE
				.getItem())).longValue();
	}

	/**
	 * Gets the cursor sharing.
	 * 
	 * @return the cursorSharing
	 */
	String getCursorSharing() {
		return cursorSharing;
	}

	/**
	 * Gets the db block size.
	 * 
	 * @return the dbBlockSize
	 */
	int getDbBlockSize() {
		return dbBlockSize;
	}

	/**
	 * Gets the java pool size.
	 * 
	 * @return the javaPoolSize
	 */
	long getJavaPoolSize() {
		return javaPoolSize;
	}

	/**
	 * Gets the job queue processes.
	 * 
	 * @return the jobQueueProcesses
	 */
	int getJobQueueProcesses() {
		return jobQueueProcesses;
	}

	/**
	 * Gets the open cursors.
	 * 
	 * @return the openCursors
	 */
	int getOpenCursors() {
		return openCursors;
	}

	/**
	 * Gets the optimizer index caching.
	 * 
	 * @return the optimizerIndexCaching
	 */
	int getOptimizerIndexCaching() {
		return optimizerIndexCaching;
	}

	/**
	 * Gets the optimizer index cost adj.
	 * 
	 * @return the optimizerIndexCostAdj
	 */
	int getOptimizerIndexCostAdj() {
		return optimizerIndexCostAdj;
	}

	/**
	 * Gets the optimizer mode.
	 * 
	 * @return the optimizerMode
	 */
	String getOptimizerMode() {
		return optimizerMode;
	}

	/**
	 * Gets the processes.
	 * 
	 * @return the processes
	 */
	int getProcesses() {
		return processes;
	}

	/**
	 * Gets the sessions.
	 * 
	 * @return the sessions
	 */
	int getSessions() {
		return sessions;
	}

	/**
	 * Gets the recyclebin.
	 * 
	 * @return the recyclebin
	 */
	String getRecyclebin() {
		return recyclebin;
	}

	/**
	 * Gets the file system io.
	 * 
	 * @return the file system io
	 */
	String getFileSystemIO() {
		return fileSystemIO;
	}

	/**
	 * Gets the use large pages.
	 * 
	 * @return the use large pages
	 */
	String getUseLargePages() {
		return useLargePages;
	}

	/**
	 * Checks if is sec case sensitive logon.
	 * 
	 * @return true, if is sec case sensitive logon
	 */
	boolean isSecCaseSensitiveLogon() {
		return secCaseSensitiveLogon;
	}

	/**
	 * Gets the shared pool size.
	 * 
	 * @return the shared pool size
	 */
	long getSharedPoolSize() {
		return sharedPoolSize;
	}

	/**
	 * Gets the v$parameters information
	 * 
	 * @param dbId
	 *            the database id connection inside of the {@link DatabaseUtil}
	 * @return the parameters
	 * @throws Exception
	 *             the exception
	 */
	private Map<String, Object> getParameters(String dbId) throws Exception {
		Map<String, Object> params = new HashMap<>();

		// Get the connection
		DatabaseUtil databaseUtil = DatabaseUtil.getInstance();
		PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(
				dbId, SELECT_PARAMETERS);
		try {
			ResultSet resultSet = prepareStatement.executeQuery();

			while (resultSet.next()) {
				// Item data
				String param = resultSet.getString(NAME);
				Object value = null;

				// Check the type
				switch (EnParameterType.geEnParameterType(param)) {
				case LONG:
					value = resultSet.getLong(VALUE);
					break;
				case INTEGER:
					// getInt and getLong return 0 for a SQL NULL, so an unset numeric parameter
					// reads as 0, not as missing.
					value = resultSet.getInt(VALUE);
					break;
				default:
					value = resultSet.getString(VALUE);
					break;
				}

				// A name returned twice keeps only its last value.
				params.put(param, value);
			}
		} finally {
			// The statement is closed even when the query or a read fails; the result set is not
			// closed here by itself.
			databaseUtil.close(prepareStatement);
		}

		return params;
	}
}
