/*
 * The privileged action SystemServiceImpl runs to take the thread snapshot, since enumerating
 * thread groups is checked by the security manager.
 */
package com.zalnoren.util.impl.system;

import com.zalnoren.util.system.RuntimeInfo;

import java.security.PrivilegedAction;

class PrivilegedActionImpl implements PrivilegedAction {

  private SystemServiceImpl service;
  private RuntimeInfo runtimeInfo;

  void set(SystemServiceImpl service, RuntimeInfo runtimeInfo) {
    this.service = service;
    this.runtimeInfo = runtimeInfo;
  }

  public Object run() {
    service.setThreads0(runtimeInfo);
    return null;
  }
}
