/*
 * Stub bundle activator: stands in for the framework's own resource management, which provides the
 * com.zalnoren.mbs.framework.resman.ResourceManager service and which Equinox does not have.
 * Registers a manager that answers from the installed bundles and the running JVM.
 */
package stubs.resman;

import com.zalnoren.mbs.framework.resman.ResourceManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

  private ServiceRegistration reg;

  public void start(BundleContext context) {
    reg = context.registerService(ResourceManager.class.getName(), new ResourceManagerImpl(context), null);
  }

  public void stop(BundleContext context) {
    reg.unregister();
    reg = null;
  }
}
