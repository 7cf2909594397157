/*
 * Runs info subcommands in a child Equinox and matches their console output by regular expression
 * against values read from this JVM. It then installs a compiled client bundle that uses
 * SystemService and the thread pool, and lists threads and resource data. find asserts that a
 * pattern occurs and hands back the matcher so callers can read its groups.
 */
package com.zalnoren.util.impl.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.EquinoxRun;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The info group and the SystemService as UtilActivator wires them in Equinox. */
public class SystemTest {

  private static Matcher find(String out, String regex) {
    Matcher m = Pattern.compile(regex).matcher(out);
    assertTrue(regex + " in\n" + out, m.find());
    return m;
  }

  private static long number(String out, String label) {
    // The label must begin a line and be followed by spaces and digits, so the line Used   1234
    // gives 1234. A missing label fails the test inside find instead of yielding a value.
    return Long.parseLong(find(out, "\n" + label + " +(\\d+)").group(1));
  }

  @Test
  public void infoCommandsPrintThisJvmAndFramework() throws Exception {
    // info packages reads the setup files under ..\..\..\Uninst of the working folder (one name here)
    File uninst = new File("..\\..\\..\\Uninst");
    File pkg = new File(uninst, "demo");
    pkg.mkdirs();
    Files.write(new File(pkg, "setupinf.txt").toPath(), "PACKAGE NAME = Demo Kit 2\nPackage Build=77\n".getBytes());
    String out;
    try {
      out = EquinoxRun.run("info fw; info os; info jvm; info memory; info cp; info pkg");
    } finally {
      // File.delete removes only empty folders, so the parents go last, and Uninst stays if it
      // held anything else before.
      new File(pkg, "setupinf.txt").delete();
      pkg.delete();
      uninst.delete();
    }
    find(out, "Framework Vendor +Eclipse");
    find(out, "Framework Specification Version +1\\.7\\.0");
    find(out, "Language +" + Locale.getDefault().getLanguage());
    find(out, "OS Name +" + Pattern.quote(System.getProperty("os.name")));
    find(out, "JVM Vendor +" + Pattern.quote(System.getProperty("java.vendor")));
    find(out, "JVM Version +" + Pattern.quote(System.getProperty("java.version")));
    long used = number(out, "Used");
    long total = number(out, "Total");
    long free = number(out, "Free");
    // The tolerance of a tenth of total allows memory to change between the three reads: with a
    // total of 1000, used plus free may lie anywhere from 901 to 1099.
    assertTrue(out, used > 0 && free > 0 && Math.abs(total - used - free) < total / 10);
    // the child JVM runs java -jar <equinox.jar>
    assertTrue(out, out.contains("JVM's classpath :" + System.lineSeparator() + "  " + System.getProperty("equinox.jar")));
    find(out, "Package Name +Version +Build");
    // The fixed space counts tie this check to the column widths of the info pkg table.
    find(out, "\nDemo Kit {14}2 {10}77");
  }

  @Test
  public void anotherBundleUsesTheServiceAndItsPoolThreadsMoveToItsGroup() throws Exception {
    File dir = new File(EquinoxRun.TARGET, "sysclient-bundle");
    // The client's start prints one line from SystemService, then blocks until a pool job has
    // begun, so the job's thread exists when the info commands run. The job sleeps ten seconds to
    // outlive them.
    assertTrue(EquinoxRun.compile(dir, "sysclient.Activator", "package sysclient;\n"
        + "import com.zalnoren.util.system.*;\n"
        + "import com.zalnoren.util.threadpool.ThreadPoolManager;\n"
        + "import org.osgi.framework.*;\n"
        + "public class Activator implements BundleActivator {\n"
        + "  public void start(BundleContext c) throws Exception {\n"
        + "    SystemService s = (SystemService) c.getService(c.getServiceReference(SystemService.class.getName()));\n"
        + "    RuntimeInfo r = s.getRuntimeInfo((byte) 3);\n"
        + "    System.out.println(\"client: \" + s.getProperties((byte) 1).get(\"JVM Version\") + \" \" + s.getProperties((byte) 3).size()\n"
        + "        + \" \" + s.getProperties((byte) 5) + \" \" + r.classpath[0] + \" \" + r.threadsInfo.name + \" \" + r.totalMemory);\n"
        + "    final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);\n"
        + "    ThreadPoolManager p = (ThreadPoolManager) c.getService(c.getServiceReference(ThreadPoolManager.class.getName()));\n"
        + "    p.execute(new Runnable() {\n"
        + "      public void run() {\n"
        + "        started.countDown();\n"
        + "        try { Thread.sleep(10000); } catch (InterruptedException e) {}\n"
        + "      }\n"
        + "    }, \"sleeper(Bundle \" + c.getBundle().getBundleId() + \")\");\n"
        + "    started.await();\n"
        + "  }\n"
        + "  public void stop(BundleContext c) {}\n"
        + "}\n"));
    // Activator$1 is the anonymous Runnable and must be packed too. BundleThreads is the
    // requirement that info resman -r reports below.
    File jar = EquinoxRun.bundle(new File(EquinoxRun.TARGET, "sysclient.jar"), dir, new String[] {"Bundle-SymbolicName", "sysclient",
        "Bundle-Activator", "sysclient.Activator", "BundleThreads", "5",
        "Import-Package", "org.osgi.framework, com.zalnoren.util.system, com.zalnoren.util.threadpool"},
        "sysclient/Activator.class", "sysclient/Activator$1.class");
    String url = jar.getAbsoluteFile().toURI().toString();
    String out = EquinoxRun.runAfterStart("fw install -s " + url + "; info threads; info th -b; info th -x; "
        + "info resman -r 4; info resman 3; info resman; info resman -a; info resman 99");
    // The line holds the JVM version from property set 1, a count of 18 entries in set 3, null for
    // set 5, the first classpath entry, a thread info named system and a positive total memory.
    find(out, "client: " + Pattern.quote(System.getProperty("java.version")) + " 18 null "
        + Pattern.quote(System.getProperty("equinox.jar")) + " system [1-9]\\d*\n");

    // Splitting on the heading leaves the text before the first tree plus one piece per info
    // threads call, hence four pieces for three calls.
    String[] trees = out.split("Runtime Threads Info");
    assertEquals(out, 4, trees.length);
    // plain: the pool thread stays in the pool's group under main, named as the job
    find(trees[1], "\n  main\n(    .*\n)*    Thread Pool [^\n]*com\\.zalnoren\\.util-1\\.0\\.0\\.jar\n(      .*\n)*      sleeper\\(Bundle 4\\), Normal Priority\n");
    assertFalse(out, trees[1].contains("shown in Bundles' ThreadGroups"));
    // -b: moved into a new group of main named after the bundle's location
    find(trees[2], "\n    " + Pattern.quote(url) + "\n      sleeper\n");
    assertFalse(out, trees[2].contains("sleeper(Bundle"));
    find(trees[2], "Active ThreadPoolManager threads are shown in Bundles' ThreadGroups\\.");
    // a bad option is reported, the plain tree printed
    assertTrue(out, trees[2].contains("Unrecognized option : -x"));
    assertTrue(out, trees[3].contains("sleeper(Bundle 4)"));
    assertFalse(out, trees[3].contains("shown in Bundles' ThreadGroups"));

    find(out, "Resource Requirements of Bundle: " + Pattern.quote(url) + "\n-+\nKey +Value\n-+\nBundleThreads +5\n");
    find(out, "Resource Allocations of Bundle: \\S*com\\.zalnoren\\.util-1\\.0\\.0\\.jar\n");
    // without a bundle, and with an unknown one
    assertEquals(out, 2, out.split("Missing bundle id or location parameter!", -1).length - 1);
    assertTrue(out, out.contains("Incorrect bundle ID or location 99!"));
  }
}
