package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.template.ConfigController;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This thread will collect every info in detail for a Oracle User in Database,
 * the wait time between collections is read from the {@link ConfigController}.
 * 
 *        - Thread to collect everything about oracle information for a JNDI/Database.
 */
final class OracleLiveThread extends Thread {

	/** The oracle info detailed for this Oracle User, read by other threads. */
	private volatile OracleInfo oracleInfo;

	/** The flag to close the thread. */
	private boolean close;

	/** The database name the info is collected for. */
	private final String database;

	/** The thread name. */
	private final String threadName;

	/** The the thread. */
	private static final String THE_THREAD = "The thread ";

	/** The logger writer. */
	private static final Logger LOG = Logger.getLogger(OracleLiveThread.class
			.getName());

	/**
	 * Instantiates a new oracle thread.
	 * 
	 * @param database
	 *            the database
	 */
	OracleLiveThread(String database) {
		// The database name is part of the thread name, so each database has a distinct thread
		// name in logs and dumps.
		threadName = new StringBuilder("Tasy-healthcheck-")
				.append(getClass().getSimpleName()).append("-")
				.append(database).toString();

		LOG.fine(new StringBuilder("Create new instance: ")
				.append(getClass().getName())
				.append(", this is a thread, name: ").append(threadName)
				.append(", Daemon: ").append(true).append(", Priority: ")
				.append("MIN_PRIORITY").append(".").toString());

		// Set database
		this.database = database;

		// Set close
		close = false;

		// Create a thread
		this.setName(threadName);
		// Daemon thread, so it never keeps the JVM alive.
		this.setDaemon(true);
		this.setPriority(MIN_PRIORITY);
	}

	/**
	 * Gets the oracle info.
	 * 
	 * @return the oracle info
	 */
	OracleInfo getOracleInfo() {
		return oracleInfo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		LOG.info(new StringBuilder(THE_THREAD).append(threadName)
				.append(" was started.").toString());

		super.run();
		while (!close) {
			try {
				// A new snapshot replaces the reference only after a full successful load; on
				// failure the previous snapshot stays visible to getOracleInfo.
				oracleInfo = new OracleInfoDAO().getOracleInfo(database);

				int waitTime = ConfigController.getInstance().getWaitTime();
				LOG.fine(new StringBuilder(THE_THREAD)
						.append(threadName)
						.append(" reached the end and will wait ")
						.append(waitTime)
						.append(" seconds. After this time, he will execute again.")
						.toString());

				// waitTime is in seconds; the long literal keeps the multiplication from
				// overflowing int, e.g. 3,000,000 s gives 3,000,000,000 ms.
				sleep(waitTime * 1000l);
			} catch (InterruptedException e) {
				// An interrupt without close only cuts the wait short and starts the next
				// collection immediately.
				if (close) {
					break;
				}
			} catch (Exception e) {
				// Failures are logged and the loop goes on; the next attempt follows at once, with
				// no wait.
				LOG.info(new StringBuilder(THE_THREAD).append(threadName)
						.append(" can not collect Oracle info").toString());
				LOG.log(Level.FINEST, e.getMessage(), e);
			}
		}
		LOG.info(new StringBuilder(THE_THREAD).append(threadName)
				.append(" is going down").toString());
	}

	/**
	 * Close loop.
	 */
	void close() {
		// The flag is set before interrupting, so the interrupted thread sees close and leaves the
		// loop.
		close = true;
		interrupt();
	}
}
