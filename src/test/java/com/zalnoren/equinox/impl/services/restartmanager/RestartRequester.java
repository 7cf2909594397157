/*
 * Activator of the small bundle RestartManagerTest packs at run time: it prints what the
 * RestartManager service reports and, when the property rmtest.action is "restart", requests an
 * immediate restart of type 5 with reason "update" and params {k=v}.
 */
package com.zalnoren.equinox.impl.services.restartmanager;

import com.zalnoren.mbs.framework.restartmanager.RestartManager;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class RestartRequester implements BundleActivator {

  public void start(BundleContext bc) {
    final RestartManager rm = (RestartManager) bc.getService(bc.getServiceReference(RestartManager.class.getName()));
    System.out.println("RM pending=" + rm.getRestartPending() + " type=" + rm.getRestartType() +
      " reason=" + rm.getRestartReason() + " params=" + rm.getRestartParams());
    if ("restart".equals(bc.getProperty("rmtest.action"))) {
      final Hashtable params = new Hashtable();
      params.put("k", "v");
      // restart stops the framework, which can't be done from the thread starting this bundle
      new Thread() {
        public void run() {
          rm.restart(RestartManager.FRAMEWORK_RESTART_FLAG | RestartManager.OS_RESTART_FLAG, "update", params);
        }
      }.start();
    } else {
      System.out.println("RM done");
    }
  }

  public void stop(BundleContext bc) {
  }
}
