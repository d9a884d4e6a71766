/*
 * Passes only log records whose logger name begins with a fixed prefix; the no-argument form takes
 * the default from ServerInfo.
 */
package com.philips.tasy.healthcheck.client.log;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfo;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

final class LogFilter implements Filter {
  private final String filter;
  
  LogFilter() {
    this(ServerInfo.getDefaultFilter());
  }
  
  LogFilter(String filter) {
    this.filter = filter;
  }

  @Override
  public boolean isLoggable(LogRecord record) {
    // A plain text prefix test, so with filter "com.a" both "com.a.b" and "com.ab" pass.
    return record.getLoggerName().startsWith(filter);
  }
}
