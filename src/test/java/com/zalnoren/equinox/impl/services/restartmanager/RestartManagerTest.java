/*
 * RestartManager (EquinoxRestartManagerImpl): a restart requested by another bundle exits the
 * framework with 22 + type and is read back on the next start; the "no params" marker and a
 * rejected type.
 */
package com.zalnoren.equinox.impl.services.restartmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.mbs.framework.restartmanager.RestartManager;
import com.zalnoren.util.EquinoxRun;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.BundleContext;

public class RestartManagerTest {

  @Test
  public void restartRequestedByABundleExitsAndIsReadBackOnTheNextStart() throws Exception {
    // nanoTime gives each run its own directory, so no conf or log from an earlier run is read
    // back.
    File dir = new File(EquinoxRun.TARGET, "rm-" + System.nanoTime());
    File bundle = testBundle(dir);
    File conf = new File(dir, "conf");
    File log = new File(dir, "out.txt");

    // The first launch requests a restart and exits with 22 + 5, the requested type. With no
    // earlier request, it prints type -2 and null reason and params.
    assertEquals(22 + 5, launch(conf, bundle, "restart", log));
    String out = read(log);
    assertTrue(out, out.contains("RM pending=-1 type=-2 reason=null params=null"));

    // The same conf is reused with action none: the request saved by the previous run is read back
    // as type 5, reason update and params {k=v}, and the framework exits with 0.
    assertEquals(0, launch(conf, bundle, "none", log));
    out = read(log);
    assertTrue(out, out.contains("RM pending=-1 type=5 reason=update params={k=v}"));
  }

  @Test
  public void requestWithoutParamsAndInvalidTypes() throws Exception {
    File dir = Files.createTempDirectory("rm").toFile();
    RestartManager rm = new EquinoxRestartManagerImpl(context(dir));
    // A request with null params stores the "no params" state, which getRestartParams reports as
    // null.
    rm.requestRestart(RestartManager.ALL_FLAG, null, null);
    assertNull(rm.getRestartParams());
    try {
      // ALL_FLAG + 1 is above the allowed types and is rejected.
      rm.requestRestart(RestartManager.ALL_FLAG + 1, "x", null);
      fail();
    } catch (IllegalArgumentException e) {
    }
    // A new instance over the same dir reads back the first request. The rejected one did not
    // overwrite it, and the null reason comes back as an empty string.
    rm = new EquinoxRestartManagerImpl(context(dir));
    assertEquals(RestartManager.ALL_FLAG, rm.getRestartType());
    assertEquals("", rm.getRestartReason());
    assertNull(rm.getRestartParams());
  }

  /** A BundleContext whose data files are in dir. */
  private static BundleContext context(final File dir) {
    return (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class[] {BundleContext.class},
      new InvocationHandler() {
        public Object invoke(Object proxy, Method m, Object[] args) {
          // getDataFile resolves names inside dir; every other method returns null.
          return m.getName().equals("getDataFile") ? new File(dir, (String) args[0]) : null;
        }
      });
  }

  /** Packs RestartRequester into a bundle jar. */
  private static File testBundle(File dir) throws Exception {
    dir.mkdirs();
    // RestartRequester and its anonymous class $1 are packed by their class-file paths under this
    // package.
    String pkg = RestartRequester.class.getPackage().getName().replace('.', '/') + "/";
    return EquinoxRun.bundle(new File(dir, "rmtest.jar"), new File(EquinoxRun.TARGET, "test-classes"), new String[] {
        "Bundle-SymbolicName", "rmtest", "Bundle-Activator", RestartRequester.class.getName(),
        "Import-Package", "org.osgi.framework,com.zalnoren.mbs.framework.restartmanager"},
        pkg + "RestartRequester.class", pkg + "RestartRequester$1.class");
  }

  /**
   * Runs Equinox with the transaction stub, the packed bundle and the test bundle in conf, closes it once the test
   * bundle says "RM done", and returns the exit code.
   */
  private static int launch(File conf, File bundle, String action, File log) throws Exception {
    conf.mkdirs();
    FileWriter w = new FileWriter(new File(conf, "config.ini"));
    // ignoreApp and noShutdown keep the framework running without an application; rmtest.action
    // tells the test bundle what to do. The stub, the bundle under test and the test bundle start
    // at levels 2, 3 and 4.
    w.write("eclipse.ignoreApp=true\nosgi.noShutdown=true\nrmtest.action=" + action + "\nosgi.bundles=reference:file:" +
      EquinoxRun.jar("transaction-stub").getAbsolutePath() + "@2:start,reference:file:" +
      EquinoxRun.jar(null).getAbsolutePath() + "@3:start,reference:file:" + bundle.getAbsolutePath() + "@4:start\n");
    w.close();
    String eq = System.getProperty("equinox.jar");
    // The Java profile is read from inside the Equinox jar, and the built-in console reads
    // commands from stdin, which lets the test send close.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-Dosgi.java.profile=jar:file:" + eq + "!/JavaSE-1.8.profile", "-Dosgi.console.enable.builtin=true",
      "-jar", eq, "-configuration", conf.getAbsolutePath(), "-console", "-consoleLog")
      .redirectErrorStream(true).redirectOutput(log).start();
    // The log is polled every 200 ms for up to 60 s, stopping early when the process ends or the
    // bundle prints RM done.
    long end = System.currentTimeMillis() + 60000;
    while (p.isAlive() && System.currentTimeMillis() < end && !read(log).contains("RM done")) {
      Thread.sleep(200);
    }
    try {
      OutputStream stdin = p.getOutputStream();
      // close on the console stops the framework. After a requested restart the process may have
      // exited already, and then the write throws IOException.
      stdin.write("close\n".getBytes());
      stdin.flush();
    } catch (java.io.IOException e) {
      // it has exited already
    }
    // The process gets 30 s to exit before it is killed; the exit code of that process is what the
    // test compares.
    if (!p.waitFor(30, TimeUnit.SECONDS)) {
      p.destroyForcibly();
    }
    return p.waitFor();
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }
}
