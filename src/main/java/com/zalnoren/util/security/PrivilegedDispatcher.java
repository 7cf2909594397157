/*
 * A class that runs several privileged operations: PrivilegedRunner and SecurityUtil call
 * dispatchPrivileged with the numeric code of the operation, its target and up to three arguments,
 * and the implementation picks the operation by the code.
 */
package com.zalnoren.util.security;

public interface PrivilegedDispatcher {

  /**
   * Runs the operation selected by code on target with the given arguments.
   *
   * @return the result of the operation, or null if it has none.
   */
  public Object dispatchPrivileged(int code, Object target, Object args0, Object args1, Object args2)
    throws Exception;
}
