/*
 * Compiles a bundle activator from Java source, packs it with a nested inner.jar into a bundle,
 * and installs that bundle in a framework run whose console output the test then checks. The
 * activator gets the FrameworkAccess service and prints one line per group of calls, each line
 * starting with a tag and holding its results separated by spaces. The last two calls install the
 * nested jar from its entry stream, then try a location that climbs out of the install directory.
 * Each assertion matches one printed line exactly, so every value the activator prints is pinned.
 */
package com.zalnoren.equinox.impl.services.access;

import static org.junit.Assert.assertTrue;

import com.zalnoren.util.EquinoxRun;

import java.io.File;

import org.junit.Test;

/** A bundle gets the FrameworkAccess service (EquinoxFWAImpl) that UtilActivator registers and uses it. */
public class FrameworkAccessTest {

  @Test
  public void bundleUsesFrameworkAccess() throws Exception {
    // Made absolute because it is handed to the framework as mbs.equinox.install.dir, and the
    // activator resolves inner.jar against that property.
    File dir = new File(EquinoxRun.TARGET, "fwa").getAbsoluteFile();
    File classes = new File(dir, "classes");
    assertTrue(EquinoxRun.compile(classes, "fwa.user.Activator", "package fwa.user;\n"
        + "import com.zalnoren.mbs.framework.access.FrameworkAccess;\nimport org.osgi.framework.*;\n"
        + "public class Activator implements BundleActivator {\n"
        + "  public void start(BundleContext c) throws Exception {\n"
        + "    FrameworkAccess fa = (FrameworkAccess) c.getService(c.getServiceReference(FrameworkAccess.class.getName()));\n"
        + "    Bundle me = c.getBundle();\n"
        + "    System.out.println(\"loader \" + (fa.getBundle(getClass().getClassLoader()) == me)\n"
        + "        + \" \" + fa.getBundle(ClassLoader.getSystemClassLoader()) + \" context \" + (fa.getBundleContext(me) == c));\n"
        + "    System.out.println(\"headers \" + fa.hasHeader(me, \"Bundle-Activator\") + \" \" + fa.hasHeader(me, \"Nope\")\n"
        + "        + \" \" + fa.hasHeader(\"Fragment-Host\") + \" \" + java.util.Arrays.asList(fa.getBundles(\"Fragment-Host\"))\n"
        + "        + \" \" + java.util.Arrays.asList(fa.getBundles(\"Bundle-Activator\")).contains(me));\n"
        + "    System.out.println(\"entries \" + fa.getEntry(me, \"none.jar\", null) + \" \" + (fa.getResource(me, \"inner.jar\") != null));\n"
        + "    Bundle in = fa.installBundleInSpecificStorage(null, \"inner.jar\", fa.getEntry(me, \"inner.jar\", null), true);\n"
        + "    System.out.println(\"stream \" + in.getLocation() + \" \" + in.getSymbolicName() + \" \" + new java.io.File(System.getProperty(\"mbs.equinox.install.dir\"), \"inner.jar\").exists());\n"
        + "    try {\n"
        + "      fa.installBundleInSpecificStorage(System.getProperty(\"mbs.equinox.install.dir\"), \"../x.jar\", fa.getEntry(me, \"inner.jar\", null), false);\n"
        + "    } catch (BundleException e) {\n"
        + "      System.out.println(\"outside \" + e.getMessage());\n"
        + "    }\n  }\n"
        + "  public void stop(BundleContext c) {}\n}\n"));
    // The inner bundle is built inside classes first, so the outer jar can pack it as an entry
    // next to the activator class.
    EquinoxRun.bundle(new File(classes, "inner.jar"), classes, new String[] {"Bundle-SymbolicName", "fwa.inner"});
    File jar = EquinoxRun.bundle(new File(dir, "fwa-user.jar"), classes, new String[] {"Bundle-SymbolicName", "fwa.user",
        "Bundle-Activator", "fwa.user.Activator", "Import-Package", "org.osgi.framework, com.zalnoren.mbs.framework.access"},
        "fwa/user/Activator.class", "inner.jar");
    // The activator's lines appear only if the installed bundle also starts;
    // mbs.equinox.install.dir names the directory where the activator looks for a leftover copy of
    // inner.jar.
    String out = EquinoxRun.runAfterStart("fw install -s " + jar.toURI() + "; fw list -sn",
        "mbs.equinox.install.dir=" + dir);
    // The bundle's own class loader maps to its bundle, the system class loader to null, and
    // getBundleContext returns the context the activator was started with.
    assertTrue(out, out.contains("loader true null context true"));
    // No bundle here has Fragment-Host, so hasHeader is false and getBundles gives an empty list;
    // getBundles for Bundle-Activator includes this bundle.
    assertTrue(out, out.contains("headers true false false [] true"));
    // An entry that does not exist gives null, while getResource finds the packed inner.jar.
    assertTrue(out, out.contains("entries null true"));
    // installed by value from the stream, the location named after the symbolic name, the copy removed
    assertTrue(out, out.contains("stream osgi-dp:fwa.inner fwa.inner false"));
    // The relative name ../x.jar escapes the install directory, so the install fails with a
    // BundleException, which the activator catches and prints.
    assertTrue(out, out.contains("outside Invalid bundle location: ../x.jar"));
    // The inner bundle was installed but not started, so fw list -sn shows it by symbolic name in
    // state INSTALLED.
    assertTrue(out, out.contains("5     INSTALLED       fwa.inner"));
  }
}
