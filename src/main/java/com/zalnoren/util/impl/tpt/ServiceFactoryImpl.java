/*
 * Names the thread pool and timer services of a bundle.
 */
package com.zalnoren.util.impl.tpt;

import org.osgi.framework.Bundle;

public class ServiceFactoryImpl {

  /**
   * Returns the bundle's location, which names the pool's thread group (info threads -b looks
   * the group up by it).
   */
  public static String getName(Bundle bundle) {
    return bundle.getLocation();
  }
}
