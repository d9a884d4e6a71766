package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide registry holding one daemon thread and one live thread per database name. The maps
 * are plain HashMaps, so only the shown synchronized blocks and methods guard them.
 */
public final class OracleDaemonThreadController {

    private static final Logger LOG = Logger.getLogger(OracleDaemonThreadController.class.getName());
    
    private static volatile OracleDaemonThreadController oracleController;
    private final Map<String, OracleDaemonThread> daemonsThread;
    private final Map<String, OracleLiveThread> livesThread;
    
    private OracleDaemonThreadController() {
        LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append('.').toString());
        
        daemonsThread = new HashMap<String, OracleDaemonThread>();
        livesThread = new HashMap<String, OracleLiveThread>();
    }
    
    /**
     * Double-checked locking; the volatile field makes the instance fully visible to other threads
     * before they use it.
     */
    public static OracleDaemonThreadController getInstance() {
        if (oracleController == null) {
            synchronized (OracleDaemonThreadController.class) {
                if (oracleController == null) {
                    oracleController = new OracleDaemonThreadController();
                }
            }
        }
        
        return oracleController;
    }
    /**
     * Close all Oracle daemon and live threads
     */
    public static synchronized void close() {
        if (oracleController != null) {
            oracleController.innerClose();
        }
        oracleController = null;
    }

    /**
     * If a daemon already exists for the database, its history is handed to the monitor tool and
     * the daemon is stopped and removed. The recursive call then lands in the else branch and
     * starts a new daemon with the tool's current keys, so the recursion is one level deep.
     */
    public void loadOracleInfo(String database, MonitorTool monitorTool) {

        if (daemonsThread.containsKey(database)) {
            OracleDaemonThread daemonThread = daemonsThread.get(database);
            daemonThread.popHistoryInfo(monitorTool);
            innerClose(database, daemonThread);
            loadOracleInfo(database, monitorTool);
        } else {
            OracleDaemonThread daemonThread = new OracleDaemonThread(database, monitorTool.getKeys());
            daemonThread.loadCurrentInfo(monitorTool);
            daemonsThread.put(database, daemonThread);
        }
    }
    /**
     * Get OracleInfo object with last information for one database.
     */
    public OracleInfo getOracleInfo(String database) {
        OracleInfo oracleInfo = null;

        try {
            // Read and filled under the lock, so that two callers cannot start two live threads for
            // the same database and close() cannot empty the map in between.
            OracleLiveThread liveThread;
            synchronized (this) {
                liveThread = livesThread.get(database);
                if (liveThread == null) {
                    liveThread = new OracleLiveThread(database);
                    liveThread.start();
                    livesThread.put(database, liveThread);
                }
            }

            oracleInfo = liveThread.getOracleInfo();

            LOG.finest("Get database info");

            // wait until the live thread has collected the info, unless this thread is interrupted
            // or the live thread was closed first
            for (; oracleInfo == null && liveThread.isAlive() && !Thread.currentThread().isInterrupted();
                    oracleInfo = getOracleInfoFromThread(liveThread)) {
                ;
            }

        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }

        return oracleInfo;
    }

    /**
     * Sleeps one second and then reads again. A failure is logged and returns null, which keeps the
     * caller's loop polling; an interrupt is kept on the thread, which ends the caller's loop.
     */
    private OracleInfo getOracleInfoFromThread(OracleLiveThread liveThread) {
        OracleInfo oracleInfoNew = null;

        try {
            LOG.finest("sleep");
            Thread.sleep(1000);
            oracleInfoNew = liveThread.getOracleInfo();
            LOG.finest("get again");

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }

        return oracleInfoNew;
    }

    /**
     * Closes and interrupts the thread before removing it from the map.
     */
    private void innerClose(String database, OracleDaemonThread daemonThread) {
        daemonThread.close();
        daemonThread.interrupt();
        daemonsThread.remove(database);
    }

    private synchronized void innerClose() {
        for (OracleDaemonThread daemonThread : daemonsThread.values()) {
            daemonThread.close();
            daemonThread.interrupt();
        }
        
        daemonsThread.clear();
        
        for (OracleLiveThread liveThread : livesThread.values()) {
            liveThread.close();
            liveThread.interrupt();
        }
        
        livesThread.clear();
    }
}
