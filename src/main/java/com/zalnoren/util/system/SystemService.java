/*
 * The SystemService: diagnostic data of the framework, the JVM and the OS by category, for the
 * info commands and for any bundle that gets the service.
 */
package com.zalnoren.util.system;

import java.util.Dictionary;

public interface SystemService {

  /**
   * Returns the properties of a category: 0 framework, 1 JVM, 2 OS, 3 all; null for any other.
   */
  public Dictionary getProperties(byte category);

  /**
   * Returns run-time data of a category: 0 threads, 1 classpath, 2 memory, 3 all, 4 platform.
   */
  public RuntimeInfo getRuntimeInfo(byte category);
}
