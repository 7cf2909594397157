/*
 * The framework-neutral part of the RestartManager service. The constructor reads back the
 * request stored before the last stop (load); requestRestart checks the caller, keeps the type,
 * reason and params in restartType, restartReason and restartParams and stores them (store0);
 * restart does the same and then stops the framework with the restart type as parameter
 * (stopBundle). A subclass gives the storage, the stop and the permission check for its framework.
 */
package com.zalnoren.mbs.impl.services.restartmanager;

import com.zalnoren.mbs.framework.restartmanager.RestartManager;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

public abstract class AbstractRestartManager implements RestartManager {

  protected BundleContext context;

  /** The params of the registered restart; the stored marker {RESTART_PARAMS=no params} if none. */
  protected Dictionary restartParams;
  /** The type of the registered restart, NO_RESTART_IN_PLACE if none. */
  protected int restartType = NO_RESTART_IN_PLACE;
  /** The reason of the registered restart. */
  protected String restartReason;
  /** True once a restart has been requested in this run. */
  private boolean pending;

  public AbstractRestartManager(BundleContext bc) {
    context = bc;
    int[] type = {NO_RESTART_IN_PLACE};
    String[] reason = new String[1];
    try {
      Dictionary params = load(type, reason);
      if (type[0] != NO_RESTART_IN_PLACE) {
        restartParams = params;
        restartType = type[0];
        restartReason = reason[0];
      }
    } catch (Exception e) {
      if (isDebugEnabled()) {
        printDebugTrace("Can't load the stored restart request", e);
      }
    }
  }

  public void requestRestart(int restartType, String reason, final Dictionary params)
    throws IllegalArgumentException {
    checkPermission();
    if (restartType < FRAMEWORK_RESTART_FLAG || restartType > ALL_FLAG) {
      throw new IllegalArgumentException("Invalid restart type: " + restartType);
    }
    Dictionary p = params;
    if (p == null) {
      p = new Hashtable(1);
      p.put("RESTART_PARAMS", "no params");
    }
    synchronized (this) {
      restartParams = p;
      this.restartType = restartType;
      restartReason = reason == null ? "" : reason;
      pending = true;
      store0();
    }
  }

  public void restart(int restartType, String reason, final Dictionary params) {
    requestRestart(restartType, reason, params);
    stopBundle(restartType);
  }

  public synchronized int getRestartPending() {
    return pending ? restartType : NO_PENDING_RESTART;
  }

  public synchronized int getRestartType() {
    return restartType;
  }

  public synchronized String getRestartReason() {
    return restartReason;
  }

  public synchronized Dictionary getRestartParams() {
    Dictionary p = restartParams;
    if (p != null && p.size() == 1 && "no params".equals(p.get("RESTART_PARAMS"))) {
      return null;
    }
    return p;
  }

  /** Writes restartParams, restartType and restartReason to the storage. */
  public abstract void store0();

  /**
   * Reads back the stored params, returning the type and the reason in type[0] and reason[0],
   * and removes them from the storage; null if nothing could be read.
   */
  protected abstract Dictionary load(int[] type, String[] reason) throws Exception;

  /** Stops the framework so that it is started again; param tells the restart type. */
  protected abstract void stopBundle(int param);

  /** Throws a SecurityException if the caller may not restart the framework. */
  protected abstract void checkPermission();

  protected abstract boolean isDebugEnabled();

  protected abstract void printDebugTrace(String message, Throwable t);
}
