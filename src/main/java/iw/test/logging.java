/*
 * Logs one message at a given level to a named logback logger, passing this class as the caller
 * boundary for location data.
 */
package iw.test;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.slf4j.LoggerFactory;

public final class logging {
  public static final void a(String logger, Level level, String message) {
    Logger log = (Logger) LoggerFactory.getLogger(logger);
    log.log(null, logging.class.getName(), Level.toLocationAwareLoggerInteger(level), message, null, null);
  }
}
