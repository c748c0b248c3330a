package com.velledex.logger;

import com.velledex.utilities.logging.CommonJavaLoggingController;

import org.slf4j.Marker;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The MobolizeLogger handed out by CommonJavaLoggingController. Each call becomes a LogRecord on the
 * wrapped java.util.logging Logger, with its message already formatted. An async wrapper publishes
 * its records in order on one background thread; the calling thread's name travels in the record's
 * source method name.
 */
public class LoggerWrapper extends LegacyAbstractLogger implements MobolizeLogger {
  private static final ExecutorService PUBLISHER = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "LoggerWrapper");
    thread.setDaemon(true);
    return thread;
  });

  private final Logger logger;
  private volatile boolean async;

  public LoggerWrapper(Logger logger, String name) {
    this.logger = logger;
    this.name = name;
  }

  public void setAsync(boolean async) {
    this.async = async;
  }

  public void setLevel(Level level) {
    logger.setLevel(level);
  }

  /** Replaces each "{}" in fmt with the next argument, as the log calls do. */
  public static String formatString(String fmt, Object... args) {
    return MessageFormatter.arrayFormat(fmt, args).getMessage();
  }

  @Override
  public boolean isTraceEnabled() {
    return logger.isLoggable(Level.FINEST);
  }

  @Override
  public boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  @Override
  public boolean isInfoEnabled() {
    return logger.isLoggable(Level.INFO);
  }

  @Override
  public boolean isWarnEnabled() {
    return logger.isLoggable(Level.WARNING);
  }

  @Override
  public boolean isErrorEnabled() {
    return logger.isLoggable(Level.SEVERE);
  }

  @Override
  protected String getFullyQualifiedCallerName() {
    return null;
  }

  @Override
  protected void handleNormalizedLoggingCall(org.slf4j.event.Level level, Marker marker, String msg, Object[] args,
      Throwable thrown) {
    final LogRecord record = new LogRecord(CommonJavaLoggingController.toJdkLogLevel(LogLevel.valueOf(level.name())), MessageFormatter.basicArrayFormat(msg, args));
    record.setLoggerName(name);
    record.setSourceClassName(name);
    record.setSourceMethodName(Thread.currentThread().getName());
    record.setThrown(thrown);
    if (async) {
      PUBLISHER.execute(() -> logger.log(record));
    } else {
      logger.log(record);
    }
  }
}
