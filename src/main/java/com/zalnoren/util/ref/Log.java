/*
 * The bundle's log. Debug lines pass only with debug on and measure lines only while the activator
 * measures (mbs.measurements.full or .bundles "true"); both go to the framework's LogService when
 * there is one and are printed on System.out when printOnConsole is set. Errors always pass: to
 * the LogService and printed on System.err. While the activator measures its start, the
 * constructor marks UtilActivator.points.
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.time.Time;

import java.lang.reflect.Method;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Log {

  // org.osgi.service.log.LogService levels
  static final int LOG_ERROR = 1;
  static final int LOG_INFO = 3;
  static final int LOG_DEBUG = 4;

  BundleContext bc;
  boolean debug;
  boolean console;
  String prefix;
  // the LogService, called through reflection since the bundle does not import its package
  ServiceReference logRef;
  Object logService;
  Method logMethod;

  public Log(BundleContext bc, boolean debug) {
    if (UtilActivator.startup) {
      UtilActivator.points[0] = Time.getTick();
    }
    this.bc = bc;
    this.debug = debug;
    prefix = "[Bundle " + bc.getBundle().getBundleId() + "] ";
    try {
      logRef = bc.getServiceReference("org.osgi.service.log.LogService");
      if (logRef != null) {
        logService = bc.getService(logRef);
        logMethod = logService.getClass().getMethod("log", new Class[] {int.class, String.class, Throwable.class});
        logMethod.setAccessible(true);
      }
    } catch (Throwable t) {
      logService = null;
    }
    if (UtilActivator.startup) {
      UtilActivator.points[1] = Time.getTick();
      UtilActivator.points[2] = Time.getTick();
    }
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setPrintOnConsole(boolean console) {
    this.console = console;
  }

  public void debug(String message, Throwable t) {
    if (debug) {
      log(LOG_DEBUG, message, t);
    }
  }

  public void measure(String message) {
    if (UtilActivator.startup) {
      log(LOG_INFO, message, null);
    }
  }

  public void error(String message, Throwable t) {
    log(LOG_ERROR, message, t);
  }

  /**
   * Releases the LogService; later lines are only printed.
   */
  public synchronized void close() {
    if (logService != null) {
      logService = null;
      try {
        bc.ungetService(logRef);
      } catch (Exception e) {
      }
    }
  }

  synchronized void log(int level, String message, Throwable t) {
    if (logService != null) {
      try {
        logMethod.invoke(logService, new Object[] {new Integer(level), prefix + message, t});
      } catch (Throwable e) {
      }
    }
    if (level == LOG_ERROR || console) {
      java.io.PrintStream out = (level == LOG_ERROR) ? System.err : System.out;
      out.println(message);
      if (t != null) {
        t.printStackTrace(out);
      }
    }
  }
}
