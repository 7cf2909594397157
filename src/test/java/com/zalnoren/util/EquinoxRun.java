package com.zalnoren.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

/**
 * Test helper: starts Equinox 3.9 in a child JVM with the packed bundle (and, when asked, the stub
 * bundles, started first), runs the mbs.parser.startup command string, then closes the framework
 * through its console once the output has been quiet for a while. Returns everything printed.
 */
public final class EquinoxRun {

  public static final File TARGET = new File("target");

  private EquinoxRun() {
  }

  public static File jar(String classifier) {
    return new File(TARGET, "com.zalnoren.util-1.0.0" + (classifier == null ? "" : "-" + classifier) + ".jar");
  }

  /** Runs the framework with the bundle and both stubs; props are extra "key=value" lines of config.ini. */
  public static String run(String startup, String... props) throws Exception {
    return run(startup, true, props);
  }

  /** Runs like run(startup, props), the startup string once the framework has started. */
  public static String runAfterStart(String startup, String... props) throws Exception {
    String[] all = new String[props.length + 2];
    all[0] = "mbs.parser.startup.onfwstart=true";
    all[1] = "mbs.storage.empty=true";
    System.arraycopy(props, 0, all, 2, props.length);
    return run(startup, all);
  }

  public static String run(String startup, boolean stubs, String... props) throws Exception {
    return run(startup, stubs, new File(TARGET, "eq-" + System.nanoTime()), props);
  }

  /** Runs with the given configuration folder, which keeps the bundles' data between runs. */
  public static String run(String startup, boolean stubs, File conf, String... props) throws Exception {
    conf.mkdirs();
    StringBuilder bundles = new StringBuilder();
    if (stubs) {
      bundles.append("reference:file:").append(jar("transaction-stub").getAbsolutePath()).append("@2:start,");
      bundles.append("reference:file:").append(jar("resman-stub").getAbsolutePath()).append("@2:start,");
    }
    bundles.append("reference:file:").append(jar(null).getAbsolutePath()).append("@3:start");
    FileWriter w = new FileWriter(new File(conf, "config.ini"));
    w.write("eclipse.ignoreApp=true\nosgi.noShutdown=true\nosgi.bundles=" + bundles + "\n");
    for (int i = 0; i < props.length; i++) {
      w.write(props[i].replace("\\", "\\\\") + "\n");
    }
    w.close();
    String eq = System.getProperty("equinox.jar");
    List<String> cmd = new ArrayList<String>();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("-Dosgi.java.profile=jar:file:" + eq + "!/JavaSE-1.8.profile");
    cmd.add("-Dosgi.console.enable.builtin=true");
    if (startup != null) {
      cmd.add("-Dmbs.parser.startup=" + startup);
    }
    cmd.addAll(java.util.Arrays.asList("-jar", eq, "-configuration", conf.getAbsolutePath(), "-console", "-consoleLog"));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final InputStream in = p.getInputStream();
    Thread reader = new Thread() {
      public void run() {
        byte[] buf = new byte[4096];
        try {
          for (int n; (n = in.read(buf)) > 0;) {
            synchronized (out) {
              out.write(buf, 0, n);
            }
          }
        } catch (Exception e) {
          // the process ended
        }
      }
    };
    reader.start();
    long end = System.currentTimeMillis() + 60000;
    int last = -1;
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() < end && p.isAlive()) {
      Thread.sleep(200);
      int size;
      synchronized (out) {
        size = out.size();
      }
      if (size != last) {
        last = size;
        quietSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - quietSince > 2500 && out.toString().contains("osgi>")) {
        break;
      }
    }
    if (p.isAlive()) {
      OutputStream stdin = p.getOutputStream();
      stdin.write("close\n".getBytes());
      stdin.flush();
    }
    if (!p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
      p.destroyForcibly();
    }
    reader.join(5000);
    synchronized (out) {
      return out.toString();
    }
  }

  /**
   * Writes each source (a full class name, then its text) under dir and compiles them for Java 8
   * against the bundle's classes and Equinox; returns whether javac succeeded.
   */
  public static boolean compile(File dir, String... sources) throws Exception {
    List<String> args = new ArrayList<String>(java.util.Arrays.asList("--release", "8", "-d", dir.getPath(),
        "-cp", new File(TARGET, "classes") + File.pathSeparator + System.getProperty("equinox.jar")));
    for (int i = 0; i < sources.length; i += 2) {
      File f = new File(dir, sources[i].replace('.', '/') + ".java");
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), sources[i + 1].getBytes("UTF-8"));
      args.add(f.getPath());
    }
    return ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) == 0;
  }

  /**
   * Packs the entries (paths under classes, e.g. "hello/Activator.class") into jar with a bundle
   * manifest; headers are name/value pairs, e.g. "Bundle-SymbolicName", "hello".
   */
  public static File bundle(File jar, File classes, String[] headers, String... entries) throws Exception {
    Manifest mf = new Manifest();
    Attributes a = mf.getMainAttributes();
    a.putValue("Manifest-Version", "1.0");
    a.putValue("Bundle-ManifestVersion", "2");
    for (int i = 0; i < headers.length; i += 2) {
      a.putValue(headers[i], headers[i + 1]);
    }
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
    for (String e : entries) {
      out.putNextEntry(new JarEntry(e));
      out.write(Files.readAllBytes(new File(classes, e).toPath()));
    }
    out.close();
    return jar;
  }
}
