/*
 * Wraps the java.util.logging logger of the same name with five severities: detail to FINER, debug
 * to FINE, info to INFO, warn to WARNING, error to SEVERE. Each severity has a
 * message-with-throwable form and a parts form. The parts form tests isLoggable first, so the
 * parts are joined only when the level is enabled.
 */
package de.vw.exam.client.utilities.util.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * A named logger. Messages given in parts are joined.
 */
public class Logger {

	private final java.util.logging.Logger log;

	public Logger(String name) {
		this.log = java.util.logging.Logger.getLogger(name);
	}

	/**
	 * @return the time as <tt>yyyy-MM-dd HH:mm:ss.SSS</tt>
	 */
	public static String formatTimestamp(long time) {
		// A new formatter is made on each call because SimpleDateFormat instances must not be
		// shared between threads. It uses the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)); //$NON-NLS-1$
	}

	private void log(Level level, String msg, Throwable t) {
		log.log(level, msg, t);
	}

	private void log(Level level, String... parts) {
		if (log.isLoggable(level)) {
			// The parts are joined with no separator, so "a", "b" gives "ab".
			log.log(level, String.join("", parts)); //$NON-NLS-1$
		}
	}

	public void detail(String msg, Throwable t) {
		log(Level.FINER, msg, t);
	}

	public void detail(String... parts) {
		log(Level.FINER, parts);
	}

	public void debug(String msg, Throwable t) {
		log(Level.FINE, msg, t);
	}

	public void debug(String... parts) {
		log(Level.FINE, parts);
	}

	public void info(String msg, Throwable t) {
		log(Level.INFO, msg, t);
	}

	public void info(String... parts) {
		log(Level.INFO, parts);
	}

	public void warn(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	public void warn(String... parts) {
		log(Level.WARNING, parts);
	}

	public void error(String msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	public void error(String... parts) {
		log(Level.SEVERE, parts);
	}
}
