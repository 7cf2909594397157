/*
 * Privileged helpers for one caller. Made with privileged true, doPrivileged runs the dispatcher's
 * operation through PrivilegedRunner (under AccessController when a SecurityManager is installed)
 * and getBooleanProperty reads the system property the same way; made with false, both run as
 * plain calls with the caller's own permissions.
 */
package com.zalnoren.util.security;

public class SecurityUtil implements PrivilegedDispatcher {

  private static final int GET_PROPERTY = 1;

  private boolean privileged;

  public SecurityUtil(boolean privileged) {
    this.privileged = privileged;
  }

  /**
   * Calls dispatcher.dispatchPrivileged(code, target, args0, args1, null).
   */
  public Object doPrivileged(PrivilegedDispatcher dispatcher, int code, Object target, Object args0, Object args1)
    throws Exception {
    if (!privileged) {
      return dispatcher.dispatchPrivileged(code, target, args0, args1, null);
    }
    return PrivilegedRunner.doPrivileged(null, dispatcher, code, target, args0, args1, null);
  }

  /**
   * Returns true if the system property is "true" (ignoring case); false if it is not set, has
   * another value or may not be read.
   */
  public boolean getBooleanProperty(String name) {
    try {
      return "true".equalsIgnoreCase((String) doPrivileged(this, GET_PROPERTY, name, null, null));
    } catch (Exception e) {
      return false;
    }
  }

  public Object dispatchPrivileged(int code, Object target, Object args0, Object args1, Object args2) {
    switch (code) {
      case GET_PROPERTY: return System.getProperty((String) target);
    }
    return null;
  }
}
