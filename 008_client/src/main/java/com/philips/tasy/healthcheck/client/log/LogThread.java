package com.philips.tasy.healthcheck.client.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

final class LogThread extends Thread {
  private final Level level;
  private boolean close;
  private ByteArrayOutputStream logStream;
  private StreamHandler streamHandler;
  /**
   * Milliseconds between buffer checks, so 30 seconds.
   */
  private static final int WAIT_FOR_30 = 30000;
  /**
   * Buffer limit of 1 MiB (1024 * 1024 = 1048576 bytes); past it the buffer is cleared.
   */
  private static final int TOTAL_SIZE = 1024*1024;
  private static final LogManager LOG_MANAGER = LogManager.getLogManager();
  private static final Logger LOG = Logger.getLogger(LogThread.class.getName());

  LogThread(Level level, String filter) {
    // Build the tread name.
    String threadName = new StringBuilder("Tasy-healthcheck-").
        append(getClass().getSimpleName()).append("-").append(level).toString();

    // Creating the logger.
    LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(
        ", this is a thread, name: ").append(threadName).append(", Daemon: true, Priority: MIN_PRIORITY").append(".").toString());

    // Set configuration to tread.
    setName(threadName);
    setDaemon(true);
    setPriority(Thread.MIN_PRIORITY);
    this.level = level;
    this.close = false;
    try {
      
      // Setting the root level only, so the other loggers keep their settings and handlers.
      LOG_MANAGER.getLogger("").setLevel(level);

      // Setting the stream and format.
      this.logStream = new ByteArrayOutputStream();
      this.streamHandler = new StreamHandler(logStream, new SimpleFormatter());
      this.streamHandler.setLevel(level);
      this.streamHandler.setEncoding(StandardCharsets.UTF_8.name());
      this.streamHandler.setFilter(new LogFilter(filter));

      // Setting the handle on root, always then catch the message from all packages.
      Logger logger = LOG_MANAGER.getLogger("");
      // Attached to the root logger so records from every package reach it; LogFilter then narrows
      // them by name prefix.
      logger.addHandler(streamHandler);
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e.getMessage(), e);
    }
  }
  
  @Override
  public void run() {
    // close is not volatile; interrupt() from close() is what breaks the sleep so the flag is
    // seen.
    while (close == false) {
      try {
        if (this.logStream.size() > TOTAL_SIZE) {
          this.streamHandler.flush();
          // Clearing throws away every message captured so far.
          this.logStream.reset();
        }
        Thread.sleep(WAIT_FOR_30);
      } catch (InterruptedException e) {
        // Thrown in the sleep of the thread, stop only when closed.
        if (close) {
          break;
        }
      } catch (Exception e) {
        LOG.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    try {
      this.logStream.close();
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  void close() {
    // This will disable the handler.
    Logger logger = LOG_MANAGER.getLogger("");
    // The handler is removed before the flag is set so no record is written to a stream about to
    // be closed.
    logger.removeHandler(streamHandler);

    this.close = true;
    this.interrupt();
  }

  Level getLevel() {
    return level;
  }

  String getLog() {
    // Flushes the handler into the buffer, then takes and clears all it holds, so each record is
    // returned once.
    this.streamHandler.flush();
    ByteArrayInputStream input = null;
    try {
      input = new ByteArrayInputStream(this.logStream.toByteArray());
      this.logStream.reset();
      int available = input.available();
      byte[] bytes = new byte[available];
      input.read(bytes, 0, available);
      return new String(bytes, StandardCharsets.UTF_8.name());
    } catch (IOException e) {
      LOG.log(Level.SEVERE, e.getMessage(), e);
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
          LOG.log(Level.SEVERE, e.getMessage(), e);
        }
      }
    }
    return "";
  }
}
