/*
 * Stub bundle activator: stands in for the outside bundle that provides the
 * org.mbs.services.transaction.TransactionManager service. Registers an in-memory manager.
 */
package stubs.transaction;

import org.mbs.services.transaction.TransactionManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

  private ServiceRegistration reg;

  public void start(BundleContext context) {
    reg = context.registerService(TransactionManager.class.getName(), new TransactionManagerImpl(), null);
  }

  public void stop(BundleContext context) {
    reg.unregister();
    reg = null;
  }
}
