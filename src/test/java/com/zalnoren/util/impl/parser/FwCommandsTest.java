/*
 * Runs the fw command group end to end. bundles() compiles and packs four small bundles into
 * target/fwtest once. Each test then starts Equinox in a child JVM through EquinoxRun with a
 * semicolon-separated startup string and searches the console output it captures. EquinoxRun first
 * installs the system bundle, two stubs and the utility bundle (IDs 0 to 3), so the first bundle a
 * test installs gets ID 4. has joins its lines with newlines, so it checks both the messages and
 * that they follow each other directly.
 */
package com.zalnoren.util.impl.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.util.EquinoxRun;

import java.io.File;

import org.junit.Test;

/** The fw group (DefaultFrameworkPlugable) run from the startup string in Equinox on small bundles. */
public class FwCommandsTest {

  /**
   * Absolute so that the storage root and the paths built from it match the paths the child JVM
   * prints.
   */
  static final File DIR = new File(EquinoxRun.TARGET, "fwtest").getAbsoluteFile();

  /**
   * fwt-a.jar exports fwt.a; fwt-b.jar imports and requires it and registers itself; fwt-f.jar is a fragment of fwt.a;
   * fwt-a2.jar is fwt.a 2.0.0.
   */
  static synchronized void bundles() throws Exception {
    // fwt-a2.jar is the last jar written, so its presence means all four exist; a run that failed
    // partway leaves it absent and everything is rebuilt.
    if (new File(DIR, "fwt-a2.jar").exists()) {
      return;
    }
    File classes = new File(DIR, "classes");
    // fwt.b's activator gets the Timer service so that services -u can show it among the services
    // fwt.b uses. It registers itself with fwt.key=v for services -p and svcinfo to find.
    assertTrue(EquinoxRun.compile(classes, "fwt.a.Api", "package fwt.a;\npublic class Api {\n"
        + "  public static String hi() { return \"hi\"; }\n}\n",
        "fwt.b.Activator", "package fwt.b;\nimport org.osgi.framework.*;\n"
        + "public class Activator implements BundleActivator {\n"
        + "  public void start(BundleContext c) {\n"
        + "    c.getService(c.getServiceReference(\"com.zalnoren.util.timer.Timer\"));\n"
        + "    java.util.Hashtable p = new java.util.Hashtable();\n    p.put(\"fwt.key\", \"v\");\n"
        + "    c.registerService(Activator.class.getName(), this, p);\n"
        + "    System.out.println(\"fwt.b started, a says \" + fwt.a.Api.hi());\n  }\n"
        + "  public void stop(BundleContext c) {}\n}\n"));
    EquinoxRun.bundle(new File(DIR, "fwt-a.jar"), classes, new String[] {"Bundle-SymbolicName", "fwt.a",
        "Bundle-Version", "1.0.0", "Export-Package", "fwt.a"}, "fwt/a/Api.class");
    EquinoxRun.bundle(new File(DIR, "fwt-b.jar"), classes, new String[] {"Bundle-SymbolicName", "fwt.b",
        "Bundle-Activator", "fwt.b.Activator", "Import-Package", "org.osgi.framework, fwt.a",
        "Require-Bundle", "fwt.a"}, "fwt/b/Activator.class");
    // The fragment carries no classes, only its Fragment-Host header, and so has no entries.
    EquinoxRun.bundle(new File(DIR, "fwt-f.jar"), classes, new String[] {"Bundle-SymbolicName", "fwt.f",
        "Fragment-Host", "fwt.a"});
    // Same symbolic name and package as fwt-a.jar but version 2.0.0, so an update from this jar
    // shows up as a version change in fw list.
    EquinoxRun.bundle(new File(DIR, "fwt-a2.jar"), classes, new String[] {"Bundle-SymbolicName", "fwt.a",
        "Bundle-Version", "2.0.0", "Export-Package", "fwt.a"}, "fwt/a/Api.class");
  }

  /**
   * file: URI of a jar in DIR, used as a bundle location by install, stop and update -l:.
   */
  static String url(String name) {
    return new File(DIR, name).toURI().toString();
  }

  static void has(String out, String... lines) {
    // Passing out as the message shows the whole console output when the check fails.
    assertTrue(out, out.contains(String.join("\n", lines)));
  }

  /** install (storage:, -f, -s), list, bundle, manifest, services, svcinfo, packages, start levels. */
  @Test
  public void inspectionCommands() throws Exception {
    bundles();
    // fwt-b is installed by plain file path, not URL, and that path later appears as the
    // registrant's location in svcinfo output.
    String b = new File(DIR, "fwt-b.jar").getPath();
    // mbs.storage.root=DIR lets storage:fwt-a.jar resolve to DIR/fwt-a.jar. The two locations of
    // the first install get IDs 4 and 5, and fwt-b, started by -s, gets 6.
    String out = EquinoxRun.runAfterStart("fw install storage:fwt-a.jar " + url("fwt-f.jar") + "; fw install -s -f " + b
        + "; fw install; fw install nosuch.jar; fw debug 18"
        + "; fw list -sn; fw list -s -b; fw list -f -sn fwt.f; fw list -x; fw list -sn -f -sn fwt fwt fwt; fw list -sn -f -i 6 5; fw list -s -f -i 6 5"
        + "; fw bundle 5; fw bundle; fw bundle 98-99; fw manifest " + new File(DIR, "fwt-a.jar") + "; fw manifest 99; fw manifest"
        + "; fw resolve 4 99; fw resolve; fw required fwt.a; fw required; fw required nosuch"
        + "; fw extinfo 4; fw extinfo 5; fw extinfo; fw extinfo 99; fw pkginfo fwt.a; fw pkginfo nosuch.pkg"
        + "; fw services -p 6; fw services -u 6; fw services -a 6; fw services 99; fw services -p"
        + "; fw svcinfo -p fwt.b.Activator; fw svcinfo; fw svcinfo nosuch.Svc; fw svcinfo a b"
        + "; fw startlevel 4 5; fw startlevel 4; fw startlevel -fwsl; fw startlevel -ibsl 2; fw startlevel -ibsl"
        + "; fw startlevel; fw startlevel 99; fw refreshpackages 99; fw refreshpackages 4",
        "mbs.storage.root=" + DIR);
    // nosuch.jar given without storage: is expected back under ../../../bundles/, and install with
    // no argument has its own message.
    has(out, DIR + "/fwt-a.jar was installed. Bundle ID is 4", url("fwt-f.jar") + " was installed. Bundle ID is 5",
        b + " was installed. Bundle ID is 6", "fwt.b started, a says hi", "Bundle with ID 6 was started.",
        "No bundle URL for installing!", "Framework exception: Cannot install ../../../bundles/nosuch.jar bundle!");
    has(out, "4     RESOLVED        fwt.a, 1.0.0", "5     RESOLVED        fwt.f", "6     ACTIVE          fwt.b");
    has(out, "Jar Name", "-------------------------------------", "6     ACTIVE          fwt-b", "5     RESOLVED        fwt-f");
    has(out, "Jar Name", "-------------------------------------", "5     RESOLVED        fwt-f", "Unsupported parameter: -x.");
    // fw list -i 6 5 is expected to print the rows in ascending ID order, 5 then 6, under the
    // header chosen by -sn or -s.
    has(out, "Bundle Symbolic Name, Bundle Version", "-------------------------------------",
        "4     RESOLVED        fwt.a, 1.0.0", "5     RESOLVED        fwt.f", "6     ACTIVE          fwt.b",
        "ID     State           Bundle Symbolic Name, Bundle Version", "-------------------------------------",
        "5     RESOLVED        fwt.f", "6     ACTIVE          fwt.b", "ID     State           Jar Name",
        "-------------------------------------", "5     RESOLVED        fwt-f", "6     ACTIVE          fwt-b", "Information");
    // bundle, manifest
    has(out, "Fragment/Extension     Yes [fragment]", "", "Host Bundle            fwt.a [attached]");
    // A range such as 98-99 is expanded, and each ID gets its own error line: 98, then 99.
    has(out, "No ID or location is entered!", "Incorrect bundle ID: 98!", "Incorrect bundle ID: 99!");
    // manifest also takes a jar file path; only this one header line is pinned.
    assertTrue(out, out.contains("Export-Package      fwt.a"));
    has(out, "Incorrect bundle ID or location 99!", "The bundle ID or location is not specified!");
    // PackageAdmin: resolve, required, extinfo, pkginfo
    has(out, "Bundle 99 is missing, ignored", "All bundles resolved successfully.", "Missing bundle parameter",
        "Required bundles:", "  fwt.a : 1.0.0", "  Required By: Bundle 6",
        "Missing or symbolic name parameter or too many parameters", "No required bundles exist for the specified symbolic name.",
        "Fragment bundles:", "  Bundle #5 (fwt.f)", "Host bundle:   Bundle #4 (fwt.a)",
        "Missing bundle parameter or too many parameters", "Bundle 99 is missing",
        "fwt.a; version=\"0.0.0\"", "  exported by: fwt.a [4]", "  imported by: fwt.b [6]", "Package nosuch.pkg is not exported.");
    // services and svcinfo
    has(out, "Services registered by bundle with ID 6", "Service Property    Property Value");
    // Checked alone, without its neighbouring lines, since only the property row matters here.
    assertTrue(out, out.contains("fwt.key           v"));
    has(out, "Services used by bundle with ID 6");
    // Timer is listed because fwt.b's activator called getService for it.
    assertTrue(out, out.contains("com.zalnoren.util.timer.Timer"));
    has(out, "Exception: Too many parameters specified!", "Incorrect bundle ID or location 99!",
        "The bundle ID or location is not specified!");
    // The registrant is shown by ID and by the location it was installed from, the plain path b.
    assertTrue(out, out.contains("Service #0, registered by bundle #6 (" + b + ")"));
    // svcinfo with no name, with an unregistered name and with two names each gives its own
    // message.
    has(out, "Used by:", "  none", "You must specify a service name", "Service nosuch.Svc not registered", "Service already specified!");
    // start levels and refresh
    has(out, "Start Level of bundle 4 was set to 5", "Start Level of bundle " + DIR + "/fwt-a.jar is 5",
        "Start level of framework is 6", "Initial bundle start level was set to 2", "Initial bundle start level is 2",
        "Not enough params provided! Needed at least bid or location !", "There is no such bundle in framework 99",
        "A \"refreshPackages\" command is sent to the Package Admin Service!");
    // refreshing fwt.a restarts fwt.b, which needs it
    assertEquals(out, 2, out.split("fwt.b started").length - 1);
  }

  /** start, stop, restart, update, uninstall, the mode switches and the FrameworkAccess commands. */
  @Test
  public void lifecycleCommands() throws Exception {
    bundles();
    // Here fwt-a gets ID 4 and fwt-b ID 5, both left unstarted. 6-7 names two IDs that don't
    // exist.
    String out = EquinoxRun.runAfterStart("fw install " + url("fwt-a.jar") + " " + url("fwt-b.jar") + "; fw debug 18; fw debug"
        + "; fw start 4 6-7; fw start -t 5; fw start 4; fw start -m x 4; fw start; fw start 99"
        + "; fw stop 5; fw stop " + url("fwt-b.jar") + "; fw stop -t 99; fw stop"
        + "; fw restart 4 5; fw restart -o 4 5; fw restart; fw restart -o; fw restart 99"
        + "; fw update 4; fw update 99; fw update; fw update -k"
        + "; fw updatemode; fw updatemode lazy; fw updatemode x; fw sysmode; fw sysmode true; fw sysmode x"
        + "; fw csg; fw flushdumps; fw enable x; fw enable 99"
        + "; fw debug -a 3 5; fw debug -x; fw uninstall 5; fw uninstall 98-99; fw uninstall; fw uninstall 0; fw list");
    // Starting 5 prints the activator's line, which needs fwt.a's class. Starting 4 a second time
    // reports it already started.
    has(out, "No debug", "No debug", "Bundle with ID 4 was started.", "Incorrect bundle ID: 6!", "Incorrect bundle ID: 7!",
        "fwt.b started, a says hi", "Bundle with ID 5 was started.", "Bundle with ID 4 is already started.",
        "Incorrect option x!", "No bundle ID or location for start!", "No bundle ID or location for start!",
        "Incorrect bundle ID or location 99!", "No bundle ID or location for start!");
    // Stopping by URL reaches the same bundle 5, already stopped by ID just before.
    has(out, "Bundle with ID 5 was stopped.", "Bundle with ID 5 is already stopped.", "Incorrect bundle ID: 99!",
        "No bundle ID or location for stop!", "No bundle ID or location for stop!");
    // all stopped, then all started; with -o each in turn
    has(out, "Bundle with ID 4 was stopped.", "Bundle with ID 5 is already stopped.", "Bundle with ID 4 was started.",
        "fwt.b started, a says hi", "Bundle with ID 5 was started.",
        "Bundle with ID 4 was stopped.", "Bundle with ID 4 was started.", "Bundle with ID 5 was stopped.",
        "fwt.b started, a says hi", "Bundle with ID 5 was started.",
        "No bundle IDs for restart!", "No bundle IDs for restart!", "Incorrect bundle ID: 99!");
    // -k on its own, with no ID or location after it, is rejected.
    has(out, "Bundle with ID 4 was updated.", "Incorrect bundle ID or location 99!", "No bundle ID or location for update!",
        "The keep option '-k' must be followed by bundle ID or location");
    // After the rejected mode x the mode still reads lazy, so a bad value leaves the earlier
    // setting in place.
    has(out, "The update/uninstall mode is eager.", "The update/uninstall mode is set to lazy.",
        "Update/uninstall mode x not supported!", "The update/uninstall mode is lazy.",
        "System bundles operations mode is false.", "System bundles operations mode is set to true.", "Incorrect parameter: x!");
    // csg and flushdumps do nothing in EquinoxFWAImpl
    has(out, "Incorrect parameter: x!", "Incorrect bundle ID: x!", "Cannot set resolving flag of bundle null",
        "Debug for Framework Pluggable", "Unsupported option: -x ");
    // Uninstalling ID 0, the system bundle, is expected to fail with an exception message rather
    // than proceed.
    has(out, "Bundle with ID 5 was uninstalled.", "Incorrect bundle ID: 98!", "Incorrect bundle ID: 99!",
        "No ID or location for bundle uninstall!", "Exception: Unable to uninstall 0 bundle!");
    // The trailing newline matches only a list row ending in fwt-b, not the fwt-b.jar URL printed
    // by the earlier commands.
    assertFalse(out, out.contains("fwt-b\n"));
    assertTrue(out, out.contains("4     ACTIVE          fwt-a"));
  }

  /** update from a new location, then with keep from the bundle's own location. */
  @Test
  public void updateFromLocationAndKeep() throws Exception {
    bundles();
    // The two listings expect 2.0.0 after the update from fwt-a2.jar, then 1.0.0 after -k, so the
    // bundle's own location still points at fwt-a.jar. It stays INSTALLED because it is never
    // started.
    String out = EquinoxRun.runAfterStart("fw install " + url("fwt-a.jar") + "; fw update 4 -l:" + url("fwt-a2.jar")
        + "; fw list -sn -f -i 4; fw update -k 4; fw list -sn -f -i 4; fw update 4 -l:" + url("nosuch.jar"));
    has(out, "Bundle with ID 4 was updated.", "ID     State           Bundle Symbolic Name, Bundle Version",
        "-------------------------------------", "4     INSTALLED       fwt.a, 2.0.0", "Bundle with ID 4 was updated.",
        "ID     State           Bundle Symbolic Name, Bundle Version", "-------------------------------------",
        "4     INSTALLED       fwt.a, 1.0.0", "Exception: Unable to update 4 bundle!");
  }

  /** disable keeps a bundle from resolving, enable lets it resolve again. */
  @Test
  public void disableAndEnableResolving() throws Exception {
    bundles();
    // The same resolve 4 is expected to fail while resolving is disabled and to succeed once it is
    // enabled again.
    String out = EquinoxRun.runAfterStart("fw install " + url("fwt-a.jar") + "; fw disable 4; fw resolve 4; fw enable 4; fw resolve 4");
    has(out, "Failed to resolve bundles [fwt.a_1.0.0 [4]]", "All bundles resolved successfully.");
  }

  /** Run inline, the group is made before FrameworkAccess is registered: its commands are unsupported. */
  @Test
  public void withoutFrameworkAccess() throws Exception {
    // run, not runAfterStart, so the string runs inline. Help text and debug still work, while csg
    // and flushdumps report unsupported.
    String out = EquinoxRun.run("help fw; fw csg; fw flushdumps; fw debug; fw debug 5");
    assertTrue(out, out.contains("Switches the debug level"));
    has(out, "Unsupported command.", "Unsupported command.", "No debug", "Debug for Framework Pluggable");
  }
}
