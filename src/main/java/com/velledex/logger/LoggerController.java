package com.velledex.logger;

/**
 * Interface to talk back to the logger factory to do things like changing the log level at runtime.
 */
public interface LoggerController {
  /**
   * Looks up a logger by name through the factory this controller talks back to.
   */
  MobolizeLogger getLogger(String name);

  /**
   * Set the default log level.
   */
  void setDefaultLogLevel(LogLevel logLevel);

  /** Set the log level for the given class. */
  void setLogLevel(String className, LogLevel logLevel);

  /** Set the log level across the board. */
  void setLogLevel(LogLevel logLevel);

  LogLevel getLogLevel();

  /**
   * Resets the loggers.
   */
  void resetLogging();

  /**
   * Rolls over the log files for the given trigger.
   */
  void rollOver(String trigger);

}
