/*
 * Runs a PrivilegedDispatcher's operation: under AccessController.doPrivileged (in the given
 * AccessControlContext, or the current one if it is null) when a SecurityManager is installed,
 * and as a plain call otherwise. The exception the operation throws reaches the caller as it is.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class PrivilegedRunner implements PrivilegedExceptionAction {

  private PrivilegedDispatcher dispatcher;
  private int code;
  private Object target;
  private Object args0;
  private Object args1;
  private Object args2;

  private PrivilegedRunner(PrivilegedDispatcher dispatcher, int code, Object target, Object args0, Object args1, Object args2) {
    this.dispatcher = dispatcher;
    this.code = code;
    this.target = target;
    this.args0 = args0;
    this.args1 = args1;
    this.args2 = args2;
  }

  public Object run() throws Exception {
    return dispatcher.dispatchPrivileged(code, target, args0, args1, args2);
  }

  /**
   * Calls dispatcher.dispatchPrivileged(code, target, args0, args1, args2), privileged when a
   * SecurityManager is installed.
   */
  public static Object doPrivileged(AccessControlContext context, PrivilegedDispatcher dispatcher,
      int code, Object target, Object args0, Object args1, Object args2) throws Exception {
    if (System.getSecurityManager() == null) {
      return dispatcher.dispatchPrivileged(code, target, args0, args1, args2);
    }
    try {
      return AccessController.doPrivileged(new PrivilegedRunner(dispatcher, code, target, args0, args1, args2), context);
    } catch (PrivilegedActionException e) {
      throw e.getException();
    }
  }
}
