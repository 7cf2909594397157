/*
 * A thread-safe pool of reusable objects. The objects are made either by a no-argument
 * constructor of a class or by an ObjectCreator; getObject hands out a pooled one (or a new one
 * when the pool is empty) and releaseObject takes it back while the pool holds fewer than its
 * maximum.
 */
package com.zalnoren.util.pool;

public class ObjectPool {

  private Class template;
  private ObjectCreator creator;
  private Object[] pool;
  private int count;

  /**
   * @param template class with a public no-argument constructor
   * @param initial number of objects made at once
   * @param max number of released objects kept
   */
  public ObjectPool(Class template, int initial, int max) {
    this.template = template;
    fill(initial, max);
  }

  /**
   * @param creator makes the pooled objects
   * @param initial number of objects made at once
   * @param max number of released objects kept
   */
  public ObjectPool(ObjectCreator creator, int initial, int max) {
    this.creator = creator;
    fill(initial, max);
  }

  private void fill(int initial, int max) {
    pool = new Object[Math.max(initial, max)];
    while (count < initial) {
      pool[count++] = newObject();
    }
  }

  private Object newObject() {
    try {
      return creator != null ? creator.getInstance() : template.newInstance();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Cannot create pooled object: " + e);
    }
  }

  /**
   * Returns a pooled object, or a new one if none is free.
   */
  public Object getObject() {
    synchronized (this) {
      if (count > 0) {
        Object obj = pool[--count];
        pool[count] = null;
        return obj;
      }
    }
    return newObject();
  }

  /**
   * Gives an object back to the pool; it is dropped when the pool is full.
   */
  public synchronized void releaseObject(Object obj) {
    if (obj != null && count < pool.length) {
      pool[count++] = obj;
    }
  }
}
