/*
 * Stub: stands in for the framework's ResourceManager service. Requirements are the resource
 * headers of a bundle's manifest, defaults the mbs.resman.* system properties (or the
 * ResourceConstants values), and allocations what the bundle holds now: its threads (those in
 * thread groups named after its location), its registered services and the bytes of its data
 * folder. Contexts are names kept per manager, "system" by default.
 */
package stubs.resman;

import com.zalnoren.mbs.framework.resman.ResourceConstants;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.File;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class ResourceManagerImpl implements ResourceManager {

  static final String SYSTEM = "system";

  /** The manifest headers that state a bundle's requirements. */
  static final String[] REQUIREMENTS = {
    ResourceConstants.BUNDLE_THREADS, ResourceConstants.BUNDLE_SOCKETS,
    ResourceConstants.DATA_STORAGE_SPACE, ResourceConstants.NEW_MEMORY_SPACE_SIZE,
    ResourceConstants.OLD_MEMORY_SPACE_SIZE, ResourceConstants.BUNDLE_CPU
  };

  private BundleContext bc;
  private String context = SYSTEM;

  public ResourceManagerImpl(BundleContext bc) {
    this.bc = bc;
  }

  public Class[] remoteInterfaces() {
    return new Class[] {ResourceManager.class};
  }

  public ExternalizableDictionary getResourceRequirements(String consumer) {
    Dictionary headers = bundle(consumer).getHeaders("");
    ExternalizableDictionary d = new ExternalizableDictionary(8, 1f);
    for (int i = 0; i < REQUIREMENTS.length; i++) {
      Object v = headers.get(REQUIREMENTS[i]);
      if (v != null) {
        d.put(REQUIREMENTS[i], String.valueOf(v).trim());
      }
    }
    return d.isEmpty() ? null : d;
  }

  public ExternalizableDictionary getResourceAllocations(String consumer) {
    Bundle b = bundle(consumer);
    BundleContext ctx = b.getBundleContext();
    if (ctx == null) {
      // only a started bundle holds resources
      return null;
    }
    ExternalizableDictionary d = new ExternalizableDictionary(4, 1f);
    d.put(ResourceConstants.BUNDLE_THREADS, String.valueOf(countThreads(root(), consumer, false)));
    ServiceReference[] regs = b.getRegisteredServices();
    d.put("BundleServices", String.valueOf(regs == null ? 0 : regs.length));
    File data = ctx.getDataFile("");
    d.put(ResourceConstants.DATA_STORAGE_SPACE, String.valueOf(data == null ? 0 : size(data)));
    return d;
  }

  public ExternalizableDictionary getSystemDefaults() {
    ExternalizableDictionary d = new ExternalizableDictionary(16, 1f);
    put(d, ResourceConstants.MAX_THREADS, ResourceConstants.DEFAULT_MAX_THREADS);
    put(d, ResourceConstants.MAX_BUNDLE_THREADS, ResourceConstants.MAX_BUNDLE_THREADS_VALUE);
    put(d, ResourceConstants.DEFAULT_BUNDLE_THREADS, ResourceConstants.DEFAULT_BUNDLE_THREADS_VALUE);
    put(d, ResourceConstants.MAX_SOCKETS, ResourceConstants.DEFAULT_MAX_SOCKETS);
    put(d, ResourceConstants.MAX_BUNDLE_SOCKETS, ResourceConstants.MAX_BUNDLE_SOCKETS_VALUE);
    put(d, ResourceConstants.DEFAULT_BUNDLE_SOCKETS, ResourceConstants.DEFAULT_BUNDLE_SOCKETS_VALUE);
    put(d, ResourceConstants.MAX_DATA_STORAGE_SPACE, ResourceConstants.MAX_DATA_STORAGE_SPACE_VALUE);
    put(d, ResourceConstants.DEFAULT_DATA_STORAGE_SPACE, ResourceConstants.DEFAULT_DATA_STORAGE_SPACE_VALUE);
    put(d, ResourceConstants.MAX_MEMORY_SPACE, ResourceConstants.MAX_MEMORY_SPACE_VALUE);
    put(d, ResourceConstants.DEFAULT_NEW_MEMORY_SPACE, ResourceConstants.DEFAULT_NEW_MEMORY_SPACE_VALUE);
    put(d, ResourceConstants.DEFAULT_OLD_MEMORY_SPACE, ResourceConstants.DEFAULT_OLD_MEMORY_SPACE_VALUE);
    // what the whole JVM uses now
    d.put("SystemThreads", String.valueOf(countThreads(root(), null, true)));
    Runtime rt = Runtime.getRuntime();
    d.put("SystemMemory", String.valueOf(rt.totalMemory() - rt.freeMemory()));
    return d;
  }

  public synchronized String switchToObjectContext(Object accessObject) {
    Bundle b = FrameworkUtil.getBundle(accessObject.getClass());
    return switchToContext(b == null ? SYSTEM : b.getLocation());
  }

  public synchronized String switchToContext(String contextName) {
    String old = context;
    context = contextName == null ? SYSTEM : contextName;
    return old;
  }

  public String switchToBundleContext(Bundle b) {
    return switchToContext(b == null ? SYSTEM : b.getLocation());
  }

  public synchronized String getCurrentContextName() {
    return context;
  }

  private Bundle bundle(String location) {
    Bundle[] bundles = bc.getBundles();
    for (int i = 0; i < bundles.length; i++) {
      if (bundles[i].getLocation().equals(location)) {
        return bundles[i];
      }
    }
    throw new IllegalArgumentException("No bundle is installed from " + location + "!");
  }

  private static void put(Dictionary d, String key, int def) {
    d.put(key, Integer.getInteger(key, def).toString());
  }

  private static ThreadGroup root() {
    ThreadGroup g = Thread.currentThread().getThreadGroup();
    while (g.getParent() != null) {
      g = g.getParent();
    }
    return g;
  }

  /** Counts the threads of g and its subgroups that are in a group whose name holds name. */
  private static int countThreads(ThreadGroup g, String name, boolean in) {
    in = in || g.getName().indexOf(name) > -1;
    int n = 0;
    if (in) {
      Thread[] threads = new Thread[g.activeCount() + 1];
      n = g.enumerate(threads, false);
    }
    ThreadGroup[] groups = new ThreadGroup[g.activeGroupCount() + 1];
    int count = g.enumerate(groups, false);
    for (int i = 0; i < count; i++) {
      n += countThreads(groups[i], name, in);
    }
    return n;
  }

  private static long size(File f) {
    if (f.isFile()) {
      return f.length();
    }
    long n = 0;
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      n += size(files[i]);
    }
    return n;
  }
}
