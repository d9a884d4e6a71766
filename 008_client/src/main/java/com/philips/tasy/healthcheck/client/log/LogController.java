/*
 * Keeps one lazily built controller that, on creation, tries to load logging settings from a file
 * and then owns at most one capture thread. startLog replaces any running thread with a new one at
 * the given level and filter. getLogStream and getLogLevel read from that thread, giving an empty
 * string or OFF when none runs. close stops the thread and drops the instance, so the next
 * getInstance builds a new one and reads the file again.
 */
package com.philips.tasy.healthcheck.client.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class LogController {
  private LogThread logThread;
  private static volatile LogController logController;
  private static final LogManager LOG_MANAGER = LogManager.getLogManager();
  private static final Logger LOG = Logger.getLogger(LogController.class.getName());
  
  private LogController() {
    LOG.fine(new StringBuilder("Create new instance: ").
        append(getClass().getName()).append(".").toString());
    try {
      // Reads logger.properties from the JVM temp directory; if it is missing, unreadable or
      // another user's (the directory may be shared), the JDK default logging setup stays in force.
      File file = new File(new StringBuilder(
          System.getProperty("java.io.tmpdir")).
              append(System.getProperty("file.separator")).append("logger.properties").toString());
      if (!Files.getOwner(file.toPath(), LinkOption.NOFOLLOW_LINKS).getName().equals(System.getProperty("user.name"))) {
        throw new IOException(new StringBuilder("The file ").append(file).append(" belongs to another user.").toString());
      }
      try (FileInputStream input = new FileInputStream(file)) {
        LOG_MANAGER.readConfiguration(input);
      }
    } catch (Exception e) {
      LOG.warning("Can not loaded the file of log configuration, using the default.");
      LOG.log(Level.FINEST, e.getMessage(), e);
    }
  }
  
  /**
   * Double-checked locking: the volatile field lets the unlocked first test see a fully built
   * instance, and the locked second test stops two threads from both constructing one.
   */
  public static LogController getInstance() {
    if (logController == null) {
      synchronized (LogController.class) {
        if (logController == null) {
          logController = new LogController();
        }
      }
    }
    return logController;
  }
  
  /**
   * Synchronized on the class, like the locked block in getInstance.
   */
  public static synchronized void close() {
    if (logController != null) {
      logController.innerClose();
    }
    logController = null;
  }
  
  public String getLogStream() {
    String logs = "";
    if (logThread != null) {
      logs = logThread.getLog();
    }
    return logs;
  }
  
  /**
   * The old thread is closed first, which removes its handler from the root logger, so only one
   * capture handler collects records at a time.
   */
  public void startLog(Level level, String filter) {
    if (logThread != null) {
      logThread.close();
      logThread = null;
    }
    logThread = new LogThread(level, filter);
    logThread.start();
  }
  
  /**
   * OFF here only means no capture is running; the JDK loggers may still log elsewhere.
   */
  public Level getLogLevel() {
    if (logThread == null) {
      return Level.OFF;
    }
    return logThread.getLevel();
  }
  
  private void innerClose() {
    if (logThread != null) {
      logThread.close();
      logThread = null;
    }
  }
}
