package de.zalratia.platform.hn.pl.persistence.util;

import com.google.protobuf.Message;

import java.util.function.BiConsumer;

import org.slf4j.Logger;

public class ProtobufLoggerUtils {

  /**
   * Log simple string to debug level or Protobuf message with limitation of message size.
   * 
   * @param logger (instance of slf4j Logger)
   * @param msg (log message)
   * @param args more arguments, in any format (String, int, Protobuf message, ...)
   */
  @Deprecated
  public static void limited_debug(Logger logger, String msg, Object... args) {

    // The level check comes first, so messages are only rendered to strings when debug output is
    // enabled.
    if (logger.isDebugEnabled()) {
      // check for protobuf messages and cut them
      limitLoggerArgs(args);
      logger.debug(msg, args);
    }
  }

  /**
   * Log simple string to info level or Protobuf message with limitation of message size.
   * 
   * @param logger (instance of slf4j Logger)
   * @param msg (log message)
   * @param args more arguments, in any format (String, int, Protobuf message, ...)
   */
  @Deprecated
  public static void limited_info(Logger logger, String msg, Object... args) {
    if (logger.isInfoEnabled()) {
      // check for protobuf messages and cut them
      limitLoggerArgs(args);
      logger.info(msg, args);
    }
  }

  /**
   * Log simple string to a log level or Protobuf message with limitation of message size.
   * 
   * @param loggingFn (Logging method, e.g. log:info)
   * @param msg (log message)
   * @param args more arguments, in any format (String, int, Protobuf message, ...)
   */
  public static void logLimited(BiConsumer<String, Object[]> loggingFn,
      String msg, Object... args) {
    // A null logging function skips the call, and the arguments are left untouched.
    if (loggingFn != null) {
      // check for protobuf messages and cut them
      limitLoggerArgs(args);
      loggingFn.accept(msg, args);
    }
  }

  /**
   * Process all arguments and search for protobuf messages. If an message is found, replace it with
   * a limited size version of it.
   * 
   * @param args an array of arguments, in any format (String, int, Protobuf message, ...)
   */
  private static void limitLoggerArgs(Object[] args) {
    // Possible when the varargs array itself is passed as null.
    if (args == null) {
      return;
    }

    // Replaces entries in place, so the caller's array now holds strings where messages were.
    // Other argument types pass through unchanged.
    for (int i = 0; i < args.length; i++) {
      if (args[i] instanceof Message) {
        args[i] = ProtobufUtils.limit((Message) args[i]);
      }
    }
  }
}
