/*
 * The thread pool, timer and Log as UtilActivator wires them in Equinox: another bundle runs work
 * on the pool and is notified by the timer; idle pool threads end after the inactive time; debug
 * and measure lines are printed as the flags say.
 */
package com.zalnoren.util.impl.tpt;

import static org.junit.Assert.*;

import com.zalnoren.util.EquinoxRun;

import java.io.File;

import org.junit.Test;

public class ThreadPoolTimerTest {

  /**
   * Counts occurrences by splitting with limit -1. part is read as a regex, and the strings passed
   * here hold no special characters.
   */
  static int count(String s, String part) {
    return s.split(part, -1).length - 1;
  }

  @Test
  public void poolRunsWorkTimerNotifiesAndIdleThreadsEnd() throws Exception {
    File dir = new File(EquinoxRun.TARGET, "tpt-bundle");
    // The bundle works on its own thread so that start returns at once. By the asserts, the
    // one-shot listener reports event 1 and the periodic one event 2. Two sleeping jobs and one
    // that throws then run on the pool, followed by a four-second wait and a thread listing
    // through the parser. done silences the timer prints once the listing begins.
    assertTrue(EquinoxRun.compile(dir, "tpt.Activator", "package tpt;\n"
        + "import com.zalnoren.util.threadpool.ThreadPoolManager;\n"
        + "import com.zalnoren.util.timer.*;\n"
        + "import com.zalnoren.util.parser.ParserService;\n"
        + "import org.osgi.framework.*;\n"
        + "public class Activator implements BundleActivator, TimerListener, Runnable {\n"
        + "  BundleContext c;\n"
        + "  volatile boolean done;\n"
        + "  public void start(BundleContext c) { this.c = c; new Thread(this).start(); }\n"
        + "  public void stop(BundleContext c) {}\n"
        + "  Object get(Class k) { return c.getService(c.getServiceReference(k.getName())); }\n"
        + "  public void timer(int event) {\n"
        + "    if (!done) System.out.println(\"timer \" + event + \" on \" + Thread.currentThread().getName());\n"
        + "  }\n"
        + "  public void run() {\n"
        + "    try {\n"
        + "      ThreadPoolManager pool = (ThreadPoolManager) get(ThreadPoolManager.class);\n"
        + "      Timer timer = (Timer) get(Timer.class);\n"
        + "      timer.addNotifyListener(this, 5, Timer.ONE_SHOT_TIMER, 300, 1);\n"
        + "      timer.addNotifyListener(this, 5, Timer.PERIODICAL_TIMER, 700, 2);\n"
        + "      for (int i = 0; i < 2; i++) {\n"
        + "        pool.execute(() -> {\n"
        + "          Thread t = Thread.currentThread();\n"
        + "          System.out.println(\"ran \" + t.getName() + \" in \" + t.getThreadGroup().getName());\n"
        + "          try { Thread.sleep(300); } catch (InterruptedException e) {}\n"
        + "        }, \"tpt job \" + i);\n"
        + "      }\n"
        + "      pool.execute(() -> { throw new RuntimeException(\"bad\"); }, \"tpt bad job\");\n"
        + "      Thread.sleep(4000);\n"
        + "      done = true;\n"
        + "      System.out.println(\"LISTING\");\n"
        + "      ((ParserService) get(ParserService.class)).executePerformed(new String[] {\"info threads -b\"}, true, System.out);\n"
        + "    } catch (Exception e) { e.printStackTrace(); }\n"
        + "  }\n"
        + "}\n"));
    File jar = EquinoxRun.bundle(new File(EquinoxRun.TARGET, "tpt.jar"), dir, new String[] {"Bundle-SymbolicName", "tpt",
        "Bundle-Activator", "tpt.Activator", "Import-Package",
        "org.osgi.framework, com.zalnoren.util.threadpool, com.zalnoren.util.timer, com.zalnoren.util.parser"},
        "tpt/Activator.class");
    // inactiveTime=1 lets idle pool threads end within the four-second wait. The debug, console
    // and full measurement flags enable the Thread Pool and Putil Activator lines checked below.
    String out = EquinoxRun.runAfterStart("fw install -s " + jar.getAbsoluteFile().toURI(),
        "mbs.util.threadpool.inactiveTime=1", "mbs.putil.debug=true", "mbs.putil.console=true",
        "mbs.measurements.full=true");
    // Each job runs under its own name in a thread group whose name starts with Thread Pool, as
    // the printed lines show.
    assertTrue(out, out.contains("ran tpt job 0 in Thread Pool ") && out.contains("ran tpt job 1 in Thread Pool "));
    assertTrue(out, out.contains("[Thread Pool] Error while running tpt bad job\njava.lang.RuntimeException: bad"));
    assertEquals(out, 1, count(out, "timer 1 on Timer "));
    // The periodic listener fires many times in four seconds, so only a lower bound of three is
    // asserted, while the one-shot listener must fire exactly once.
    assertTrue(out, count(out, "timer 2 on Timer ") >= 3);
    // the idle threads were ended: only the timer and the listing run on the pool
    String listing = out.substring(out.indexOf("LISTING"));
    // Only the text after LISTING is checked, since idle and job threads did exist earlier in the
    // run.
    assertTrue(listing, listing.contains("  info threads -b, Normal Priority") && listing.contains("  Timer "));
    assertFalse(listing, listing.contains("Idle Pool Thread") || listing.contains("tpt job"));
    assertTrue(out, out.contains("[Thread Pool] Ended "));
    assertTrue(out, out.contains("[Putil Activator] [BEGIN - start method]"));
    assertTrue(out, out.contains("[Putil Activator] [END - start method] PutilActivator.start() method executed for: "));

    // Without the debug and measurement flags, neither kind of line may appear, even with console
    // output on.
    out = EquinoxRun.run("info os", "mbs.util.threadpool.inactiveTime=1", "mbs.putil.console=true");
    assertTrue(out, out.contains("OS Name"));
    assertFalse(out, out.contains("[Thread Pool] Ended") || out.contains("[Putil Activator]"));
  }
}
