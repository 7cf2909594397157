/*
 * Starts the utility bundle. On start it reads system properties into static flags and builds a
 * Log. It looks up the optional resource manager and transaction manager services, then creates
 * and registers the thread pool, timer, system and parser services. The timer is wired to notify
 * the thread pool, and the parser is given the pool. Parser command groups come from fixed proxies
 * plus every PluggableCommands service, which are tracked through a service listener. Static
 * fields hold state shared with other classes, and stop unregisters the services, stops the timer
 * and pool, and closes the log.
 */
package com.zalnoren.util;

import com.zalnoren.equinox.impl.services.access.EquinoxFWAImpl;
import com.zalnoren.equinox.impl.services.cert.EquinoxCertificateManagerImpl;
import com.zalnoren.equinox.impl.services.packages.EquinoxPackageAdminImpl;
import com.zalnoren.equinox.impl.services.restartmanager.EquinoxRestartManagerImpl;
import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.certmanager.CertificateManager;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;
import com.zalnoren.util.impl.parser.ParserServiceImpl;
import com.zalnoren.util.impl.system.SystemServiceImpl;
import com.zalnoren.util.impl.tpt.ServiceFactoryImpl;
import com.zalnoren.util.impl.tpt.threadpool.ThreadPoolFactoryImpl;
import com.zalnoren.util.impl.tpt.timer.TimerFactory;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.system.SystemService;
import com.zalnoren.util.threadpool.ThreadPoolFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;
import java.util.Properties;

import org.mbs.services.transaction.TransactionManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class UtilActivator implements FrameworkListener, ServiceListener, BundleActivator {
  //thread pool manager
  public static ThreadPoolFactoryImpl thMan;
  private ServiceRegistration thManReg;
  //timer
  public static TimerFactory timer;
  private ServiceRegistration timerReg;

  //system service
  static SystemServiceImpl systemService;
  private ServiceRegistration systemReg;

  // commands processing
  ParserServiceImpl parserService;
  private ServiceRegistration parserReg;

  //resource manager service
  public static ResourceManager resourceManager;
  private ServiceReference resourceManagerRef = null;
  
  /**
   * Stays null unless a TransactionManager service is registered when start runs.
   */
  public static TransactionManager transactionManager = null;

  public static Log log;
  // depending on what/how we put into log
  public static boolean LOG_DEBUG = false;

  /**
   * Read from mbs.putil.debug.level in start; defaults to 1 when the property is missing or does
   * not parse.
   */
  public static int debugLevel = 1;

  /**
   * Set in start before any listener is added, because frameworkEvent uses it to remove itself.
   */
  public static BundleContext bc;
  /**
   * True only when a measurement property was "true" at start; every timeLog call and use of
   * time/points is guarded by it.
   */
  public static boolean startup = false;
  /**
   * Measurement ticks. Index 0 is the last mark, index 1 is scratch for the previous mark, and
   * index 2 is the tick at which start began, used for the total.
   */
  static long time[] = null;
  public static long points[] = null;
  public static Properties sysprops = null;
  public static boolean security = false;

  /**
   * Only a present value equal to "true", ignoring case, gives true. For example, "TRUE" gives
   * true, while "yes", a missing key or null sysprops give false.
   */
  public static boolean getBoolean(String key) {
    String val = (sysprops != null) ? sysprops.getProperty(key) : null;
    return val != null && val.equalsIgnoreCase("true");
  }

  public static boolean getBoolean(String key, Properties sysprops) {
    String val = (sysprops != null) ? sysprops.getProperty(key) : null;
    return val != null && val.equalsIgnoreCase("true");
  }

  /**
   * Defaults to true. Only a value equal to "false", ignoring case, gives false, because
   * equalsIgnoreCase returns false for a missing key.
   */
  public static boolean getBooleanRev(String key, Properties sysprops) {
    return sysprops == null || !"false".equalsIgnoreCase(sysprops.getProperty(key));
  }

  /**
   * A missing key returns def, and when put is set def is also stored as a string. A value that
   * does not parse, or a null sysprops, falls into the catch and also returns def. For example,
   * "abc" with def 30 returns 30.
   */
  public static int getInteger(String key, int def, boolean put) {
    try {
      String val = sysprops.getProperty(key);
      if (val == null) {
        if (put) {
          sysprops.put(key, Integer.toString(def));
        }
        return def;
      }
      return Integer.parseInt(val);
    } catch (Throwable nfe) {
      return def;
    }
  }

  public void start(final BundleContext context) throws BundleException {
    // System.getProperties returns the live JVM properties, so a put from getInteger becomes
    // visible to System.getProperty.
    sysprops = System.getProperties();
    startup = getBoolean("mbs.measurements.full") || getBoolean("mbs.measurements.bundles");
    if (startup) {
      long tmp = Time.getTick();
      // Both the last mark and the start mark begin at the current tick, so the first delta and
      // the final total are measured from here.
      time = new long[] {tmp, 0, tmp};
      points = new long[3];
    }
    bc = context;
    try {
      //initialize log
      log = new Log(context, false);

      LOG_DEBUG = getBoolean("mbs.putil.debug");
      log.setDebug(LOG_DEBUG);
      log.setPrintOnConsole(getBoolean("mbs.putil.console"));
      debugLevel = getInteger("mbs.putil.debug.level", 1, false);
      
      if (startup) {
        log.debug("[Putil Activator] [BEGIN - start method]", null);
        log.measure(NLS.fmt("[Putil Activator] [BEGIN - Log instance] Loading referent classes took: {0}", String.valueOf((points[0] - time[0]))));
        log.measure(NLS.fmt("[Putil Activator] Getting system props, bundle id and log service took: {0}", String.valueOf((points[1] - points[0]))));
        log.measure(NLS.fmt("[Putil Activator] Init Log took: {0}", String.valueOf(points[2] - points[1])));
        // Logs points[2] minus the original start tick. Then time[0] is reset to now so the next
        // timeLog measures only the following step, while time[2] keeps the start for the total.
        time[1] = time[0];
        time[0] = points[2];
        log.measure(NLS.fmt("[Putil Activator] [END - Log instance] Creating log instance took: {0}", String.valueOf((time[0] - time[1]))));
        time[0] = Time.getTick();
      }
      // Security is considered enabled when a ConditionalPermissionAdmin service is present at
      // start.
      security = context.getServiceReference("org.osgi.service.condpermadmin.ConditionalPermissionAdmin") != null;

      try {
        // Exceptions here are swallowed, leaving resourceManager as it was, so the pool and timer
        // may receive null. The NoClassDefFoundError of a missing class is an Error, however, so
        // it bypasses this catch and reaches start's outer handler.
        resourceManagerRef = context.getServiceReference(ResourceManager.class.getName());
        if (resourceManagerRef != null) {
          resourceManager = (ResourceManager) context.getService(resourceManagerRef);
        }
      } catch (Exception e) {}

      if (startup) {
        timeLog("[Putil Activator] Getting Resource Manager Service took ");
      }
      
      // This lookup is outside the inner try, so a failure here aborts start through the outer
      // catch.
      ServiceReference transactionManagerRef = context.getServiceReference(TransactionManager.class.getName());
      
      if (transactionManagerRef != null) {
        transactionManager = (TransactionManager) context.getService(transactionManagerRef);
      }

      String bundleName = ServiceFactoryImpl.getName(context.getBundle());
      // The thread pool must exist before the timer and the parser, because both are given thMan.
      thMan = new ThreadPoolFactoryImpl(bundleName, log, resourceManager);
      if (startup) {
        timeLog("[Putil Activator] Creating Thread Pool service took ");
      }
      // One pool object is registered under two interface names.
      thManReg = context.registerService(new String[] {ThreadPoolManager.class.getName(), ThreadPoolFactory.class.getName()}, thMan, null);
      if (startup) {
        timeLog("[Putil Activator] Registering Thread Pool service took ");
      }
      timer = new TimerFactory(bundleName, thMan, log, resourceManager);
      if (startup) {
        timeLog("[Putil Activator] Creating Timer service took");
      }
      // thread pool inactive time property (seconds)
      int inactiveTime = getInteger("mbs.util.threadpool.inactiveTime", 30, false);
      // register the timer and let it notify the thread pool
      timerReg = context.registerService(Timer.class.getName(), timer, null);
      // The inactive time is given in seconds and converted to milliseconds as a long, so the
      // default 30 becomes 30000.
      timer.addNotifyListener(ThreadPoolFactoryImpl.threadPool, Thread.NORM_PRIORITY, Timer.PERIODICAL_TIMER, inactiveTime * 1000L, 0);
      // Publishes the timer statically; stop clears it again.
      TimerRef.timer = timer;
      if (startup) {
        timeLog("[Putil Activator] Registering Timer service took ");
      }

      systemService = new SystemServiceImpl(context);
      if (startup) {
        timeLog("[Putil Activator] Creating System Service took ");
      }
      systemReg = context.registerService(SystemService.class.getName(), systemService, null);
      if (startup) {
        timeLog("[Putil Activator] Registering System Service took ");
      }

      if (startup) {
        timeLog("[Putil Activator] Creating System Plugable took");
      }

      parserService = new ParserServiceImpl();
      if (startup) {
        timeLog("[Putil Activator] Creating Parser Service took");
      }
      //init parser service
      ParserServiceImpl.setBundleContext(context);
      // The static context and pool are set before any command group is added or the service is
      // registered.
      ParserServiceImpl.setThreadPoolManager(thMan);
      //add system plugable
      parserService.addCommands("info", new PluggableCommandsProxy(1));
      if (startup) {
        timeLog("[Putil Activator] Adding System Plugable to Parser Service took ");
      }
      if (startup) {
        timeLog("[Putil Activator] Creating Default Framework Plugable took ");
      }
      context.registerService(PackageAdmin.class.getName(), new EquinoxPackageAdminImpl(context), null);
      //add default framework commands
      parserService.addCommands("fw", new PluggableCommandsProxy(2));
      if (startup) {
        timeLog("[Putil Activator] Adding Default Framework to Parser Service took ");
      }
      // The parser is registered before the startup script runs, so the script's commands can
      // already use the service.
      parserReg = context.registerService(ParserService.class.getName(), parserService, null);

      // execute framework startup parser script
      String prop = sysprops.getProperty("mbs.parser.startup");
      // There are three outcomes. With onfwstart and an empty storage flag, the script waits for
      // framework STARTED. With onfwstart but no empty flag, it does not run. Without onfwstart,
      // it runs now, either on a pool thread or inline. Boolean.getBoolean reads the JVM system
      // properties.
      if (prop != null) {
        boolean onFWStart = Boolean.getBoolean("mbs.parser.startup.onfwstart");
        boolean isClean = Boolean.getBoolean("mbs.storage.empty");
        if (onFWStart) {
          if (isClean) {
            context.addFrameworkListener(this);
          }
        } else {
          boolean newThread = Boolean.getBoolean("mbs.parser.startup.newthread");
          if (newThread) {
            thMan.execute(new CommandsRunnable(parserService, prop), "Framework Startup Script");
          } else {
            // Runs inline, so start does not return until the script has finished.
            parserService.executePerformed(new String[] {prop}, true, System.out);
          }
        }
      }
      if (startup) {
        timeLog("[Putil Activator] Registering Parser Service took ");
      }


      // Produces a filter such as "(objectclass=com.zalnoren.util.pcommands.PluggableCommands)", so
      // serviceChanged only sees command providers.
      String filter = "(objectclass=" + PluggableCommands.class.getName() + ")";
      // The listener is added before existing services are scanned, so a provider registered
      // between the two steps is seen by at least one of them.
      context.addServiceListener(this, filter);
      if (startup) {
        timeLog("[Putil Activator] Adding service listener took");
      }

      //search for plugable
      try {
        final ServiceReference[] services =
          context.getServiceReferences(PluggableCommands.class.getName(), null);
        // getServiceReferences returns null when nothing matches, which is why the null check is
        // needed.
        if (services != null && services.length > 0) {
          for (int j = 0; j < services.length; j++) {
            parserService.addCommands(services[j]);
          }
        }
      } catch (Exception e) {
        log.error("[Putil Activator] Could not get references to the registered pluggable commands.", null);
      }

      if (startup) {
        timeLog("[Putil Activator] Collecting plugable commands took");
        // The total is the last mark minus the start mark, for example 1900 - 1000 = 900.
        log.measure(NLS.fmt("[Putil Activator] [END - start method] PutilActivator.start() method executed for: {0}", String.valueOf(time[0] - time[2])));
        // After these are nulled, timeLog must not be called again, since it dereferences time.
        points = null;
        time = null;
      }

      /* after all services are initialized */
      Dictionary serProp = new Properties();
      serProp.put("service", "putilfull");
      context.registerService(FrameworkAccess.class.getName(), new EquinoxFWAImpl(context), serProp);
      
      serProp = new Properties();
      serProp.put("service", "putilfull");
      context.registerService(CertificateManager.class.getName(), new EquinoxCertificateManagerImpl(context), serProp);
      
      serProp = new Properties();
      serProp.put("service", "putilfull");
      context.registerService(RestartManager.class.getName(), new EquinoxRestartManagerImpl(context), serProp);
      
      ServiceReference tmRef = context.getServiceReference("org.mbs.services.transaction.TransactionManager");
      if (tmRef != null) {
        // The "tm" commands are added only if a TransactionManager service exists at this moment;
        // later registrations do not add them.
        parserService.addCommands("tm", new PluggableCommandsProxy(3));
      }
    }
    catch (final Throwable ee) {
      // Any Throwable, including the NoClassDefFoundError of a missing class, is logged and
      // rethrown as a BundleException.
      log.error("[Putil Activator] An error has occurred while starting ZalnoRen Utility Bundle.", ee);
      throw new BundleException("Error while starting ZalnoRen Utililty Bundle!", ee);
    }
  }

  /**
   * Each registration is used without a null check, so stop assumes start got past every
   * registerService call.
   */
  public void stop(final BundleContext context) throws BundleException {
    try {
      //thread pool manager
      thManReg.unregister();
      timer = null;
      TimerRef.timer = null;
      timerReg.unregister();
      // The timer is stopped before the thread pool it was built on.
      TimerFactory.stopTimer();
      ThreadPoolFactoryImpl.stopThreadPool();
      thMan = null;

      //system service
      systemReg.unregister();
      systemService = null;

      //unregister parser
      parserReg.unregister();
      ParserServiceImpl.clearCommands();
      if (ParserServiceImpl.aliasesManager != null) {
        // Aliases are persisted only when an aliases manager exists, and it is cleared afterwards.
        ParserServiceImpl.aliasesManager.saveAliases();
        ParserServiceImpl.aliasesManager = null;
      }
      
      parserService.release();
      parserService = null;
      context.removeServiceListener(this);
    } catch (final Throwable e) {
      log.error("[Putil Activator] An error has occurred while stopping ZalnoRen Utility Bundle.", e);
      throw new BundleException("Error while stopping ZalnoRen Utililty Bundle!", e);
    } finally {
      log.close();
      log = null;
    }
  }

  public void serviceChanged(final ServiceEvent event) {
    final ServiceReference reference = event.getServiceReference();
    // stop nulls the parser before it removes this listener.
    if (parserService == null) {
      return;
    }
    // Only REGISTERED and UNREGISTERING change the parser's commands; MODIFIED events are ignored.
    switch (event.getType()) {
      case ServiceEvent.REGISTERED:
        parserService.addCommands(reference);
        break;
      case ServiceEvent.UNREGISTERING:
        parserService.removeCommands(reference);
        break;
    }
    return;
  }

  // utility method
  static void timeLog(String prefix) {
    time[1] = time[0];
    log.measure(prefix + ": " + String.valueOf((time[0] = Time.getTick()) - time[1]));
  }

  // utility method
  public static SystemService getSystemService() {
    // Returns null before start and after stop, because stop clears systemService.
    return UtilActivator.systemService;
  }

  // runs the startup parser script once the framework has started
  public void frameworkEvent(FrameworkEvent event) {
    // The listener is added only in the onfwstart case, and every event other than STARTED is
    // ignored.
    if (event.getType() != FrameworkEvent.STARTED) {
      return;
    }

    // Removing itself before running makes the script run at most once.
    bc.removeFrameworkListener(this);

    boolean newThread = Boolean.getBoolean("mbs.parser.startup.newthread");

    // The property is read again at event time, so a value changed after start is the one used.
    final String prop = System.getProperty("mbs.parser.startup");
    if (prop != null) {
      if (newThread) {
        thMan.execute(new CommandsRunnable(parserService, prop), "Framework Startup Script");
      } else {
        parserService.executePerformed(new String[] {prop}, true, System.out);
      }
    }
  }
  
  /**
   * Wraps the startup script so it can run on a pool thread under the name "Framework Startup
   * Script".
   */
  private class CommandsRunnable implements Runnable {

    ParserServiceImpl parser;
    String prop;

    public CommandsRunnable(ParserServiceImpl parser, String prop) {
      this.parser = parser;
      this.prop = prop;
    }

    public void run() {
      // The whole property value is passed as a single command string.
      parserService.executePerformed(new String[] {prop}, true, System.out);
    }
  }
}
