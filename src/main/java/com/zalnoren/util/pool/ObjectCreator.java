/*
 * Makes the objects of an ObjectPool that is not built from a class.
 */
package com.zalnoren.util.pool;

public interface ObjectCreator {

  /**
   * Returns a new object for the pool.
   */
  public Object getInstance() throws Exception;
}
