/*
 * A service that names the interfaces under which it may be reached from outside the framework.
 */
package com.zalnoren.util.io;

public interface Remote {

  /**
   * Returns the interfaces the service offers remotely.
   */
  public Class[] remoteInterfaces();
}
