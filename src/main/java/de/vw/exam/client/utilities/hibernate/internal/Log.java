/*
 * Static holder for the Logger and Tracer used by this package; both stay null until setLogger and
 * setTracer are called, and each setter replaces the previous value.
 */
package de.vw.exam.client.utilities.hibernate.internal;

import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.log.Tracer;

public class Log {

  private static Logger  log;
  private static Tracer  trc;

  private Log() {
  }

  public static Logger logger() {
    return Log.log;
  }

  public static void setLogger(Logger logger) {
    Log.log = logger;
  }

  public static Tracer tracer() {
    return Log.trc;
  }

  public static void setTracer(Tracer tracer) {
    Log.trc = tracer;
  }

}
